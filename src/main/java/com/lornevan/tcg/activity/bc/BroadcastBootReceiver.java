/*
 * On device shutdown, logs the event and resets the send_notification value in the private
 * ap_preferences store to 0; any other action is only written to the log.
 */
package com.lornevan.tcg.activity.bc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lornevan.tcg.ap.service.DaemonService;

public class BroadcastBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("BroadcastBootReceiver", intent.getAction());
		
		if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
			
			DaemonService.log("BroadcastBootReceiver", "----------Device shutdown---------");
			SharedPreferences mSharedPreferences = context.getSharedPreferences("ap_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt("send_notification", 0);
			// commit writes synchronously and returns only after the write, so the reset is stored
			// before onReceive ends.
			editor.commit();
		}
	}
}
