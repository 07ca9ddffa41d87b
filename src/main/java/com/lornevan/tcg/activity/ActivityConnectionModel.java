/*
 * Shows connection choices (QR scan, USB, Wi-Fi and screen projection) and keeps the Wi-Fi icon in
 * step with the device's Wi-Fi and the mobile state from MaApplication. onStart and onResume set
 * the icon from the mobile state alone, where 0 means disconnected. While the activity is resumed,
 * a receiver recomputes the icon on Wi-Fi state and scan-result broadcasts and also sets the
 * wifiConnected flag, which onClick reads before opening the Wi-Fi help screen. A call to
 * onConnectSuccess while the activity is resumed jumps to ActivityMain and finishes this screen.
 */
package com.lornevan.tcg.activity;

import static android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION;
import static android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevan.tcg.R;
import com.lornevan.tcg.ap.service.DaemonService;
import app.util.WifiHelper;
import com.lornevan.tcg.root.MaApplication;

public class ActivityConnectionModel extends BaseActivity implements
		View.OnClickListener {

	
	// imagebtn
	LinearLayout backButton;
	LinearLayout scanButton;
	LinearLayout connectUsbButton;
	LinearLayout connectWifiButton;
	LinearLayout connectProjectionButton;
	ImageView wifiConnectBtn;
	ImageView projectionConnectBtn;
	/**
	 * Set only by refreshWifiIcon, so it stays false until a Wi-Fi broadcast has been handled, and
	 * until then the Wi-Fi button shows the explanatory dialog.
	 */
	private boolean wifiConnected = false;
	

	/**
	 * Chooses the connected icon only when sta_is_open is true and either isConnected() is true or
	 * getApState() returns 13 with a non-null SSID. For example, with sta_is_open true,
	 * isConnected() false, state 13 and an SSID present, it shows the connected icon and sets
	 * wifiConnected to true.
	 */
	private void refreshWifiIcon(boolean sta_is_open)
	{
		WifiHelper connectionManager;
		// If getting the helper or the Wi-Fi network info throws, including a getState call on a
		// null network info, the error is logged and both icons stay as they are.
		try 
		{
			connectionManager = WifiHelper.getInstance(this);
			ConnectivityManager conManager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo mWifi=conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			@SuppressWarnings("unused")
			State state = mWifi.getState();
		} catch (Throwable e) 
		{
			DaemonService.log(logTag, e.getMessage());
			return;
		}
	    boolean is_connected = connectionManager.isConnected(); 
	    connectionManager.refresh();
	    int wifimode = connectionManager.getApState();
	    String ssidStr=connectionManager.getSsid();
	    // The projection icon is reset to its normal drawable on every refresh, whatever the Wi-Fi
	    // result.
	    projectionConnectBtn.setImageDrawable(ContextCompat.getDrawable(
	    		getApplicationContext(), R.drawable.icon_projection));
	    if(sta_is_open && (is_connected || (wifimode == 13 && ssidStr != null)))
	    {
	    	wifiConnected = true;
	    	wifiConnectBtn.setImageDrawable(ContextCompat.getDrawable(
		    		getApplicationContext(), R.drawable.icon_wifi));	
	    }
	    else
	    {
	    	wifiConnected = false;
	    	wifiConnectBtn.setImageDrawable(ContextCompat.getDrawable(
		    		getApplicationContext(), R.drawable.icon_wifi_dis));
	    }
	}
	
	private void bindViews() {
		backButton = findViewById(R.id.back);
		scanButton = findViewById(R.id.scan);
		connectUsbButton = findViewById(R.id.connect_usb);
		connectWifiButton = findViewById(R.id.connect_wifi);
		connectProjectionButton = findViewById(R.id.connect_projection);
		wifiConnectBtn = findViewById(R.id.wifi_connect_btn);
		projectionConnectBtn  = findViewById(R.id.projetion_connect_btn);

		backButton.setOnClickListener(this);
		scanButton.setOnClickListener(this);
		connectUsbButton.setOnClickListener(this);
		connectWifiButton.setOnClickListener(this);
		connectProjectionButton.setOnClickListener(this);
	}

	/**
	 * Called from onResume and paired with the unregister in onPause, so Wi-Fi broadcasts update
	 * the icon only while the activity is in the foreground.
	 */
	private void registerWifiReceiver()
	{
		// Immediate refresh wifi icon according WIFI_STATE_CHANGED broadcast.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(wifiStateReceiver, intentFilter);
	}
	
	@Override
	public void onConnectSuccess() {
		// Navigates only when the activity is resumed, so a call that arrives while it is paused
		// or stopped does nothing.
		if (STATE_RESUMED == this.getLifecycleState()) {
			Log.i(logTag, "skip to ActivityMain");
			Intent intent = new Intent(getApplicationContext(),
					ActivityMain.class);
			// CLEAR_TOP together with SINGLE_TOP reuses an existing ActivityMain and removes the
			// activities above it instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	}

	public BroadcastReceiver wifiStateReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (action.equals(WIFI_STATE_CHANGED_ACTION) || action.equals(SCAN_RESULTS_AVAILABLE_ACTION)) {
				// A mobile state of 0 passes false, which forces the disconnected icon whatever
				// the Wi-Fi details are.
				refreshWifiIcon(MaApplication.getMobileState() != 0);
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			Intent intent = new Intent(this, ActivityMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		case R.id.scan:
			openCaptureScanner(false);
			break;
		case R.id.connect_usb:
			startActivity(new Intent(this, UsbConnectHelpGuideActivity.class));
			break;
		case R.id.connect_wifi:
			// The help screen opens only if the last refresh found Wi-Fi connected and the mobile
			// state is non-zero. Otherwise a dialog explains why, and the mobile state picks its
			// text.
			if(wifiConnected && MaApplication.getMobileState() != 0)
			{
				startActivity(
				new Intent(this, WifiConnectHelpActivity.class));
			}
			else
			{
				View qr_tost = LayoutInflater.from(getBaseContext()).inflate(R.layout.qr_code_tost_layout,null);
				TextView msg = qr_tost.findViewById(R.id.discript_msg);
				if(MaApplication.getMobileState() == 0)
				{
					msg.setText(R.string.connect_wifi_usb_connected);
				}
				else
				{
					msg.setText(R.string.connect_wifi_open_it);
				}
				LinearLayout linearLayout = qr_tost.findViewById(R.id.discript_connection);
				linearLayout.setVisibility(View.GONE);
				TextView tostButton = qr_tost.findViewById(R.id.known);
				final AlertDialog dialog = new AlertDialog.Builder(this).create();
				tostButton.setOnClickListener(new View.OnClickListener() 
				{
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
					
				});
				dialog.setView(qr_tost,0,0, 0, 0);
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
				dialog.show();
			}
			break;
		case R.id.connect_projection:
			Intent castIntent=new Intent(this, CastScreenHelpGuideActivity.class);
			castIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(castIntent);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// logTag is assigned before super.onCreate, so it is already set when BaseActivity's
		// onCreate runs.
		logTag="ActivityConnectionModel"; 
		super.onCreate(savedInstanceState);
		setNoTitleContentView(R.layout.activity_connection_model);
		bindViews();
	}

	@Override
	protected void onLanguageChanged() {	
	}

	@Override
	protected void onPause() {
		super.onPause();
		// unregisterReceiver throws if the receiver is not registered, and the empty catch keeps
		// onPause from failing in that case.
		try {
			unregisterReceiver(wifiStateReceiver);
		} catch (Throwable e) {
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		registerWifiReceiver();
		Log.i(logTag, "getMobileAgentState"+MaApplication.getMobileState());
		// Sets the icon from the mobile state alone without touching wifiConnected. The receiver
		// replaces it with the fuller check when a Wi-Fi broadcast arrives.
		if(MaApplication.getMobileState() == 0)
		{
			wifiConnectBtn.setImageDrawable(ContextCompat.getDrawable(
		    		getApplicationContext(), R.drawable.icon_wifi_dis));
		}
		else
		{
			wifiConnectBtn.setImageDrawable(ContextCompat.getDrawable(
		    		getApplicationContext(), R.drawable.icon_wifi));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(logTag, "-onStart--getMobileAgentState "+MaApplication.getMobileState());
		// Uses the same state-only choice as onResume, so the icon is already set before the
		// screen first becomes visible.
		if(MaApplication.getMobileState() == 0)
		{
			wifiConnectBtn.setImageDrawable(ContextCompat.getDrawable(
		    		getApplicationContext(), R.drawable.icon_wifi_dis));
		}
		else
		{
			wifiConnectBtn.setImageDrawable(ContextCompat.getDrawable(
		    		getApplicationContext(), R.drawable.icon_wifi));
		}
	}

}
