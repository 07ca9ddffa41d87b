package rom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Overlay grant kept by the security app of RomDetector.isMeizuRom ROMs, on every API level (AppOps op).
 */
public class MeizuRomPermission {
    public static boolean hasPermission(Context context) {
        return RomDetector.checkOverlayOp(context);
    }

    public static void openPermissionScreen(Activity activity, int requestCode) {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
        intent.putExtra("packageName", activity.getPackageName());
        RomDetector.openFirst(activity, requestCode, intent);
    }
}
