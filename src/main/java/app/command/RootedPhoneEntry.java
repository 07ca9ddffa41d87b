package app.command;

import android.app.Activity;
import android.content.Intent;

import com.lornevan.tcg.activity.ActivityRoot;

import java.io.File;

/**
 * The main screen's "connect a rooted phone" row.
 */
public abstract class RootedPhoneEntry {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    /**
     * The row is offered only on a rooted phone, i.e. where an su binary is present.
     */
    public static boolean isSupported() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the rooted-phone connection screen.
     */
    public static void openScreen(Activity activity) {
        activity.startActivity(new Intent(activity, ActivityRoot.class));
    }
}
