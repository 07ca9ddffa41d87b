/*
 * A full-screen, title-less activity that sets the public static resumed flag each time it resumes
 * and closes itself three seconds later; nothing in this class sets the flag back to false.
 */
package com.lornevan.tcg.ap.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.lornevan.tcg.activity.BaseActivity;

public class TransparentForSeekImageActivity extends BaseActivity {

	String tag = "ThransparentForSeekImageActivity";
	public static boolean resumed = false;

	@Override
	protected void onLanguageChanged() {

	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(tag, "onDestroy()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(tag, "onResume()");
		resumed = true;
		// Each resume posts its own delayed finish, so resuming twice within 3000 ms queues two
		// finish calls and the first one closes the screen.
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 3000);
	}
}
