/*
 * Shows a connection request whose layout depends on the "new.connect.mode" extra and whose device
 * icon and name come from "connect.mode" and the device name extra. Allow and reject each hand one
 * MrcpSender reply to MaApplication.postTask and close the dialog without waiting for it to be
 * sent. While resumed, the dialog also listens for the "action.close.dialog" broadcast, which
 * closes it when received.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;
import com.lornevan.tcg.root.MaApplication;

import app.command.MrcpSender;

public class ConnectRequestDialog extends BaseActivity {

	public static String connectedDeviceNameKey = "connected.device.name";

	ImageView titleIcon;
	TextView titleText;
	ImageView deviceIcon;
	TextView deviceName;
	TextView descriptionText;
	Button rejectButton;
	Button allowButton;

	CloseDialogReceiver closeReceiver;

	@Override
	protected void onLanguageChanged() {

	}

	final String tag = "ConnectRequestDialog";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String connectedDeviceName = intent.getStringExtra(connectedDeviceNameKey);
		// Missing extras default to mode 2 for both the current connection and the new request.
		int connectedDeviceMode = intent.getIntExtra("connect.mode", 2);
		short newConnectRequestMode = intent.getShortExtra("new.connect.mode", (short) 2);
		// Modes 3, 5, 6 and 9 share one layout; any other value logs and returns before views are
		// looked up or handlers attached.
		switch (newConnectRequestMode) {
		case 1:
			setNoTitleContentView(R.layout.connection_requst_p_wifi_m_dialog);
			break;
		case 2:
			setNoTitleContentView(R.layout.connection_requst_p_usb_m_dialog);
			break;
		case 4:
			setNoTitleContentView(R.layout.connection_requst_m_otg_m_dialog);
			break;
		case 3:
		case 5:
		case 6:
			setNoTitleContentView(R.layout.connection_requst_m_wifi_m_dialog);
			break;
		case 9:
			setNoTitleContentView(R.layout.connection_requst_m_wifi_m_dialog);
			break;
		default:
			Log.e(tag, "Error newConnectRequestMode[" + newConnectRequestMode + "] exit.");
			return;
		}
		Log.i(tag, "connectedDeviceMode:" + connectedDeviceMode + " | newConnectRequestMode:" + newConnectRequestMode);

		titleIcon = this.findViewById(R.id.icon_title);
		titleText = this.findViewById(R.id.text_title);
		deviceIcon = this.findViewById(R.id.icon_device);
		deviceName = this.findViewById(R.id.name_device);
		descriptionText = this.findViewById(R.id.text_descrip);
		rejectButton = this.findViewById(R.id.reject);
		allowButton = this.findViewById(R.id.allow);

		allowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MaApplication.postTask(new Runnable() {
					public void run() {
						try {
							// Allow replies with 0 as the second argument and reject with -1; in
							// both, a failure is only logged.
							MrcpSender.sendCommand(158, 0, 0);
						} catch (Exception e) {
							Log.e(tag, "", e);
						}
					}
				});

				// Finishing right after posting means the dialog closes even if the send later
				// fails.
				ConnectRequestDialog.this.finish();
			}

		});
		rejectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MaApplication.postTask(new Runnable() {
					public void run() {
						try {
							MrcpSender.sendCommand(158, -1, 0);
						} catch (Exception e) {
							Log.e(tag, "", e);
						}
					}
				});

				ConnectRequestDialog.this.finish();
			}

		});

		setDeviceInfo(connectedDeviceName, connectedDeviceMode);
	}

	@Override
	protected void onResume() {
		// Each onResume creates and registers a fresh receiver, first dropping one left by a pause
		// without a stop; onStop unregisters it.
		if (closeReceiver != null) unregisterReceiver(closeReceiver);
		closeReceiver = new CloseDialogReceiver();
		IntentFilter filter = new IntentFilter("action.close.dialog");
		// From API 26, the overload that takes flags is used and marks the receiver as exported.
		if (Build.VERSION.SDK_INT >= 26) {
			registerReceiver(closeReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(closeReceiver, filter);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Pairs with onResume; clearing the field keeps the next onResume from unregistering the
		// same receiver a second time.
		unregisterReceiver(closeReceiver);
		closeReceiver = null;
		super.onStop();
	}

	/**
	 * Sets the name and an icon for the current mode: modes 1 and 9 share one icon, and modes
	 * without a case keep whatever icon the layout defines.
	 */
	private void setDeviceInfo(String name, int deviceMode) {
		deviceName.setText(name);
		switch (deviceMode) {
		case 1:
		case 9:
			deviceIcon.setImageResource(R.drawable.c_to_p);
			break;
		case 3:
			deviceIcon.setImageResource(R.drawable.con_p_wifi);
			break;
		case 2:
			deviceIcon.setImageResource(R.drawable.con_c_usb);
			break;
		case 4:
			deviceIcon.setImageResource(R.drawable.con_p_otg);
			break;
		default:
			break;
		}
	}

	/**
	 * Finishes the dialog on any broadcast it receives; it is only registered for
	 * "action.close.dialog".
	 */
	class CloseDialogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectRequestDialog.this.finish();
		}
	}

}
