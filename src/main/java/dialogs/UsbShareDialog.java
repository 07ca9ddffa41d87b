/*
 * Shows an alert that explains USB tethering; each show() call builds and displays a new dialog.
 * The positive button opens the Settings app's TetherSettings screen by explicit class name. If no
 * such activity exists, it opens the wireless settings screen instead. The negative button only
 * dismisses the dialog.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.lornevan.tcg.R;

/**
 * Explains casting over USB: the phone shares its network with the PC by USB tethering. The
 * positive button opens the tethering settings.
 */
public class UsbShareDialog {
    private static final String TAG = "UsbShareDialog";

    private final Activity activity;

    public UsbShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ui_cast_over_usb)
                .setMessage(R.string.ui_turn_on_usb_tethering_on_the_phone_to_sh)
                .setPositiveButton(R.string.ui_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // This is an explicit component inside the stock Settings app; where it is
                        // absent, startActivity throws ActivityNotFoundException.
                        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "no tether settings, open wireless settings.", e);
                            // Started from the same activity, so unlike NetworkSettingsDialog,
                            // which starts through the application, it needs no
                            // FLAG_ACTIVITY_NEW_TASK.
                            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    }
                })
                .setNegativeButton(R.string.ui_cancel, null)
                .show();
    }
}
