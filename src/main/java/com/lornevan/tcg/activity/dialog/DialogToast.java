/*
 * Shows a single message in a dialog with a close button; the text comes from the launching
 * intent's KEY_CONTENT extra, and touching outside does not dismiss it.
 */
package com.lornevan.tcg.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;

public class DialogToast extends BaseActivity {
    /**
     * Callers must put the message under this key in the launching intent.
     */
    public static String contentKey = "KEY_CONTENT";

    @Override
    protected void onLanguageChanged() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.dialog_toast_layout);
        setFinishOnTouchOutside(false);
        Intent intent = getIntent();
        String content = intent.getStringExtra(contentKey);
        TextView contentLabel = findViewById(R.id.content);
        // A missing extra gives null, which TextView shows as an empty label.
        contentLabel.setText(content);

        TextView confirmButton = findViewById(R.id.btn_close);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
