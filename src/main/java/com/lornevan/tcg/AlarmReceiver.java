/*
 * Logs each received broadcast's action and, only for the action "repeating", asks the shared
 * helper in DisableUSBDebugReceiver to switch USB debugging on.
 */
package com.lornevan.tcg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {



	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("===AlarmReceiver===","receive broadcast:"+intent.getAction());
		if (intent.getAction().equals("repeating")) {
			DisableUSBDebugReceiver.setUsbDebugEnabled(context,true);
		}
		
	}

}
