/*
 * Lets callers bring the app to the foreground and learn when it is there. launchEmptyActivity
 * clears the static resumed flag and starts this activity in a new task. After 500 ms it checks
 * the flag and, if onResume has not set it, starts the activity again through a shell command.
 * onResume sets the flag and wakes every thread waiting on LAUNCH_LOCK. sendFinishBroadcast sends
 * a package-scoped broadcast, which the receiver registered in onCreate turns into finish();
 * onDestroy unregisters that receiver.
 */
package com.lornevan.tcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;

import com.lornevan.tcg.root.MaApplication;

/**
 * Transparent empty activity that brings the app to the foreground, so that audio recording may
 * start. Waiters on LAUNCH_LOCK are woken in onResume; it finishes on sendFinishBroadcast.
 */
public class ActivityEmptyForSkip extends BaseActivity {

	private static final String TAG = "ActivityEmptyForSkip";
	private static final String ACTION_FINISH = "broadcast.action.finish.empty.skip";
	public static final Object LAUNCH_LOCK = new Object();
	/**
	 * Cleared by each launchEmptyActivity call and set by onResume; the delayed check reads it to
	 * decide whether the shell start is needed.
	 */
	private static boolean resumed = false;

	private BroadcastReceiver finishReceiver;

	public static void launchEmptyActivity(final Context context) {
		// Reset before starting, so a resume from an earlier launch cannot suppress the fallback
		// for this one.
		resumed = false;
		Intent intent = new Intent(context, ActivityEmptyForSkip.class);
		// FLAG_ACTIVITY_NEW_TASK is required because the context may be an application or service
		// context rather than an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		// Fallback: a background start may be refused, so start it through the shell when it has
		// not resumed within 500 ms.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (!resumed) {
					// Handed to MaApplication.postTask instead of running in this main-thread
					// runnable; any exception is only logged.
					MaApplication.postTask(new Runnable() {
						public void run() {
							try {
								MaApplication.sendCommand(3, 24, false, 3000L, "am start -n " + context.getPackageName() + "/"
										+ context.getPackageName() + ".activity.ActivityEmptyForSkip");
							} catch (Exception e) {
								Log.e(TAG, "launchEmptyActivity:", e);
							}
						}
					});
				}
			}
		}, 500);
	}

	public static void sendFinishBroadcast(Context context) {
		Intent intent = new Intent(ACTION_FINISH);
		// Limiting the broadcast to this package matches the receiver, which is not exported.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	@Override
	protected void onLanguageChanged() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		finishReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (ACTION_FINISH.equals(intent.getAction())) {
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_FINISH);
		// Android 13 and later need an explicit export flag; older versions limit senders by the
		// app's broadcast permission instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(finishReceiver, filter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(finishReceiver, filter, MaApplication.APP_BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before notifying, so both a woken waiter and the 500 ms check see that the activity
		// has reached the front.
		resumed = true;
		synchronized (LAUNCH_LOCK) {
			LAUNCH_LOCK.notifyAll();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (finishReceiver != null) {
			// Unregisters the receiver from onCreate; clearing the field afterwards prevents a
			// second unregister, which would throw.
			unregisterReceiver(finishReceiver);
			finishReceiver = null;
		}
	}
}
