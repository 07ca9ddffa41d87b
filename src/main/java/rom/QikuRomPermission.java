/*
 * Checks and requests the overlay grant on this vendor ROM. The check is the shared AppOps query.
 * The request tries the platform settings' overlay screen first, then the vendor security app, and
 * then the app details screen.
 */
package rom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Overlay grant kept by the security app of RomDetector.isQikuRom ROMs (AppOps op).
 */
public class QikuRomPermission {
    public static boolean hasPermission(Context context) {
        return RomDetector.checkOverlayOp(context);
    }

    public static void openPermissionScreen(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.Settings$OverlaySettingsActivity");
        Intent safe = new Intent();
        safe.setClassName("com.qihoo360.mobilesafe", "com.qihoo360.mobilesafe.ui.index.AppEnterActivity");
        RomDetector.openFirst(activity, requestCode, intent, safe);
    }
}
