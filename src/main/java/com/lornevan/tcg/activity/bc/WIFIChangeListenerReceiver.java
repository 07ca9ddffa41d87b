/*
 * Watches Wi-Fi broadcasts. Adapter state changes are only logged. A network state change that
 * reports CONNECTED sets the "wifi_autoconnect_flag" boolean to false in the private
 * "ap_preferences" file. Any other action passes through both checks without effect.
 */
package com.lornevan.tcg.activity.bc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

public class WIFIChangeListenerReceiver extends BroadcastReceiver {

	private String tag = "WIFIChangeListenerReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Log.i(tag, "action:" + action);

		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			// A missing extra falls back to 0, which is WifiManager.WIFI_STATE_DISABLING, so it is
			// logged as disabling.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			switch (wifiState) {
			case WifiManager.WIFI_STATE_DISABLED:
				Log.i(tag, "wifiState : WIFI_STATE_DISABLED");
				break;
			case WifiManager.WIFI_STATE_DISABLING:
				Log.i(tag, "wifiState : WIFI_STATE_DISABLING");
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				Log.i(tag, "wifiState :" + "WIFI_STATE_ENABLED");
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				Log.i(tag, "wifiState:WIFI_STATE_ENABLING");
				break;
			case WifiManager.WIFI_STATE_UNKNOWN:
				Log.i(tag, "wifiState:WIFI_STATE_UNKNOWN");
				break;
			}
		}

		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Without the NetworkInfo extra, nothing is read or written.
			if (null != parcelableExtra) {
				NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
				NetworkInfo.State state = networkInfo.getState();
				boolean isConnected = state == NetworkInfo.State.CONNECTED;
				Log.i(tag, "wifi[NETWORK_STATE_CHANGED_ACTION] isConnected:" + isConnected);
				if (isConnected) {
					SharedPreferences sp=context.getSharedPreferences("ap_preferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor=sp.edit();
					editor.putBoolean("wifi_autoconnect_flag", false);
					// apply() writes the flag to disk in the background, so onReceive returns
					// without waiting for the write.
					editor.apply();
				}
			}
		}
	}
}
