/*
 * Runs as a persistent foreground service that starts the app's socket servers, listens for
 * broadcasts and pushes device state to a connected peer. onCreate shows the ongoing notification,
 * posts the control socket startup to a background task, starts the TCP and file server threads,
 * registers both receivers, starts the rotation poller and brings up Bluetooth and audio, and
 * onDestroy undoes these steps. Screen rotation reaches the peer on two paths: a three-second
 * polling thread, and the configuration-change broadcast, which also updates the static
 * screenRotation. A main-looper handler runs a delayed check, retried every two seconds while the
 * product id is -1, that may close the audio read socket depending on headset state and a
 * preference.
 */
package com.lornevan.tcg.ap.service;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.control.ControlSocketServer;
import app.control.FileDownloadServer;
import app.control.TcpServerThread;
import app.projection.ProjectionServerConnection;
import app.service.NetworkConfig;
import app.command.CommandSender;
import app.util.LanguageUtil;
import app.util.NotificationUtil;
import app.util.UsageStatsHelper;
import app.util.WorkSpaceInitializer;
import app.audiorecord.AudioRecorderThread;
import bluetooth.BluetoothHelper;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.ActivityMain;
import com.lornevan.tcg.root.MaApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Daemon Service: Provide command control socket server, upload
 * packageinfo of device etc functions, always running.
 *
 */
public class DaemonService extends Service {
	/**
	 * Set in onCreate from getApplication(); the inner thread, handler and receivers all read it,
	 * so none of them should run before onCreate.
	 */
	private MaApplication application;
	/**
	 * Handler message codes; each value must stay distinct because handleMessage switches on it.
	 */
	private final int msgInitContext = 0;
	private final int msgCloseAudio = 4;
	private final int msgOpenAudio = 5;

	private final int msgDelayRecognition = 6;
	private final int msgDelayTrigger = 7;
	/**
	 * Taken from CommandSender.getInstance in onCreate and shared by the polling thread, the
	 * handler and the receiver for all outgoing packets.
	 */
	private CommandSender sender;
	private TcpServerThread monitorThread;
	private FileDownloadServer listenerThread;
	private ScreenOrientationThread screenOrientationThread;
	/**
	 * Stays null until the task posted in onCreate runs, which is why the polling thread and the
	 * connect broadcast check it for null first.
	 */
	private ControlSocketServer mobileServer;

	/**
	 * Written only by the configuration-change branch of configReceiver; the polling thread keeps
	 * its own rotation field and does not update this one.
	 */
	public static int screenRotation;

	/**
	 * Logs and appends the line to log.txt in the app data directory (kept across upgrades).
	 */
	public static void log(String tag, String msg) {
		Log.i(tag, msg);
		try {
			// The second constructor argument opens the file in append mode, and each call opens
			// and closes it, so lines from separate calls accumulate in one file.
			java.io.FileWriter writer = new java.io.FileWriter(NetworkConfig.appDataDir + "/log.txt", true);
			writer.write(new java.util.Date() + " " + tag + ": " + msg + "\n");
			writer.close();
		} catch (java.io.IOException e) {
			Log.e("DaemonService", "log:", e);
		}
	}

	/**
	 * Static path built once at class load from NetworkConfig.appDataDir, so it reflects that
	 * value at load time.
	 */
	public static final String appInformationPath = NetworkConfig.appDataDir
			+ "/App/appInformation.properties";
	class ScreenOrientationThread extends Thread {
		private boolean stopRequested = false;
		private int rotation = 0;

		/**
		 * The interrupt cuts the three-second sleep short, so the loop sees the flag at once
		 * rather than on the next wake-up.
		 */
		public void requestStop() {
			stopRequested = true;
			interrupt();
		}

		@Override
		public void run() {
			while (!stopRequested) {
				Context cx = null;
				// From API 33 the rotation is read through the application-wide context, below
				// that through this service's application context; the configuration receiver
				// makes the same split.
				if (Build.VERSION.SDK_INT >= 33) {
					cx = MaApplication.appContext;
				} else {
					cx = getApplicationContext();
				}
				rotation = MaApplication.getRotation(cx);
				try {
					// Builds a payload such as {"rotation":1}, which is 14 bytes; that byte count
					// is the length argument passed with the list.
					JSONObject json = new JSONObject();
					json.put("rotation", rotation);
					List<byte[]> bytes = new ArrayList<byte[]>();
					bytes.add(json.toString().getBytes());
					// Sends only after onCreate's posted task has set mobileServer and the shared
					// control socket reports a connection; otherwise the reading is dropped and
					// taken again on the next pass.
					if (mobileServer != null
							&& ControlSocketServer.getInstance(DaemonService.this.application)
									.isConnected()) {
						application.sendMessage(1064, json.toString());
						sender.sendListAsync(275,
								json.toString().getBytes().length, bytes);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					// An interrupt from requestStop lands here; the loop condition then sees
					// stopRequested and ends the thread.
					e.printStackTrace();
				}
			}
			Log.w("DaemonService", "ScreenOrientationThread exit!");
		}
	}

	@Override 
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context makes resources fetched through this service, such as the
		// notification strings in onCreate, come from the context LanguageUtil returns.
		super.attachBaseContext(LanguageUtil.wrapContext(newBase));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; clients cannot bind to it.
		return null;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only logs; rotation changes are reported by configReceiver's
		// ACTION_CONFIGURATION_CHANGED branch.
		Log.i("DaemonService", "newConfig.orientation "
				+ newConfig.orientation);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		application = (MaApplication) getApplication();
		// Runs before any server or thread is started, so the service is already in the foreground
		// when the slower setup below begins.
		showForegroundNotification(
				getString(R.string.background_service_run),
				getString(R.string.background_service_run));
		Log.i("DaemonService", "onCreate()");
		sender = CommandSender.getInstance(getApplicationContext(), application);
		// And command control server related initialize.
		MaApplication.postTask(new Runnable() {

			@Override
			public void run() {
				// Runs on MaApplication's task runner rather than inline, so onCreate returns
				// without waiting for the socket server to start.
				mobileServer = ControlSocketServer.getInstance(application);
				MaApplication.setControlSocket(mobileServer);
				mobileServer.startServices();
			}
		});

		// First run of the product check, three seconds after creation; the handler may keep
		// rescheduling itself from there.
		handler.sendEmptyMessageDelayed(msgInitContext, 3000);

		monitorThread = new TcpServerThread(application);
		// Daemon threads do not keep the process alive on their own; onDestroy calls shutdown on
		// both servers explicitly.
		monitorThread.setDaemon(true);
		monitorThread.start();

		listenerThread = new FileDownloadServer(getApplicationContext());
		listenerThread.setDaemon(true);
		listenerThread.start();

		registerReceivers();

		startScreenOrientationThread();

		BluetoothHelper.getInstance(application).register();
		try {
			// A failure to obtain the recorder is logged and swallowed, so the rest of the service
			// stays up without audio.
			AudioRecorderThread.obtain(application);
		} catch (Exception e) {
			Log.e("DaemonService", "start audio service:", e);
		}
	}

	/**
	 * Reads headset plug extras; a null intent, a missing extra or an unplug event all give false,
	 * and only state 1 with microphone 1 gives true.
	 */
	private boolean isHeadsetMicrophone(Intent intent) {
		boolean result = false;

		if (intent != null && intent.hasExtra("state")) {
			int state = intent.getIntExtra("state", 0);
			if (state == 1) {// state==1 means plug in,state==0 is unplug event.
				int microphone = intent.getIntExtra("microphone", 0);
				if (microphone == 1) {
					result = true;// 1-microphone.
				}
			}
		}

		Log.i("DaemonService", "checkHeadsetMicrophone " + result);
		return result;
	}

	public static void closeStatusBar(Context context) {
		try {
			// Looks up the status bar service by its string name and calls collapse through
			// reflection; any failure, including a missing method, is caught and logged.
			Object statusBarManager = context.getSystemService("statusbar");
			Method collapse;
			collapse = Class.forName("android.app.StatusBarManager")
					.getMethod("collapse");
			collapse.invoke(statusBarManager);
		} catch (Exception ex) {
			if(ex.getMessage() !=null){
				Log.e("DaemonService", "closeStatubar:", ex);
			} else{
				Log.e("DaemonService", "closeStatubar, return null Exception.");
			}
		}
	}

	/**
	 * The product check in msgInitContext runs only when this equals 6.
	 */
	int phase = 1;

	/**
	 * Passed to isHeadsetMicrophone by the handler; while it is null that call returns false.
	 */
	Intent headsetIntent;
	public void startScreenOrientationThread() {
		// The null check stops onCreate and the orientation broadcast from both starting a poller;
		// stopScreenOrientationThread clears the field so a new one can be started.
		if (screenOrientationThread == null) {
			screenOrientationThread = new ScreenOrientationThread();
			screenOrientationThread.setDaemon(true);
			screenOrientationThread.start();
		}
	}

	private Handler getNewHandler() {
		// Bound to the main looper, so every case runs on the UI thread whichever thread posted
		// the message.
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				Log.i("DaemonService", "handleMessage " + what);
				switch (what) {
					case msgInitContext:
						boolean clientConnected = ProjectionServerConnection.getInstance(application)
								.isClientConnected();
						// Continues only when the mobile state is 2 or 3 or a projection client is
						// connected; in any other case the check stops without rescheduling.
						if ((MaApplication.getMobileState() != 2 && MaApplication.getMobileState() != 3) && !clientConnected)
							break;
						if (DaemonService.this.phase == 6) {
							int gravity = application.getProductId();
							// A product id of -1 means it is not known yet. For example, with -1
							// the code sends command 302 and schedules msgDelayRecognition two
							// seconds later; once the id reads 17 the headset is checked instead.
							if (gravity != -1) {
								if (gravity == 17) {
									application
											.setAutoReconnect(isHeadsetMicrophone(headsetIntent));
									// With no headset microphone, auto reconnect is off, and if
									// check_earphone_hole is true (the default) the audio read
									// socket is closed.
									if (!application.isAutoReconnect()
											&& application.getPrefs().getBoolean(
											"check_earphone_hole", true))
										AudioRecorderThread.getInstance(application).closeReadSocket();
								}
							} else {
								// product id not known yet: request it and retry later
								sender.sendJson(302, null);
								if (handler != null)
									handler.sendEmptyMessageDelayed(msgDelayRecognition, 2000);
							}
							Log.i("DaemonService",
									"[HANDLER_INIT_CONTEXT]" + "Product id "
											+ application.getProductId());
						}
						break;
					case msgCloseAudio:
						AudioRecorderThread.getInstance(application).setRecording(false);
						break;
					case msgOpenAudio:
						AudioRecorderThread.getInstance(application).setRecording(true);
						break;
					// Repeats the product check without the phase condition; it reschedules itself
					// every two seconds until the product id is no longer -1.
					case msgDelayRecognition:
						Log.i("DaemonService",
								"[HANDLER_DELAY_RECOGNITION_THA]" + " product id "
										+ application.getProductId());
						boolean recognitionClientConnected = ProjectionServerConnection
								.getInstance(application).isClientConnected();
						// Same gate as msgInitContext written as nested ifs: it stops only when
						// the mobile state is neither 2 nor 3 and no client is connected.
						if ((MaApplication.getMobileState() != 2 && MaApplication.getMobileState() != 3))
							if (!recognitionClientConnected) {
								break;
							}
						int gravity = application.getProductId();
						if (gravity != -1) {
							if (gravity == 17) {
								application
										.setAutoReconnect(isHeadsetMicrophone(headsetIntent));
								// With a headset microphone present, the socket is left open and
								// the check ends here.
								if (application.isAutoReconnect())
									break;
								if (application.getPrefs().getBoolean(
										"check_earphone_hole", true)) {
									AudioRecorderThread.getInstance(application).closeReadSocket();
								}
							}
						} else {
							sender.sendJson(302, null);
							if (handler != null) {
								handler.sendEmptyMessageDelayed(
										msgDelayRecognition, 2000);
								break;
							}
							break;
						}
						break;
					// Same logic as msgDelayRecognition, except that the retry reschedules
					// msgDelayTrigger, so each chain keeps its own message code.
					case msgDelayTrigger:
						Log.i("DaemonService",
								"[HANDLER_DELAY_TRIGGER_RECOGNITION_THA]"
										+ " product id "
										+ application.getProductId());
						boolean triggerClientConnected = ProjectionServerConnection
								.getInstance(application).isClientConnected();
						if ((MaApplication.getMobileState() != 2 && MaApplication.getMobileState() != 3))
							if (!triggerClientConnected) {
								break;
							}
						int product = application.getProductId();
						if (product != -1) {
							if (product == 17) {
								application
										.setAutoReconnect(isHeadsetMicrophone(headsetIntent));
								if (application.isAutoReconnect())
									break;
								if (application.getPrefs().getBoolean(
										"check_earphone_hole", true)) {
									AudioRecorderThread.getInstance(application).closeReadSocket();
								}
							}
						} else {
							sender.sendJson(302, null);
							if (handler != null) {
								handler.sendEmptyMessageDelayed(
										msgDelayTrigger, 2000);
								break;
							}
							break;
						}
						break;
				}
			}
		};
	}

	/**
	 * Created when the instance is constructed, before onCreate, so the delayed post in onCreate
	 * can use it at once.
	 */
	private Handler handler = getNewHandler();

	public static void searchCurrentAppPackage(MaApplication application) {
		String cmd = null;
		// Picks the shell command by API level and Wi-Fi. For example, API 30 on Wi-Fi greps
		// top-activity through toybox; API 25 without Wi-Fi falls to the last branch and greps
		// mCurrentFocus.
		if (Build.VERSION.SDK_INT > 28 && application.isWifiConnected()) {
			cmd = "dumpsys activity | toybox grep top-activity";
		} else if (Build.VERSION.SDK_INT > 28) {
			cmd = "dumpsys activity | grep top-activity";
		} else if (Build.VERSION.SDK_INT > 22 && application.isWifiConnected()) {
			cmd = "dumpsys window windows | toybox grep mCurrentFocus";
		} else {
			cmd = "dumpsys window windows | grep mCurrentFocus";
		}
		Log.i("DaemonService", "search currently app package name cmd:" + cmd);
		final String command = cmd;
		// The command runs on a posted task with a 3000 ms argument; any exception is only logged,
		// so callers get no result or error from this method.
		MaApplication.postTask(new Runnable() {
			@Override
			public void run() {
				try {
					MaApplication.sendCommand(1, 2, false, 3000L,
							command);
				} catch (Exception e) {
					Log.e("ActivityEmptyForSkip",
							"launchEmptyActivity:", e);
				}
			}
		});
	}
	private BroadcastReceiver configReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				Log.i("DaemonService",
						"receive broadcast wrong!" + " Intent is null.");
				return;
			}
			String action = intent.getAction();
			Log.i("DaemonService", "public receiver " + action + "]");
			// Registered actions with no matching branch below, such as the download-manager ones,
			// are only logged by the line above.
			if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				try {
					JSONObject jsonObject = new JSONObject();
					if (Build.VERSION.SDK_INT >= 33) {
						int rotation = MaApplication.getRotation(MaApplication.appContext);
						// Stores the value in the static field before sending, so other code
						// reading screenRotation sees the latest rotation.
						DaemonService.screenRotation = rotation;
						Log.i("DaemonService", "get screen rotation: " + rotation);
						jsonObject.put("rotation", rotation);
					} else {
						DaemonService.screenRotation = MaApplication.getRotation(getApplicationContext());
						Log.i("DaemonService", "get screen rotation: " + DaemonService.screenRotation);
						jsonObject.put("rotation", DaemonService.screenRotation);
					}
					// Sends the same JSON on both channels the polling thread uses, but without
					// its connection check.
					application.sendMessage(1064, jsonObject.toString());
					List<byte[]> list = new ArrayList<byte[]>();
					list.add(jsonObject.toString().getBytes());
					sender.sendListAsync(275,
							jsonObject.toString().getBytes().length, list);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (action.equals("broadcast.clear.threadpool")) {

			} else if (action.equals("broadcast.action.init.workspace3")) {
				// Workspace setup runs on its own daemon thread so the receiver callback returns
				// without waiting for it.
				Thread thread = new Thread() {
					@Override
					public void run() {
						WorkSpaceInitializer initializer = new WorkSpaceInitializer(application);
						initializer.initialize();
					}
				};
				thread.setDaemon(true);
				thread.start();
			} else if (action.equals("broadcast.action.expand.timer.check.application")) {
				String packageName = UsageStatsHelper.getForegroundPackage(DaemonService.this);
				if (packageName == null) {
					// Falls back to the most recently used package when no foreground package is
					// reported.
					packageName = UsageStatsHelper.getMostRecentPackageName(DaemonService.this);
				}
				String oldPackageName = application.getCurrentPackageName();
				// Updates and reports only on a real change between two non-null names; a null
				// current name is left as is by this branch.
				if (packageName != null && oldPackageName != null
						&& !oldPackageName.equals(packageName)) {
					application.setCurrentPackageName(packageName);
					JSONObject json = sender
							.getPackageAppInfo(packageName);
					if (json != null) {
						sendMessage(sender, json);
					}
				}
			} else if (action
					.equals("broadcast.action.start.thread.screen.orientation")) {
				startScreenOrientationThread();
			} else if (action.equals("broadcast.action.connect.mobileserver")) {
				if (mobileServer != null) {
					mobileServer.startServices();
				}
			} else if (action.equals("broadcast.action.illegal.account")) {

			}
		}
	};

	/**
	 * The length passed is the UTF-8 byte count of the JSON, not its character count, so a
	 * non-ASCII character adds more than one.
	 */
	public static void sendMessage(CommandSender sender, JSONObject json) {
		byte[] resultData = null;
		List<byte[]> listdata = new ArrayList<byte[]>();
		resultData = json.toString().getBytes();
		listdata.add(resultData);
		sender.sendListAsync(110, resultData.length,
				listdata);
	}

	private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Package broadcasts carry a package: URI, and the scheme-specific part is the bare
			// package name.
			String packageName = intent.getData().getSchemeSpecificPart();
			Log.i("DaemonService", "Broadcast: " + action + ", packageName "
					+ packageName);
			try {
				JSONObject json = new JSONObject();
				json.put("action", action);
				json.put("package_name", packageName);
				application.sendMessage(1088, json.toString());
			} catch (JSONException e) {
				Log.e("DaemonService", "action[" + action + "]:",
						e);
			}
		}
	};

	private void registerReceivers() {
		// configReceiver handles the custom actions, while the package actions go to
		// packageReceiver through a separate filter.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		filter.addAction("broadcast.clear.threadpool");
		filter.addAction("broadcast.action.init.workspace3");
		filter.addAction("broadcast.action.timer.check.application");
		filter.addAction("broadcast.action.expand.timer.check.application");
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		filter.addAction("broadcast.action.start.thread.screen.orientation");
		filter.addAction("broadcast.action.connect.mobileserver");
		filter.addAction("broadcast.action.illegal.account");
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// not match them.
		packageFilter.addDataScheme("package");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Package added, removed and replaced broadcasts come from the system, so
			// packageReceiver is exported. The custom actions go to a non-exported receiver
			// (before API 33, to one that needs the app's signature permission).
			registerReceiver(configReceiver, filter, RECEIVER_NOT_EXPORTED);
			registerReceiver(packageReceiver, packageFilter, RECEIVER_EXPORTED);
		} else {
			registerReceiver(configReceiver, filter, MaApplication.APP_BROADCAST_PERMISSION, null);
			registerReceiver(packageReceiver, packageFilter);
		}
	}

	private void stopScreenOrientationThread() {
		if (screenOrientationThread != null) {
			screenOrientationThread.requestStop();
			// Clearing the field lets startScreenOrientationThread create a fresh thread later;
			// the stopped one exits on its own.
			screenOrientationThread = null;
		}
	}

	private void showForegroundNotification(String contentTitle,
											String contentText) {
		// Create intent that will bring our app to the front, as if it was
		// tapped in the app launcher
		Notification notification;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// The channel id is the package name, the same id passed to the builder below;
			// IMPORTANCE_NONE keeps the notification from alerting the user.
			NotificationChannel channel = new NotificationChannel(getPackageName(),contentTitle,NotificationManager.IMPORTANCE_NONE);
			channel.setLightColor(Color.BLUE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager manager = (NotificationManager) getSystemService(
					Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
			Intent notificationIntent = new Intent(getApplicationContext(),ActivityMain.class);
			notificationIntent.setFlags(
					Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT
			// alone.
			int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
			if(Build.VERSION.SDK_INT >= 23){
				pendingFlag = PendingIntent.FLAG_IMMUTABLE |
						PendingIntent.FLAG_UPDATE_CURRENT;

			}
			PendingIntent intent = PendingIntent.getActivity(getApplicationContext(),0,notificationIntent,
					pendingFlag);
			notification = new NotificationCompat.Builder(this, application.getPackageName())
					.setOngoing(true)
					.setSmallIcon(R.mipmap.tc_logo)
					.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.tc_logo))
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setContentIntent(intent)
					.setAutoCancel(false)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setCategory("service")
					.build();
		} else {
			// Before API 26 there are no notification channels, so the notification is built by
			// NotificationUtil instead.
			notification = NotificationUtil.buildNotification(getPackageName(),
					getApplicationContext(), contentTitle, contentText, null,
					BitmapFactory.decodeResource(this.getResources(),
							R.mipmap.tc_logo), R.mipmap.tc_logo, false);

		}
		// Make this service run in the foreground, supplying the ongoing
		// notification to be shown to the user while in this state
		notification.flags = NotificationCompat.FLAG_ONGOING_EVENT | NotificationCompat.FLAG_NO_CLEAR
				| NotificationCompat.FLAG_FOREGROUND_SERVICE;
		// From API 29 the foreground service type is passed explicitly; notification id 15 is used
		// on both paths.
		if(Build.VERSION.SDK_INT >= 29){
			startForeground(15, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
		} else {
			startForeground(15, notification);
		}

	}

	@Override
	public void onDestroy() {
		Log.w("DaemonService", "onDestroy()");
		// Removes the ongoing notification before the workers are torn down.
		stopForeground(true);
		stopScreenOrientationThread();
		AudioRecorderThread.getInstance(application).shutdown();
		BluetoothHelper.getInstance(application).unregister();
		if (configReceiver != null) {
			try {
				// unregisterReceiver throws if the receiver is not registered, so each call is
				// wrapped and the error ignored to let the rest of the teardown run.
				unregisterReceiver(configReceiver);
			} catch (Throwable e) {
			}
		}
		if (packageReceiver != null) {
			try {
				unregisterReceiver(packageReceiver);
			} catch (Throwable e) {
			}
		}
		// The server threads are shut down last, after the receivers that could trigger more work
		// are gone.
		monitorThread.shutdown();
		listenerThread.shutdown();
		super.onDestroy();
	}
}
