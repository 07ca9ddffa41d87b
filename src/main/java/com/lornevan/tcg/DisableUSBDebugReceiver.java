/*
 * Holds the shared routine that reads the ADB setting from the system secure settings and writes 1
 * or 0 only when the stored value differs from the requested state. The other receivers call it to
 * enable debugging, and this receiver's own handler calls it to disable debugging for every
 * broadcast it gets.
 */
package com.lornevan.tcg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

public class DisableUSBDebugReceiver extends BroadcastReceiver {

	/**
	 * Enables/disables usb debug.
	 * 
	 * @param context
	 *            The application context.
	 * @param enabled
	 *            True to enable, false to disable.
	 */
	public static void setUsbDebugEnabled(Context context, boolean enabled) {
		// An absent setting reads as 0, so it counts as disabled and a request to enable will try
		// to write 1.
		int value = Settings.Secure.getInt(context.getContentResolver(),
				Settings.Secure.ADB_ENABLED, 0);
		Log.i("===DisableUSBDebugReceiver===", "Enable usb debug[" + enabled
				+ "] and current value[" + value + "]");
		if (enabled && value != 1) {
			// A failed write is logged and not rethrown, so callers cannot tell whether the change
			// took effect.
			try {
				Settings.Secure.putInt(context.getContentResolver(),
						Settings.Secure.ADB_ENABLED, 1);
			} catch (Exception e) {
				Log.e("===DisableUSBDebugReceiver===", "set usb debug", e);
			}
		} else if (!enabled && value != 0) {
			try {
				Settings.Secure.putInt(context.getContentResolver(),
						Settings.Secure.ADB_ENABLED, 0);
			} catch (Exception e) {
				Log.e("===DisableUSBDebugReceiver===", "set usb debug", e);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("===DisableUSBDebugReceiver===", "receive broadcast:"
				+ intent.getAction());
		setUsbDebugEnabled(context, false);
	}

}
