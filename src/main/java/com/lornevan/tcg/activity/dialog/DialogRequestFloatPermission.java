/*
 * Asks the user to grant the draw-over-other-apps permission. The button opens the system overlay
 * settings for this package, and when that screen returns with the permission granted, the pop
 * view is shown and the dialog closes.
 */
package com.lornevan.tcg.activity.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;

import app.command.CommandSender;
import app.overlay.FloatWindowManager;

public class DialogRequestFloatPermission extends BaseActivity {

	@Override
	protected void onLanguageChanged() {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == 10){
			// If the permission is still missing, the dialog stays open so the user can try again.
			if(FloatWindowManager.canDrawOverlay(app)) {
				CommandSender.showPopView(app);
				finish();	
			} 
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitleContentView(R.layout.dialog_request_float_permission);
		TextView button = findViewById(R.id.btn_set);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int version = android.os.Build.VERSION.SDK_INT;
				// ACTION_MANAGE_OVERLAY_PERMISSION exists from API 23; older versions only log and
				// close.
				if (version >= 23) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					// Request code 10 is the one onActivityResult checks for.
					startActivityForResult(intent, 10);
				} else {
					Log.e("DialogRequestFloatPermission", "Build.VERSION.SDK_INT " + version
							+ " can not request permission 'ACTION_MANAGE_OVERLAY_PERMISSION'.");
					finish();
				}
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
