package rom;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Recognises the vendor ROMs whose security app owns the overlay (floating window) grant, and
 * holds the checks their permission classes share.
 */
public class RomDetector {
    private static final String TAG = "RomDetector";
    /**
     * AppOpsManager.OP_SYSTEM_ALERT_WINDOW, hidden before API 23.
     */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    public static boolean isXiaomiRom() {
        return manufacturerContains("xiaomi") || !getSystemProperty("ro.miui.ui.version.name").isEmpty();
    }

    public static boolean isMeizuRom() {
        String display = Build.DISPLAY;
        return (display != null && display.toLowerCase().contains("flyme")) || manufacturerContains("meizu");
    }

    public static boolean isHuaweiRom() {
        return manufacturerContains("huawei") || !getSystemProperty("ro.build.version.emui").isEmpty();
    }

    public static boolean isQikuRom() {
        return manufacturerContains("qiku") || manufacturerContains("360");
    }

    public static boolean isOppoRom() {
        return manufacturerContains("oppo") || !getSystemProperty("ro.build.version.opporom").isEmpty();
    }

    private static boolean manufacturerContains(String name) {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null && manufacturer.toLowerCase().contains(name);
    }

    /**
     * Reads android.os.SystemProperties, which is hidden; "" when missing or unreadable.
     */
    static String getSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            Object value = get.invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Throwable e) {
            Log.w(TAG, "read system property " + key + ": " + e);
            return "";
        }
    }

    /**
     * Asks AppOpsManager whether the overlay op is allowed for this app. Before API 23 the op has
     * no public name and checkOp(int,int,String) is hidden, so it is called through reflection.
     * Before API 19 there is no op to check.
     */
    static boolean checkOverlayOp(Context context) {
        if (Build.VERSION.SDK_INT < 19) {
            return true;
        }
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (Build.VERSION.SDK_INT >= 23) {
                return manager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(),
                        context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
            }
            Method checkOp = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);
            Object mode = checkOp.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName());
            return mode != null && (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable e) {
            Log.e(TAG, "check overlay op", e);
        }
        return false;
    }

    /**
     * Starts the first intent that resolves; when none does, opens the app's details screen.
     */
    static void openFirst(Activity activity, int requestCode, Intent... intents) {
        for (Intent intent : intents) {
            try {
                activity.startActivityForResult(intent, requestCode);
                return;
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.w(TAG, "open " + intent + ": " + e);
            }
        }
        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivityForResult(details, requestCode);
        } catch (Exception e) {
            Log.e(TAG, "open application details", e);
        }
    }
}
