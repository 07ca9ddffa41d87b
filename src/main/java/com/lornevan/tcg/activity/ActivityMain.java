/*
 * Runs the app's main screen: it shows how the phone is linked to a computer, lights or dims the
 * Wi-Fi and HDMI entries, and opens a help guide or an info dialog for each connection entry. Link
 * state comes from MaApplication, ControlSocketServer and ProjectionServerConnection. It is read
 * again in onResume and whenever InterfaceReceiver gets a change broadcast, and that receiver is
 * registered only between onResume and onPause. The floating-window permission flow starts in
 * startFloatPermissionRequest, which either broadcasts to a visible instance or launches a new
 * task with a request extra that onResume consumes once. From there it passes to
 * handleFloatPermissionRequest and, after the overlay settings screen returns, to the message
 * handler.
 */
package com.lornevan.tcg.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.command.CommandSender;
import app.command.RootedPhoneEntry;
import app.control.ControlSocketServer;
import app.overlay.FloatWindowManager;
import app.projection.ProjectionServerConnection;
import app.service.NetworkConfig;
import app.util.DeviceInfoUtil;
import app.util.ServiceUtils;

import com.lornevan.tcg.R;
import com.lornevan.tcg.root.MaApplication;

import protocol.message.ProtocolMessage;

public class ActivityMain extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra read by onResume. Value 2 starts the float permission flow, and whatever value
     * was read is then overwritten with -1, so each intent triggers the request at most once.
     */
    public static String PERMISSION_REQUEST_EXTRA = "permission_request";
    private static String TAG = "ActivityMain";
    /**
     * Static flag that startFloatPermissionRequest clears just before it launches this activity
     * and that onResume sets again. The launcher's one-second check reads it to tell whether the
     * launch reached onResume.
     */
    private static boolean floatRequesting = false;
    /**
     * True from onResume until onPause or onDestroy. startFloatPermissionRequest reads it to
     * choose between broadcasting to the running instance and launching a new one.
     */
    public static boolean isActivityVisible;
    // Possible values of floatRequestType
    private final int mouseRequestType = 1;
    private final int popRequestType = 2;
    TextView brokenConnection;
    LinearLayout connectHdmi;
    ImageView connectModelIcon;
    LinearLayout connectProjection;
    LinearLayout connectRoot;
    LinearLayout connectUsb;
    LinearLayout connectWifi;
    TextView connectionDesc;
    /**
     * Decides what the handler does once overlay drawing is allowed: 2 shows the pop view only,
     * and any other value goes on to start the floating button service. It is set from the
     * permission_float_request_object extra, which falls back to 1 when absent.
     */
    private int floatRequestType = 2;
    ImageView hdmiConnectBtn;
    /**
     * Non-null only while registered; onResume creates a fresh receiver each time and a successful
     * unregister in onPause clears it.
     */
    private InterfaceReceiver interfaceReceiver;
    private Handler messageHandler;
    ImageView projectionConnectBtn;
    private LinearLayout scanButton;
    private LinearLayout setButton;
    /**
     * Written by updateWifiIcon and read by onClick for the Wi-Fi entry, so a click uses the state
     * from the last icon refresh, not a fresh check.
     */
    private boolean wifiConnected = false;
    ImageView wifiConnectBtn;

    public static boolean isFloatRequesting() {
        return floatRequesting;
    }

    @Override
    protected void onLanguageChanged() {
        // Relaunches this screen in a cleared task, so every view is inflated again with the new
        // language resources.
        Intent intent = new Intent(this, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the early finish() below, so onDestroy, which calls app.setProjectionRequestRunning,
        // still has it.
        this.app = (MaApplication) getApplication();
        // A start with the hide extra marks the application not ready and ends before any layout
        // is set. Because finish() runs inside onCreate, the framework skips onStart and onResume,
        // so the unset views are never touched.
        if (getIntent().getBooleanExtra("hide", false)) {
            Log.i(TAG, "activity start by command line and hide.");
            this.app.setReady(false);
            finish();
            return;
        }
        setNoTitleContentView(R.layout.activity_main);
        // Keeps the soft keyboard hidden on entry and lets the window shrink when the keyboard
        // does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initViews();
        initHandler();
    }

    private void initViews() {
        this.setButton = findViewById(R.id.set);
        this.scanButton = findViewById(R.id.scan);
        this.setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityMain.this, ActivitySetting.class);
                // REORDER_TO_FRONT brings an existing settings instance forward instead of
                // stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ActivityMain.this.startActivity(intent);
            }
        });
        this.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so repeated taps cannot open the scanner twice; onResume makes it
                // clickable again when this screen returns.
                ActivityMain.this.scanButton.setClickable(false);
                ActivityMain.this.openCaptureScanner(false);
            }
        });
        this.connectModelIcon = findViewById(R.id.connect_model);
        this.connectionDesc = findViewById(R.id.connection_des);
        this.brokenConnection = findViewById(R.id.broken_connection);
        this.connectRoot = findViewById(R.id.connect_root);
        this.connectUsb = findViewById(R.id.connect_usb);
        this.connectWifi = findViewById(R.id.connect_wifi);
        this.connectHdmi = findViewById(R.id.connect_hdmi);
        this.connectProjection = findViewById(R.id.connect_projection);
        this.wifiConnectBtn = findViewById(R.id.wifi_connect_btn);
        this.hdmiConnectBtn = findViewById(R.id.hdmi_connect_btn);
        this.projectionConnectBtn = findViewById(R.id.projetion_connect_btn);
        // The root entry is visible and clickable only where RootedPhoneEntry reports support.
        // Otherwise it is GONE (8) and takes no space.
        if (RootedPhoneEntry.isSupported()) {
            this.connectRoot.setVisibility(View.VISIBLE);
            this.connectRoot.setOnClickListener(this);
        } else {
            this.connectRoot.setVisibility(View.GONE);
        }
        this.connectUsb.setOnClickListener(this);
        this.connectWifi.setOnClickListener(this);
        this.connectHdmi.setOnClickListener(this);
        this.connectProjection.setOnClickListener(this);
    }

    private void initHandler() {
        // Runs on the main looper so it can touch views. Message 1 redraws the connection header.
        // Message 2, sent one second after the overlay settings screen returns, acts only if
        // overlay drawing is now allowed and is dropped otherwise.
        this.messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(ActivityMain.TAG, "handler msg " + msg.what);
                int i = msg.what;
                if (i == 1) {
                    ActivityMain.this.refreshTopInterface();
                } else if (i == 2 && FloatWindowManager.canDrawOverlay(ActivityMain.this.getApplicationContext())) {
                    // Where DeviceInfoUtil.isVivo is true, this opens the app settings only while
                    // the stored flag is unset, and commit() writes the flag synchronously before
                    // settings opens. Unlike handleFloatPermissionRequest, execution then
                    // continues to the pop view or service start.
                    if (DeviceInfoUtil.isVivo(ActivityMain.this.getApplicationContext()) && !ActivityMain.this.app.getPrefs().getBoolean("vivo_request_floating_permission", false)) {
                        SharedPreferences.Editor editor = ActivityMain.this.app.getPrefsEditor();
                        editor.putBoolean("vivo_request_floating_permission", true);
                        editor.commit();
                        DeviceInfoUtil.openAppSettings(ActivityMain.this.getApplicationContext());
                    }
                    Log.i(ActivityMain.TAG, "Float window request obj " + (ActivityMain.this.floatRequestType == 2 ? "pop" : "mouse"));
                    if (ActivityMain.this.floatRequestType == 2) {
                        // Returning here keeps the floating button service from starting for a pop
                        // request.
                        CommandSender.showPopView(ActivityMain.this.app);
                        return;
                    }
                    // Example: floatRequestType 1 with connected mode 7 shows the pop view and
                    // also starts the floating button service; with mode 2 only the service
                    // starts.
                    int mode = ActivityMain.this.app.getConnectedMode();
                    if (mode == 7 || mode == 8) {
                        CommandSender.showPopView(ActivityMain.this.app);
                    }
                    ServiceUtils.startFloatingButtonService(ActivityMain.this.getApplicationContext());
                }
            }
        };
    }

    /**
     * Starts the home screen. Any failure is only logged, under the onKeyDown label, since the
     * back-key handler is its one caller here.
     */
    private void goHome() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } catch (Exception ex) {
            Log.e(TAG, "onKeyDown():", ex);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This also runs after the hide path's finish() in onCreate, so both flags are cleared
        // there too.
        isActivityVisible = false;
        this.app.setProjectionRequestRunning(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent(Intent intent)");
        // Replaces the stored intent so the onResume that follows reads the new permission request
        // extra, not the old one.
        setIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Back key sends the app to the home screen instead of closing it
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                ActivityMain.this.goHome();
            }
        });
        // Returning true consumes the key, so the default back handling, which would finish this
        // activity, does not run. Posting defers goHome until this dispatch has returned.
        return true;
    }

    /**
     * The HDMI icon is lit when the link is active or when port 5555 is not available; the link
     * counts as active when mobile state is not 0 or a monitor is connected. The port is probed
     * only while the link is inactive. Example: state 0, no monitor and a free port give
     * icon_hdmi_dis. The Wi-Fi icon is refreshed at the end from the same state.
     */
    private synchronized void updateHdmiIcon() {
        boolean linkActive;
        boolean portBusy;
        if (MaApplication.getMobileState() == 0 && !ControlSocketServer.getInstance(this.app).isMonitorConnected()) {
            linkActive = false;
        } else {
            linkActive = true;
        }
        if (!linkActive) {
            if (!ControlSocketServer.isPortAvailable(5555)) {
                portBusy = true;
            } else {
                portBusy = false;
            }
        } else {
            portBusy = false;
        }
        if (linkActive || portBusy) {
            this.hdmiConnectBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_hdmi));
        } else {
            this.hdmiConnectBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_hdmi_dis));
        }
        updateWifiIcon();
    }

    private void updateWifiIcon() {
        // The icon is dimmed only when all three hold: mobile state 0, no monitor connected and
        // port 5555 free, which is the same case that dims the HDMI icon. Any other state lights
        // the icon and sets wifiConnected.
        if (MaApplication.getMobileState() == 0 && !ControlSocketServer.getInstance(this.app).isMonitorConnected() && ControlSocketServer.isPortAvailable(5555)) {
            this.wifiConnected = false;
            this.wifiConnectBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_wifi_dis));
            return;
        }
        this.wifiConnected = true;
        this.wifiConnectBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_wifi));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: requestCode " + requestCode + ", resultCode " + resultCode + ".");
        // Request code 101 is the one handleFloatPermissionRequest passes when asking for overlay
        // permission. The result code is ignored; the handler checks the permission itself one
        // second later.
        if (requestCode == 101) {
            this.messageHandler.sendEmptyMessageDelayed(2, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.app.saveScreenMetrics(this);
        // Paired with the unregister in onPause, so change broadcasts reach this screen only while
        // it is in the foreground.
        registerInterfaceReceiver();
        this.scanButton.setClickable(true);
        isActivityVisible = true;
        // Set on every resume, not only on permission launches, so any arrival here satisfies the
        // launcher's check.
        setFloatRequesting(true);
        try {
            // Each service is started only when the check by class name finds it not running. A
            // failure in either start is logged, and the rest of onResume still runs.
            if (!ServiceUtils.isServiceRunning(this, "com.lornevan.tcg.ap.service.DaemonService")) {
                ServiceUtils.startDaemonService(this);
            }
            if (!ServiceUtils.isServiceRunning(this, "com.lornevan.tcg.USBService")) {
                ServiceUtils.startUsbService(this);
            }
        } catch (Exception e) {
            Log.i(TAG, "start server:", e);
        }
        // The application is marked not connectable while this screen is in front; onPause sets it
        // back to true.
        this.app.setConnectable(false);
        refreshTopInterface();
        updateHdmiIcon();
        // The developer-mode view is shown only while the system development settings are on, and
        // takes no space otherwise.
        findViewById(R.id.developer_mode).setVisibility(DeviceInfoUtil.isDevelopmentSettingsEnabled(getApplicationContext()) ? View.VISIBLE : View.GONE);
        Intent intent = getIntent();
        // Example: launched by startFloatPermissionRequest with extra 2 and request object 1,
        // floatRequestType becomes 1, the extra is reset to -1 and the permission flow starts. A
        // later resume with the same intent reads -1 and only logs.
        int request = intent.getIntExtra(PERMISSION_REQUEST_EXTRA, -1);
        if (request != 2) {
            Log.i(TAG, "request permission value " + request + ".");
            intent.putExtra(PERMISSION_REQUEST_EXTRA, -1);
            setIntent(intent);
        } else {
            Log.i(TAG, "request \"float mouse\" permission.");
            this.floatRequestType = intent.getIntExtra("permission_float_request_object", 1);
            intent.putExtra(PERMISSION_REQUEST_EXTRA, -1);
            setIntent(intent);
            handleFloatPermissionRequest();
        }
        // Checked on every resume: the abnormal order thread starts when
        // MaApplication.isInternational() is true and the application reports failure orders.
        if (MaApplication.isInternational() && this.app.hasFailureOrders()) {
            this.app.startAbnormalOrderThread();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterInterfaceReceiver();
        isActivityVisible = false;
        this.app.setConnectable(true);
    }

    /**
     * Picks the header icon and text from four inputs: connected mode m, mobile state s,
     * projection client connected P, and control socket connected J. When m is 8 or 2 and any link
     * is up (P, s == 3 or J), mode 8 shows projection with the disconnect link and mode 2 shows
     * USB. Otherwise, modes 1, 7 and 9 with a link show the disconnect link with an icon chosen by
     * s, and every other case shows not connected. Example: m 2 with no link ends at not
     * connected.
     */
    private synchronized void refreshTopInterface() {
        int connectModel = this.app.getConnectedMode();
        boolean isJavaSocketConnected = ControlSocketServer.getInstance(this.app).isConnected();
        int mobileagentState = MaApplication.getMobileState();
        ProjectionServerConnection projectionServerConnection = ProjectionServerConnection.getInstance(this.app);
        // A null connection instance is treated as not connected.
        boolean isProjectionConnected = projectionServerConnection == null ? false : projectionServerConnection.isClientConnected();
        // Hidden first, so the disconnect link stays hidden in every branch that does not show it;
        // INVISIBLE keeps its space in the layout.
        this.brokenConnection.setVisibility(View.INVISIBLE);
        if (NetworkConfig.running) {
            Log.i(TAG, "refreshTopInterface: connectModel=" + connectModel + ", mobileagentState=" + mobileagentState + ", isJavaSocketConnected=" + isJavaSocketConnected + ", isProjectionConnected=" + isProjectionConnected);
        }
        if ((connectModel != 8 && connectModel != 2) || (!isProjectionConnected && mobileagentState != 3 && !isJavaSocketConnected)) {
            if ((connectModel == 1 || connectModel == 7 || connectModel == 9) && (mobileagentState == 3 || isProjectionConnected || isJavaSocketConnected)) {
                this.brokenConnection.setVisibility(View.VISIBLE);
                // Mode 9 uses the cable icon and ethernet text for both s 3 and s 2, while the
                // other modes use svg_wifi for s 3 and connected_wifi for s 2. Any other s here
                // means P or J is up, so the projection icon is used.
                if (mobileagentState == 3) {
                    if (connectModel == 9) {
                        this.connectModelIcon.setImageResource(R.drawable.connected_cable);
                        this.connectionDesc.setText(R.string.text_connect_model_pc_to_m_ethernet);
                    } else {
                        this.connectModelIcon.setImageResource(R.drawable.svg_wifi);
                        this.connectionDesc.setText(R.string.text_connect_model_pc_to_m_wifi);
                    }
                    // Every broken-connection link sends the same ProtocolMessage (1167, 0) through the
                    // app socket.
                    this.brokenConnection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityMain.this.app.sendSocketCommand(new ProtocolMessage(1167, 0, null));
                        }
                    });
                    return;
                }
                if (mobileagentState == 2) {
                    if (connectModel == 9) {
                        this.connectModelIcon.setImageResource(R.drawable.connected_cable);
                        this.connectionDesc.setText(R.string.text_connect_model_pc_to_m_ethernet);
                    } else {
                        this.connectModelIcon.setImageResource(R.drawable.connected_wifi);
                        this.connectionDesc.setText(R.string.text_connect_model_pc_to_m_wifi);
                    }
                    this.brokenConnection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityMain.this.app.sendSocketCommand(new ProtocolMessage(1167, 0, null));
                        }
                    });
                } else {
                    this.connectModelIcon.setImageResource(R.drawable.svg_fast_screen);
                    this.connectionDesc.setText(R.string.text_connect_model_pc_to_m_projection);
                    this.brokenConnection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityMain.this.app.sendSocketCommand(new ProtocolMessage(1167, 0, null));
                        }
                    });
                }
            } else {
                this.connectModelIcon.setImageResource(R.drawable.svg_not_connect);
                this.connectionDesc.setText(getString(R.string.not_connect_computer));
            }
        } else if (connectModel == 8) {
            this.connectModelIcon.setImageResource(R.drawable.svg_fast_screen);
            this.connectionDesc.setText(getString(R.string.text_connect_model_pc_to_m_projection));
            this.brokenConnection.setVisibility(View.VISIBLE);
            this.brokenConnection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityMain.this.app.sendSocketCommand(new ProtocolMessage(1167, 0, null));
                }
            });
        } else {
            this.connectModelIcon.setImageResource(R.drawable.svg_usb);
            this.connectionDesc.setText(getString(R.string.text_connect_model_pc_to_m_usb));
        }
    }

    private void registerInterfaceReceiver() {
        this.interfaceReceiver = new InterfaceReceiver();
        // Besides the app's own actions, the Wi-Fi state and scan result system broadcasts are
        // taken so the Wi-Fi icon stays current.
        IntentFilter intentFilter = new IntentFilter("BROADCAST_CHANGE_INTERFACE");
        intentFilter.addAction("BROADCAST_FINISH_ACTIVITY_MAIN");
        intentFilter.addAction("BROADCAST_ACTION_BACKPRESS_ACTIVITY_MAIN");
        intentFilter.addAction("BROADCAST_ACTION_FLOAT_PERMISSION");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.SCAN_RESULTS");
        // Only this app's own broadcasts (and the system's) are taken: not exported from API 33,
        // and below it only senders holding the app's signature permission.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(this.interfaceReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.interfaceReceiver, intentFilter, MaApplication.APP_BROADCAST_PERMISSION, null);
        }
    }

    /**
     * Does nothing while the projection request flag is set. Otherwise it asks for overlay permission
     * (the result arrives in onActivityResult as 101), opens the vivo app settings once, or starts
     * the floating button service.
     */
    private void handleFloatPermissionRequest() {
        if (this.app.isProjectionRequestRunning()) {
            Log.w(TAG, "application is requesting Projection Permission, pause request Floating Window Permission!");
        } else if (!FloatWindowManager.canDrawOverlay(this)) {
            FloatWindowManager.requestOverlayPermission(this, 101);
        } else if (DeviceInfoUtil.isVivo(this) && !this.app.getPrefs().getBoolean("vivo_request_floating_permission", false)) {
            SharedPreferences.Editor editor = this.app.getPrefsEditor();
            editor.putBoolean("vivo_request_floating_permission", true);
            editor.commit();
            DeviceInfoUtil.openAppSettings(this);
        } else {
            ServiceUtils.startFloatingButtonService(getApplicationContext());
        }
    }

    /**
     * Posts on the main looper after the delay, and limits the broadcast to the app's own package.
     * The request object goes with it, as with the direct broadcast.
     */
    private static void sendDelayedBroadcast(final Context context, long delay, final String msg, final int requestObj) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(msg);
                intent.setPackage(context.getPackageName());
                intent.putExtra("permission_float_request_object", requestObj);
                context.sendBroadcast(intent);
            }
        }, delay);
    }

    /**
     * Inner receiver tied to this activity instance. It dispatches each action on the main thread
     * to the matching screen method and ignores a null action.
     */
    class InterfaceReceiver extends BroadcastReceiver {
        InterfaceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(ActivityMain.TAG, "receive msg:" + action);
            if (action == null) {
                return;
            }
            if (action.equals("BROADCAST_CHANGE_INTERFACE")) {
                ActivityMain.this.refreshTopInterface();
                ActivityMain.this.updateHdmiIcon();
            } else if (action.equals("BROADCAST_FINISH_ACTIVITY_MAIN")) {
                ActivityMain.this.finish();
            } else if (action.equals("BROADCAST_ACTION_BACKPRESS_ACTIVITY_MAIN")) {
                ActivityMain.this.onBackPressed();
            } else if (action.equals("BROADCAST_ACTION_FLOAT_PERMISSION")) {
                // A broadcast without the object extra falls back to 1, the value of
                // mouseRequestType.
                ActivityMain.this.floatRequestType = intent.getIntExtra("permission_float_request_object", 1);
                ActivityMain.this.handleFloatPermissionRequest();
            } else if (action.equals("android.net.wifi.WIFI_STATE_CHANGED") || action.equals("android.net.wifi.SCAN_RESULTS")) {
                ActivityMain.this.updateWifiIcon();
            }
        }
    }

    /**
     * Any error from unregisterReceiver is swallowed, and the field is cleared only on success.
     * With a null field the call does nothing, so repeated calls are harmless.
     */
    private void unregisterInterfaceReceiver() {
        InterfaceReceiver receiver = this.interfaceReceiver;
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
                this.interfaceReceiver = null;
            } catch (Throwable e) {
            }
        }
    }

    public static void setFloatRequesting(boolean requesting) {
        floatRequesting = requesting;
    }

    /**
     * Signals a connection change within this package; the receiver here redraws the header and
     * HDMI icon only while this screen is resumed. The connect-success broadcast is sent only when
     * connectSuccess is true, and it is not among the actions this class listens for.
     */
    public static void notifyInterfaceChanged(Context context, boolean connectSuccess) {
        Intent intent = new Intent("BROADCAST_CHANGE_INTERFACE");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        if (connectSuccess) {
            Intent successIntent = new Intent("BROADCAST_ACTION_CONNECT_SUCCESS");
            successIntent.setPackage(context.getPackageName());
            context.sendBroadcast(successIntent);
        }
    }

    /**
     * There are three paths. A visible instance gets a broadcast. While the projection request flag is
     * set, nothing is requested. Otherwise a fresh task is launched with request extra 2, and if
     * onResume has not set floatRequesting within one second, the activity is started by shell
     * command.
     */
    public static void startFloatPermissionRequest(final MaApplication application, int requestObj) {
        if (isActivityVisible) {
            Intent intent = new Intent("BROADCAST_ACTION_FLOAT_PERMISSION");
            intent.setPackage(application.getPackageName());
            intent.putExtra("permission_float_request_object", requestObj);
            // The request object travels as an extra so the receiver can set floatRequestType
            // before it handles the request.
            application.sendBroadcast(intent);
        } else if (application.isProjectionRequestRunning()) {
            Log.i(TAG, "application is requesting Projection Permission, pause request Floating Window Permission!");
        } else {
            // Cleared before launching, so the check a second later sees true only if the new
            // instance has reached onResume.
            setFloatRequesting(false);
            Log.i(TAG, "start new activity to request \"Floating Window\" permission.");
            Intent launchIntent = new Intent(application, ActivityMain.class);
            // NEW_TASK is required because the start comes from the application context rather
            // than an activity; CLEAR_TASK removes any older activities in that task.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchIntent.putExtra("permission_float_request_object", requestObj);
            launchIntent.putExtra(PERMISSION_REQUEST_EXTRA, 2);
            application.startActivity(launchIntent);
            // If the activity has not come up after a second, start it through the shell instead
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ActivityMain.isFloatRequesting()) {
                        Log.i(ActivityMain.TAG, "start activity with shell command.");
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MaApplication.sendCommand(3, 24, false, 3000L, "am start -n " + application.getPackageId() + "/" + application.getPackageId() + ".activity.ActivityMain");
                                } catch (Exception e) {
                                    Log.e(ActivityMain.TAG, "", e);
                                }
                            }
                        };
                        // The shell command runs through MaApplication.postTask rather than in
                        // this callback. Because am start carries no extras, a broadcast one
                        // second later, about two seconds after the first launch, delivers the
                        // request object to the instance the shell started.
                        MaApplication.postTask(task);
                        ActivityMain.sendDelayedBroadcast(application, 1000, "BROADCAST_ACTION_FLOAT_PERMISSION", requestObj);
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        boolean hdmiPortBusy;
        boolean wifiLinkActive;
        boolean wifiPortBusy;
        int id = v.getId();
        if (id == R.id.connect_root) {
            RootedPhoneEntry.openScreen(this);
        } else if (id == R.id.connect_usb) {
            startActivity(new Intent(this, UsbConnectHelpGuideActivity.class));
        } else if (id != R.id.connect_wifi) {
            // Example: mobile state 0, no monitor and port 5555 free make the entry inactive, so
            // an info dialog appears instead of ActivityHdmiConnectGuide; any other combination
            // opens the guide.
            if (id == R.id.connect_hdmi) {
                boolean hdmiLinkActive = !(MaApplication.getMobileState() == 0 && !ControlSocketServer.getInstance(this.app).isMonitorConnected());
                if (!hdmiLinkActive) {
                    hdmiPortBusy = !ControlSocketServer.isPortAvailable(5555);
                } else {
                    hdmiPortBusy = false;
                }
                if (hdmiLinkActive || hdmiPortBusy) {
                    startActivity(new Intent(this, ActivityHdmiConnectGuide.class));
                    return;
                }
                // The dialog reuses the QR toast layout with its connection line hidden, and its
                // known button dismisses it.
                View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.qr_code_tost_layout, null);
                TextView discriptText = view.findViewById(R.id.discript_msg);
                if (MaApplication.getMobileState() == 0) {
                    discriptText.setText(R.string.connect_wifi_usb_connected);
                }
                view.findViewById(R.id.discript_connection).setVisibility(View.GONE);
                TextView known = view.findViewById(R.id.known);
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                known.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setView(view, 0, 0, 0, 0);
                // TYPE_APPLICATION gives the dialog an ordinary application window.
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                alertDialog.show();
            } else if (id == R.id.connect_projection) {
                Intent intent = new Intent(this, CastScreenHelpGuideActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        } else {
            if (MaApplication.getMobileState() == 0 && !ControlSocketServer.getInstance(this.app).isMonitorConnected()) {
                wifiLinkActive = false;
            } else {
                wifiLinkActive = true;
            }
            if (!wifiLinkActive) {
                if (!ControlSocketServer.isPortAvailable(5555)) {
                    wifiPortBusy = true;
                } else {
                    wifiPortBusy = false;
                }
            } else {
                wifiPortBusy = false;
            }
            // The Wi-Fi help opens only when the cached wifiConnected is true and the live check
            // finds an active link or a busy port. Example: if wifiConnected is still false from
            // the last refresh while mobile state is now 2, the dialog shows connect_wifi_open_it;
            // state 0 picks connect_wifi_usb_connected.
            if (!this.wifiConnected || (!wifiLinkActive && !wifiPortBusy)) {
                View popView = LayoutInflater.from(getBaseContext()).inflate(R.layout.qr_code_tost_layout, null);
                ((TextView) popView.findViewById(R.id.discript_msg)).setText(MaApplication.getMobileState() != 0 ? R.string.connect_wifi_open_it : R.string.connect_wifi_usb_connected);
                popView.findViewById(R.id.discript_connection).setVisibility(View.GONE);
                TextView known = popView.findViewById(R.id.known);
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                known.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setView(popView, 0, 0, 0, 0);
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                alertDialog.show();
                return;
            }
            startActivity(new Intent(this, WifiConnectHelpActivity.class));
        }
    }
}
