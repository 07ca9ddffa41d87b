package com.lornevan.tcg.ap.activity;

import android.os.Bundle;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;

/**
 * Static warning screen. It uses setContentViewRaw, while the other screens here use
 * setNoTitleContentView.
 */
public class WarringFirewallOpenActivity extends BaseActivity {
    @Override
    protected void onLanguageChanged() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewRaw(R.layout.warring_firewall_open);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
