/*
 * Shows an incoming connection request with refuse and agree buttons, picks its texts from the
 * "new.connect.mode" and "connect.mode" extras, and sends the reply over the network. A daemon
 * thread counts down on the refuse label and then finishes the activity. onPause then sends the
 * refusal for a dialog left without a click, so a timeout and leaving the screen answer like
 * refuse. Both buttons set buttonClicked before finishing so onPause does not answer a second
 * time.
 */
package com.lornevan.tcg.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;
import com.lornevan.tcg.root.MaApplication;

import app.command.CommandSender;
import app.command.MrcpSender;

import app.service.NetworkConfig;

import app.util.NotificationUtil;
import app.util.WifiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmDialog extends BaseActivity {

	/**
	 * Set in onCreate once the layout is shown and cleared in onDestroy; a second launch that
	 * finds it non-null finishes at once, so only one dialog is live at a time.
	 */
	private static ConfirmDialog currentInstance;
	private String tag = "ConfirmDialog";
	public static String connectedDeviceNameKey = "connected.device.name";
	private int connectMode;
	private short newConnectMode;

	private boolean buttonClicked = false;
	private TextView titleView;
	private TextView descriptionView;

	private void startCountdown() {
		Thread t = new Thread() {
			@Override
			public void run() {
				countdown = 20;
				// Starting at 20, the post-decrement sends arg1 values 19 down to 0, one per
				// second, so the label reaches 0 after about 19 seconds and the loop ends a second
				// later with the counter at -1.
				while (countdown-- > 0) {

					Message m = new Message();
					m.what = 1;
					m.arg1 = countdown;
					handler.sendMessage(m);

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}

				// closeDialog finishes from this background thread; the onPause that follows sends
				// the refusal because no button was clicked.
				closeDialog();
			}
		};
		t.setDaemon(true);
		t.start();
	}
	private TextView refuseButton = null;

	private int countdown = 20;

	/**
	 * Bound to the main looper so the refuse label is only changed on the UI thread; a message
	 * with what 1 carries the remaining seconds in arg1.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				int time = msg.arg1;
				refuseButton.setText(getString(R.string.btn_rejection) + " (" + time + ")");
			}
		}
	};

	private void closeDialog() {
		finish();
	}

	@Override
	protected void onLanguageChanged() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (currentInstance != null) {
			Log.e(tag, "multip lunch dialog");
			finish();
			return;
		}
		Intent intent = getIntent();
		boolean hasPassword = intent.getBooleanExtra("hasPassword", false);
		// The device name extra is read, but its value is not kept.
		intent.getStringExtra(connectedDeviceNameKey);
		connectMode = intent.getIntExtra("connect.mode", 0);
		// Missing extras default to 0 for the current mode and 2 for the new request.
		newConnectMode = intent.getShortExtra("new.connect.mode", (short) 2);
		Log.i(tag, "hasPassword:" + hasPassword);
		Log.i(tag, "connectedDeviceMode:" + connectMode);
		Log.i(tag, "newConnectRequestMode:" + newConnectMode);
		setNoTitleContentView(R.layout.connect_request_tost_layout);
		currentInstance = this;
		refuseButton = this.findViewById(R.id.request_refuse);
		refuseButton.setText(getString(R.string.btn_rejection) + " (" + countdown + ")");

		TextView agreeButton = this.findViewById(R.id.request_agree);
		titleView = this.findViewById(R.id.toast_title_msg);
		descriptionView = this.findViewById(R.id.toast_discript_msg);

		// For new modes 1 and 9, the description depends on whether connectMode is 0; for mode 2,
		// on whether it is 7. Any other value logs and returns before the buttons get listeners
		// and the countdown starts.
		switch (newConnectMode) {
		case 0:
			titleView.setText(R.string.wifi_connect_request_title);
			descriptionView.setText(R.string.wifi_connect_request_content);
			break;
		case 1:
		case 9:
			if (connectMode == 0) {// 无连接
				titleView.setText(R.string.wifi_connect_request_title);
				descriptionView.setText(R.string.wifi_connect_request_content);
			} else {
				titleView.setText(R.string.wifi_connect_request_title);
				descriptionView.setText(R.string.usb_to_wifi_connect_content);
			}
			break;
		case 2:
			if (connectMode == 7) {
				titleView.setText(R.string.wifi_to_usb_connect_content);
				descriptionView.setText(R.string.projection_to_usb_connect_content);
			} else {
				titleView.setText(R.string.wifi_to_usb_connect_content);
				descriptionView.setText(R.string.wifi_to_usb_connect_title);
			}
			break;
		case 7:
		case 8:
			titleView.setText(R.string.projection_connection_request);
			descriptionView.setText(R.string.projecting_screen_describe);
			break;
		default:
			Log.e(tag, "Error newConnectRequestMode[" + newConnectMode + "] exit.");
			return;
		}

		refuseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				buttonClicked = true;

				// There are three reply paths. A new mode 2 while connectMode is 7 or 8 sends JSON
				// closeConnectType 0 through CommandSender as command 0x130 with its byte length.
				// A new mode 7 or 8 just closes. All other cases cancel notification 11 and hand
				// the MrcpSender refusal to MaApplication.postTask.
				if (newConnectMode == 2
						&& (connectMode == 7
								|| connectMode == 8)) {

					JSONObject reply = new JSONObject();

					try {
						reply.put("closeConnectType", 0);

						CommandSender.getInstance(ConfirmDialog.this, (MaApplication) getApplication()).sendDataAsync(
								0x130, reply.toString().getBytes().length, reply.toString().getBytes());

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (newConnectMode == 7
						|| newConnectMode == 8) {
					finish();
				} else {
					NotificationUtil.cancelNotification(getBaseContext(), 11);
					MaApplication.postTask(new Runnable() {
						public void run() {
							try {
								// 给对方返回拒绝信息
								MrcpSender.sendCommand(158, -1, 0);
								// 重新发送广播
								MrcpSender
										.sendPacket(241, 2, null, 0,
												NetworkConfig.broadcastAddress, 12009);
							} catch (Exception e) {
								Log.e(tag, "", e);
							}
						}
					});

				}

				// finish runs after every branch; because buttonClicked is already true, onPause
				// sends nothing more.
				finish();
			}

		});

		agreeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				buttonClicked = true;

				if (newConnectMode == 2
						&& (connectMode == 7
								|| connectMode == 8)) {

					JSONObject reply = new JSONObject();

					WifiHelper wifiHelper;
					try {
						// If WifiHelper cannot be obtained, the handler returns before finish, so
						// the dialog stays open and the countdown keeps running.
						wifiHelper = WifiHelper.getInstance(ConfirmDialog.this);
					} catch (Throwable e) {
						Log.e(tag, "", e);
						return;
					}

					// The phone's IP address comes back as an int and is turned into text for the
					// deviceIp field, sent next to closeConnectType -1.
					int mobileip = wifiHelper.getIpAddressInt();
					String mobileAdd = wifiHelper.intToIp(mobileip);

					try {
						reply.put("closeConnectType", -1);
						reply.put("deviceIp", mobileAdd);

						CommandSender.getInstance(ConfirmDialog.this, (MaApplication) getApplication()).sendDataAsync(
								0x130, reply.toString().getBytes().length, reply.toString().getBytes());

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (newConnectMode == 7
						|| newConnectMode == 8) {
					// RESULT_OK tells the launching activity the request was accepted; the refuse
					// path sets no result.
					setResult(RESULT_OK);
					finish();
				} else {

					// These are the same two MrcpSender calls as the refusal, but with 0 instead
					// of -1 and 2 as the second arguments.
					MaApplication.postTask(new Runnable() {
						public void run() {
							try {
								// 给对方返回同意信息
								MrcpSender.sendCommand(158, 0, 0);
								// 重新发送广播
								MrcpSender.sendPacket(241, 0, null, 0,
										hasPassword ? NetworkConfig.broadcastAddress : NetworkConfig.broadcastAddress,
										12009);
							} catch (Exception e) {
								Log.e(tag, "", e);
							}
						}
					});
				}

				finish();
			}
		});

		startCountdown();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		currentInstance = null;
	}

	@Override
	protected void onPause() {

		// Without a click, this sends the same refusal as the refuse button, except for new modes
		// 7 and 8, which send nothing.
		if (!buttonClicked) {
			if (newConnectMode == 2
					&& (connectMode == 7
							|| connectMode == 8)) {
				JSONObject reply = new JSONObject();

				try {
					reply.put("closeConnectType", 0);

					CommandSender.getInstance(ConfirmDialog.this, (MaApplication) getApplication()).sendDataAsync(0x130,
							reply.toString().getBytes().length, reply.toString().getBytes());

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (newConnectMode != 7 && newConnectMode != 8) {
				NotificationUtil.cancelNotification(this, 11);
				MaApplication.postTask(new Runnable() {
					public void run() {
						try {
							// 给对方返回拒绝信息
							MrcpSender.sendCommand(158, -1, 0);
							// 重新发送广播
							MrcpSender.sendPacket(241, 2, null, 0,
									NetworkConfig.broadcastAddress, 12009);
						} catch (Exception e) {
							Log.e(tag, "", e);
						}
					}
				});
			}
		}
		// The flag is reset and finish is called on every pause, so the dialog never survives
		// going to the background.
		buttonClicked = false;
		super.onPause();
		finish();
	}

}
