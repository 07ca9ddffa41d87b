/*
 * An activity that only runs the base activity setup on creation; it sets no layout and ignores
 * language changes.
 */
package com.lornevan.tcg.activity.dialog;

import android.os.Bundle;

import com.lornevan.tcg.activity.BaseActivity;

public class DialogSnapshotNotification extends BaseActivity {
    @Override
    protected void onLanguageChanged() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
