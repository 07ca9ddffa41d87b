/*
 * Help page for opening on a PC. It shows one of two illustrations chosen by the current language,
 * wires the back control to WifiConnectHelpActivity, and sends the scan control to
 * openCaptureScanner(false).
 */
package com.lornevan.tcg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevan.tcg.R;

import app.util.LocaleUtil;

public class OpenPcHelpActivity extends BaseActivity {
    private TextView titleText;
    private ImageView backButton;
    private ImageView zhIcon;
    private ImageView enIcon;
    private LinearLayout scanButton;


    @Override
    protected void onLanguageChanged() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.open_pc_help_layout);

        titleText = findViewById(R.id.helpGuidTitleText);
        titleText.setText(R.string.open_pc_help_title);

        backButton = findViewById(R.id.helpGuidBackBtn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OpenPcHelpActivity.this, WifiConnectHelpActivity.class);
                startActivity(intent);
            }

        });

        zhIcon = findViewById(R.id.help_icon_zh);
        enIcon = findViewById(R.id.help_icon_en);
        // The Chinese illustration is used when the string from LocaleUtil.getLanguage contains
        // "zh-", otherwise the English one. The other icon is hidden, and the chosen one is made
        // visible explicitly so it shows whatever its default visibility in the layout.
        ImageView icon = LocaleUtil.getLanguage().contains("zh-") ? zhIcon : enIcon;
        if (icon == zhIcon) {
            enIcon.setVisibility(View.GONE);
        } else {
            zhIcon.setVisibility(View.GONE);
        }

        icon.setVisibility(View.VISIBLE);
        scanButton = findViewById(R.id.helpGuidScanBtn);
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCaptureScanner(false);
            }

        });
    }
}
