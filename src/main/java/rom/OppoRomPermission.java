package rom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Overlay grant kept by the safe centre of RomDetector.isOppoRom ROMs (AppOps op).
 */
public class OppoRomPermission {
    public static boolean hasPermission(Context context) {
        return RomDetector.checkOverlayOp(context);
    }

    public static void openPermissionScreen(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity");
        RomDetector.openFirst(activity, requestCode, intent);
    }
}
