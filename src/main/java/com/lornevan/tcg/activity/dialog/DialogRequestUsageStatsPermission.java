/*
 * Shows a dialog whose button opens the system usage access settings and that closes once that
 * permission is granted. The settings screen is opened for a result, and onActivityResult rechecks
 * the permission. If it is granted, onActivityResult reports it to the app over two channels and
 * finishes. A static flag is raised in onCreate and onResume and cleared in onPause and onStop, so
 * a second launch finishes at once while another instance is between its onCreate and its onPause.
 * A receiver for the "broadcast.msg.finish" action lets other code close the dialog.
 */
package com.lornevan.tcg.activity.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;

import app.command.CommandSender;
import app.util.LocaleUtil;
import app.util.UsageStatsHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于与用户通信，引导用户给app打开使用权限
 */

public class DialogRequestUsageStatsPermission extends BaseActivity {
    final String TAG = "UsageStatsPermission";
    /**
     * Static, so it is shared by every instance of the dialog rather than kept per activity.
     */
    private static boolean launched = false;
    private UsageStatsFinishReceiver finishReceiver = null;

    ImageView firstImage;
    ImageView secondImage;

    private void releaseImage(ImageView image){
        if(image == null)
            return;
    }

    @Override
    protected void onLanguageChanged() {
    }

    @Override
    public void finish(){
        Log.i(TAG, "finish()");
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // The request and result codes are ignored and the permission is rechecked directly.
        // Returning from settings without granting it therefore only logs, and the dialog stays
        // open.
        if(UsageStatsHelper.hasUsageStatsPermission(app)){
            try {
                JSONObject json = new JSONObject();
                json.put("usage_state_permission", true);
                // Command 413 carries the JSON bytes as payload together with their length. Here
                // the flag is a JSON boolean, while message 1070 below carries it as the string
                // "true".
                CommandSender.getInstance(getApplicationContext(), app).sendDataAsync(413,
                        json.toString().getBytes().length, json.toString().getBytes());
            } catch (JSONException e) {
                Log.i(TAG, "send msg usage_state_permission", e);
            }

            try {
                JSONObject json = new JSONObject();
                json.put("usage_state_permission", "true");
                app.sendMessage(1070, json.toString());
            } catch (JSONException e) {
                Log.i(TAG, "send msg usage_state_permission", e);
            }

            finish();
        }else{
            Log.e(TAG, "user does not allow usage_state_permission!");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A duplicate launch finishes before any layout, image or receiver is set up.
        if(launched) {
            Log.e(TAG, "multip lunch dialog");
            finish();
            return;
        } else {
            launched = true;
        }

        setFinishOnTouchOutside(false);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        setNoTitleContentView(R.layout.request_usage_stats_permission);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The width is 70% of the display width, truncated to an int: a 1080 px display gives 756
        // px. The height follows the content.
        params.width = (int)(displayMetrics.widthPixels * 0.7);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        TextView cancelButton = findViewById(R.id.btn_skip);
        firstImage = findViewById(R.id.img1);
        secondImage = findViewById(R.id.img2);
        // Any language string containing "zh-" selects the Chinese help images, and every other
        // language selects the _en images.
        if (LocaleUtil.getLanguage().contains("zh-")) {
            firstImage.setImageResource(R.drawable.help_usage_accesse_1);
            secondImage.setImageResource(R.drawable.help_usage_accesse);
        } else {
            firstImage.setImageResource(R.drawable.help_usage_accesse_1_en);
            secondImage.setImageResource(R.drawable.help_usage_accesse_en);
        }

        // The btn_skip button opens the usage access settings with request code 10. If no activity
        // handles that action, the error is only logged and the dialog stays as it is.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivityForResult(intent, 10);
                }catch(Throwable ex){
                    Log.i("DialogRequestUsageStatsPermission", "Can't open ACTION_USAGE_ACCESS_SETTINGS.");
                }
            }
        });

        finishReceiver = new UsageStatsFinishReceiver();
        IntentFilter filter = new IntentFilter("broadcast.msg.finish");
        // From API 26 the receiver is registered with the RECEIVER_EXPORTED flag; older releases
        // use the two-argument form.
        if (android.os.Build.VERSION.SDK_INT >= 26)
            registerReceiver(finishReceiver, filter, RECEIVER_EXPORTED);
        else
            registerReceiver(finishReceiver, filter);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // A duplicate instance that finished inside onCreate never registered a receiver, so the
        // null check skips unregistering for it.
        if(finishReceiver != null){
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
        releaseImage(firstImage);
        releaseImage(secondImage);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Clearing the flag here lets a new launch proceed as soon as this instance leaves the
        // foreground, even before it is destroyed.
        launched = false;
        Log.i(TAG, "onPause()");
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        Log.i(TAG, "onRestart()");
    }

    @Override
    protected void onResume(){
        super.onResume();
        launched = true;
        Log.i(TAG, "onRestart()");
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop()");
        launched = false;
        super.onStop();
    }

    public class UsageStatsFinishReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the finish action closes the dialog, which is also the only action the filter
            // admits.
            if(action.equals("broadcast.msg.finish")){
                finish();
            }
        }
    }
}
