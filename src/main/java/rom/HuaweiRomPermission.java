/*
 * Checks and requests the overlay grant on this vendor ROM. The check is RomDetector's shared
 * AppOps query. The request tries the system manager's monitor screen, then its permission manager
 * screen, and then falls back to the app details screen.
 */
package rom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Overlay grant kept by the system manager of RomDetector.isHuaweiRom ROMs (AppOps op).
 */
public class HuaweiRomPermission {
    public static boolean hasPermission(Context context) {
        return RomDetector.checkOverlayOp(context);
    }

    public static void openPermissionScreen(Activity activity, int requestCode) {
        Intent monitor = new Intent();
        monitor.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity");
        Intent manager = new Intent();
        manager.setClassName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
        // The order matters, because openFirst starts only the first of these that resolves.
        RomDetector.openFirst(activity, requestCode, monitor, manager);
    }
}
