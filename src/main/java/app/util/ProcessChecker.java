package app.util;

import android.content.Context;
import android.util.Log;

/**
 * Before Android M the app can list every process with ps; the mobile agent runs from the
 * "mobileagent" work area.
 */
public class ProcessChecker {

    private static final String TAG = "ProcessChecker";

    public static boolean isAgentRunning(Context context, boolean logMatch) {
        ShellExecutor.CommandResult result = ShellExecutor.execute("ps");
        for (String line : result.lines) {
            if (line.contains("mobileagent")) {
                if (logMatch) {
                    Log.i(TAG, "agent process: " + line);
                }
                return true;
            }
        }
        return false;
    }
}
