/*
 * Shows the help page for starting projection on a PC. It sets the title and shows either the
 * English or the Chinese help image, based on the current language. The back button opens
 * CastScreenHelpGuideActivity without finishing this one, and the scan button calls
 * openCaptureScanner(true).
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

public class ProjectionOpenPcHelpActivity extends BaseActivity
{
    private ImageView backButton;
    private TextView titleText;
    private LinearLayout scanButton;
    private ImageView helpIconEn;
    private ImageView helpIconZh;

    @Override
    protected void onLanguageChanged()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.projection_open_pc_help_layout);

        titleText = findViewById(R.id.helpGuidTitleText);
        titleText.setText(R.string.connect_help_projection_two_one);
        backButton = findViewById(R.id.helpGuidBackBtn);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // finish is not called, so this page stays on the back stack beneath the guide.
                Intent it = new Intent(ProjectionOpenPcHelpActivity.this, CastScreenHelpGuideActivity.class);
                startActivity(it);
            }
        });
        helpIconEn = findViewById(R.id.help_icon_en);
        helpIconZh = findViewById(R.id.help_icon_zh);
        // The match needs a hyphen: "zh-CN" shows the Chinese image, while "zh" or "en-US" shows
        // the English one.
        if(LocaleUtil.getLanguage().contains("zh-"))
        {
            helpIconEn.setVisibility(View.GONE);
            helpIconZh.setVisibility(View.VISIBLE);
        }
        else
        {
            helpIconEn.setVisibility(View.VISIBLE);
            helpIconZh.setVisibility(View.GONE);
        }

        scanButton = findViewById(R.id.helpGuidScanBtn);

        scanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openCaptureScanner(true);
            }
        });
    }
}
