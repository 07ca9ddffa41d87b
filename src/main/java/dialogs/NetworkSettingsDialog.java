package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.lornevan.tcg.R;
import com.lornevan.tcg.root.MaApplication;

/**
 * Shown once a PC is found over USB sharing: the phone and the PC must be on the same network.
 * The positive button opens the phone's network settings.
 */
public class NetworkSettingsDialog {
    private final Activity activity;
    private final MaApplication app;

    public NetworkSettingsDialog(Activity activity, MaApplication app) {
        this.activity = activity;
        this.app = app;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ui_pcs_found_on_this_network)
                .setMessage(R.string.ui_check_that_the_phone_and_the_pc_are_on_t)
                .setPositiveButton(R.string.ui_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        app.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.ui_cancel, null)
                .show();
    }
}
