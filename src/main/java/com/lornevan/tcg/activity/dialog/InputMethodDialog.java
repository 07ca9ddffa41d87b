/*
 * Guides the user through two steps toward an input method whose service name contains "Sigma":
 * enabling it in the input method settings, then choosing it as default through the system picker.
 * refreshState reads the enabled list and the secure default-input-method setting and switches the
 * two step buttons to match. It runs on resume, on return from settings and, once the picker has
 * been opened, every second from a main-looper handler. When both steps are done it stops the
 * polling and sends a text command to the application. A static instance reference makes a second
 * launch finish at once.
 */
package com.lornevan.tcg.activity.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;
import com.lornevan.tcg.root.MaApplication;

import java.util.List;

public class InputMethodDialog extends BaseActivity implements View.OnClickListener {
    private Button settingsButton;
    private Button inputMethodButton;
    private Button doneButton;
    private Button cancelButton;
    private TextView titleView;
    /**
     * Makes the polling chain start only on the first picker click, so repeated clicks do not
     * queue extra ticks.
     */
    private boolean pickerOpened = false;
    /**
     * False when the input method was already default at creation; refreshState then returns at
     * once and leaves the buttons untouched.
     */
    private boolean needsCheck;
    private static String TAG = "InputMethodDialog";
    private static InputMethodDialog instance = null;
    /**
     * Each tick refreshes the state and queues the next one 1000 ms later. Setting the field to
     * null stops that rescheduling.
     */
    private Handler pollHandler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message message){
            Log.i(TAG, " loop check input method");
            refreshState();
            if (pollHandler != null)
                pollHandler.sendEmptyMessageDelayed(1, 1000);
        }
    };

    private synchronized void refreshState(){
        if(!needsCheck)
            return;
        InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledInput = imeManager.getEnabledInputMethodList();

        // The first enabled entry whose service name contains "Sigma" decides the state, and the
        // match is case-sensitive. Without any such entry, or with a null list, control falls
        // through to the step-one state below.
        if(enabledInput != null){
            for (InputMethodInfo imi : enabledInput) {
                String packageName = imi.getServiceName();
                if(packageName.contains("Sigma")){
                    if(isSigmaInputMethodSet(this)){
                        settingsButton.setBackgroundResource(R.drawable.sigma_step_dis);
                        inputMethodButton.setBackgroundResource(R.drawable.sigma_step_dis);
                        settingsButton.setEnabled(false);
                        inputMethodButton.setEnabled(false);
                        cancelButton.setText(R.string.btn_complete);
                        // Queued ticks are removed before the handler is dropped, so no further
                        // check runs; a later resume finds it already dropped and the app notified.
                        if (pollHandler != null) {
                            pollHandler.removeMessages(1);
                            pollHandler = null;
                            ((MaApplication)getApplication()).sendTextCommand("socket_send_treaty_sigma_input_set_has_done");
                        }
                        return;
                    }else{
                        settingsButton.setBackgroundResource(R.drawable.sigma_step_dis);
                        inputMethodButton.setBackgroundResource(R.drawable.sigma_step_bg);
                        settingsButton.setEnabled(false);
                        inputMethodButton.setEnabled(true);
                        return;
                    }
                }
            }
        }

        // Not enabled yet: only the settings step is clickable.
        settingsButton.setBackgroundResource(R.drawable.sigma_step_bg);
        inputMethodButton.setBackgroundResource(R.drawable.sigma_step_dis);
        settingsButton.setEnabled(true);
        inputMethodButton.setEnabled(false);
    }

    @Override
    protected void onLanguageChanged() {

    }

    /**
     * Reads the secure default input method id; a null value, or one without the substring
     * "Sigma", counts as not set.
     */
    public static boolean isSigmaInputMethodSet(Context context){
        String key = Settings.Secure.DEFAULT_INPUT_METHOD;
        String value = Settings.Secure.getString(context.getContentResolver(), key);
        Log.i(TAG, " currently inputmethod: " + value);
        if(value == null || !value.contains("Sigma"))
            return false;
        else
            return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2, the settings launch below, triggers a refresh; the result code and
        // data are not used.
        if(requestCode == 2){
            refreshState();
        }
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_1: {
                Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, 2);
                break;
            }
            case R.id.btn_2:{
                // start polling the selected input method once the picker has been opened
                if (!pickerOpened) {
                    pickerOpened = true;
                    if (pollHandler != null)
                        pollHandler.sendEmptyMessageDelayed(1, 1000);
                }
                InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imeManager.showInputMethodPicker();

                break;
            }
            // This button is shown only when the input method was already default at creation. It
            // reopens the picker and relabels cancel as complete without starting any polling.
            case R.id.btn_3:{
                final InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imeManager.showInputMethodPicker();
                cancelButton.setText(R.string.btn_complete);
                break;
            }
            // As the last case it needs no break.
            case R.id.btn_cancel:{
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(instance != null) {
            Log.e(TAG, "multip lunch dialog");
            finish();
            return;
        }
        instance = this;
        setNoTitleContentView(R.layout.input_method_layout);

        titleView = findViewById(R.id.title);
        settingsButton = findViewById(R.id.btn_1);
        inputMethodButton = findViewById(R.id.btn_2);
        doneButton = findViewById(R.id.btn_3);
        cancelButton = findViewById(R.id.btn_cancel);

        settingsButton.setOnClickListener(this);
        inputMethodButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // If the input method is already default, the two step buttons are hidden and only the
        // picker button is shown.
        if(isSigmaInputMethodSet(this)){
            titleView.setText(R.string.text_config_keyboard);
            settingsButton.setVisibility(View.GONE);
            inputMethodButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setBackgroundResource(R.drawable.sigma_step_bg);
            needsCheck = false;
        }else{
            needsCheck = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pollHandler = null;
        // Only the registered instance clears the slot, so a duplicate that finished in onCreate
        // leaves the live dialog's reference in place.
        if (instance == this) instance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming covers the return from the settings screen or the picker before the next
        // polling tick.
        refreshState();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
