/*
 * Shows and removes two window overlays on command: a dimmed full-screen black view and a
 * wrap-content lock menu. Commands arrive as start intents whose action onStartCommand passes to
 * handleAction, which dispatches to the add and remove methods. Adding either overlay first
 * removes the other, so at most one is up at a time. Whenever the black screen goes up or comes
 * down, sendResultToPc reports the new state through CommandSender.
 */
package com.lornevan.tcg.ap.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lornevan.tcg.R;
import app.command.CommandSender;
import com.lornevan.tcg.root.MaApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class BlackScreenService extends Service {

	public final String tag = "BlackScreenService";
	private Context context;
	private WindowManager windowManager;
	/**
	 * A non-null field marks that view as added; the add and remove methods test these fields so a
	 * view is not added twice or removed when absent.
	 */
	private BlackScreenView blackScreenView;
	private LockMenuView lockMenuView;

	private class BlackScreenView extends RelativeLayout {
		private Context context;
		private View view;

		public BlackScreenView(Context context) {
			super(context);
			this.context = context;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with this view as the root makes the layout a child of it, so the view
			// itself is what gets added to the window.
			view = inflater.inflate(R.layout.black_screen, this);
		}
	}

	private class LockMenuView extends RelativeLayout {
		private Context context;
		private View view;

		public LockMenuView(Context context) {
			super(context);
			this.context = context;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.lock_menu, this);
		}
	}

	// 返回一个空值，不支持捆绑服务
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 第一次创建此服务时被系统调用，只调用一次无论调用多少次onStartCommand()
	 */
	public void onCreate() {
		super.onCreate();
		// The application context is kept for inflating the overlay views and for building the
		// CommandSender.
		context = getApplicationContext();
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * 服务结束时调用
	 */
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 在调用startService()来启动此服务时调用
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a restarted sticky service may be handed a null intent
		String action = intent != null ? intent.getAction() : null;
		Log.i(tag, "Lock action:" + action);
		handleAction(action);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Actions are matched exactly; null or any other string does nothing. Synchronized so two
	 * calls through handleAction on this instance cannot interleave the check-then-add of an
	 * overlay.
	 */
	public synchronized void handleAction(String action) {
		if (TextUtils.equals(action, "lock_action_blackscreen")) {// lock black
																	// screen
			addBlackScreen();
		} else if (TextUtils.equals(action, "unlock_action_blackscreen")) {// unlock
																			// black
																			// screen
			removeBlackScreen();
		} else if (TextUtils.equals(action, "lock_menu")) {
			addLockMenu();
		} else if (TextUtils.equals(action, "unlock_menu")) {
			removeLockMenu();
		}
	}

	public void addBlackScreen() {
		if (blackScreenView == null) {
			Log.i(tag, "addView");
			// No report is sent for removing the lock menu; only black-screen changes are
			// reported.
			if (lockMenuView != null) {
				Log.i(tag, "Add black screen view and remove lock Menu view");
				windowManager.removeView(lockMenuView);
				lockMenuView = null;
			}
			blackScreenView = new BlackScreenView(context);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			// The overlay type (TYPE_APPLICATION_OVERLAY from API 26) keeps the overlay above normal app windows. Full width and height
			// plus FLAG_DIM_BEHIND cover the whole screen.
			params.type = android.os.Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			params.width = WindowManager.LayoutParams.FILL_PARENT;
			params.height = WindowManager.LayoutParams.FILL_PARENT;
			windowManager.addView(blackScreenView, params);
			// Sends black 1 only for a newly added view; a repeated lock action just logs.
			sendResultToPc(true);
		} else {
			Log.i(tag, "Lock view has added.");
		}
	}

	public void removeBlackScreen() {
		if (blackScreenView != null) {
			Log.i(tag, "removeView");
			windowManager.removeView(blackScreenView);
			// Clearing the field lets the next lock action add a fresh view.
			blackScreenView = null;
			sendResultToPc(false);
		} else {
			Log.i(tag, "Remove View, view is null.");
		}
	}

	public void addLockMenu() {
		if (lockMenuView == null) {
			Log.i(tag, "Add lock Menu view");
			// Only one overlay is shown at a time: the black screen is removed, and the PC told of
			// the unlock, before the lock menu goes up.
			if (blackScreenView != null) {
				Log.i(tag, "Add lock Menu view remove View");
				windowManager.removeView(blackScreenView);
				blackScreenView = null;
				sendResultToPc(false);
			}
			lockMenuView = new LockMenuView(context);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.type = android.os.Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			// Unlike the black screen, the menu takes only its content size and sets no dim flag.
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			windowManager.addView(lockMenuView, params);
		} else {
			Log.i(tag, "Lock menu view has added.");
		}
	}

	public void removeLockMenu() {
		if (lockMenuView != null) {
			Log.i(tag, "Remove lock Menu view");
			windowManager.removeView(lockMenuView);
			lockMenuView = null;
		} else {
			Log.i(tag, "Remove, lock Menu view is null. ");
		}
	}

	/**
	 * send lock result(block and unblock) to pc
	 * 
	 * @param isLock
	 */
	private void sendResultToPc(boolean isLock) {
		try {
			Log.i(tag, "sendResultToPc:" + isLock);
			JSONObject jObj = new JSONObject();
			// The payload is {"black":1} on lock and {"black":-1} on unlock.
			jObj.put("black", isLock ? 1 : -1);
			CommandSender sender = CommandSender.getInstance(context,
					((MaApplication) getApplication()));
			// Command code 188 carries the JSON bytes and their length; for example {"black":1} is
			// 11 bytes and {"black":-1} is 12.
			sender.sendDataAsync(188, jObj.toString().getBytes().length,
					jObj.toString().getBytes());
		} catch (JSONException e) {
			Log.e(tag, "", e);
		}
	}
}
