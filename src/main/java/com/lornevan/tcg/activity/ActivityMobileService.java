/*
 * Holds an activity that runs its base setup in onCreate and then closes itself, showing nothing.
 */
package com.lornevan.tcg.activity;

import android.os.Bundle;

/**
 * 移动端服务activity，创建后立刻销毁自身，不显示任何界面
 */
public class ActivityMobileService extends BaseActivity {
    @Override
    protected void onLanguageChanged() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super so the base setup completes first.
        finish();
    }
}
