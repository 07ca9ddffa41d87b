/*
 * Starts the USB service through ServiceUtils when a broadcast with the action
 * "START_USB_SERVICES" arrives, and ignores other actions.
 */
package com.lornevan.tcg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util.ServiceUtils;

public class StartServiceReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Any exception from the action check or the service start is logged and swallowed, so the
		// receiver always returns normally.
		try {
				if(intent.getAction().equals("START_USB_SERVICES")){	
					Log.e("USBDebug","--------start usb services----------");
					ServiceUtils.startUsbService(context);
				}
			} catch (Exception e) {
				Log.i("===StartServiceReceiver===", "exception:"+e.toString());
			}
		
		
	}

}
