/*
 * Runs as a foreground service that listens on loopback UDP port 12004 for binary command packets,
 * hands each datagram to a CommandTask on the application task pool, and reacts by sending replies
 * through MrcpSender or CommandSender and by updating application state, notifications, input
 * methods, the clipboard listener and a shared wake lock. A MobileAgentMonitor loop polls the
 * agent state about every five seconds through checkMobileAgentState, which blocks on a
 * MaStateLock until a 277 packet fills it in. Connection changes go through handleConnectStatus:
 * success runs onConnectionSuccess at once, while failure is delayed one second on the main-thread
 * handler and only then runs onConnectionBroken if the link is still down. onCreate must go first:
 * it shows the foreground notification, creates the sender, registers receivers, and starts the
 * packet thread and the monitor.
 */
package com.lornevan.tcg;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.service.NetworkConfig;

import app.command.ByteConverter;
import app.command.CommandSender;
import app.command.MrcpSender;
import app.command.TransmitUtil;

import app.control.ControlSocketServer;

import app.projection.ProjectionServerConnection;

import protocol.message.ProtocolMessage;

import com.lornevan.tcg.activity.bc.BroadcastDynamic;

import storage.LocalFiles;

import util.AESCoder;
import app.util.DeviceInfoUtil;
import app.util.LanguageUtil;
import app.util.NotificationUtil;
import app.util.UsageStatsHelper;
import app.util.WifiHelper;

import com.lornevan.tcg.activity.ActivityMain;
import com.lornevan.tcg.activity.dialog.DialogRequestUsageStatsPermission;
import com.lornevan.tcg.activity.dialog.InputMethodDialog;
import com.lornevan.tcg.activity.dialog.InputMethodDialog2;
import com.lornevan.tcg.ap.service.DaemonService;
import com.lornevan.tcg.root.MaApplication;
import com.lornevan.tcg.thirdpart.TDC.CaptureActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is started, not bound. Its main-thread handler, packet thread, monitor loop and
 * pooled tasks all share the fields below without a common lock, apart from the few synchronized
 * blocks.
 */
public class USBService extends Service {
	static {
		// These properties are set in a static initializer so they apply before any socket is
		// created; the command socket and the reply address are both IPv4 loopback.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}

	/**
	 * Taken from getApplication() in onCreate; every handler and task reads it afterwards, so
	 * nothing may run before onCreate.
	 */
	private MaApplication application;
	private MobileAgentMonitor agentMonitor;
	private ActionReceiver actionReceiver;
	private ScreenStateReceiver screenReceiver;
	private PackageManager packageManager;
	private BroadcastDynamic batteryReceiver;
	/**
	 * Daemon thread that owns the receive loop on port 12004; onDestroy stops it and nulls the
	 * reference.
	 */
	private CommandServerThread commandServer;
	/**
	 * Static so that the static acquireWakeLock can fetch it lazily and reuse it across calls.
	 */
	private static PowerManager powerManager;
	/**
	 * One process-wide lock shared by acquireWakeLock and releaseWakeLock; null means it must be
	 * rebuilt on the next acquire.
	 */
	private static PowerManager.WakeLock wakeLock;
	private CommandSender mobileAgent;
	@SuppressWarnings("deprecation")
	private KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * Last mode read from a 157 packet. Command 104 with reserved 6 and the 240 polling loop read
	 * it, and onConnectionBroken resets it to 0. Pooled tasks write and read it from different
	 * threads.
	 */
	private short connectionMode;

	private final String screenLockPath = NetworkConfig.appDataDir
			+ "/screenlock/";

	/**
	 * Created on first use by checkMobileAgentState and reused after that; the 277 handler checks
	 * for null before it signals.
	 */
	private MaStateLock maStateLock;

	public final int valueTwo = 2;
	public final int valueOne = 1;

	/**
	 * One-element array that registerScreenReceiver and unregisterScreenReceiver use only as a
	 * shared monitor, so a register and an unregister cannot interleave.
	 */
	private byte[] lockBytes = { valueOne };

	/**
	 * Can be called many times, from ActionReceiver, keepScreenAwake and the monitor loop. It
	 * writes the screen-lock flag on every call but creates and registers the receiver only while
	 * screenReceiver is null.
	 */
	private void registerScreenReceiver() {

		synchronized (lockBytes) {
			MrcpSender.writeScreenLockFlag(true);
			Log.i("USBService", "register wakeLock listen: " + screenReceiver);
			// The null test runs inside the lock, so two threads calling at once still register
			// only one receiver.
			if (this.screenReceiver == null) {
				this.screenReceiver = new ScreenStateReceiver();
				IntentFilter localIntentFilter = new IntentFilter(
						"android.intent.action.SCREEN_OFF");
				localIntentFilter.addAction("android.intent.action.SCREEN_ON");
				// Gives this receiver top priority among the ordered receivers for the screen on
				// and off actions.
				localIntentFilter
						.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
				if (Build.VERSION.SDK_INT >= 26) {
					this.registerReceiver(this.screenReceiver,
							localIntentFilter, Context.RECEIVER_EXPORTED);
				} else {
					this.registerReceiver(this.screenReceiver,
							localIntentFilter);
				}

			}
		}
	}

	/**
	 * Message codes for messageHandler. Code 3, the connection-closed toast, is used as a plain
	 * literal in closeControlConnection.
	 */
	private final int msgRefreshMain = 1;

	private final int msgNoop = 8;
	private final int msgLoginSuccess = 9;
	private final int msgConnectError = 10;
	private final int msgRegisterClipboard = 11;
	private final int msgCheckRunningApp = 12;

	private final int msgStartupCheck = 13;

	private final int msgCheckUsageStats = 14;

	private final int msgConnectBroken = 15;

	/**
	 * Set by registerClipboardListener; unregisterClipboardListener does nothing while it is still
	 * null.
	 */
	ClipboardManager clipboardManager;
	ClipboardManager.OnPrimaryClipChangedListener clipListener;

	/**
	 * Removes any earlier listener first, because the startup check and onConnectionSuccess both
	 * register, and stacked listeners would each forward the same clip.
	 */
	private void registerClipboardListener() {
		Log.i("USBService", "registerClipboardListener()");
		unregisterClipboardListener();
		this.clipboardManager = ((ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE));

		this.clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
			@Override
			public void onPrimaryClipChanged() {
				Log.i("USBService", "onPrimaryClipChanged() " + application.getMode());
				// Forwards clip changes only while the application mode is 1; in any other mode
				// they are ignored.
				if (application.getMode() == 1) {

					// Ignores a change that comes within 2500 ms of the application timestamp. For
					// example, with a timestamp of 10000 and a change at 11200, the gap of 1200 is
					// under 2500, so the change is dropped; a change at 12600 is sent.
					if (Calendar.getInstance().getTimeInMillis()
							- application.getTimestamp() < 2500) {
						Log.e("USBService",
								"[discard clip change content]:it's short time from sharing picture witch picture is shared from website,cause it maybe changed by sharing picture from websit !");
						return;
					}
					if (USBService.this.clipboardManager.hasPrimaryClip()) {


						ClipData clipData = clipboardManager.getPrimaryClip();
						int itemCount = clipData.getItemCount();
						Log.i("USBService", "count item:" + itemCount);
						// Only the first item is read, and only its text; items without text are
						// skipped and nothing is sent.
						if (itemCount > 0) {
							ClipData.Item clip = clipData.getItemAt(0);


							CharSequence text = clip.getText();
							if (text != null) {
								try {

									// The text is URL-encoded as UTF-8, so spaces become '+' and
									// non-ASCII characters become percent escapes, and then
									// wrapped in JSON with type_content 2.
									String encodedText = URLEncoder.encode(
											text.toString(), "utf-8");
									JSONObject local = new JSONObject();
									local.put("type_content", 2);
									local.put("content", encodedText);
									application.sendMessage(1136,
											local.toString());
								} catch (Exception ex) {
									// Failures from encoding or JSON are printed and the change is
									// dropped; the listener stays registered.
									ex.printStackTrace();
								}
							}
						}
					}
				}

			}
		};

		this.clipboardManager.addPrimaryClipChangedListener(clipListener);


	}

	/**
	 * Two receivers: ActionReceiver handles the app's own control actions, and BroadcastDynamic
	 * receives battery changes, whose charging state the monitor loop reads.
	 */
	private void registerReceivers() {
		this.actionReceiver = new ActionReceiver();
		IntentFilter localActionFilter = new IntentFilter();
		localActionFilter.addAction("broadcast.action.close_connect");
		localActionFilter.addAction("broadcast.action.modify.model");

		localActionFilter.addAction("BROADCAST_ACTION_OPEN_LISTEN_SCREEN_WAKE");
		localActionFilter.addAction("BROADCAST_ACTION_OPEN_UNLISTEN_SCREEN_WAKE");

		localActionFilter.addAction("BROADCAST_ACTION_HANDLE_CONNECT_STATUS");


		batteryReceiver = new BroadcastDynamic();
		IntentFilter localBatteryFilter = new IntentFilter();
		localBatteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);


		// From API 33 the flag overload is used: the app actions are not exported, while battery
		// updates come from the system and are exported.
		if (Build.VERSION.SDK_INT >= 33) {
			this.registerReceiver(this.actionReceiver, localActionFilter,
					Context.RECEIVER_NOT_EXPORTED);
			this.registerReceiver(this.batteryReceiver, localBatteryFilter,
					Context.RECEIVER_EXPORTED);
		} else {
			// Below 33 the app actions are limited to senders that hold the application broadcast
			// permission.
			this.registerReceiver(this.actionReceiver, localActionFilter,
					MaApplication.APP_BROADCAST_PERMISSION, null);
			this.registerReceiver(this.batteryReceiver, localBatteryFilter);

		}


	}

	/**
	 * Static so callers without a service instance can use it. The lock is nulled after release so
	 * that acquireWakeLock builds a fresh one, and the keyguard is released through MrcpSender
	 * even when no lock was held.
	 */
	public static void releaseWakeLock(Context context,
			CommandSender mobileAgent) {
		Log.i("USBService", "Release wakeLock");
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		MrcpSender.releaseKeyguard();
	}

	/**
	 * Undoes registerScreenReceiver: it clears the flag and tells the agent that the wake lock is
	 * no longer needed, even when no receiver is registered.
	 */
	private void unregisterScreenReceiver() {
		synchronized (lockBytes) {
			Log.i("USBService", "unregister wakeLock listen.");
			MrcpSender.writeScreenLockFlag(false);
			this.mobileAgent.updateWakeLock(false, true);
			// screenReceiver is nulled on both paths so the next registerScreenReceiver always
			// creates a new receiver, even if unregistering threw because it was not registered.
			if (this.screenReceiver != null) {
				try {
					this.unregisterReceiver(this.screenReceiver);
					this.screenReceiver = null;
				} catch (Exception ex) {
					this.screenReceiver = null;
				}
			}
		}
	}


	/**
	 * Sends command 302 with no payload through the sender. onCreate calls this after the sender
	 * exists.
	 */
	private void sendInitialState() {

		this.mobileAgent
				.sendJson(302,
						null);
	}

	/**
	 * Runs on the task pool so the caller does not wait for the shell command. The output returns
	 * as command 134 with reserved 23, and that case only logs it.
	 */
	private void requestUsageStatsPermission() {

		MaApplication.postTask(new Runnable() {

			@Override
			public void run() {
				try {
					MaApplication
							.sendCommand(
									1,
									23,
									false,
									3000,
									"pm grant "
											+ USBService.this.getPackageName()
											+ " android.permission.PACKAGE_USAGE_STATS");
				} catch (Exception localException) {
					Log.e("USBService", "checkCmdPermission", localException);
				}

			}
		});

	}

	/**
	 * The foreground notification that keeps the service alive. It uses id 15, separate from the
	 * connection notification 11 and the snapshot notification 17.
	 */
	private void showForegroundNotification(String title, String text) {
		Notification notification;
		if (Build.VERSION.SDK_INT >= 26) {

			// The channel id is the package name and its importance is NONE, so the required
			// foreground notification stays as quiet as possible.
			NotificationChannel channel = new NotificationChannel(getPackageName(), title, NotificationManager.IMPORTANCE_NONE);
			channel.setLightColor(Color.BLUE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager service = (NotificationManager) this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			service.createNotificationChannel(channel);


			Intent intent = new Intent(getApplicationContext(),
					ActivityMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// FLAG_IMMUTABLE is added from API 23, where it exists; newer platforms refuse a
			// PendingIntent that sets neither mutability flag.
			int flagUpdate = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 23) {
				flagUpdate = flagUpdate | PendingIntent.FLAG_IMMUTABLE;
			}
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
					intent, flagUpdate);
			notification = new NotificationCompat.Builder(this, getPackageName())
					.setOngoing(true)
					.setSmallIcon(R.mipmap.tc_logo)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.tc_logo))
					.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(pi)
					.setAutoCancel(false)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setCategory(Notification.CATEGORY_SERVICE)
					.build();


		} else {
			notification = NotificationUtil.buildNotification(getPackageName(), getApplicationContext(), title,
					text, null,
					BitmapFactory.decodeResource(getResources(),
							R.mipmap.tc_logo), R.mipmap.tc_logo, false);
		}

		// The flags are forced on both build paths so the user cannot swipe the notification away.
		notification.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
		// From API 29 the service declares the connected-device foreground type; earlier versions
		// use the untyped overload.
		if(Build.VERSION.SDK_INT >= 29){
			startForeground(15, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
		}else{
			startForeground(15, notification);
		}

	}

	/**
	 * Wraps the base context so that getString calls in this service use the language chosen by
	 * LanguageUtil.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LanguageUtil.wrapContext(newBase));
	}
	
	public USBService() {
	}

	/**
	 * Returning null means clients can only start the service; they cannot bind to it.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Static and synchronized on the class, so calls from the monitor thread and from
	 * onConnectionBroken run one after another. With enable false it restores the input method
	 * saved in the "inputmethod_id" preference, or moves to the first enabled one that is not
	 * sigmaImeName. With enable true it saves the current one and selects sigmaImeName. Shell
	 * commands are posted to the task pool, so the method returns before they run.
	 */
	public static synchronized void switchInputMethod(MaApplication application, Context context, boolean enable) {

		String defaultInputMethod = null;
		Log.i("USBService", "switchInputMethod: "+enable);
		SharedPreferences sp = application.getPrefs();
		String inputmethodId = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
		// Restore path. The saved id is what the enable path wrote when it switched to Sigma.
		if (!enable) {
			String sId = sp.getString("inputmethod_id", null);
			defaultInputMethod = sId;
			Log.i("USBService", "default input method Id is <"
					+ defaultInputMethod + ">.");
			// This branch needs both a saved id and the Sigma method currently set; otherwise
			// control goes to the fallback further down.
			if (InputMethodDialog.isSigmaInputMethodSet(context)
					&& defaultInputMethod != null) {
				// The saved id is already current. If that id contains "Sigma", restoring it would
				// leave Sigma in place, so the first enabled non-Sigma method is chosen instead.
				// For example, saved and current "a.b/.Ime" without "Sigma" only logs and returns.
				if (defaultInputMethod.equals(inputmethodId)) {
					if (defaultInputMethod.contains("Sigma")) {
						List<InputMethodInfo> list = ((InputMethodManager) context
								.getSystemService(context.INPUT_METHOD_SERVICE))
								.getEnabledInputMethodList();
						if (list != null) {
							// Stops at the first match, so at most one "ime set" command is
							// posted.
							for (final InputMethodInfo info : list) {
								if (!info.getId().equals(
										MaApplication.sigmaImeName)) {
									Runnable run = new Runnable() {
										@Override
										public void run() {
											try {
												Log.i("USBService",
														"random switch input method["
																+ info.getId()
																+ "]");
												MaApplication
														.sendCommand(
																3,
																1,
																false,
																3000,
																"ime set "
																		+ info.getId());
											} catch (Exception ex) {
												Log.e("USBService", "", ex);
											}
										}
									};
									MaApplication.postTask(run);
									break;
								}
							}
						}
					} else {
						Log.i("USBService", "not need switch input method");
					}
					return;
				}
				// The saved id differs from the current one: it is restored only if it is still
				// installed; an uninstalled id leaves the input method unchanged.
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				List<InputMethodInfo> imeList = imm.getInputMethodList();
				boolean find = false;

				for (InputMethodInfo info : imeList) {
					if (info.getId().equals(defaultInputMethod)) {
						find = true;
						break;
					}
				}

				// A method that is installed but disabled is enabled first and then set, in that
				// order, inside the same pooled task.
				if (find) {
					List<InputMethodInfo> enabledIme = imm
							.getEnabledInputMethodList();
					boolean enabled = false;
					for (InputMethodInfo info : enabledIme) {
						if (info.getId().equals(defaultInputMethod)) {
							enabled = true;
							break;
						}
					}
					// Copied into final locals so the anonymous Runnable can capture them.
					final boolean enabledNow = enabled;
					final String inputMethodId = defaultInputMethod;
					Runnable run = new Runnable() {
						@Override
						public void run() {
							try {
								if (!enabledNow) {
									Log.i("USBService", "ime enable "
											+ inputMethodId);
									MaApplication
											.sendCommand(
													3,
													1,
													false, 3000, "ime enable "
															+ inputMethodId);
								}
								Log.i("USBService", "ime set " + inputMethodId);
								MaApplication
										.sendCommand(
												3,
												1,
												false, 3000, "ime set "
														+ inputMethodId);
							} catch (Exception ex) {
								Log.e("USBService", "", ex);
							}
						}
					};
					MaApplication.postTask(run);
				}
			} else {
				// 如果没有查找到记录的输入法，则执行随机切换
				if (InputMethodDialog.isSigmaInputMethodSet(context)) {
					// No saved id is usable while Sigma is set, so the first enabled method other
					// than sigmaImeName is chosen instead.
					List<InputMethodInfo> list = ((InputMethodManager) context
							.getSystemService(context.INPUT_METHOD_SERVICE))
							.getEnabledInputMethodList();
					if (list != null) {
						for (final InputMethodInfo info : list) {
							if (!info.getId()
									.equals(MaApplication.sigmaImeName)) {
								Runnable run = new Runnable() {
									@Override
									public void run() {
										try {
											Log.i("USBService",
													" random switch input method["
															+ info.getId()
															+ "]");
											MaApplication
													.sendCommand(
															3,
															1,
															false,
															3000,
															"ime set "
																	+ info.getId());
										} catch (Exception ex) {
											Log.e("USBService", "", ex);
										}
									}
								};
								MaApplication.postTask(run);
								break;
							}
						}
					}
				} else {
					Log.w("USBService",
							" SharedPreferences not save default input method cause it is null");
				}
			}
		} else {
			Log.i("USBService", "Current input method Id is <" + inputmethodId
					+ ">.");
			// Sigma is already the current method, so the enable path does nothing, and the
			// previously saved id stays untouched.
			if (InputMethodDialog.isSigmaInputMethodSet(context)) {

			} else {
				// Only enabled methods are checked, because "ime set" is posted after "ime enable"
				// only when Sigma is not enabled yet.
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				List<InputMethodInfo> enabledIme = imm
						.getEnabledInputMethodList();
				boolean enabled = false;
				for (InputMethodInfo info : enabledIme) {
					if (info.getId().equals(MaApplication.sigmaImeName)) {
						enabled = true;
						break;
					}
				}
				// The current id is saved and reported through TransmitUtil before the switch, so
				// the restore path can return to it later; a null current id is not saved.
				if (inputmethodId != null) {

					SharedPreferences.Editor localEditor = sp.edit();
					localEditor.putString(
							"inputmethod_id",
							inputmethodId
							);
					localEditor.apply();

					TransmitUtil.getInstance(context)
							.sendDefaultInputMethod(inputmethodId);
				}
				final boolean enabledNow = enabled;
				Runnable run = new Runnable() {
					@Override
					public void run() {
						try {
							if (!enabledNow) {
								Log.i("USBService", "ime enable "
										+ MaApplication.sigmaImeName);
								MaApplication
										.sendCommand(
												3,
												0,
												false, 3000, "ime enable "
														+ MaApplication.sigmaImeName);
							}
							Log.i("USBService", "ime set "
									+ MaApplication.sigmaImeName);
							MaApplication.sendCommand(3,
											0,
											false, 3000, "ime set "
													+ MaApplication.sigmaImeName);
						} catch (Exception ex) {
							Log.e("USBService", "", ex);
						}
					}
				};
				MaApplication.postTask(run);
			}
		}

	}

	private void unregisterClipboardListener() {
		Log.i("USBService", "unRegisterClipboardListener()");
		if (this.clipboardManager != null) {
			this.clipboardManager
					.removePrimaryClipChangedListener(this.clipListener);
		}
	}

	/**
	 * Static so it can be called from the 277 handler with only the application. The lock is
	 * created once, not reference counted, so one release always drops it. The flag value is
	 * passed as a raw number. Any exception, including a null manager, is logged and swallowed.
	 */
	public static void acquireWakeLock(MaApplication application) {
		try {
			// Created lazily on the first call; later calls reuse the same static lock.
			if (wakeLock == null) {
				Log.i("USBService", "init wakelock");
				powerManager = (PowerManager) application
						.getSystemService(Context.POWER_SERVICE);

				wakeLock = powerManager.newWakeLock(268435466, "keep-light");
				wakeLock.setReferenceCounted(false);
			}
			// powerManager is fetched again when it is null, because the isScreenOn log below
			// reads it.
			if (powerManager == null) {
				powerManager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
			}
			Log.i("USBService",
					"wakeLock.isHeld() " + wakeLock.isHeld() + "， powerManager.isScreenOn() " + powerManager.isScreenOn());
			// A held lock is released and acquired again, so each call renews the hold instead of
			// nesting it.
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock.acquire();
		} catch (Exception ex) {
			Log.e("USBService", "acquire wakeLock: ", ex);
		}
	}

	/**
	 * 申请Shell权限，仅在M之后
	 */
	private void checkShellPermission() {
		// The result returns as command 134 with reserved 7. That case stores through
		// setWifiConnected whether the output contains "permission denied", and the running-app
		// check later uses that flag to choose between "ps | grep" and "ps | toybox grep".
		MaApplication.postTask(new Runnable() {
			@Override
			public void run() {
				try {
					MaApplication.sendCommand(
						1,
						7,
						false,
						3000,
						"grep");
				} catch (Exception localException) {
					Log.e("USBService",
						"checkCmdPermission",
						localException);
				}
			}
		});
	}

	/**
	 * Result holder and monitor for one state query. state 0 means no answer; the 277 handler sets
	 * 1, 2 or 3 and then calls notifyAll.
	 */
	public class MaStateLock {
		private int state = 0;

		public MaStateLock() {
		}
	}

	/**
	 * Sends a 276 query with reserved 2 and waits up to 2000 ms for the matching 277 reply. It
	 * returns 0 when no reply arrives in time, otherwise the state written by the reply; for
	 * example, operation 1 gives 2.
	 */
	private int checkMobileAgentState() {
		int state;

		// The same lock object is reused, so the 277 handler always signals the instance this
		// method waits on.
		if (maStateLock == null) {
			maStateLock = new MaStateLock();
		} else {
			maStateLock.state = 0;
		}

		// The query is posted while this thread holds the lock, so a fast reply blocks in its own
		// synchronized block until wait() releases the lock, and its notifyAll is not lost.
		synchronized (maStateLock) {
			try {
				MaApplication.postTask(new Runnable() {
					@Override
					public void run() {
						try {
							MrcpSender
									.sendCommand(
											276,
											2,
											0);

						} catch (Exception localException) {
							Log.e("USBService",
									"checkMobileAgentState",
									localException);
						}

					}
				});
				// A timed wait: if no reply comes, the loop continues with state 0 after about two
				// seconds instead of hanging.
				maStateLock.wait(2000);
			} catch (InterruptedException localInterruptedException) {
				if (localInterruptedException.getMessage() != null) {
					Log.e("USBService",
							"checkMAState:",
							localInterruptedException);
				} else {
					Log.e("USBService",
							"checkMAState, return null Exception.");
				}
			}
		}

		// Read after leaving the lock; a reply that arrives after the timeout can overwrite state
		// for the next poll.
		state = maStateLock.state;
		return state;
	}

	/**
	 * Bound to the main looper, so toasts, activity starts and receiver registration from these
	 * messages run on the UI thread.
	 */
	private Handler messageHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message message) {
			Log.i("USBService", "handle message " + message.what);
			switch (message.what) {
			case msgRefreshMain:
				ActivityMain.notifyInterfaceChanged(getBaseContext(), false);
				break;
			case 3:
				Toast.makeText(USBService.this,
						USBService.this.getString(R.string.text_notify_connect_close),
						Toast.LENGTH_SHORT).show();
				break;
			case msgNoop:
				break;
			case msgLoginSuccess:
				Toast.makeText(
						USBService.this,
						USBService.this
								.getString(R.string.text_account_login_success),
						Toast.LENGTH_SHORT).show();
				break;
			case msgConnectError:
				Toast.makeText(USBService.this,
						USBService.this.getString(R.string.text_connect_error),
						Toast.LENGTH_SHORT).show();
				break;
			case msgRegisterClipboard:

				registerClipboardListener();
				break;
			// A countdown kept in the application's checkTimes. At exactly 4 it launches the
			// watched app, subtracts 2 and checks again after 1 s. Any other positive count posts
			// a ps query, with reserved 9, and subtracts 1; the case 9 reply checks again after
			// 500 ms if the app is not found. For example, 4 launches and becomes 2, then ps makes
			// it 1, then ps makes it 0, and at 0 the state false is reported.
			case msgCheckRunningApp: {
				if (application.getListenerAppId() == null) {
					Log.i("USBService",
							"Check running app error the package name is null!");
					return;
				}
				// The count must be at least 1 to continue; at 0 or below the check stops and
				// reports state false under command 120.
				if (application.getCheckTimes() - 1 >= 0) {
					Log.i("USBService",
							"Check package name running times "
									+ application
											.getCheckTimes());
					if (application.getCheckTimes() == 4) {

						PackageManager packageManager = getPackageManager();
						Intent intent = packageManager
								.getLaunchIntentForPackage(application
										.getListenerAppId());
						if (intent != null) {
							ComponentName cn = intent
									.resolveActivity(packageManager);
							// If the launch intent resolves to an activity, the app is started
							// through the shell "am start -n package/class" command, with reserved
							// 20; otherwise the intent is started directly.
							if (cn != null) {
								String packageActvity = cn.getClassName();
								final String startCommand = "am start -n "
										+ application
												.getListenerAppId()
										+ "/"
										+ packageActvity;
								MaApplication
										.postTask(new Runnable() {
											@Override
											public void run() {
												try {
													MaApplication
															.sendCommand(
																	3,
																	20,
																	false,
																	3000,
																	startCommand);
												} catch (Exception localException) {
													Log.e("USBService",
															"SYNCCALL_RESERVED_START_APK:",
															localException);
												}
											}
										});
							} else {
								// NEW_TASK is needed because the start comes from an application
								// context, and CLEAR_TASK starts the app from a fresh task.
								try {
									Log.i("USBService",
											"start package name:"
													+ application.getListenerAppId());
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									application.startActivity(intent);
								} catch (Exception e) {
									Log.e("USBService", "startApk->e:"
											+ e);
								}
							}

							application.setCheckTimes(application
									.getCheckTimes() - 2);

							messageHandler.sendEmptyMessageDelayed(
									msgCheckRunningApp, 1000);
						}
					} else {
						MaApplication
								.postTask(new Runnable() {
									@Override
									public void run() {
										try {
											// The grep form depends on the flag set from the
											// reserved 7 shell check.
											MaApplication
													.sendCommand(
															1,
															9,
															false,
															3000,
															!application
																	.isWifiConnected() ? ("ps | grep " + application.getListenerAppId())
																	: ("ps | toybox grep " + application.getListenerAppId()));
										} catch (Exception localException) {
											Log.e("USBService", "",
													localException);
										}
									}
								});
						application.setCheckTimes(application.getCheckTimes() - 1);
					}

				} else {
					Log.e("USBService",
							"Check package name running times "
									+ application
											.getCheckTimes()
									+ " and stop check.");
					try {
						JSONObject local = new JSONObject();
						local.put("state", false);
						local.put("package_name",
								application.getListenerAppId());
						mobileAgent
								.sendDataAsync(
										120,
										local.toString()
												.getBytes().length,
										local.toString().getBytes());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
				break;
			// Runs 3000 ms after onCreate, once the agent state is known. It registers the
			// clipboard listener for states 2 and 3 or an open control socket, and shows the
			// connection notification only for state 3 or an open control socket.
			case msgStartupCheck: {
				Log.i("USBService", "USBService start, Mobile Agnet state "
						+ MaApplication.getMobileState() + ".");
				if (MaApplication.getMobileState() == 2
						|| MaApplication.getMobileState() == 3
						|| ControlSocketServer.getInstance(application)
								.isConnected()) {
					Log.i("USBService", "initialization context.");
					registerClipboardListener();
					if (MaApplication.getMobileState() == 3
							|| ControlSocketServer.getInstance(application)
							.isConnected()) {
						Intent intent = new Intent(application, ActivityMain.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						String title = null;
						String tip;
						String text;
						String closeText;
						int app_icon = R.mipmap.tc_logo;
						int connectMode = application
								.getConnectedMode();
						// Connected modes 3, 1, 9, 5 and 6 get the Wi-Fi text; every other mode,
						// including 0, gets the USB text.
						if (connectMode == 3
								|| connectMode == 1
								|| connectMode == 9
								|| connectMode == 5
								|| connectMode == 6) {
							title = getPackageName();
							tip = getString(R.string.text_notify_connect);
							text = getString(R.string.text_notify_connect_wifi);
							closeText = getString(R.string.text_notify_connect_wifi_close);
						} else {
							title = getPackageName();
							tip = getString(R.string.text_notify_connect);
							text = getString(R.string.text_notify_connect_usb);
							closeText = getString(R.string.text_notify_connect_usb_close);
						}
						NotificationUtil.showNotification(11, title,
								application, tip, text, closeText,
								null, app_icon,
								intent, 0);
					}
				}

				// Called on every startup check; keepScreenAwake applies its own state test before
				// it registers anything.
				keepScreenAwake();
			}
				break;


			// Scheduled by onConnectionSuccess. With usage-stats permission it reports 413 true
			// and sends the foreground app's info. Without it, it falls back to
			// DaemonService.searchCurrentAppPackage and opens the permission dialog.
			case msgCheckUsageStats: {
				boolean flag = UsageStatsHelper.hasUsageStatsPermission(application);
				Log.i("USBService",
						"check if has usageStatsPermission " + flag + ", VERSION.SDK_INT " + Build.VERSION.SDK_INT + ".");
				if (flag) {

					try {
						JSONObject local = new JSONObject();
						local.put("usage_state_permission", true);
						CommandSender.getInstance(
								getApplicationContext(),
								application)
								.sendDataAsync(
										413,
										local.toString().getBytes().length,
										local.toString().getBytes());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Falls back to the most recently used package when no foreground package is
					// returned; if both are null, nothing is sent.
					String packageName = UsageStatsHelper
							.getForegroundPackage(application);
					if (packageName == null) {
						packageName = UsageStatsHelper
								.getMostRecentPackageName(application);
					}
					Log.i("USBService",
							"use API[getForegroundPackage] get package name:"
									+ packageName);
					if (packageName != null) {
						JSONObject local = mobileAgent
								.getPackageAppInfo(packageName);
						DaemonService.sendMessage(mobileAgent, local);
					}
					return;
				}

				// The dialog activity is started with NEW_TASK and CLEAR_TASK because the start
				// comes from a service context.
				DaemonService.searchCurrentAppPackage(application);
				Intent localIntent = new Intent(getBaseContext(),
						DialogRequestUsageStatsPermission.class);
				localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(localIntent);
				break;
			}

			// Reached one second after a failure signal. It checks the state again when it runs,
			// so a link that came back within that second is not torn down.
			case msgConnectBroken: {
				if ((MaApplication.getMobileState() == 0
						|| MaApplication.getMobileState() == 1)
						&& !ControlSocketServer.getInstance(application)
								.isConnected()) {
					onConnectionBroken();
				}
				break;
			}

			default:
				Log.e("USBService", "### unknown message " + message.what);
			}
		};
	};


	/**
	 * The order matters: the foreground notification comes first, mobileAgent is set before the
	 * receivers that can call unregisterScreenReceiver, and the startup check is delayed so the
	 * monitor has set a state first.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		application = (MaApplication) getApplication();
		showForegroundNotification(getString(R.string.background_service_run),
				getString(R.string.background_service_run));
		Log.i("USBService", "onCreate()");
		
		// Shared sender used for all replies; it has to exist before any CommandTask or receiver
		// callback runs.
		this.mobileAgent = CommandSender.getInstance(
				getApplicationContext(), application);
		
		registerReceivers();
		packageManager = getPackageManager();

		// A daemon thread, so it cannot keep the process alive alone; onDestroy stops it by
		// closing the socket.
		commandServer = new CommandServerThread();
		commandServer.setDaemon(true);
		commandServer.start();
		
		// Runs its loop on the application task pool, not on its own thread.
		agentMonitor = new MobileAgentMonitor();
		MaApplication.postTask(agentMonitor);

		sendInitialState();
		// initial state delayed check:
		messageHandler.sendEmptyMessageDelayed(msgStartupCheck, 3000);
	}

	/**
	 * Stops the monitor and the socket thread, unregisters every receiver and the clipboard
	 * listener, and re-enables any keyguard lock held.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.i("USBService", "OnDestroy()");
		
		// stop() only sets a flag, so the monitor ends after its current poll or sleep.
		if (agentMonitor != null) {
			agentMonitor.stop();
		}
		
		if (commandServer != null) {
			commandServer.stopServer();
			commandServer = null;
		}
		
		// screenReceiver is nulled here, so the unregisterScreenReceiver call below only clears
		// the flag and updates the agent, without unregistering twice.
		if (screenReceiver != null) {
			try {
				unregisterReceiver(screenReceiver);
			} catch (Exception ex) {
			}
			screenReceiver = null;
		}
		
		if (actionReceiver != null) {
			unregisterReceiver(actionReceiver);
		}
		
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
		}


		unregisterScreenReceiver();


		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
		
		unregisterClipboardListener();

	}

	/**
	 * Returns true only when an auto-connect client MAC and status are set, the status is "true",
	 * and the "client_info" preference has an entry whose fields match that MAC and the current
	 * BSSID. Entries are separated by '=' and fields by '&'. For example, "m1&b1&x&p1=m2&b2&y&p2"
	 * with MAC m2 on BSSID b2 matches the second entry.
	 */
	private boolean tryWifiAutoConnect() {
		SharedPreferences sp = ((MaApplication) getApplication())
				.getPrefs();
		
		String CMD_CLIENT_MAC = application.getAutoConnectClientMac();
		String autoConnect = application.getAutoConnectStatus();
		Log.i("USBService", "assert auto connect:client MAC address:"
				+ CMD_CLIENT_MAC + "|AutoConnect=" + autoConnect);

		boolean verified = false;
		if (CMD_CLIENT_MAC != null && autoConnect != null) {

			String string = sp.getString("client_info", null);
			if (string != null) {
				boolean rulesVerifyOK = false;
				// The BSSID is refreshed before the loop, so each entry is compared with the
				// access point currently joined.
				String[] split = string.split("=");

				WifiHelper instance = WifiHelper
						.getInstance(getApplicationContext());
				instance.refresh();
				
				String bssid = instance.getBssid();
				for (String entry : split) {
					String[] fields = entry.split("&");
					
					Log.i("USBService", "wifi auto connect Client: " + fields[0]);
					if (fields[0].equals(CMD_CLIENT_MAC)
							&& fields[1].equals(bssid)
							&& autoConnect.equals("true")
							) {
						rulesVerifyOK = true;
						break;
					}
				}
				verified = rulesVerifyOK;
			}
		}
		return verified;

	}

	/**
	 * Passes straight to the base Service implementation, so restart behaviour is the platform
	 * default.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Registers the screen receiver only for state 3 or an open control socket; in other states it
	 * does nothing.
	 */
	public void keepScreenAwake() {
		if (MaApplication.getMobileState() == 3
				|| ControlSocketServer.getInstance(application)
						.isConnected()) {
			registerScreenReceiver();
		}
	}

	/**
	 * "[0-9]*" also matches the empty string, so "" returns true, and only null returns false
	 * without matching. The caller strips dots before testing, so "5.2.1" becomes "521" and
	 * passes.
	 */
	private boolean isNumeric(String str) {
		if (str != null) {
			Pattern pattern = Pattern.compile("[0-9]*");
			Matcher isNum = pattern.matcher(str);

			return isNum.matches();
		}
		return false;

	}

	// Command Handler
	class CommandTask implements Runnable {
		/**
		 * One task per received datagram. The buffer holds 1024 bytes: a 4-byte magic at offset 0,
		 * a 2-byte version at 4, a 2-byte sequence at 6, the command at 12, and parameters from
		 * offset 16 that depend on the command.
		 */
		byte[] packet;

		CommandTask(byte[] packet) {
			this.packet = packet;
		}

		/**
		 * Called only after a switch case breaks out with a mode. In state 1 it replies with 158
		 * and 241 for modes 1, 3, 5, 6 and 9, ignores modes 2 and 4, and logs any other mode. In
		 * every other state it replies whatever the mode is and then refreshes the main screen.
		 */
		private void handleConnectionMode(short connectionMode) {
			final int connectionState = MaApplication.getMobileState();
			
			Log.i("USBService", "Connection state " + connectionState
					+ ", connect mode " + connectionMode);

			// Modes 2 and 4 return early in state 1 with no reply.
			if (connectionState == 1) {

				switch (connectionMode) {
				case 2:
				case 4:
					return;
				case 1:
				case 3:
				case 5:
				case 6:
				case 9:
					break;
				default:
					Log.e("USBService", "New connectionMode["
							+ connectionMode + "] is wrong !");
					return;
				}
				
				try {

					MrcpSender.sendCommand(158, 0, 0);

					MrcpSender
							.sendPacket(
									241,
									0,
									null,
									0,
									NetworkConfig.broadcastAddress,
									12009);
				} catch (Exception e) {
					Log.e("USBService",
							"MRCP_CMD_CONNECTION_CONFIRM_REPLY:",
							e);
				}

			} else {
				// Outside state 1 the mode is not checked, so even mode 0 after a timed-out 240
				// wait gets the 158 and 241 replies.
				try {

					MrcpSender.sendCommand(158, 0, 0);

					MrcpSender
							.sendPacket(
									241,
									0,
									null,
									0,
									NetworkConfig.broadcastAddress,
									12009);
				} catch (Exception e) {
					Log.e("USBService",
							"",
							e);
				}
				ActivityMain.notifyInterfaceChanged(getApplicationContext(), false);
			}
		}

		/**
		 * For connected modes 7 and 8 with a projection client present, only the 158 and 241
		 * replies are sent, on the pool. Otherwise the state becomes 2 and the full
		 * onConnectionSuccess sequence runs.
		 */
		private void connectWithProjection() {
			boolean clientConnected = ProjectionServerConnection
					.getInstance(application).isClientConnected();
			Log.i("USBService", "currently connection model is "
					+ application.getConnectedMode() + ".");
			if ((application.getConnectedMode() == 7 || application
					.getConnectedMode() == 8)
					&& clientConnected) {
				
				Log.i("USBService", "Projection connect state "
						+ clientConnected + ".");

				MaApplication.postTask(new Runnable() {
					@Override
					public void run() {
						try {
							MrcpSender.sendCommand(158, 0, 0);

							MrcpSender.sendPacket(
									241,
									0,
									null, 0,
									NetworkConfig.broadcastAddress,
									12009);
						} catch (Exception localException) {
							Log.e("USBService",
									"handleUSBConnectionWithProjection",
									localException);
						}

					}

				});

				ActivityMain.notifyInterfaceChanged(getApplicationContext(), false);

			} else {
				// The state is set before handleConnectStatus, so code that runs during
				// onConnectionSuccess already sees state 2.
				MaApplication.setMobileState(2);
				handleConnectStatus(true);
			}

		}

		/**
		 * Accepts the packet only if the magic and protocol version match NetworkConfig. As a side
		 * effect it copies the 2-byte sequence at offset 6 into shared static fields, so each
		 * packet that passes overwrites them, even while other tasks are running.
		 */
		public boolean validateHeader(byte[] packet) {
			boolean rst = false;
			String logMessage = null;
			if (packet.length < 6) {
				logMessage = "The protocol header length is not enoght.";
			} else {
				byte[] buf = new byte[4]; // 转换MAGIC验证
				System.arraycopy(packet, 0, buf, 0, 4);
				int magicIntValue = ByteConverter.bytesToInt(buf);
				if (magicIntValue != NetworkConfig.magicValue) {
					logMessage = "The MAGIC is error.";
				} else {
					buf = new byte[2];
					System.arraycopy(packet, 4, buf, 0, 2);
					// 协议版本号验证
					short version = ByteConverter.bytesToShort(buf);
					if (version != NetworkConfig.protocolVersion) {
						logMessage = "The version is error.";
					} else {
						buf = new byte[2];
						System.arraycopy(packet, 6, buf, 0, 2);

						// Stores both the raw bytes and the decoded short for the sender to use.
						NetworkConfig.indexBytes = buf;
						MrcpSender.sequence = ByteConverter.bytesToShort(buf);
						rst = true;
					}
				}
			}
			if (logMessage != null) {
				Log.e("USBService", logMessage);
			}
			return rst;
		}

		/**
		 * Rejects a declared payload length that is negative or longer than the rest of the packet
		 * after offset. For example, at offset 32 of a 1024-byte packet at most 992 bytes are
		 * allowed, and 1000 throws; the catch in run logs it and drops the packet.
		 */
		private int boundedLength(int length, int offset) {
			if (length < 0 || length > packet.length - offset) {
				throw new IllegalArgumentException("length out of range: "
						+ length);
			}
			return length;
		}

		/**
		 * synchronized locks only this task instance, which is new for every packet, so separate
		 * packets can still be handled at the same time on the pool.
		 */
		@Override
		public synchronized void run() {
			try {
				if (!validateHeader(packet)) {
					return;
				}
				byte[] buf = new byte[4];

				// The command is a 4-byte integer at offset 12; bytes 8 to 11 are not read here.
				System.arraycopy(packet, 12, buf, 0, 4);
				int command = ByteConverter.bytesToInt(buf);
				// 277 is left out of the log because the monitor triggers one about every five
				// seconds.
				if (command != 277) {
					Log.i("USBService", "receive command " + command);
				}

				// Assigned only by the cases that break out of the switch; every other case
				// returns, so handleConnectionMode runs only for those cases.
				short mode;
				switch (command) {
				// Acts on the reserved integer at offset 16: -1 sends 158 with -1 and, in state 1,
				// removes the connection notification; 5 goes to connectWithProjection; 6 falls
				// through to handleConnectionMode using the mode stored by an earlier 157; any
				// other value is ignored.
				case 104: {
					byte[] reservedBuf = new byte[4];
					System.arraycopy(packet, 16, reservedBuf, 0, 4);
					int reserved = ByteConverter.bytesToInt(reservedBuf);
					Log.i("USBService", "###login reserved:" + reserved);
					if (reserved == -1) {
						MrcpSender.sendCommand(158, -1, 0);
						if (MaApplication.getMobileState() == 1) {
							NotificationUtil.cancelNotification(getApplicationContext(), 11);
							ActivityMain.notifyInterfaceChanged(getBaseContext(), false);
							Log.i("USBService", "Set outputStream to null when password verify failed.");
						}
						return;
					}
					if (reserved == 5) {
						connectWithProjection();
						return;
					}
					if (reserved != 6) {
						return;
					}
					Log.i("USBService",
							"Handel [157] data when [104] message come in. New connection mode["
									+ connectionMode + "]");
					mode = connectionMode;
					break;
				}
				case 110:
				case 130:
				case 321:
					return;
				// Sets state 1 before handleConnectStatus, so the delayed msgConnectBroken check
				// sees a disconnected state unless something changes it within the second.
				case 129:
					MaApplication.setMobileState(1);
					handleConnectStatus(false);
					return;
				// Reply to a shell command sent through MaApplication.sendCommand. The reserved
				// code at offset 16 tells which request it answers, a length at 28 gives the
				// output size, and the output starts at 32. A reserved value of -1 is logged and
				// dropped.
				case 134: {

					byte[] bytesLength = new byte[2];

					System.arraycopy(packet, 6, bytesLength, 0, 2);
					byte[] bytesReserved = new byte[4];
					System.arraycopy(packet, 8, bytesReserved, 0, 4);

					System.arraycopy(packet, 16, bytesReserved, 0, 4);
					int reserved = ByteConverter.bytesToInt(bytesReserved);
					if (reserved == -1) {
						Log.w("USBService", "MRCP_CMD_SYNCCALL_REPLAY:" + reserved);
						return;
					}
					Log.i("USBService", "MRCP_CMD_SYNCCALL_REPLAY:" + reserved);

					System.arraycopy(packet, 28, bytesReserved, 0, 4);

					int command_length = ByteConverter.bytesToInt(bytesReserved);
					Log.i("USBService", "stdout\\stdin length:" + command_length);
					// The declared length is checked against the rest of the packet before the
					// array is allocated, so a bad length throws instead of reading out of range.
					byte[] stdoutOrStdin = new byte[boundedLength(command_length, 32)];

					System.arraycopy(packet, 32, stdoutOrStdin, 0, command_length);

					// Decoded with the platform default charset and trimmed, so the empty-output
					// checks below see "" for output that is only whitespace.
					String stdout = new String(stdoutOrStdin).trim();

					// Each reserved code matches the one used when the command was sent. For
					// example, 1 is the restore in switchInputMethod, 7 is checkShellPermission, 9
					// is the ps query and 23 is the usage-stats grant.
					switch (reserved) {
					// After a restore "ime set" finishes, if Sigma is still the current method the
					// InputMethodDialog2 activity is shown so the user can change it.
					case 1:
						if (InputMethodDialog.isSigmaInputMethodSet(getApplicationContext())) {
							Intent localIntent = new Intent(
									getApplicationContext(),
									InputMethodDialog2.class);
							localIntent
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(localIntent);
						}
						return;

					// Splits the output on spaces. A token with "Window{" and no '/' gives the id
					// after '{'; a token with '/' gives the package before it; any other token
					// with '.' is treated as a package after removing '}'. A later match
					// overwrites an earlier one. For example, "com.a/com.a.Main}" gives "com.a".
					case 2: {
						String[] permissionMessage = stdout.split(" ");
						String storeAppId = application.getCurrentAppId();
						String storePackageName = application.getCurrentPackageName();
						String packageName = null;
						JSONObject packageAppInfo = null;
						String appId = null;
						boolean hasPackageName = false;
						boolean hasAppId = false;
						for (String stringInfo : permissionMessage) {
							Log.i("USBService", "ready resolve[" + stringInfo + "]");
							// A token that is exactly "Window{" splits into one element, so
							// split[1] throws; the catch then clears the stored app id.
							if (stringInfo.contains("Window{") && !stringInfo.contains("/")) {
								try {
									String[] split = stringInfo.split("\\{");
									appId = split[1];
									hasAppId = true;
								} catch (Throwable ex) {
									application.setCurrentAppId(null);
									if (ex.getMessage() != null) {
										Log.e("USBService", "split current app id faild", ex);
									} else {
										Log.e("USBService", "split current app id faild, return null Exception.");
									}
								}
							} else {
								// The package name is replaced by the key from getPackageAppInfo,
								// so the stored name is the form the sender returns.
								if (stringInfo.contains("/")) {
									String[] split = stringInfo.split("/");
									packageName = split[0];
									Log.i("USBService", "current package name:" + packageName);
									packageAppInfo = mobileAgent.getPackageAppInfo(packageName);
									packageName = packageAppInfo.getString(CommandSender.keyPackageName);
									hasPackageName = true;
								} else {
									if (stringInfo.contains(".")) {
										packageAppInfo = mobileAgent.getPackageAppInfo(stringInfo.replace("}", ""));
										packageName = packageAppInfo.getString(CommandSender.keyPackageName);
										hasPackageName = true;
									}
								}
							}
						}

						// The package info is sent whether or not it changed; the stored name is
						// updated only when it differs.
						if (hasPackageName) {
							Log.i("USBService", "current APK name:[" + packageName + "] "
											+ "|  current store App name:[" + storePackageName + "] " + "need timly return: "
											+ CommandSender.getInstance(application, application)
												.getEnabled());
							DaemonService.sendMessage(mobileAgent, packageAppInfo);

							// The sender's enabled flag is cleared after the first package report.
							if (mobileAgent.getEnabled()) {
								mobileAgent.setEnabled(false);
							}
							if (storePackageName == null || !storePackageName.equals(packageName)) {
								application.setCurrentPackageName(packageName);
							}
						}
						// An id is kept only when a package was found in the same output;
						// otherwise the stored id is cleared.
						if (hasAppId) {
							Log.i("USBService", "find id:[" + appId + "] | store id[" + storeAppId + "]");

							if (hasPackageName) {
								if (storeAppId == null || !storeAppId.equals(appId)) {
									application.setCurrentAppId(appId);
								} else {
									Log.i("USBService", "current app same.");
								}
							} else {
								application.setCurrentAppId(null);
								Log.w("USBService", "find ID but not to find current App name !");
							}
						} else {
							Log.w("USBService", "not find current App ID !");
							application.setCurrentAppId(null);
						}

						return;
					}

					// Wakes a thread waiting on the application's flag holder: the flag is set and
					// one waiter is notified under the holder's monitor. Nothing happens when the
					// holder is null.
					case 4:
						Log.i("USBService",
								"maApplication.getLockObjectOfMA(): "
										+ application.getFlagHolder());
						if (application.getFlagHolder() != null) {
							// setFlag and notify run while holding the holder's monitor, as notify
							// requires; the waiter then sees the flag already true.
							synchronized (application.getFlagHolder()) {
								application.getFlagHolder().setFlag(true);
								application.getFlagHolder().notify();
								return;
							}
						}
						return;

					// The output is forwarded as "result" in a 218 reply.
					case 12: {
						Log.e("USBService", "execute shell cmd return message:"
								+ stdout);
						JSONObject reply = new JSONObject();
						reply.put("result", stdout);
						mobileAgent
							.sendDataAsync(
								218,
								reply.toString().getBytes().length,
								reply.toString().getBytes());
						return;
					}
					case 23: {
						String logMessage = "execute shell cmd[pm grant "
								+ USBService.this.getPackageName()
								+ " android.permission.PACKAGE_USAGE_STATS] return message:"
								+ stdout;
						Log.i("USBService", logMessage);
						return;
					}
					// Stores whether the output contains "permission denied", case-insensitively,
					// through setWifiConnected; only when that is true, an empty 299 reply is
					// sent.
					case 7: {
						String string = stdout.toLowerCase();
						boolean result = string.contains("permission denied");
						application.setWifiConnected(result);
						if (application.isWifiConnected()) {
							mobileAgent.sendDataAsync(
									299,
									0, null);
						}
						return;
					}
					// Forwards the value only when it is longer than two characters and digits
					// once the dots are removed. For example, "3.1.0" is sent in a 190 reply, and
					// "ab" is not.
					case 8: {
						Log.i("USBService", "getprop ro.yunos.version: "
								+ stdout);
						if (stdout != null && stdout.length() > 2) {
							String stringInfo = stdout.replace(".", "");
							if (isNumeric(stringInfo)) {
								JSONObject reply = new JSONObject();
								reply.put("yunos_version", stdout);
								mobileAgent.sendDataAsync(
										190,
										reply.toString().getBytes().length,
										reply.toString().getBytes());
							}
						}

						return;
					}
					// Part of the running-app countdown. If the output contains the watched
					// package, state true is reported under 120 and the countdown ends; otherwise
					// msgCheckRunningApp runs again after 500 ms.
					case 9: {
						Log.i("USBService", "ps: " + stdout);
						if (application.getListenerAppId() != null
								&& stdout.contains(application.getListenerAppId())) {
							Log.i("USBService", "check package name["
											+ stdout + "] is running.");
							try {
								JSONObject local = new JSONObject();
								local.put("state", true);
								local.put("package_name",
										application.getListenerAppId());
								mobileAgent
										.sendDataAsync(
												120,
												local.toString()
														.getBytes().length,
												local.toString().getBytes());
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							messageHandler
									.sendEmptyMessageDelayed(
											msgCheckRunningApp, 500);
						}
						return;
					}
					// Sends an empty 184 reply whatever the output is.
					case 10: {
						Log.e("USBService", "reboot return message:" + stdout);
						mobileAgent.sendDataAsync(
												184,
												0, null);
						return;
					}
					// Any output longer than one character is reported as error code 6; empty or
					// one-character output gives 0.
					case 14: {
						Log.e("USBService",
								"execute shell cmd[cp] return message:"
										+ stdout);
						int errorCode = 0;
						if (stdout != null && stdout.length() > 1) {
							errorCode = 6;
						}
						JSONObject reply = new JSONObject();
						reply.put("result", errorCode);
						mobileAgent
								.sendDataAsync(
										232,
										reply.toString().getBytes().length,
										reply.toString().getBytes());
						return;
					}
					// The length test runs last, so any output longer than one character is
					// reported as 6. The reply goes to 212 for reserved 15 and to 230 for reserved
					// 16.
					case 15:
					case 16: {
						Log.e("USBService", "execute shell cmd return message:"
								+ stdout);
						JSONObject reply = new JSONObject();
						int errorCode = 0;
						if (stdout.contains("No such file")) {
							errorCode = 5;
						}
						if (stdout.contains("Permission denied")) {
							errorCode = 1;
						}
						if (stdout.length() > 1) {
							errorCode = 6;
						}
						reply.put("result", errorCode);
						mobileAgent
								.sendDataAsync(
										reserved == 15 ? 212 : 230,
										reply.toString().getBytes().length,
										reply.toString().getBytes());
						return;
					}
					// Output that contains "Failure" gives -1, any other output gives 0, sent in a
					// 204 reply.
					case 17: {
						Log.e("USBService",
								"execute shell cmd[uninstall] return message:"
										+ stdout);
						int errorCode = 0;
						if (stdout.contains("Failure")) {
							errorCode = -1;
						}
						JSONObject reply = new JSONObject();
						reply.put("result", errorCode);
						mobileAgent
								.sendDataAsync(
										204,
										reply.toString().getBytes().length,
										reply.toString().getBytes());
						return;
					}
					// Any output longer than one character gives 5, otherwise 0, sent in a 234
					// reply.
					case 18: {
						Log.e("USBService",
								"execute shell cmd[touch/mkdir] return message:"
										+ stdout);
						int errorCode = 0;
						if (stdout != null && stdout.length() > 1) {
							errorCode = 5;
						}
						JSONObject reply = new JSONObject();
						reply.put("result", errorCode);
						mobileAgent
								.sendDataAsync(
										234,
										reply.toString().getBytes().length,
										reply.toString().getBytes());
						return;
					}
					default:
						return;
					}
				}
				// Forwards the integer at offset 16 as "pid" in a 220 reply. Commands 138 and 140
				// below do the same with "result", sending 226 and 222.
				case 136: {
					byte[] valueBuf = new byte[4];
					System.arraycopy(packet, 16, valueBuf, 0, 4);
					int value = ByteConverter.bytesToInt(valueBuf);
					JSONObject local = new JSONObject();
					local.put("pid", value);
					mobileAgent.sendDataAsync(220,
							local.toString().getBytes().length,
							local.toString().getBytes());
					return;
				}
				case 138: {
					byte[] valueBuf = new byte[4];
					System.arraycopy(packet, 16, valueBuf, 0, 4);
					int value = ByteConverter.bytesToInt(valueBuf);
					JSONObject local = new JSONObject();
					local.put("result", value);
					mobileAgent.sendDataAsync(226,
							local.toString().getBytes().length,
							local.toString().getBytes());
					return;
				}
				case 140: {
					byte[] valueBuf = new byte[4];
					System.arraycopy(packet, 16, valueBuf, 0, 4);
					int value = ByteConverter.bytesToInt(valueBuf);
					JSONObject local = new JSONObject();
					local.put("result", value);
					mobileAgent.sendDataAsync(222,
							local.toString().getBytes().length,
							local.toString().getBytes());
					return;
				}

				// Commands 153, 155, 163 and 250 are only logged and get no reply.
				case 153: {
					String message = "### not support installing apk!";

					Log.e("USBService", message);
				}
				return;

				case 155: {
					String message = "### not support uninstalling apk!";
					Log.e("USBService", message);
				}
				return;

				// The 2-byte mode at offset 20 is saved in connectionMode before anything else, so
				// a 240 task waiting in its polling loop sees it. Modes other than 1, 9, 3, 5 and
				// 6 go straight to handleConnectionMode.
				case 157: {
					byte[] modeBuf = new byte[2];
					System.arraycopy(packet, 20, modeBuf, 0, 2);
					connectionMode = ByteConverter.bytesToShort(modeBuf);
					Log.e("USBService", "new connection mode: " + connectionMode);
					if (connectionMode != 1 && connectionMode != 9 && connectionMode != 3
							&& connectionMode != 5 && connectionMode != 6) {
						mode = connectionMode;
						break;
					}
					// Modes 1, 9, 3, 5 and 6 send 158 only after a matching Wi-Fi auto-connect
					// entry, or in state 1 when the net name is "true"; otherwise no reply is
					// sent.
					if (tryWifiAutoConnect()) {
						Log.i("USBService", "wifi auto connect. ");
						MrcpSender.sendCommand(158, 0, 0);
					} else if (application.getNetName() != null
							&& application.getNetName().equals("true")) {
						Log.i("USBService", "two-dimension code connect. ");
						if (MaApplication.getMobileState() == 1) {
							MrcpSender.sendCommand(158, 0, 0);
						}
					} else {
						Log.e("USBService", "unknown connect model.");
					}
					return;
				}

				// Sends the device state, then an empty list reply, 129 if
				// DeviceInfoUtil.isEnabled and 127 if not.
				case 159:
					MrcpSender.sendDeviceState(USBService.this);
					if (DeviceInfoUtil.isEnabled(application)) {
						mobileAgent.sendListAsync(129, 0, null);
						return;
					}
					mobileAgent.sendListAsync(127, 0, null);
					return;

				// Moves the state to 2, replaces connection notification 11 with disconnect
				// notification 12 on the main thread, refreshes the main screen and replies 162 to
				// the loopback port 12009.
				case 161: {
					Log.w("USBService", "Release wake lock command,screen data connect close.");
					MaApplication.setMobileState(2);
					NotificationUtil.cancelNotification(getApplicationContext(), 11);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							NotificationUtil.showNotification(12, getPackageName(),
									getApplicationContext(),
									getString(R.string.text_notify_disconnect),
									getString(R.string.text_notify_disconnect), null, null,
									R.mipmap.tc_logo, null, 0);
						}
					});
					ActivityMain.notifyInterfaceChanged(getBaseContext(), false);
					MrcpSender.sendPacket(162, 0, null, 0,
							NetworkConfig.broadcastAddress, 12009);
					return;
				}

				case 163: {
					String message = "###error: MRCP_CMD_APK_INSTALL_STATUS_REQUEST";
					Log.e("USBService", message);
				}
				return;

				case 165:
					Log.d("USBService", " request keyboard status");
					MrcpSender.sendKeyboardStatus(USBService.this);
					return;

				// Reuses buf from the command read for the 4-byte length at offset 20; the payload
				// starts at 24 and is stored as NetworkConfig.lastMessage.
				case 169: {
					System.arraycopy(packet, 20, buf, 0, 4);
					int paramLength = ByteConverter.bytesToInt(buf);
					Log.i("USBService", "paramLength : [" + paramLength
							+ "] ");
					byte[] buffer = new byte[boundedLength(paramLength, 24)];
					System.arraycopy(packet, 24, buffer, 0, paramLength);
					NetworkConfig.lastMessage = new String(buffer, 0,
							paramLength);
					return;
				}

				// A connection request. It checks the Wi-Fi auto-connect record as
				// tryWifiAutoConnect does, and also compares field 3 with the stored auto-connect
				// password. A password mismatch, or a configured client without a matching entry,
				// is answered with 241 and reserved 4. A verified client gets 241 with 0 at once;
				// any other request goes to the net-name branches below.
				case 240: {
					SharedPreferences sp = ((MaApplication) getApplication())
							.getPrefs();
					String clientMac = application.getAutoConnectClientMac();
					String saveMac = application.getAutoConnectStatus();

					String autoConnectPassword = application.getAutoConnectPassword();
					Log.i("USBService", "client MAC address:" + clientMac
							+ "|  AutoConnect=" + saveMac);

					boolean rulesVerify = false;
					if (clientMac != null && saveMac != null) {

						String string = sp.getString("client_info", null);
						if (string != null) {
							boolean rulesVerifyOK = false;
							String[] split = string.split("=");

							WifiHelper instance = WifiHelper
									.getInstance(getApplicationContext());
							instance.refresh();
							
							String bssid = instance.getBssid();
							for (String entry : split) {
								String[] fields = entry.split("&");
								
								Log.i("USBService",
										"wifi auto connect Client:" + fields[0]);
								if (fields[0].equals(clientMac)
										&& fields[1].equals(bssid)
										&& saveMac.equals("true")) {
									// The password is compared only for the entry whose MAC and
									// BSSID match, and a mismatch ends the handling right away.
									if (!fields[3].equals(autoConnectPassword)) {
										Log.e("USBService",
												"WIFI auto connect password verify faild:client MAC address:"
														+ clientMac
														+ "| current ap mac:"
														+ bssid);
										MrcpSender
												.sendPacket(
														241,
														4,
														null,
														0,
														NetworkConfig.broadcastAddress,
														12009);
										return;
									}
									rulesVerifyOK = true;
									break;
								}
							}
							rulesVerify = rulesVerifyOK;
						}
						// Reached only when a client MAC and status are set; with no auto-connect
						// setup the request goes on to the net-name branches.
						if (!rulesVerify) {
							Log.e("USBService",
									"Error:can not find configure information:client MAC address:"
											+ clientMac);
							MrcpSender.sendPacket(241, 4, null, 0,
									NetworkConfig.broadcastAddress, 12009);
							return;
						}
					}
					if (rulesVerify) {
						Log.i("USBService",
								"mobile allow auto connecting not need confirm dialog."); 

						MrcpSender.sendPacket(
								241,
								0, null, 0,
								NetworkConfig.broadcastAddress,
								12009);
						return;

					}
					// Net name not "true": reply 241 with 0, then wait for a 157 packet, handled
					// by another task, to fill in connectionMode before going to
					// handleConnectionMode.
					if (application.getNetName() == null
							|| !application.getNetName().equals("true")) {
						Log.i("USBService", "Message[240] handle.");

						MrcpSender
								.sendPacket(
										241,
										0,
										null,
										0,
										NetworkConfig.broadcastAddress,
										12009);

						// Polls up to 15 times with 200 ms sleeps, about 3 s. For example, if a
						// 157 arrives after 700 ms, the fourth check sees it after about 800 ms.
						// On timeout, mode 0 is passed on.
						for (int i = 0; connectionMode == 0 && i < 15; i++) {
							Thread.sleep(200);
						}
						mode = connectionMode;
						break;
					}
					// In the net-name "true" branch, a state other than 1 goes to
					// handleConnectionMode after replying; state 1 only replies 241 with 0.
					if (MaApplication.getMobileState() != 1) {
						Log.i("USBService",
								"mobile allow TDC connecting need confirm.");
						MrcpSender
								.sendPacket(
										241,
										0,
										null,
										0,
										NetworkConfig.broadcastAddress,
										12009);
						mode = connectionMode;
						break;
					}
					Log.i("USBService",
							"mobile allow TDC connecting not need confirm.");

					MrcpSender
							.sendPacket(
									241,
									0,
									null,
									0,
									NetworkConfig.broadcastAddress,
									12009);
					return;
				}

				// Model changes are handed to MrcpSender.handleModelChange with this service as
				// the context.
				case 242:
					MrcpSender.handleModelChange(USBService.this);
					return;

				case 244:
					messageHandler.sendEmptyMessage(6);
					return;

				case 250: {
					String message = "not support command: 250";

					Log.e("USBService", message);
				}
					return;

				// Reply to an encrypt or decrypt request. The parameter is at 16, the return value
				// at 24, the data length at 28 and the data at 32. It is ignored unless Wi-Fi
				// auto-connect info is pending, and a nonzero return value clears that info.
				case 253: {

					byte[] key_paramBuf = new byte[4];

					System.arraycopy(packet, 16, key_paramBuf, 0, 4);
					int key_paramInt = ByteConverter.bytesToInt(key_paramBuf);

					byte[] key_returnValueBuf = new byte[4];

					System.arraycopy(packet, 24, key_returnValueBuf, 0, 4);
					int key_returnValueInt = ByteConverter
							.bytesToInt(key_returnValueBuf);
					if (application.getWifiAutoConnectInfo() == null) {
						Log.i("USBService",
								"[MRCP_CMD_ENC_DEC_REPLY]error getJsonWifiAutoConnectInfo() is null !");
						return;
					}
					Log.e("USBService",
							"when enc\\dec password original info received.");
					if (key_returnValueInt != 0) {
						Log.e("USBService",
								"[MRCP_CMD_ENC_DEC_REPLY]error resultInt:"
										+ key_returnValueInt);
						application.setWifiAutoConnectInfo(null);
						return;
					}

					// A length of 0 leaves dataString empty, so the branches below work on an
					// empty payload.
					byte[] dataLenBuf = new byte[4];
					System.arraycopy(packet, 28, dataLenBuf, 0, 4);
					int dataLenInt = ByteConverter.bytesToInt(dataLenBuf);
					String dataString = "";
					Log.i("USBService", "dataLenInt=" + dataLenInt);
					if (dataLenInt != 0) {
						byte[] dataBuf = new byte[boundedLength(dataLenInt, 32)];
						System.arraycopy(packet, 32, dataBuf, 0, dataLenInt);
						dataString = new String(dataBuf);
					}
					// Parameter 3 sends the decrypted text back with command 252 and reserved 2.
					// The payload is a 4-byte length followed by the UTF-8 bytes, so its declared
					// size is n + 4.
					if (key_paramInt == 3) {
						Log.i("USBService", "key1 decrypt.");
						byte[] byteArray2 = dataString.getBytes("utf-8");

						MrcpSender
								.sendCommand(
										252,
										2,
										byteArray2.length + 4,
										ByteConverter
												.intToBytes(byteArray2.length),
										byteArray2);

					} else if (key_paramInt == 2) {
						// Parameter 2 encrypts the data locally with AESCoder, stores it under
						// "key2_password", saves the record and answers 102 with result true and
						// the current BSSID.
						Log.i("USBService", "key2 encrypt.");

						String enc_dec_data = AESCoder.encrypt(dataString
								.getBytes("utf-8"));
						Log.i("USBService", "key2[AESCoder] encrypt.");
						JSONObject jsonObject = application
								.getWifiAutoConnectInfo();
						jsonObject.put("key2_password", enc_dec_data);
						application.setWifiAutoConnectInfo(jsonObject);

						application.saveWifiAutoConnectInfo();

						WifiHelper instance = WifiHelper.getInstance(application);
						instance.refresh();


						JSONObject repJsonObject = new JSONObject();
						repJsonObject.put("result", true);
						repJsonObject.put("ap_mac", instance.getBssid());
						List<byte[]> byteList = new ArrayList<byte[]>();
						byteList.add(repJsonObject.toString().getBytes());
						mobileAgent.sendListAsync(
								102,
								repJsonObject.toString().getBytes().length,
								byteList);

					} else {
						Log.e("USBService",
								"[MRCP_CMD_ENC_DEC_REPLY]error reserved:"
										+ key_paramInt);
						application.setWifiAutoConnectInfo(null);
					}

					return;
				}

				// Reply to a 276 check. The integer at 16 holds the reserve code in its low 16
				// bits and the operation in its high 16 bits. For example, 0x00010002 gives
				// reserve 2 and operation 1, which sets state 2.
				case 277: {
					byte[] codeBuf = new byte[4];
					System.arraycopy(packet, 16, codeBuf, 0, 4);
					int code = ByteConverter.bytesToInt(codeBuf);
					int reserveCode = 0xffff & code;
					// The arithmetic shift keeps the sign, so operations such as -1, -2 and -11
					// come out negative. For example, 0xFFFF0002 gives operation -1.
					int operation = code >> 16;
					String logMessage;
					// Reserve 1 answers the screen-off check. Operation 0 re-acquires the wake
					// lock unless keep-alive is set, and -1, -2 and -11 are ignored silently.
					if (reserveCode == 1) {
						if (operation == -11 || operation == -2 || operation == -1) {
							return;
						}
						if (operation == 0) {
							if (!application.isKeepAlive()) {
								acquireWakeLock(application);
							}
							return;
						}
						logMessage = "Check MA connected reserve code[" + reserveCode
								+ "] opration[" + operation + "] wrong, not font.";
					} else if (reserveCode == 2) {
						// Reserve 2 answers checkMobileAgentState. Operations -11, -2 and -1 give
						// 1, 0 gives 3, 1 gives 2, and any other value gives 1 and is logged. Each
						// branch calls notifyAll so the waiting poll returns early.
						if (operation == -11 || operation == -2 || operation == -1) {
							if (maStateLock != null) {
								synchronized (maStateLock) {
									maStateLock.state = 1;
									maStateLock.notifyAll();
								}
							}
							return;
						}
						if (operation == 0) {
							if (maStateLock != null) {
								synchronized (maStateLock) {
									maStateLock.state = 3;
									maStateLock.notifyAll();
								}
								return;
							}
							Log.e("USBService",
									"'lockGetMAState' is null!");
							return;
						}
						if (operation == 1) {
							if (maStateLock != null) {
								synchronized (maStateLock) {
									maStateLock.state = 2;
									maStateLock.notifyAll();
								}
							}
							return;
						}
						if (maStateLock != null) {
							synchronized (maStateLock) {
								maStateLock.state = 1;
								maStateLock.notifyAll();
							}
						}
						logMessage = "Check MA connected reserve code[" + reserveCode
								+ "] opration[" + operation + "] wrong, not font.";
					} else {
						Log.e("USBService", "Get PC ip address wrong.reserve code[" + code + "]");
						return;
					}
					Log.e("USBService", logMessage);
					return;
				}

				// With result 0, the string at offset 24, whose length is at 20, is forwarded as
				// "result" in a 224 reply; any other result sends an empty string.
				case 279: {
					byte[] resultBuf = new byte[4];
					System.arraycopy(packet, 16, resultBuf, 0, 4);
					int result = ByteConverter.bytesToInt(resultBuf);
					String info = "";
					JSONObject local = new JSONObject();
					if (result == 0) {
						byte[] lengthBuf = new byte[4];
						System.arraycopy(packet, 20, lengthBuf, 0, 4);
						int length = ByteConverter.bytesToInt(lengthBuf);
						byte[] infoBuf = new byte[boundedLength(length, 24)];
						System.arraycopy(packet, 24, infoBuf, 0, length);
						info = new String(infoBuf);
					}
					local.put("result", info);
					mobileAgent.sendDataAsync(224,
							local.toString().getBytes().length,
							local.toString().getBytes());
					return;
				}

				// Replies 285 with a 4-byte length prefix followed by the device-info bytes,
				// declaring n + 4 bytes in total.
				case 284: {
					byte[] bytes = DeviceInfoUtil.getDeviceInfo(application).getBytes();
					byte[] lengthBytes = ByteConverter.intToBytes(bytes.length);
					MrcpSender.sendCommand(285, 0, bytes.length + 4, lengthBytes, bytes);
					return;
				}

				// The screen size string is split on ':' into two integers. The length field holds
				// the size of both encoded values, and the declared total adds 4 for that field.
				case 286: {
					String[] parts = DeviceInfoUtil.getScreenSize(application).split(":");
					byte[] first = ByteConverter.intToBytes(Integer.valueOf(parts[0]));
					byte[] second = ByteConverter.intToBytes(Integer.valueOf(parts[1]));
					byte[] lengthBytes = ByteConverter.intToBytes(first.length + second.length);
					MrcpSender.sendCommand(287, 0, first.length + 4 + second.length,
							lengthBytes, first, second);
					return;
				}

				// Result 0 at offset 16 means a snapshot path follows, read as UTF-8 with its
				// length at 20. The codec saves the snapshot and notification 17 reports success;
				// any other result posts a failure notification.
				case 308: {
					byte[] resultBuf = new byte[4];
					System.arraycopy(packet, 16, resultBuf, 0, 4);
					if (ByteConverter.bytesToInt(resultBuf) == 0) {
						byte[] lengthBuf = new byte[4];
						System.arraycopy(packet, 20, lengthBuf, 0, 4);
						int length = ByteConverter.bytesToInt(lengthBuf);
						byte[] pathBuf = new byte[boundedLength(length, 24)];
						System.arraycopy(packet, 24, pathBuf, 0, length);
						String path = new String(pathBuf, "utf-8");
						mobileAgent.getCodec().saveSnapshot(getApplicationContext(), path);
						Intent intent = new Intent("android.intent.action.PICK",
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setType("image/*");
						PackageManager pm = getPackageManager();
						List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
						// Opens the first app that can pick images through its launcher intent;
						// with none, the intent falls back to GET_CONTENT.
						if (list != null && !list.isEmpty()) {
							intent = pm.getLaunchIntentForPackage(list.get(0).activityInfo.packageName);
						} else {
							intent.setAction("android.intent.action.GET_CONTENT");
						}
						final Intent launchIntent = intent;
						// Notifications are posted to the main looper because this task runs on a
						// pool thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								NotificationUtil.showNotification(17, getPackageName(),
										getApplicationContext(),
										getString(R.string.text_snapshot_success), null,
										getString(R.string.text_snapshot_success), null,
										R.mipmap.tc_logo, launchIntent, 0);
							}
						});
						return;
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							NotificationUtil.showNotification(17, getPackageName(),
									getApplicationContext(),
									getString(R.string.text_snapshot_failed), null,
									getString(R.string.text_snapshot_failed), null,
									R.mipmap.tc_logo, null, 0);
						}
					});
					Log.e("USBService", "failed to snapshot.");
					return;
				}

				// Unknown commands are logged and dropped without a reply.
				default:

					Log.e("USBService", "Unknown command: " + command);
					return;
				}

				// Reached only from command 104 with reserved 6, from 157 with a non-Wi-Fi mode,
				// and from the two waiting branches of 240.
				handleConnectionMode(mode);
			} catch (Exception localExcetion) {
				Log.e("USBService", "handler command:", localExcetion);
			}
		}

	}

	/**
	 * Handles the app's own control broadcasts on the main thread, turning each action into a
	 * service call.
	 */
	class ActionReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i("USBService", "Broadcast receiver action: " + action);
			if (action.equals("broadcast.action.close_connect")) {
				// The toast is suppressed only when the "toast" extra is present and false; a
				// missing extra means the toast is shown.
				if (intent.hasExtra("toast")
						&& !intent.getBooleanExtra("toast", true)) {
					closeControlConnection(false);
				} else {
					closeControlConnection(true);
				}
			} else if (action.equals("broadcast.action.modify.model")) {
				// A missing "model" extra defaults to 1.
				int model = intent.getIntExtra("model", 1);
				sendModelChange(model);
			}else if (action.equals("BROADCAST_ACTION_OPEN_LISTEN_SCREEN_WAKE")) {
				registerScreenReceiver();
			}else if (action.equals("BROADCAST_ACTION_OPEN_UNLISTEN_SCREEN_WAKE")) {
				unregisterScreenReceiver();
			} else if (action
					.equals("BROADCAST_ACTION_HANDLE_CONNECT_STATUS")) {
				boolean booleanExtra = intent.getBooleanExtra("connect_status", false);
				handleConnectStatus(booleanExtra);
			}
		}
	}

	/**
	 * Synchronized so success and failure signals from receivers and tasks do not interleave.
	 * Success runs at once. Failure clears any pending check and schedules one for 1 s later, so
	 * three failures within 300 ms give a single check, and a reconnect before then makes that
	 * check skip the teardown.
	 */
	private synchronized void handleConnectStatus(boolean status) {
		if (status) {
			onConnectionSuccess();
		} else {
			messageHandler.removeMessages(msgConnectBroken);
			messageHandler.sendEmptyMessageDelayed(msgConnectBroken, 1000);
		}

	}

	/**
	 * Runs the setup steps after a connection is confirmed: usage-stats check, shell-permission
	 * probe, closing dialogs, sending recent apps and the input model, clipboard registration and
	 * home-package registration, and finally a UI refresh.
	 */
	private void onConnectionSuccess() {


		Log.i("USBService", "*connect success.");


	    boolean hasPermission = UsageStatsHelper
				.hasUsageStatsPermission(application);
		// Without the permission, the shell grant is requested and the check runs after 1000 ms so
		// the grant has time to finish; with it, the check runs after 20 ms.
		if (!hasPermission) {
			requestUsageStatsPermission();
			messageHandler.sendEmptyMessageDelayed(msgCheckUsageStats, 1000);
		} else {
			messageHandler.sendEmptyMessageDelayed(msgCheckUsageStats, 20);
		}


		// The shell probe runs only above API 22.
		if (Build.VERSION.SDK_INT > 22) {
			checkShellPermission();
		}


		// Clears any auto-connect record still pending from the handshake.
		application.setWifiAutoConnectInfo(null);

		// Both broadcasts are limited to this package, so only the app's own dialog and capture
		// screen receive them.
		Intent intent = new Intent(InputMethodDialog2.finishAction);
		intent.setPackage(application.getPackageName());
		application.sendBroadcast(intent);

		Intent backIntent = new Intent(
				CaptureActivity.BACK_PRESS_ACTION);
		backIntent.setPackage(application.getPackageName());
		application.sendBroadcast(backIntent);



		// The recent-apps JSON goes out as a single-element list with command 108.
		JSONObject recentApps = mobileAgent
				.getRecentApps(getApplicationContext());


		List<byte[]> buffer = new ArrayList<>();

		byte[] bytes = recentApps.toString().getBytes();
		buffer.add(bytes);
		mobileAgent.sendListAsync(108,
				bytes.length, buffer);

		// The stored "input_model" preference, 5 when unset, is sent with command 156.
		try {
			JSONObject jsonObject_input_model = new JSONObject();
			jsonObject_input_model.put("input_model",
					application.getPrefs().getInt("input_model",
							5));

			mobileAgent
					.sendDataAsync(
							156,
							jsonObject_input_model.toString()
									.getBytes().length,
							jsonObject_input_model.toString().getBytes());
		} catch (JSONException e) {
			e.printStackTrace();
		}


		// Sent through the handler so the listener is registered on the main thread.
		messageHandler.sendEmptyMessage(msgRegisterClipboard);

		// Cleared before registerHomePackage; onConnectionBroken and the monitor call
		// resolveHomePackage only when this flag is set again.
		application.setIgnoreFailures(false);
		
		mobileAgent.getCodec()
				.registerHomePackage(application);

		ActivityMain.notifyInterfaceChanged(getBaseContext(), true);

	}

	/**
	 * Tears down session state after the debounced failure check: resets modes and stored app
	 * data, restores the input method, removes listeners and the screen receiver, deletes the APK
	 * directory and stops projection.
	 */
	private void onConnectionBroken() {
		Log.i("USBService", "*connect broken.");

		application.setConnectedMode(0);
		application.setClientVersion(null);

		// Restores the input method the user had before the switch to Sigma.
		switchInputMethod(application,
				getApplicationContext(), false);

		// Resetting to 0 makes a later 240 request wait for a fresh 157 instead of reusing the old
		// mode.
		connectionMode = 0;
		application.setWifiAutoConnectInfo(null);
		application.setCurrentPackageName(null);
		application.setCurrentAppId(null);
		
		Intent rst = new Intent(
				"broadcast.action.remove.mouse"); 
		rst.setPackage(application.getPackageName());
		application.sendBroadcast(rst);
		
		application.saveListenerAppName(0);

		// The main screen refreshes after 1000 ms and again right away at the end, so it shows
		// both the immediate and the settled state.
		messageHandler.sendEmptyMessageDelayed(msgRefreshMain, 1000);

		NotificationUtil.cancelNotification(USBService.this,
				11);


		unregisterClipboardListener();


		unregisterScreenReceiver();


		LocalFiles.delete(NetworkConfig.apkDirectory);

		// Resolved here only if something set the flag again after onConnectionSuccess cleared it.
		if (application.isIgnoreFailures()) {

			mobileAgent.getCodec()
			.resolveHomePackage(application);
			application.setIgnoreFailures(false);
		}

		ProjectionServerConnection cn = ProjectionServerConnection
				.getInstance(application);


		// A connected projection client stops the whole server; otherwise only the media
		// projection is stopped.
		if (cn.isClientConnected()) {
			cn.stopServer();
			Log.i("USBService",
					"connectBrokenClear cut projection.");
		} else {
			cn.stopMediaProjection();
		}

		ActivityMain.notifyInterfaceChanged(getBaseContext(), false);

	}

	/**
	 * Returns the text of the first clip item that has text, or null when there is no clip or no
	 * item carries text.
	 */
	public static String getClipboardText(Context context) {
		ClipboardManager clipboardManager = (ClipboardManager) context
				.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		String result = null;
		if(clipboardManager.hasPrimaryClip()){
			ClipData clipData = clipboardManager.getPrimaryClip();
			int itemCount = clipData.getItemCount();
			
			for(int i = 0; i < itemCount; i++){
				ClipData.Item clip = clipData.getItemAt(i);

				CharSequence text = clip.getText();
				if (text != null) {
					result = text.toString();
					break;
				}
			}
		}		
		return result;
	}

	/**
	 * Sends 242 with the model as the reserved value to the loopback port 12009, on the pool so
	 * the calling receiver does not block on the socket.
	 */
	public void sendModelChange(final int model) {
		MaApplication.postTask(new Runnable() {
			@Override
			public void run() {
				try {


					MrcpSender.sendPacket(
							242,
							model,
							null,
							0,
							NetworkConfig.broadcastAddress,
							12009);
				} catch (Exception localException) {
					Log.e("USBService",
							"",
							localException);
				}
			}
		});
	}

	/**
	 * Sends 129 to the loopback port on the pool. The toast goes through handler message 3, so it
	 * is shown on the main thread.
	 */
	public void closeControlConnection(final boolean shouldToast) {
		Log.i("USBService", "Close control connection. host "
				+ NetworkConfig.broadcastAddress + ", port 12009.");
		MaApplication.postTask(new Runnable() {
			@Override
			public void run() {
				try {

					MrcpSender.sendPacket(
							129,
							0,
							null,
							0,
							NetworkConfig.broadcastAddress,
							12009);
				} catch (Exception localException) {
					Log.e("USBService",
							"",
							localException);
				}
			}
		});
		if (shouldToast) {
			messageHandler.sendEmptyMessage(3);
		}
	}

	// 手机使用状态监控线程
	class MobileAgentMonitor implements Runnable {

		/**
		 * The state last accepted; it is published through MaApplication.setMobileState on each
		 * pass.
		 */
		private int lastState;
		private boolean stopped = false;
		/**
		 * The first reading is accepted without a recheck.
		 */
		private boolean firstIinit = true;
		/**
		 * Set when a reading differs from lastState. The next reading is then accepted whatever it
		 * is, so a change needs two polls in a row.
		 */
		boolean recheckPending = false;
		/**
		 * True once a connected state, 2 or 3, has been seen; it makes the disconnect handling
		 * below run once per session.
		 */
		private boolean inputDialogShown = false;
		/**
		 * Only sets the flag; the loop ends after the current poll or sleep.
		 */
		public void stop() {
			stopped = true;
		}

		@Override
		public void run() {
			// Each pass blocks up to 2 s in checkMobileAgentState and then sleeps 5 s, so the
			// state is refreshed about every 5 to 7 s.
			while (!stopped) {
				int state = checkMobileAgentState();
				if (firstIinit) {
					firstIinit = false;
					lastState = state;
					Log.i("USBService", "get Mobile Agent state "
							+ state);
				} else if (state != lastState && !recheckPending) {
					// For example, with lastState 3, a reading of 0 starts a recheck; a next
					// reading of 0 makes 0 the state, while a reading of 3 keeps 3.
					recheckPending = true;

					Log.i("USBService",
							"recheck Mobile Agent state: current state "
									+ state + ", saved state "
									+ lastState);
					// A drop to 0 waits 2 s and, if the control socket is also closed, refreshes
					// the main screen 3 s later.
					if (state == 0) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException ex) {
							break;
						}
						if (!ControlSocketServer
								.getInstance(application)
								.isConnected()) {
							new Handler(Looper.getMainLooper())
									.postDelayed(new Runnable() {
										@Override
										public void run() {
											ActivityMain
													.notifyInterfaceChanged(application,false);
										}
									}, 3000);
						}

					}
					// Skips the 5 s sleep so the recheck happens right away.
					continue;

				} else {
					recheckPending = false;
					lastState = state;

				}
				MaApplication.setMobileState(lastState);

				// In a connected state the input-method dialog is told to close, once per session
				// or whenever an instance still exists.
				if (lastState == 2
						|| lastState == 3) {
					if (!inputDialogShown
							|| InputMethodDialog2.instance != null) {
						Intent intent = new Intent(
								InputMethodDialog2.finishAction);
						intent.setPackage(application.getPackageName());
						application.sendBroadcast(intent);

					}
					inputDialogShown = true;
				}


				// State 3 needs the screen receiver; registering is skipped while one already
				// exists.
				if(lastState==3){
					if(screenReceiver==null){
						registerScreenReceiver();
					}
				}

				// Runs only when the state is 0 or 1 and the control socket is closed as well.
				if ((lastState == 0
						|| lastState == 1)
						&& !ControlSocketServer.getInstance(application)
								.isConnected()) {

					// Acts only after a connected session, and only while Sigma is still the
					// current input method.
					if (inputDialogShown
							&& InputMethodDialog
									.isSigmaInputMethodSet(getApplicationContext())) {

						// On battery in state 0 the user is shown the input-method dialog and the
						// mouse overlay is removed; while charging, or in state 1, the previous
						// input method is restored automatically.
						if (!batteryReceiver.getCharging()
								&& lastState == 0) {
							Log.i("USBService",
									"show inputmethod dialog.");
							Intent intent = new Intent(
									getApplicationContext(),
									InputMethodDialog2.class);
							intent.addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);


							Intent rst = new Intent(
									"broadcast.action.remove.mouse"); 
							rst.setPackage(application.getPackageName());
							application.sendBroadcast(rst);
						} else {
							switchInputMethod(application,
									getApplicationContext(), false);
						}
					}
					if (inputDialogShown && application.isIgnoreFailures()) {

						mobileAgent.getCodec()
								.resolveHomePackage(application);
					}

					// Cleared so this block does not run again until the next connected state.
					inputDialogShown = false;

				}

				try {
					Thread.sleep(5000);
				} catch (InterruptedException ex) {
					break;
				}
			}
		}

	}

	/**
	 * Reacts only while the screenReceiver field is set; once unregisterScreenReceiver nulls it,
	 * broadcasts still delivered are logged and ignored.
	 */
	class ScreenStateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			
			Log.i("USBService", "wakeUpScreenReceiver="
					+ screenReceiver + ", receive action "
					+ intent.getAction());
			if (screenReceiver != null) {
				String action = intent.getAction();
				// Screen on: sends socket command 1058, clears keep-alive, and marks the control
				// monitor thread interactive when one exists.
				if (action.equals("android.intent.action.SCREEN_ON")) {
					application
							.sendSocketCommand(new ProtocolMessage(1058, 0, null));
					// With keep-alive cleared, a later 277 reply with reserve 1 and operation 0
					// re-acquires the wake lock.
					application.setKeepAlive(false);
					if(ControlSocketServer
							.getInstance(application)
							.getMonitorThread() == null){
						return;
					}
					MaApplication.postTask(new Runnable() {
						@Override
						public void run() {
							try {
								ControlSocketServer
										.getInstance(application)
										.getMonitorThread().setInteractive(true);
							} catch (Exception ex) {
								Log.i("USBService", "MonitorProcess send screen interactiveState:", ex);
							}
						}
					});
				} else if (action.equals("android.intent.action.SCREEN_OFF")) {
					// Screen off: sends socket command 1060. If the agent does not need the wake
					// lock, a 276 check with reserved 1 is sent, and its 277 reply decides whether
					// to re-acquire the lock.
					application
							.sendSocketCommand(new ProtocolMessage(1060, 0, null));

					if (!mobileAgent.getWakeLockNeeded()) {
						MaApplication.postTask(new Runnable() {
							@Override
							public void run() {
								try {
									Log.i("USBService",
											"Check MA is connected.");
									MrcpSender
											.sendCommand(
													276,
													1,
													0);
								} catch (IOException ex) {
									ex.printStackTrace();
								}
							}
						});
					}
					// Without a control monitor thread, the interactive flag is not updated.
					if(ControlSocketServer
							.getInstance(application)
							.getMonitorThread() == null){
						return;
					}
					MaApplication.postTask(new Runnable() {
						@Override
						public void run() {
							try {
								ControlSocketServer
										.getInstance(application)
										.getMonitorThread().setInteractive(false);
							} catch (Exception ex) {
								Log.i("USBService", "MonitorProcess send screen interactiveState:", ex);
							}
						}
					});
				}
			} else {
				Log.w("USBService", "wakeUpScreenReceiver is null !");
			}
		}
	}

	/**
	 * Binds a UDP socket to loopback port 12004, retrying every 10 s on failure. Once bound it
	 * sends 105 and hands each datagram to a CommandTask.
	 */
	class CommandServerThread extends Thread {

		/**
		 * Written by stopServer on another thread and read by the loops here.
		 */
		private boolean stopped = false;

		CommandServerThread() {
		}

		/**
		 * Closing the socket makes the blocking receive throw, which ends the receive loop through
		 * its IOException catch.
		 */
		private void stopServer() {
			stopped = true;
			if (NetworkConfig.socket != null) {
				NetworkConfig.socket.close();
			}
			NetworkConfig.socket = null;
		}

		private void receivePackets() {
			// One receive buffer is reused for every datagram; each task gets its own copy.
			byte[] buffer = new byte[1024];
			while (!stopped) {
				try {
					if (NetworkConfig.socket == null
							|| NetworkConfig.socket.isClosed()) {
						NetworkConfig.socket = new DatagramSocket(12004,
								InetAddress.getLoopbackAddress());
						NetworkConfig.broadcastAddress = InetAddress
								.getByName("127.0.0.1");
					}
					// Leaves the retry loop as soon as a socket is ready.
					break;

				} catch (SocketException localSocketException) {
					Log.e("USBService", "CommandServer SocketException: ",
							localSocketException);

					// A permission-denied socket error also shows a long system-error toast on the
					// main thread before the retry.
					if (localSocketException.getLocalizedMessage() != null
							&& localSocketException
									.getLocalizedMessage()
									.contains(
											"socket failed: EACCES (Permission denied)")) {

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										getApplicationContext(),
										USBService.this
												.getString(R.string.text_system_error),
										Toast.LENGTH_LONG).show();
							}
						});
					}

					// Waits 10 s before the next attempt.
					try {
						Thread.sleep(10000);
						if (NetworkConfig.socket != null) {
							NetworkConfig.socket.close();
						}

					} catch (Exception e) {
					} finally {
						// Nulled in finally, so the next attempt always creates a new socket.
						NetworkConfig.socket = null;
					}

					Log.w("USBService", "re-creat [12004] socket.");
				} catch (UnknownHostException localUnknownHostException) {
					Log.e("USBService", "CommandServer:",
							localUnknownHostException);
					try {
						Thread.sleep(10000);
						if (NetworkConfig.socket != null) {
							NetworkConfig.socket.close();
						}

					} catch (Exception e) {
					} finally {
						NetworkConfig.socket = null;
					}

				}
			}
			// A stop during the retry loop exits without sending 105.
			if (stopped) {
				return;
			}

			try {
				// Sent once, after the socket is bound and before the first receive.
				MrcpSender.sendCommand(105, 0, 0);

				DatagramPacket datagramPacket = new DatagramPacket(buffer,
						1024);

				while (!stopped) {
					NetworkConfig.socket.receive(datagramPacket);
					// The full 1024-byte buffer is copied, so every task sees a packet of that
					// length, and boundedLength checks against it.
					byte[] packet = new byte[1024];
					System.arraycopy(buffer, 0, packet, 0, 1024);

					CommandTask commandTask = new CommandTask(packet);
					MaApplication.postTask(commandTask);
					
					// receive shrinks the packet length to the size received; setData resets it to
					// the whole buffer, so a later larger datagram is not cut short.
					datagramPacket.setData(buffer);
				}
			} catch (IOException e) {
				
				Log.e("USBService",
						"Can not listen port 12004", e);
			}
		}

		/**
		 * The thread only runs receivePackets; once that returns, the thread ends.
		 */
		@Override
		public void run() {
			receivePackets();
		}
	}

}
