package app.util;

import android.util.Log;

import com.lornevan.tcg.root.AppConfig;
import com.lornevan.tcg.root.MaApplication;

import java.io.File;

/**
 * Prepares the mobile agent's work area (AppConfig.mobileAgentDir) under the app data
 * directory, open to the agent, which runs as another user.
 */
public class WorkSpaceInitializer {

    private static final String TAG = "WorkSpaceInitializer";

    private final MaApplication application;

    public WorkSpaceInitializer(MaApplication application) {
        this.application = application;
    }

    public boolean initialize() {
        File dataDir = new File(AppConfig.appDataDir);
        File agentDir = new File(AppConfig.mobileAgentDir);
        if (!agentDir.exists() && !agentDir.mkdirs()) {
            Log.e(TAG, "create " + agentDir + " failed, package " + application.getPackageId());
            return false;
        }
        dataDir.setExecutable(true, false);
        agentDir.setExecutable(true, false);
        agentDir.setReadable(true, false);
        agentDir.setWritable(true, false);
        Log.i(TAG, "workspace ready: " + agentDir);
        return true;
    }
}
