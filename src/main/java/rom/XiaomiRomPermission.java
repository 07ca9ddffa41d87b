/*
 * Checks and requests the overlay grant on this vendor ROM through the shared AppOps query. Both
 * request intents carry this app's package under extra_pkgname, so the editor opens on this app.
 */
package rom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Overlay grant kept by the security centre of RomDetector.isXiaomiRom ROMs (AppOps op).
 */
public class XiaomiRomPermission {
    public static boolean hasPermission(Context context) {
        return RomDetector.checkOverlayOp(context);
    }

    public static void openPermissionScreen(Activity activity, int requestCode) {
        String pkg = activity.getPackageName();
        Intent editor = new Intent("miui.intent.action.APP_PERM_EDITOR");
        editor.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        editor.putExtra("extra_pkgname", pkg);
        Intent oldEditor = new Intent("miui.intent.action.APP_PERM_EDITOR");
        oldEditor.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        oldEditor.putExtra("extra_pkgname", pkg);
        // PermissionsEditorActivity is tried before AppPermissionsEditorActivity. If neither
        // resolves, openFirst opens the app details screen.
        RomDetector.openFirst(activity, requestCode, editor, oldEditor);
    }
}
