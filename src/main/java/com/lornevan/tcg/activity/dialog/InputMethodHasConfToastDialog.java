/*
 * Shows a notice layout that closes itself 4 seconds after being resumed. A static instance
 * reference makes a second launch finish at once, and only the registered instance clears it on
 * destroy.
 */
package com.lornevan.tcg.activity.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;

public class InputMethodHasConfToastDialog extends BaseActivity {

    private String TAG = "InputMethodHasConfToastDialog";
    private static InputMethodHasConfToastDialog instance = null;
    /**
     * Any message on this main-looper handler finishes the dialog, whatever its code.
     */
    private Handler finishHandler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message message){
            InputMethodHasConfToastDialog.this.finish();
        }
    };

    @Override
    protected void onLanguageChanged() {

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
        setNoTitleContentView(R.layout.input_method_toast_layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume queues another message without removing earlier ones, so the first pending
        // one wins. Resumed at 0 s and again at 3 s, the dialog closes at 4 s.
        finishHandler.sendEmptyMessageDelayed(1, 4000);
    }
}
