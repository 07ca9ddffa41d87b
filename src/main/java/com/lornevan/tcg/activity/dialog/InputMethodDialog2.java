/*
 * Shows one button that opens the system input method picker and one that closes the dialog, and
 * lets other code close it through a broadcast. A static instance reference makes a second launch
 * finish before it sets up any layout or receiver. The receiver is registered in onCreate and
 * removed in onDestroy.
 */
package com.lornevan.tcg.activity.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;
import com.lornevan.tcg.root.MaApplication;

public class InputMethodDialog2 extends BaseActivity implements View.OnClickListener {
    private Button pickerButton;
    private Button cancelButton;
    /**
     * Senders must use this exact action string for the receiver to close the dialog.
     */
    public static String finishAction = "brocast.action.finish.dialog";
    /**
     * Public and static, so other code can see whether a dialog is showing; it is cleared only by
     * the instance it refers to.
     */
    public static InputMethodDialog2 instance = null;
    private BroadcastReceiver finishReceiver;

    @Override
    protected void onLanguageChanged() {

    }

    public void onClick(View v) {
        int vid = v.getId();
        switch (vid){
            case R.id.btn_3:{
                InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imeManager.showInputMethodPicker();
                // After the picker opens, the cancel button is relabelled as complete but still
                // just finishes.
                cancelButton.setText(R.string.btn_complete);
                break;
            }
            case R.id.btn_cancel:{
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(instance != null) {
            Log.w("InputMethodDialog2", "multip lunch dialog");
            this.finish();
            return;
        } else {
            instance = this;
        }

        setNoTitleContentView(R.layout.input_method_layout_2);

        pickerButton = findViewById(R.id.btn_3);
        cancelButton = findViewById(R.id.btn_cancel);

        pickerButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        finishReceiver = new InputMethodFinishReceiver();
        IntentFilter filter = new IntentFilter(finishAction);
        // Only USBService sends it: not exported from API 33, the app's signature permission before.
        if (android.os.Build.VERSION.SDK_INT >= 33)
            registerReceiver(finishReceiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(finishReceiver, filter, MaApplication.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A duplicate instance that finished early leaves the live dialog's reference untouched.
        if (instance == this) instance = null;
        // A duplicate instance never set finishReceiver, so unregistering throws, and the empty
        // catch swallows that.
        try {
            unregisterReceiver(finishReceiver);
        } catch (Throwable t) {
        }
    }

    private class InputMethodFinishReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("InputMethodDialog2", "receive broadcast " + action);
            // Any other action is only logged.
            if(action.equals(finishAction)){
                InputMethodDialog2.this.finish();
            }
        }
    }
}
