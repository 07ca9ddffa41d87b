package com.lornevan.tcg.ap.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;
import com.lornevan.tcg.root.MaApplication;

public class RespondFinishActivity extends BaseActivity {

	public BroadcastReceiver finishReceiver;

	@Override
	protected void onLanguageChanged() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitleContentView(R.layout.respont_finish_layout);
		Button btnClose = findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
		registerFinishReceiver();
	}

	private void registerFinishReceiver() {
		IntentFilter finishFilter = new IntentFilter(
				"broadcast.action.finish");
		finishReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// This app's broadcast.action.finish closes this screen (not exported from
				// API 33), but only while the receiver is registered.
				if (action.equals("broadcast.action.finish")) {
					finish();
				}
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(finishReceiver, finishFilter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(finishReceiver, finishFilter, MaApplication.APP_BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The receiver is registered once in onCreate and dropped when the screen is
			// destroyed, so it keeps listening while paused. A failed unregister is swallowed here.
			unregisterReceiver(finishReceiver);
		} catch (Throwable th) {
		}
		// 如覆写onResume，引用finishReceiver变量的地方注意判空
	}	
}
