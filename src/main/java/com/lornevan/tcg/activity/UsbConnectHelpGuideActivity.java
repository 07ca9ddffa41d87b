/*
 * Shows the USB connection help page. The back button brings the existing ActivityMain to the
 * front and closes this page, the scan button calls openCaptureScanner(false), and two more
 * buttons open the download and open-app help pages. When a connection succeeds while this page is
 * in the foreground, it moves to ActivityMain the same way the back button does.
 */
package com.lornevan.tcg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevan.tcg.R;

public class UsbConnectHelpGuideActivity extends BaseActivity
{
    private ImageView backButton;
    private TextView titleText;
    private LinearLayout scanButton;
    private LinearLayout howToDownloadButton;
    private LinearLayout howToOpenButton;

    @Override
    public void onConnectSuccess()
    {
        super.onConnectSuccess();
        // Only a resumed page reacts. A connection that completes while the page is in the
        // background does not bring ActivityMain forward from here.
        if (STATE_RESUMED == getLifecycleState())
        {
            Log.i(logTag, "skip to ActivityMain");
            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            // FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing ActivityMain instance to the top
            // instead of creating a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onLanguageChanged()
    {

    }

    /**
     * Must run after the layout is set, because every findViewById here would return null without
     * it and the setOnClickListener calls would throw.
     */
    public void initViews()
    {
        backButton = findViewById(R.id.helpGuidBackBtn);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent it = new Intent(UsbConnectHelpGuideActivity.this, ActivityMain.class);
                it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(it);
                finish();
            }
        });
        titleText = findViewById(R.id.helpGuidTitleText);
        titleText.setText(R.string.usb_connect_help_title);
        scanButton = findViewById(R.id.helpGuidScanBtn);

        scanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openCaptureScanner(false);
            }
        });

        // These two pages are started without finish, so the back button returns from them to this
        // guide.
        howToDownloadButton = findViewById(R.id.how_to_download);
        howToOpenButton = findViewById(R.id.how_to_open);

        howToDownloadButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent(UsbConnectHelpGuideActivity.this, HelpHowToLoadActivity.class);
                startActivity(it);
            }
        });

        howToOpenButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent(UsbConnectHelpGuideActivity.this, HelpHowToOpenActivity.class);
                startActivity(it);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.usb_connect_help_guide_layout);
        // initViews depends on the content view set on the line above.
        initViews();
    }
}
