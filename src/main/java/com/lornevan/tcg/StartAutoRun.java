/*
 * Logs the battery plug source and charge status carried by a received broadcast and does nothing
 * else with them.
 */
package com.lornevan.tcg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

public class StartAutoRun extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing plug extra reads as 0, while a missing status extra, read below, defaults to
		// charging.
		int plugged=intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		Log.d("===StartAutoRun===", "==="+intent.getAction()+":"+plugged);
		int status=intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
		Log.d("===StartAutoRun===", "==="+status);
	}

}
