/*
 * Settings screen that opens the about, language and shape pages, returns to the main screen on
 * back, and shuts the whole app down on exit. Both the back button and the back key bring
 * ActivityMain forward and finish this screen. Exit stops workers, notifications and services in a
 * fixed order and then ends the process.
 */
package com.lornevan.tcg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import app.command.CommandSender;
import app.control.MouseLocationChannel;
import app.control.SharedMemoryBuffer;
import app.billing.StepSendThread;
import app.util.NotificationUtil;
import app.util.ServiceUtils;

import com.lornevan.tcg.R;

public class ActivitySetting extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the tag is in place from the start of creation.
        this.logTag = "ActivitySetting";
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.activity_setting);
        bindClickListeners();
    }

    private void bindClickListeners() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.language_set).setOnClickListener(this);
        findViewById(R.id.shape).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.exit).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the projection request flag whenever settings comes to the front.
        this.app.setProjectionRequestRunning(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Behaves like the back button: returns to the existing main screen and finishes this one.
        Intent intent = new Intent(this, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
        return true;
    }

    @Override
    protected void onLanguageChanged() {
        Log.i(this.logTag, "refreshLanguage()");
        // Relaunches settings in a cleared task so its views are inflated again in the new
        // language.
        Intent intent = new Intent(this, ActivitySetting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // The page cases set intent and reach the single startActivity below; back, exit and
        // unknown ids return before it.
        switch (v.getId()) {
            case R.id.about:
                intent = new Intent(this, ActivityAbout.class);
                break;
            case R.id.back:
                Intent mainIntent = new Intent(this, ActivityMain.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(mainIntent);
                finish();
                return;
            case R.id.exit:
                // Stop all workers, notifications and services before killing the process
                this.app.getServiceWatchdog().requestStop();
                StepSendThread.stopThread();
                CommandSender.removePopView(getApplicationContext());
                // Seven notification ids are cancelled one by one; a notification with an id not
                // listed here stays showing.
                NotificationUtil.cancelNotification(getBaseContext(), 13);
                NotificationUtil.cancelNotification(getBaseContext(), 12);
                NotificationUtil.cancelNotification(getBaseContext(), 17);
                NotificationUtil.cancelNotification(getBaseContext(), 15);
                NotificationUtil.cancelNotification(getBaseContext(), 14);
                NotificationUtil.cancelNotification(getBaseContext(), 16);
                NotificationUtil.cancelNotification(getBaseContext(), 11);
                MouseLocationChannel.getInstance(getApplicationContext()).stop();
                BaseActivity.finishAllActivities();
                ServiceUtils.stopDaemonService(getApplicationContext());
                ServiceUtils.stopUsbService(getApplicationContext());
                ServiceUtils.stopProjectionService(getApplicationContext());
                ServiceUtils.stopFloatingButtonService(getApplicationContext());
                SharedMemoryBuffer.releaseAll();
                Log.i(this.logTag, "exit application.");
                System.exit(0);
                return;
            case R.id.language_set:
                intent = new Intent(this, ActivityLanguageSetting.class);
                break;
            case R.id.shape:
                intent = new Intent(this, ActivityShapeSettings.class);
                break;
            default:
                return;
        }
        startActivity(intent);
    }
}
