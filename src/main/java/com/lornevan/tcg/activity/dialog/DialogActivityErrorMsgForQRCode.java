/*
 * Shows one error message chosen by the "error_code" extra and closes with RESULT_CANCELED when
 * its button is pressed; touching outside does not close it. Most codes show a string resource and
 * hide the connection section. Code 13 does the opposite, and code 14 shows the caller's "msg"
 * extra.
 */
package com.lornevan.tcg.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;
import com.lornevan.tcg.root.MaApplication;

public class DialogActivityErrorMsgForQRCode extends BaseActivity {

	TextView messageText;
	LinearLayout connectionLayout;
	TextView knownButton;

	@Override
	protected void onLanguageChanged() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitleContentView(R.layout.qr_code_tost_layout);
		logTag = "DialogActivityErrorMsgForQRCode";
		setFinishOnTouchOutside(false);
		
		Intent intent = getIntent();
		
		messageText = findViewById(R.id.discript_msg);
		connectionLayout = findViewById(R.id.discript_connection);
		knownButton = findViewById(R.id.known);

		knownButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		Log.i(logTag, "handler msg " + intent.getIntExtra("error_code", -1000) + ".");

		// A missing extra reads as -1000, which, like any unlisted code, leaves the message and
		// connection views as the layout defines them.
		switch (intent.getIntExtra("error_code", -1000)) {
		case 11:
			messageText.setText(R.string.wifi_disable_tip_2);
			connectionLayout.setVisibility(View.GONE);
			break;
		case 17:
			messageText.setText(R.string.wifi_network_error);
			connectionLayout.setVisibility(View.GONE);
			break;
		case 10:
			messageText.setText(R.string.set_computer_mobile_same_network);
			connectionLayout.setVisibility(View.GONE);
			break;
		case 16:
			messageText.setText(R.string.mobile_connected);
			connectionLayout.setVisibility(View.GONE);
			break;
		case 12:
			messageText.setText(R.string.qr_msg_wrong);
			connectionLayout.setVisibility(View.GONE);
			break;
		case 15:
			// The text chosen here depends on whether MaApplication.isInternational() is true.
			messageText.setText(MaApplication.isInternational() ? R.string.vip_function_international : R.string.vip_function_china);
			connectionLayout.setVisibility(View.GONE);
			break;
		case 13:
			messageText.setVisibility(View.GONE);
			connectionLayout.setVisibility(View.VISIBLE);
			break;
		case 14:
			// A missing "msg" extra passes null to setText.
			messageText.setText(intent.getStringExtra("msg"));
			connectionLayout.setVisibility(View.GONE);
			break;
		}
	}
}
