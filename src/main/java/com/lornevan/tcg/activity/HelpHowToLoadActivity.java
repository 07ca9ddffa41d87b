/*
 * Shows a help page whose title and HTML-formatted body come from string resources. A back control
 * opens UsbConnectHelpGuideActivity, and a scan control calls openCaptureScanner(false) from
 * BaseActivity. All wiring is done in onCreate; the fields only hold views found there.
 */
package com.lornevan.tcg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevan.tcg.R;

public class HelpHowToLoadActivity extends BaseActivity {
    private TextView titleText;
    private TextView contentText;
    private ImageView backButton;
    private LinearLayout scanButton;


    @Override
    protected void onLanguageChanged() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.how_to_open_layout);
        titleText = findViewById(R.id.helpGuidTitleText);
        titleText.setText(R.string.usb_help_how_to_download);

        contentText = findViewById(R.id.help_how_to_download_content);
        // Html.fromHtml turns the markup stored in the string resource into styled text.
        contentText.setText(Html.fromHtml(getResources().getString(R.string.usb_help_open_net_title)));

        backButton = findViewById(R.id.helpGuidBackBtn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the guide screen with an intent instead of finishing this activity.
                Intent intent = new Intent(HelpHowToLoadActivity.this, UsbConnectHelpGuideActivity.class);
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



    }
}
