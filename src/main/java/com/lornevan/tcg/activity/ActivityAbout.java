package com.lornevan.tcg.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lornevan.tcg.R;

/**
 * About screen: the app name and the installed version. Back returns to the settings screen.
 */
public class ActivityAbout extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.logTag = "ActivityAbout";
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.activity_about);
        findViewById(R.id.helpGuidBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.helpGuidTitleText)).setText(R.string.ui_about);
        findViewById(R.id.helpGuidScanBtn).setVisibility(View.GONE);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "get version name failed.", e);
        }
    }

    /**
     * Left empty like ActivityRoot: a language change rebuilds the settings task, which closes
     * this screen.
     */
    @Override
    protected void onLanguageChanged() {
    }
}
