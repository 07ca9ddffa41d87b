package com.lornevan.tcg.ap.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.lornevan.tcg.activity.BaseActivity;

/**
 * Transparent activity started after the system brightness was written (control command 1035). It
 * applies the "brightness" extra (0-255) to its own window so the new level shows at once, then
 * finishes.
 */
public class ScreenBrightnessTransformActivity extends BaseActivity {

	String tag = "ScreenBrightnessTransformActivity";

	@Override
	protected void onLanguageChanged() {
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int brightness = getIntent().getIntExtra("brightness", -1);
		Log.i(tag, "brightness " + brightness);
		if (brightness >= 0) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = brightness / 255f;
			getWindow().setAttributes(lp);
		}
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 500);
	}
}
