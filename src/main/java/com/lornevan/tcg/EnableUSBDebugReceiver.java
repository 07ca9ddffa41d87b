/*
 * Switches USB debugging on for every broadcast it receives, logging the action and reusing the
 * helper in DisableUSBDebugReceiver.
 */
package com.lornevan.tcg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EnableUSBDebugReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("===EnableUSBDebugReceiver===", "receive broadcast:"+intent.getAction());
		DisableUSBDebugReceiver.setUsbDebugEnabled(context,true);
	}

}
