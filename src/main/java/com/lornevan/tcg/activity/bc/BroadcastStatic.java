/*
 * Relays one incoming action inside the app: when "broadcast.stop.all.broadcast" arrives, it sends
 * a "broadcast.action.close_connect" broadcast, and every other action is only logged.
 */
package com.lornevan.tcg.activity.bc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BroadcastStatic extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i("BroadcastStatic", action);
		
		if (action.equals("broadcast.stop.all.broadcast")) {
			Intent dialogIntent = new Intent("broadcast.action.close_connect");
			// setPackage limits delivery of the relayed broadcast to receivers in this same app.
			dialogIntent.setPackage(context.getPackageName());
			context.sendBroadcast(dialogIntent);
		}
	}

}
