/*
 * Tracks whether the device is charging over USB from battery-change broadcasts and exposes the
 * last known state through getCharging, which stays false until a broadcast sets it.
 */
package com.lornevan.tcg.activity.bc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

public class BroadcastDynamic extends BroadcastReceiver {

	private boolean charging = false;
	
	public boolean getCharging(){
		return charging;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		Log.i("BoradcastDynamic", "Receive action:" + action);
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) { 
			// On API level 13 battery broadcasts are skipped, leaving charging unchanged.
			if(Build.VERSION.SDK_INT != 13){
				// plugged is 0 on battery, so charging becomes false; AC or wireless values match
				// neither branch, so plugged 1 (AC) after USB leaves charging true.
				int status = intent.getIntExtra("plugged", 0);
				Log.i("BoradcastDynamic", "plugged:"+status+", status:"+intent.getIntExtra("status", 0));
				if(status == 0){
					charging = false;
				}else if(status == BatteryManager.BATTERY_PLUGGED_USB){
					charging = true;
				}
			}
		}else if(action.equals(Intent.ACTION_SCREEN_ON)){
		}
	}

}
