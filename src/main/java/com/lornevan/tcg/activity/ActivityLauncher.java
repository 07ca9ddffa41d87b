/*
 * Shows a locale-dependent splash image for 3000 ms, then opens ActivityMain and finishes.
 * AppVersion's splash flag is set to true on resume and false on destroy, and destroying the
 * screen cancels the pending switch.
 */
package com.lornevan.tcg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.lornevan.tcg.R;

import app.util.LocaleUtil;

public class ActivityLauncher extends BaseActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onLanguageChanged() {
        // A language change skips the rest of the splash: ActivityMain starts in a new task
        // cleared of every activity, this one included.
        final Intent intent = new Intent(this, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logTag = "ActivityLauncher";
        super.onCreate(savedInstanceState);
        setFullScreenContentView(R.layout.activity_launcher);

        // Chinese, English
        if (LocaleUtil.getLanguage().contains("zh-")) {
            findViewById(R.id.img).setBackgroundResource(R.drawable.splash);
        } else {
            findViewById(R.id.img).setBackgroundResource(R.drawable.splash_en);
        }

        Log.i(logTag, "MaApplication.PRODUCT_ID_TG: " + AppVersion.PRODUCT_ID_TG);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // 3s
                Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                // REORDER_TO_FRONT reuses an ActivityMain already in the task rather than stacking
                // another.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving within the 3000 ms does not open the main screen afterwards.
        handler.removeCallbacksAndMessages(null);
        AppVersion.setSplashShowing(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppVersion.setSplashShowing(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
