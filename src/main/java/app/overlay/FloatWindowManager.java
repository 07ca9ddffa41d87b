/*
 * Decides how to check for and request the permission to draw overlay windows. Below API 23, both
 * entry points pick the first matching ROM in the order Xiaomi, Meizu, Huawei, Qiku, Oppo and
 * defer to that ROM's permission helper. From API 23 on, Meizu still uses its helper, while other
 * devices use the system overlay settings screen and Settings.canDrawOverlays. A request's outcome
 * comes back to the activity under the given request code, after which canDrawOverlay can be
 * called again.
 */
package app.overlay;

import rom.OppoRomPermission;
import rom.XiaomiRomPermission;
import rom.RomDetector;
import rom.HuaweiRomPermission;
import rom.QikuRomPermission;
import rom.MeizuRomPermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.lornevan.tcg.activity.ActivityMain;
import com.lornevan.tcg.root.MaApplication;

public abstract class FloatWindowManager {
    /**
     * Synchronized on the class, so overlapping calls run one after another.
     */
    public static synchronized void requestOverlayPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < 23) {
            if (RomDetector.isXiaomiRom()) {
                XiaomiRomPermission.openPermissionScreen(activity, requestCode);
                return;
            }
            if (RomDetector.isMeizuRom()) {
                MeizuRomPermission.openPermissionScreen(activity, requestCode);
                return;
            }
            if (RomDetector.isHuaweiRom()) {
                HuaweiRomPermission.openPermissionScreen(activity, requestCode);
                return;
            } else if (RomDetector.isQikuRom()) {
                QikuRomPermission.openPermissionScreen(activity, requestCode);
                return;
            } else {
                if (RomDetector.isOppoRom()) {
                    OppoRomPermission.openPermissionScreen(activity, requestCode);
                    return;
                }
                // On an older device with none of these ROMs, nothing is opened.
                return;
            }
        }
        if (RomDetector.isMeizuRom()) {
            MeizuRomPermission.openPermissionScreen(activity, requestCode);
        } else {
            try {
                openOverlaySettings(activity, requestCode);
            } catch (Exception e) {
                Log.e("FloatWindowManager", "open floating window permission activity", e);
            }
        }
    }

    public static boolean canDrawOverlay(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            if (RomDetector.isXiaomiRom()) {
                return checkXiaomiRom(context);
            }
            if (RomDetector.isMeizuRom()) {
                return checkMeizuRom(context);
            }
            if (RomDetector.isHuaweiRom()) {
                return checkHuaweiRom(context);
            }
            if (RomDetector.isQikuRom()) {
                return checkQikuRom(context);
            }
            if (RomDetector.isOppoRom()) {
                return checkOppoRom(context);
            }
            // Older devices outside the known ROMs are treated as already permitted.
            return true;
        }
        return checkModernOverlay(context);
    }

    public static void openOverlaySettings(Activity activity, int requestCode) {
        // The package URI points the settings screen at this app's own entry.
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName()));
        // No NEW_TASK: with it the result (and so the caller's re-check) would come at once, not on return.
        activity.startActivityForResult(intent, requestCode);
    }

    private static boolean checkModernOverlay(Context context) {
        if (RomDetector.isMeizuRom()) {
            return checkMeizuRom(context);
        }
        // Settings.canDrawOverlays exists only from API 23, so older versions answer false here.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(context);
        }
        return false;
    }

    private static boolean checkHuaweiRom(Context context) {
        return HuaweiRomPermission.hasPermission(context);
    }

    private static boolean checkMeizuRom(Context context) {
        return MeizuRomPermission.hasPermission(context);
    }

    private static boolean checkXiaomiRom(Context context) {
        return XiaomiRomPermission.hasPermission(context);
    }

    private static boolean checkOppoRom(Context context) {
        return OppoRomPermission.hasPermission(context);
    }

    private static boolean checkQikuRom(Context context) {
        return QikuRomPermission.hasPermission(context);
    }

    public static void requestMouseFloatPermission(MaApplication maApplication, int requestCode) {
        // Logs whether the main activity is visible, then hands the request to ActivityMain,
        // passing the application rather than an activity.
        Log.i("FloatWindowManager", "request Float-Permission for mouse. ActivityMain.onStackTop " + ActivityMain.isActivityVisible + ".");
        ActivityMain.startFloatPermissionRequest(maApplication, requestCode);
    }
}
