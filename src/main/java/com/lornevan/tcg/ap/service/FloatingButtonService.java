/*
 * Draws a floating mouse cursor in an overlay window at coordinates sent by a remote client over a
 * MouseLocationChannel, and manages a second full-screen overlay for hot-key display.
 * MessageListener receives each message: cursor commands (1077 move, 1079 show/hide) are parsed,
 * checked, then posted as handleMessage to the main thread, while hot-key commands are posted
 * directly and serialized with the shared lock. The cursor window is created lazily by the first
 * cursor message and torn down by removeFloatMouse, which clears every cursor field so the next
 * message rebuilds it. ActionReceiver lets app broadcasts remove both overlays, switch calibration
 * mode, reset the error-toast flag, refresh the cursor image or rebuild the hot-key overlay after
 * a configuration change.
 */
package com.lornevan.tcg.ap.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.command.SharedState;
import app.control.MouseLocationChannel;
import app.service.NetworkConfig;
import app.util.DeviceInfoUtil;
import app.util.KernelInfo;
import app.util.VersionUtil;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.ActivityShapeSettings;
import com.lornevan.tcg.hotkey.show.controller.GameHotKeyShowControl;
import com.lornevan.tcg.root.MaApplication;
import com.lornevan.tcg.widget.CursorImages;

import protocol.message.ProtocolMessage;
import protocol.message.MessageHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示鼠标的服务，类似鼠标勾画
 *
 */
public class FloatingButtonService extends Service {
	/**
	 * Guards gameHotKeyShowControl and the hot-key overlay across the posted hot-key handlers and
	 * the configuration-change rebuild.
	 */
	final ReentrantLock lock = new ReentrantLock();
	protected String TAG = "FloatingButtonService";

	private MaApplication app;
	private int halfHeight;
	private int halfWidth;
	private Handler handler;
	private ActionReceiver receiver;
	private WindowManager windowManager;

	/**
	 * Width and height both take the last entry of sizePresets, in dp; addFloatMouse converts them
	 * to pixels for the window size.
	 */
	private final int cursorWidth = (int) ActivityShapeSettings.sizePresets[ActivityShapeSettings.sizePresets.length - 1];
	private final int cursorHeight = (int) ActivityShapeSettings.sizePresets[ActivityShapeSettings.sizePresets.length - 1];

	/**
	 * Static so isShown() works without an instance; it mirrors the cursor ImageView visibility
	 * and is reset to false whenever the cursor window is removed.
	 */
	private static boolean shown = false; // 显示鼠标标识
	/**
	 * Last visibility asked for by a 1079 message; used as the initial visibility when
	 * handleMessage has to create the cursor window.
	 */
	private boolean showRequested = false;

	private Drawable cursorDrawable;

	int cursorStyle;

	FrameLayout overlay;

	public static boolean isShown() {
		return shown;
	}

	private boolean viewAdded = false;
	/**
	 * Notch height, or status bar height when there is no notch, measured once in onCreate;
	 * subtracted from the cursor position only in calibration mode 2.
	 */
	private int barHeight = 0;
	private final int modeFirst = 1, modeSecond = 2, modeThird = 3;
	/**
	 * Changed by the calibration broadcast; only modeSecond alters the computed cursor position.
	 */
	private int calibrationModel = modeFirst; // 标定模式，默认为1

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 鼠标事件客户端
	 */
	private MouseLocationChannel messageClient;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()."); //$NON-NLS-1$
		this.app = (MaApplication) this.getApplication();
		this.windowManager = (WindowManager) this.getSystemService(Service.WINDOW_SERVICE);

		receiver = new ActionReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("broadcast.action.remove.mouse");
		filter.addAction("broadcast.action.calibration.model");
		filter.addAction("broadcast.action.restore.variable");
		filter.addAction("broadcast.action.refresh.mouse.img");
		// A configuration change rebuilds the hot-key overlay so its size follows the new
		// rotation.
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

		// Only this app sends these actions: not exported from Android 13, and before that only
		// senders holding the app's signature permission (and the system) get through.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter, MaApplication.APP_BROADCAST_PERMISSION, null);
		}

		if (DeviceInfoUtil.hasNotch(this)) {
			barHeight = DeviceInfoUtil.getNotchHeight(this);
			Log.i(TAG, "notch height " + barHeight);
		} else {
			barHeight = DeviceInfoUtil.getStatusBarHeight(this);
			Log.i(TAG, "status bar height " + barHeight);
		}

		// The handler must exist before the sink is set, because MessageListener drops every
		// message while handler is null.
		createHandler();
		messageClient = MouseLocationChannel.getInstance(this);
		messageClient.setSink(new MessageListener());

	}

	/**
	 * 销毁service
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()"); //$NON-NLS-1$
		// Detaching the sink first stops further messages from reaching views that are about to be
		// removed.
		if (null != messageClient) {
			messageClient.setSink(null);
			messageClient = null;
		}
		// unregisterReceiver throws if the receiver is not registered; that case is ignored so
		// teardown continues.
		try {
			this.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		removeFloatMouse();
		removeHotKeyView();
		windowManager = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 刷新鼠标指针图标
	 */
	private void refreshCursorImage() {
		// Only refreshes a cursor window that exists and is visible; otherwise the new image and
		// style are picked up the next time addFloatMouse runs.
		if (shown && this.imageView != null && this.container != null && this.layoutParams != null) {
			loadCursorStyle();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Style 2 anchors the image at the window's top-left corner, matching the +1
					// offset used for that style in handleMessage; every other style centres it.
					container.setGravity(cursorStyle == 2 ? Gravity.START | Gravity.TOP : Gravity.CENTER);
					imageView.setImageDrawable(cursorDrawable);
				}
			});
		}
	}

	/**
	 * 移除鼠标指针
	 */
	private synchronized void removeFloatMouse() {
		Log.i(TAG, "remove float mouse."); //$NON-NLS-1$
		removeFloatMouseView();
	}

	/**
	 * A failed removeView is only logged; the fields are still cleared so the next cursor message
	 * creates a fresh window.
	 */
	private void removeFloatMouseView() {
		if (container != null && viewAdded) {
			try {
				windowManager.removeView(container);
			} catch (Exception e) {
				Log.e(TAG, "remove float mouse:", e); //$NON-NLS-1$
			}
			viewAdded = false;
		}
		shown = false;
		imageView = null;
		// With imageView null, handleMessage calls addFloatMouse again on the next message.
		container = null;
		layoutParams = null;
	}

	private void loadCursorStyle() {
		// cursor_style defaults to 0 when the preference is absent.
		cursorDrawable = CursorImages.load(getApplicationContext());
		SharedPreferences mRootPreferences = this.getSharedPreferences("ap_preferences", Context.MODE_PRIVATE);
		cursorStyle = mRootPreferences.getInt("cursor_style", 0);
	}

	private LinearLayout container;
	private WindowManager.LayoutParams layoutParams;
	private ImageView imageView;

	/**
	 * 新增一个鼠标用于显示客户端发送过来的坐标
	 *
	 * @param show 初始是否可见
	 */
	private synchronized void addFloatMouse(boolean show) {

        // Any failure below, including addView being refused, ends in removeFloatMouseView,
        // leaving imageView null so the next message retries the whole setup.
        try {
            loadCursorStyle();
            container = createContainer(this.getApplicationContext(), cursorStyle == 2 ? Gravity.START | Gravity.TOP : Gravity.CENTER);
            imageView = container.findViewById(R.id.image_display_imageview);
            imageView.setImageDrawable(cursorDrawable);
            layoutParams = new WindowManager.LayoutParams();
            if (Build.VERSION.SDK_INT >= 26) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            layoutParams.alpha = 0.8f;// 透明度
            layoutParams.format = PixelFormat.RGBA_8888; // 支持透明
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            // NOT_FOCUSABLE and NOT_TOUCHABLE let input pass through to whatever is beneath the
            // cursor window.
            int flags = WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN // 全屏
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // 不获取焦点
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;// 窗口禁用触摸
            layoutParams.flags = flags;
            layoutParams.width = DeviceInfoUtil.dpToPx(getApplicationContext(), cursorWidth);
            layoutParams.height = DeviceInfoUtil.dpToPx(getApplicationContext(), cursorHeight);

            // Half sizes centre the cursor on the reported point: if the width comes out as 96 px,
            // halfWidth is 48 and a locationX of 500 puts the window's left edge at 452.
            halfWidth = layoutParams.width / 2;
            halfHeight = layoutParams.height / 2;

            imageView.setVisibility(show ? View.VISIBLE : View.GONE);
            shown = show;

            // viewAdded is set only after addView returns, so handleMessage never updates a window
            // that was not added.
            windowManager.addView(container, layoutParams);
            viewAdded = true;
        } catch (Exception e) {
            if (NetworkConfig.running)
                Log.e(TAG, "initialization float mouse(show=" + show + "):", e);
            viewAdded = false;
            removeFloatMouseView();
        }
    }

	/**
	 * 创建全局窗口容器
	 *
	 * @param ctx     this
	 * @param gravity 指定位置
	 * @return 容器
	 */
	private LinearLayout createContainer(Context ctx, int gravity) {
		// The container fills the cursor window; its gravity decides whether the image sits
		// centred or in the top-left corner.
		LinearLayout container = new LinearLayout(ctx);
		container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		container.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		container.setGravity(gravity);
		ImageView imageView = new ImageView(ctx);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The id lets addFloatMouse get the image back with findViewById.
		imageView.setId(R.id.image_display_imageview);
		imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		container.addView(imageView);
		return container;
	}

	/**
	 * 创建主线程handler
	 */
	private void createHandler() {
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Last applied window position, read and written only by the API 34+ small-move filter in
	 * handleMessage.
	 */
	int lastX, lastY;
	/**
	 * Makes the error toast show once; the restore.variable broadcast sets it back to false so the
	 * toast can show again.
	 */
	private boolean restored = false;

	class MessageListener implements MessageHandler {
		@Override
		public void handle(final ProtocolMessage message) {
			try {
				// Read once so the null check and the posts below use the same reference.
				Handler handlerPost = handler;
				if (null == handlerPost) {
					Log.e(TAG, "###" + "handlerPost" + " is null when handle " + message.toString());
					return;
				}
				switch (message.getCommand()) {
					case 1077: // 鼠标坐标
					case 1079: // 鼠标显示/隐藏
						// Cursor messages are parsed here, before posting, so the account and
						// version check can drop them early.
						handleRemoteMessage(message);
						break;
					case 1155: // 快捷键透明度
						handlerPost.post(() -> handleChangeAlpha(message));
						break;
					case 1157: // 快捷键文字
						handlerPost.post(() -> handleChangeHotKeyText(message));
						break;
					case 1159: // 快捷键显示/隐藏
						handlerPost.post(() -> handleShowHideHotKey(message));
						break;
					default:
						break;
				}

			} catch (Exception e) {
				Log.e(TAG, message.toString() + ":", e); //$NON-NLS-1$
			}
		}

		private void handleChangeAlpha(ProtocolMessage message) {
			boolean locked = false;
			try {
				// If the lock is not obtained within 3 seconds the update still runs; locked
				// records whether unlock is owed in finally.
				locked = lock.tryLock(3000, TimeUnit.MILLISECONDS);
				if (gameHotKeyShowControl != null) {
					JSONObject jo = parseJson(message);
					gameHotKeyShowControl.setAlpha(jo.getInt("alpha"));
				} else {
					Log.e(TAG, "###" + "gameHotKeyShowControl" + " is null when handle " + message.toString());
				}

			} catch (Exception e) {
				Log.e(TAG, "handle " + message.toString() + ":", e); //$NON-NLS-1$
			} finally {
				if (locked) {
					lock.unlock();
				}
			}
		}

		private void handleChangeHotKeyText(ProtocolMessage message) {
			boolean locked = false;
			try {
				locked = lock.tryLock(3000, TimeUnit.MILLISECONDS);
				if (gameHotKeyShowControl != null) {
					String text = parseText(message);
					gameHotKeyShowControl.parseConfig(text);
				} else {
					Log.e(TAG, "###" + "gameHotKeyShowControl" + " is null when handle " + message.toString());
				}

			} catch (Exception e) {
				Log.e(TAG, "handle " + message.toString() + ":", e); //$NON-NLS-1$
			} finally {
				if (locked) {
					lock.unlock();
				}
			}
		}

		private void handleShowHideHotKey(ProtocolMessage message) {
			try {
				// Unlike the other hot-key handlers, this one waits for the lock without a
				// timeout, so the unconditional unlock in finally always matches a held lock.
				lock.lock();
				JSONObject jo = parseJson(message);
				if (NetworkConfig.running)
					Log.i(TAG, "is show hot key: " + jo.toString()); //$NON-NLS-1$
				if (jo.getBoolean("visible")) {
					// addHotKeyView returns at once when the overlay already exists.
					addHotKeyView(app.getApplicationContext());
					// The control is created only once. A later visible=true message makes sure the
					// overlay exists and reloads the kept layout into it.
					if (gameHotKeyShowControl == null) {
						gameHotKeyShowControl = new GameHotKeyShowControl(app, FloatingButtonService.this);
					}
					gameHotKeyShowControl.reload();

				} else {
					removeHotKeyView();
					// Dropping the control means the next visible=true message creates a new one.
					gameHotKeyShowControl = null;
				}

			} catch (Exception e) {
				Log.e(TAG, "handle " + message.toString() + ":", e); //$NON-NLS-1$
			} finally {
				lock.unlock();
			}
		}

	}

	private void hideView() {
		imageView.setVisibility(View.GONE);
		shown = false;
	}

	private void showMouseError() {
		Toast toast = Toast.makeText(this.app, this.app.getString(R.string.text_mouse_error), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * 解析消息内容为json
	 *
	 * @param message 消息
	 * @return 数据对象
	 * @throws IOException 异常
	 * @throws JSONException 异常
	 */
	private JSONObject parseJson(ProtocolMessage message) throws IOException, JSONException {
		// The payload holds one framed string, which is URL-decoded as UTF-8 and then parsed as
		// JSON.
		ByteArrayInputStream bais = new ByteArrayInputStream(message.getPayload());
		String responseData = URLDecoder.decode(KernelInfo.readFramedString(bais), "utf-8"); //$NON-NLS-1$
		JSONObject jo = new JSONObject(responseData);
		bais.close();
		return jo;
	}

	private String parseText(ProtocolMessage message) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(message.getPayload());
		return URLDecoder.decode(KernelInfo.readFramedString(bais), "utf-8"); //$NON-NLS-1$
	}

	/**
	 * 解析json并展示鼠标指针
	 *
	 * @param message 消息
	 */
	private void handleRemoteMessage(ProtocolMessage message) throws IOException, JSONException {
		JSONObject data = parseJson(message);
		// A message without a show key counts as a show request.
		boolean isShowHide = true;
		if (data.has("show")) {
			isShowHide = data.getBoolean("show");
		}
		// For a flagged account whose client version compares at or above 2.0.1.30502, the cursor
		// is hidden and the message dropped; if the version is null, processing goes on as normal.
		if (SharedState.isIllegalAccount() && isShowHide) {
			String deviceId = this.app.getClientVersion();
			if (null != deviceId && VersionUtil.compareVersions(deviceId, "2.0.1.30502") >= 0) {
				if (null != imageView && imageView.getVisibility() == View.VISIBLE) {
					handler.post(() -> hideView());
				}
				if (!restored) {
					restored = true;
					Log.i(TAG, "client version: " + deviceId + ", connect model: " + (this.app.getConnectedMode()));
					// The error toast is posted 500 ms later on the main looper.
					new Handler(Looper.getMainLooper()).postDelayed(() -> showMouseError(), 500);
				}
				return;// 客户端为较新版本，不再由移动端显示鼠标指针
			}
		}
		// handleMessage touches views and the WindowManager, so it runs on the main thread.
		handler.post(() -> handleMessage(data));

	}

	/**
	 * 解析消息并展示鼠标指针
	 *
	 * @param data json数据对象
	 */
	private void handleMessage(JSONObject data) {
		// If creation fails, imageView stays null and viewAdded false: a 1077 message then only
		// logs a warning and a 1079 message only records showRequested.
		if (null == this.imageView)
			addFloatMouse(showRequested);
		try {
			int type = data.getInt("type"); //$NON-NLS-1$
			if (type == 1077) {
				if (viewAdded && layoutParams != null) {
					int x = data.getInt("locationX"); //$NON-NLS-1$
					int y = data.getInt("locationY"); //$NON-NLS-1$
					// Style 2 puts the window's top-left corner one pixel past the point, for
					// example locationX 300 gives x 301.
					if (cursorStyle == 2) {
						layoutParams.x = x + 1;
						layoutParams.y = y + 1;
					} else {
						layoutParams.x = x - halfWidth;
						layoutParams.y = y - halfHeight;
					}
					// In mode 2 with a known bar height, portrait moves the cursor up by barHeight
					// and rotation 90 moves it left; other rotations are left unchanged.
					if(0!=barHeight&&modeSecond==calibrationModel){
						switch (DaemonService.screenRotation) {
							case Surface.ROTATION_0:
								layoutParams.y -= barHeight;
								break;
							case Surface.ROTATION_90:
								layoutParams.x -= barHeight;
								break;
						}

					}
					// A move makes a hidden cursor visible again, even after a 1079 hide.
					if (imageView.getVisibility() == View.GONE) {
						imageView.setVisibility(View.VISIBLE);
						shown = true;
					}

					int minStep = cursorStyle == 2 ? 3 : 5;
					if (Build.VERSION.SDK_INT >= 34) {
						// From API 34 on, a move smaller than minStep pixels on both axes (3 for style
						// 2, 5 otherwise) is dropped. lastX/lastY change only when an update is
						// applied, so small steps add up: with last x 100, a new x of 104 is
						// skipped for style 0 and 106 is applied.
						if (Math.abs(lastX - layoutParams.x) < minStep && Math.abs(lastY - layoutParams.y) < minStep) {
							if (NetworkConfig.running)
								Log.w(TAG, "the mouse movement distance is less than 5 pixels, giving up and not updating. " +
										"last(" + lastX + "," + lastY + ")-currently(" + layoutParams.x + ","
										+ layoutParams.y + ")");
							return;
						}
						lastX = layoutParams.x;
						lastY = layoutParams.y;
					}
					windowManager.updateViewLayout(container, layoutParams);
				} else {
					if (NetworkConfig.running)
						Log.w(TAG, "floating mouse has not added into window! layoutParams[" + layoutParams + "].");
				}
			} else if (type == 1079) {
				// Stored before the null check so a window created later starts with this
				// visibility.
				showRequested = data.getBoolean("show"); //$NON-NLS-1$
				if (this.imageView != null) {
					if (showRequested) {
						this.imageView.setVisibility(View.VISIBLE);
						shown = true;
					} else {
						this.imageView.setVisibility(View.GONE);
						shown = false;
					}
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "handle json[" + data + "]:", e); //$NON-NLS-1$
		}

	}

	/**
	 * 接收控制鼠标和快捷键布局的广播
	 *
	 */
	public class ActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "receive action " + action);
			if (intent.getAction().equals("broadcast.action.remove.mouse")) {
				// Removes both the cursor window and the hot-key overlay.
				removeFloatMouse();
				removeHotKeyView();
			} else if (intent.getAction().equals("broadcast.action.calibration.model")) {
				// A missing extra falls back to mode 1.
				calibrationModel = intent.getIntExtra("model", modeFirst);
				Log.i(TAG, "change calibration model: " + calibrationModel);
			} else if (intent.getAction().equals("broadcast.action.restore.variable")) {
				restored = false;
			} else if (intent.getAction().equals("broadcast.action.refresh.mouse.img")) {
				refreshCursorImage();
			} else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED) && handler != null && overlay != null && gameHotKeyShowControl != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						boolean locked = false;
						try {
							locked = lock.tryLock(3000, TimeUnit.MILLISECONDS);
							if (gameHotKeyShowControl != null) {
								// The overlay must be removed first, because addHotKeyView does
								// nothing while one exists; re-adding it measures the size again
								// for the new rotation.
								removeHotKeyView();
								addHotKeyView(app.getApplicationContext());
								gameHotKeyShowControl.reload();
							} else {
								Log.e(TAG, "###" + "gameHotKeyShowControl" + " is null when handle ACTION_CONFIGURATION_CHANGED");
							}

						} catch (Exception e) {
							Log.e(TAG, "handle ACTION_CONFIGURATION_CHANGED:", e); //$NON-NLS-1$
						} finally {
							if (locked) {
								lock.unlock();
							}
						}
					}
				});

			}
		}
	}

	private GameHotKeyShowControl gameHotKeyShowControl; // 快捷键布局

	/**
	 * removeView is not caught here, so an exception reaches the caller and overlay is then left
	 * set.
	 */
	synchronized void removeHotKeyView() {
		if (gameHotKeyShowControl != null) {
			gameHotKeyShowControl.clearViews();
		}
		if (windowManager != null && overlay != null) {
			windowManager.removeView(overlay);
		}
		overlay = null;
	}


	synchronized void addHotKeyView(Context context) {
		// Only one hot-key overlay exists at a time.
		if (overlay != null) {
			return;
		}
		WindowManager.LayoutParams params_show = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= 26) {
            params_show.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			params_show.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		params_show.alpha = 0.8f;
		params_show.format = PixelFormat.RGBA_8888;
		params_show.gravity = Gravity.START | Gravity.TOP;
		int flags = WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN // 全屏
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // 不获取焦点
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;// 窗口禁用触摸
		params_show.flags = flags;

		int widthPx = DeviceInfoUtil.getScreenWidth(context);
		int heightPx = DeviceInfoUtil.getScreenHeight(context);
		// On API 33 and above the rotation is read through MaApplication.appContext rather than
		// this service's application context.
		int rotation = MaApplication.getRotation(Build.VERSION.SDK_INT >= 33 ? MaApplication.appContext : this.app.getApplicationContext());
		// Width and height are swapped for rotations 90 and 270; any other value leaves the
		// LayoutParams defaults in place.
		switch (rotation) {
			case Surface.ROTATION_0:
				params_show.width = widthPx;
                params_show.height = heightPx;
				break;
			case Surface.ROTATION_90:
				params_show.width = heightPx;
                params_show.height = widthPx;
				break;
			case Surface.ROTATION_180:
				params_show.width = widthPx;
                params_show.height = heightPx;
				break;
			case Surface.ROTATION_270:
				params_show.width = heightPx;
                params_show.height = widthPx;
				break;
		}

        // On failure overlay is reset so a later call can try again, and the exception is rethrown
        // to the handlers, which log it.
        try {
            overlay = new FrameLayout(context);
            overlay.setBackgroundColor(getResources().getColor(R.color.color_transparent));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(params_show.width, params_show.height);
            overlay.setLayoutParams(layoutParams);

            windowManager.addView(overlay, params_show);
		} catch (Exception e) {
			overlay =null;
			throw e;
		}

	}



	/**
	 * Returns null while no hot-key overlay is added.
	 */
	public FrameLayout getOverlay() {
		return overlay;
	}
}
