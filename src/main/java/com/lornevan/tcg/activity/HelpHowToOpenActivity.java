/*
 * Help screen for turning on a developer option. It hides all four illustration icons, wires the
 * back control to UsbConnectHelpGuideActivity and the scan control to openCaptureScanner(false),
 * and adds a button that opens the system development settings. The button disables itself on
 * click; onResume or a failed launch enables it again. The logTag set in onCreate is used when
 * openDevelopmentSettings logs a failure.
 */
package com.lornevan.tcg.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevan.tcg.R;

public class HelpHowToOpenActivity extends BaseActivity {
    private TextView titleText;
    private ImageView backButton;
    private ImageView zhIcon;
    private ImageView enIcon;
    private ImageView miZhIcon;
    private ImageView miEnIcon;
    private LinearLayout scanButton;
    private Button usbButton;

    @Override
    protected void onLanguageChanged() {

    }

    /**
     * First tries the Settings app's development screen by explicit component. If that component
     * is not found, it falls back to the Settings app's applications screen. A SecurityException
     * from the first attempt, or any exception that escapes the inner handlers (including a
     * failure of the fallback launch), is logged, shown as a toast and re-enables the button.
     */
    public void openDevelopmentSettings(Context context) {
        try {
            try {
                Intent devSettingsIntent = new Intent();
                devSettingsIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings"));
                devSettingsIntent.setAction(Intent.ACTION_VIEW);
                context.startActivity(devSettingsIntent);
            } catch (ActivityNotFoundException ex_android) {
                Intent appSettingsIntent = new Intent();
                appSettingsIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.ApplicationSettings"));
                context.startActivity(appSettingsIntent);
            } catch (SecurityException ex2) {
                Log.e(logTag, "startDevelopmentSettings:", ex2);
                Toast.makeText(getApplicationContext(), R.string.open_development_activity_failed, Toast.LENGTH_LONG).show();
                usbButton.setEnabled(true);
            }
        } catch (Exception ex3) {
            Log.e(logTag, "startDevelopmentSettings:", ex3);
            Toast.makeText(getApplicationContext(), R.string.open_development_activity_failed, Toast.LENGTH_LONG).show();
            usbButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before anything in this activity can log with it.
        logTag = "HelpHowToOpenActivity";
        setNoTitleContentView(R.layout.how_to_trun_on_layout);
        titleText = findViewById(R.id.helpGuidTitleText);
        titleText.setText(R.string.usb_help_open_title);
        backButton = findViewById(R.id.helpGuidBackBtn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HelpHowToOpenActivity.this, UsbConnectHelpGuideActivity.class);
                startActivity(intent);
            }

        });

        scanButton = findViewById(R.id.helpGuidScanBtn);
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCaptureScanner(false);
            }

        });

        zhIcon = findViewById(R.id.help_trun_on_icon_zh);
        enIcon = findViewById(R.id.help_trun_on_icon_en);
        miZhIcon = findViewById(R.id.help_trun_on_icon_mi_zh);
        miEnIcon = findViewById(R.id.help_trun_on_icon_mi_en);
        // All four illustrations start hidden, and nothing later in this class shows them.
        enIcon.setVisibility(View.GONE);
        zhIcon.setVisibility(View.GONE);
        miEnIcon.setVisibility(View.GONE);
        miZhIcon.setVisibility(View.GONE);

        usbButton = findViewById(R.id.trun_on_usb);
        usbButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled to block repeated launches while the settings screen opens. onResume
                // enables it again when the user comes back; a failed start enables it at once.
                usbButton.setEnabled(false);
                openDevelopmentSettings(HelpHowToOpenActivity.this);
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first display, so the button starts enabled. On return from the
        // settings screen it becomes clickable again.
        usbButton.setEnabled(true);
    }
}
