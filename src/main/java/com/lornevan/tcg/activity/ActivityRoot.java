/*
 * Shows the root connection help page by reusing the help-guide layout with its own title and the
 * scan button hidden; back returns to the main screen.
 */
package com.lornevan.tcg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lornevan.tcg.R;

public class ActivityRoot extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.activity_root);
        findViewById(R.id.helpGuidBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Brings the existing main screen forward and finishes this page instead of adding
                // another main instance.
                Intent intent = new Intent(ActivityRoot.this.getApplicationContext(), ActivityMain.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ActivityRoot.this.startActivity(intent);
                ActivityRoot.this.finish();
            }
        });
        ((TextView) findViewById(R.id.helpGuidTitleText)).setText(R.string.text_connect_mobile_root);
        findViewById(R.id.helpGuidScanBtn).setVisibility(View.GONE);
    }

    /**
     * Left empty, so a language change does not rebuild this page.
     */
    @Override
    protected void onLanguageChanged() {
    }
}
