package com.lornevan.tcg.ap.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;
import com.lornevan.tcg.root.MaApplication;

import java.util.List;

/**
 * Two-step setup screen: step 1 enables the SigmaIME input method in system settings, step 2 makes
 * it the default. The complete button is enabled only once both are done.
 */
public class InputMethodActivity extends BaseActivity implements View.OnClickListener {
    private final String tag = "InputMethodActivity";

    private ImageView step1Image;
    private ImageView step2Image;
    private TextView step1Text;
    private TextView step2Text;
    private Button step1Button;
    private Button step2Button;
    private Button completeButton;
    private LinearLayout step1Container;
    private LinearLayout step2Container;
    private Bitmap stepOneDimBitmap;
    private Bitmap stepOneBitmap;
    private Bitmap stepTwoDimBitmap;
    private Bitmap stepTwoBitmap;
    /**
     * Ensures the one-second poll loop is started at most once, however often step 2 is tapped.
     */
    private boolean pickerRequested = false;
    // Re-checks the input method state every second once the picker has been shown
    private Handler pollHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i(tag, " loop check input method");
            // Choosing an entry in the picker returns no result to this activity, so the state is
            // re-read here instead.
            refreshPickerState();
            // Re-posts itself, so the loop keeps running until onDestroy removes message 1.
            pollHandler.sendEmptyMessageDelayed(1, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.ap_input_method_layout);
        step1Image= findViewById(R.id.img_1 );
        step2Image= findViewById(R.id.img_2 );
        step1Text= findViewById(R.id.text_1);
        step2Text= findViewById(R.id.text_2);
        step1Button= findViewById(R.id.btn_1 );
        step2Button= findViewById(R.id.btn_2 );
        completeButton= findViewById(R.id.btn_complete);
        step1Container= findViewById(R.id.hide_chose_component_1);
        step2Container= findViewById(R.id.hide_chose_component_2);
        step1Button.setOnClickListener(this);
        step2Button.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        stepOneDimBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.i_step1_dis, null);
        stepOneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.i_step1, null);
        stepTwoDimBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.i_step2_dis, null);
        stepTwoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.i_step2, null);
    }

    @Override
    protected void onDestroy() {
        // Recycling and the poll messages both run on the main thread, so no poll can draw a
        // recycled bitmap before removeMessages below.
        stepOneBitmap.recycle();
        stepOneDimBitmap.recycle();
        stepTwoBitmap.recycle();
        stepTwoDimBitmap.recycle();
        pickerRequested = false;
        // Must come before the field is nulled: a queued message would otherwise run
        // handleMessage, which dereferences pollHandler.
        pollHandler.removeMessages(1);
        pollHandler = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(tag, " onPause() ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPickerState();
    }

    /**
     * Shows one of three states. Not enabled: step 1 is active. Enabled but not default: step 2 is
     * active. Enabled and default: both steps are dimmed, complete is enabled and the treaty event
     * is sent. While polling, that event is sent again on every tick.
     */
    private synchronized void refreshPickerState() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledImeList = im.getEnabledInputMethodList();
        if (enabledImeList != null) {
            for (InputMethodInfo input : enabledImeList) {
                // Matches a service name that contains both this package name and "SigmaIME". The
                // first match decides the state.
                if (input.getServiceName().contains(getPackageName()) && input.getServiceName().contains("SigmaIME")) {
                    if (isSigmaImeDefault(this)) {
                        step1Image.setImageBitmap(stepOneDimBitmap);
                        step1Text.setTextColor(getResources().getColor(R.color.text_color_5b5b5b));
                        step1Button.setVisibility(View.GONE);
                        step1Container.setVisibility(View.VISIBLE);
                        step2Image.setImageBitmap(stepTwoDimBitmap);
                        step2Text.setTextColor(getResources().getColor(R.color.text_color_5b5b5b));
                        step2Button.setVisibility(View.GONE);
                        step2Container.setVisibility(View.VISIBLE);
                        completeButton.setBackgroundResource(R.drawable.v_button);
                        completeButton.setEnabled(true);
                        ((MaApplication) getApplication()).sendTextCommand("socket_send_treaty_sigma_input_set_has_done");
                    } else {
                        step1Image.setImageBitmap(stepOneDimBitmap);
                        step1Text.setTextColor(getResources().getColor(R.color.text_color_5b5b5b));
                        step1Button.setVisibility(View.GONE);
                        step1Container.setVisibility(View.VISIBLE);
                        step2Image.setImageBitmap(stepTwoBitmap);
                        step2Text.setTextColor(getResources().getColor(R.color.black));
                        step2Button.setVisibility(View.VISIBLE);
                        step2Container.setVisibility(View.GONE);
                        step2Button.setBackgroundResource(R.drawable.v_button);
                        step2Button.setEnabled(true);
                        completeButton.setBackgroundResource(R.drawable.v_button_dis);
                        completeButton.setEnabled(false);
                    }
                    // Skips the reset below, which applies only when nothing matched or the list
                    // is null.
                    return;
                }
            }
        }
        step1Image.setImageBitmap(stepOneBitmap);
        step1Text.setTextColor(getResources().getColor(R.color.black));
        step1Button.setVisibility(View.VISIBLE);
        step1Container.setVisibility(View.GONE);
        step1Button.setEnabled(true);
        step1Button.setBackgroundResource(R.drawable.v_button);
        step2Image.setImageBitmap(stepTwoDimBitmap);
        step2Text.setTextColor(getResources().getColor(R.color.text_color_5b5b5b));
        step2Button.setVisibility(View.VISIBLE);
        step2Container.setVisibility(View.GONE);
        step2Button.setEnabled(false);
        step2Button.setBackgroundResource(R.drawable.v_button_dis);
        completeButton.setBackgroundResource(R.drawable.v_button_dis);
        completeButton.setEnabled(false);
    }

    @Override
    protected void onLanguageChanged() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_1:
                Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 2 is the only one onActivityResult refreshes on.
                startActivityForResult(intent, 2);
                break;
            case R.id.btn_2:
                // A second chain of messages would double the poll rate, so later taps only reopen
                // the picker.
                if (!pickerRequested) {
                    pickerRequested = true;
                    pollHandler.sendEmptyMessageDelayed(1, 1000);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showInputMethodPicker();
                break;
            case R.id.btn_complete:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag, "onActivityResult()");
        if (requestCode == 2) {
            refreshPickerState();
        }
    }

    /**
     * 判定Sigma IME是否是当前默认输入法
     *
     * @param context context
     */
    public boolean isSigmaImeDefault(Context context) {
        // Holds the component name of the current default IME, or null when none is set. It is
        // tested with the same substrings as the enabled list.
        String defaultIme = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        Log.i(tag, " currently " + "inputmethod: " + defaultIme);

        if (null == defaultIme)
            return false;

        if (defaultIme.contains(context.getPackageName()) && defaultIme.contains("SigmaIME"))
            return true;

        return false;
    }
}
