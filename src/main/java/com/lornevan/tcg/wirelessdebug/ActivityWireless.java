/*
 * Holds a wireless-debug activity that runs its base setup and then finishes at once.
 */
package com.lornevan.tcg.wirelessdebug;

import android.os.Bundle;

import com.lornevan.tcg.activity.BaseActivity;

/**
 * wifi debug activity，创建后立刻销毁自身
 */
public class ActivityWireless extends BaseActivity {
    /**
     * Does nothing on a language change, since there is no view to update.
     */
    @Override
    protected void onLanguageChanged() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
