/*
 * Runs once per process to set up the app and then serves as shared state for other components.
 * onCreate reads the international flags from the bundled settings.properties and applies the
 * language choice. It opens the "ap_preferences" store and compares the stored tc_version with the
 * package version to detect a first install or an upgrade; either case queues workspace
 * initialization on a cached thread pool. It then starts the daemon and USB services, a watchdog
 * and, in international builds, the abnormal-order thread and the pay socket server. Order records
 * live in the same preferences, each behind its own lock object, while outgoing messages become
 * ProtocolMessage frames queued on the static ControlSocketServer passed to setControlSocket.
 */
package com.lornevan.tcg.root;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import app.control.ControlSocketServer;
import app.control.MobileServerMonitor;
import app.control.GooglePaySocketServer;

import app.command.ByteConverter;
import app.command.MrcpSender;

import app.util.TcgConfigFile;
import app.util.VersionUtil;
import app.util.LanguageUtil;
import app.util.LanguageSettings;
import app.util.DeviceInfoUtil;
import app.util.ServiceUtils;
import app.util.LocaleUtil;
import app.util.WifiHelper;
import com.lornevan.tcg.h.GameDownloadManager;
import app.util.WorkSpaceInitializer;

import app.service.NetworkConfig;
import app.service.ServiceWatchdog;

import protocol.message.ProtocolMessage;

import app.billing.AbnormalOrderThread;

import app.order.ClientOrder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most getters and setters here only hold in-memory values that reset with the process;
 * connected_mode, orders, Wi-Fi client records and version data are the values kept in
 * mSharedPreferences.
 */
public class MaApplication extends Application {

    /**
     * Created only in international builds, so getPaySocketServer returns null otherwise.
     */
    private GooglePaySocketServer paySocketServer;
    /**
     * Replaced by startAbnormalOrderThread whenever the previous thread has ended or was
     * interrupted.
     */
    AbnormalOrderThread abnormalOrderThread;
    /**
     * Opened in onCreate; every method that reads the stores below depends on onCreate having run.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * One editor shared by every writer in this class, so any commit also writes whatever another
     * caller has put but not yet committed.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * getVersionName treats this initial value as "package version unknown".
     */
    private String mVersionName = "1.0.0.0"; // 初始值

    /**
     * Guards client orders, which are stored with their product id used directly as the preference
     * key.
     */
    private byte[] clientOrderLock = new byte[]{0};
    /**
     * Holds one JSON object that maps order id to order text, e.g. {"A1":"<order text>"}.
     */
    private final String failureOrdersKey = "KEY_FAILURE_ORDERS";
    /**
     * Serializes the read, parse, modify and write of the failure-order JSON so that two
     * concurrent updates cannot drop each other's entry.
     */
    private byte[] failureOrderLock = new byte[]{0};


    /**
     * Set by setWifiAutoConnectInfo; saveWifiAutoConnectInfo consumes it and resets it to null on
     * success or on a JSON error.
     */
    private JSONObject wifiAutoConnectInfo;

    private long timestamp;
    private int port;
    private String clientVersion;
    private String serverAddress;
    /**
     * Exposed through setCheckTimes and getCheckTimes.
     */
    private int retryCount;
    private String deviceToken;
    private String autoConnectPassword;
    private String currentAppId;
    private String apSsid;
    /**
     * Written by setIpAddress and read by getConnectedHost.
     */
    String connectedHost;
    private String currentPackageName;

    private boolean serviceEnabled = true;
    private boolean keyboardShown = false;
    private boolean wifiConnected = false;
    private boolean usbConnected = false;
    private boolean ethernetConnected = false;
    private int productId = 17;
    private int mode = 1;
    private boolean autoConnectEnabled = false;
    private boolean lowest = false;
    private boolean projectionRequestRunning = false;
    private boolean keepAlive = false;
    private boolean ignoreFailures = false;
    private String listenerAppId;
    private String autoConnectClientMac;
    private String autoConnectStatus;
    private String netName;

    ServiceWatchdog serviceWatchdog;
    private GameDownloadManager downloadManager;

    String appPackageName;

    /**
     * Set to true early in onCreate through setReady, before version handling and service
     * start-up.
     */
    public boolean initialized = false;
    private FlagHolder flagHolder;


    /**
     * Stays true if settings.properties cannot be read before this flag is assigned.
     */
    private static boolean international = true;
    private static boolean internationalTest = false;
    private int versionCode;

    /**
     * Also used by postTask, so tasks from other components share the pool with the install task.
     */
    private static ExecutorService executor;
    /**
     * Payload that sendTestCommand passes to sendTextCommand.
     */
    public static String testConnectCommand = "test connect";
    /** The manifest's signature permission: a receiver registered with it takes broadcasts from this app alone (before Android 13). */
    public static final String APP_BROADCAST_PERMISSION = "com.lornevan.tcg.permission.APP_BROADCAST";

    /**
     * Null until setControlSocket is called; sendMessage and sendTextCommand then return false,
     * and sendSocketCommand only logs.
     */
    private static ControlSocketServer controlSocket;
    /**
     * Connection state written by setMobileState and read by getMobileState; it is not persisted.
     */
    private static int connectionState;

    /**
     * Keeps the raw base context, not the language-wrapped one handed to super.
     */
    public static Context appContext;

    /**
     * Component-style name formed in onCreate as the package name plus "/.ap.service.SigmaIME".
     */
    public static String sigmaImeName;

    private String lastCommand;

    private String lastResult;

    private String clientName;

    private String pendingAction;


    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so appContext is already set when onCreate and any service
        // start-up run.
        Log.i("MaApplication", "attachBaseContext(Context base)");
        appContext = base;
        // The device language is recorded from the unwrapped context before super receives the
        // context returned by LanguageUtil.wrapContext.
        LanguageUtil.saveSystemLanguage(base);
        super.attachBaseContext(LanguageUtil.wrapContext(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("MaApplication", "onConfigurationChanged(Configuration newConfig)");
        // Reapplies the chosen language after a configuration change, which may carry the system
        // locale again.
        LanguageUtil.initLanguage(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate(); // 调用父类 onCreate() 方法

        // Initialize international setting
        try {
            // Only the exact text "true" enables each flag. Every read opens a new asset stream.
            // An exception from either read leaves any flag not yet assigned at its field default.
            international = TcgConfigFile.readPropertyFromStream(this.getAssets().open("settings.properties"), "INTERNATIONAL").equals("true") ? true : false;
            internationalTest = TcgConfigFile.readPropertyFromStream(this.getAssets().open("settings.properties"), "INTERNATIONAL_TEST_VERSION").equals("true") ? true : false;
        } catch (Exception e) {
            Log.e("MaApplication", "Get international value:", e);
        }

        // In non-international builds, language selections 0, 1 and 2 are kept and any other
        // stored value is reset to 0.
        if (!isInternational()) {
            switch (LanguageSettings.getInstance(MaApplication.this).getLanguageSelect()) {
                case 0:
                case 2:
                case 1:
                    break;
                default:
                    LanguageSettings.getInstance(getApplicationContext()).setLanguageSelect(0);
                    break;
            }
        }

        LanguageUtil.updateResourcesLocale( this);

        // Every later step in onCreate that touches preferences depends on this line coming first.
        mSharedPreferences = getSharedPreferences("ap_preferences", MODE_PRIVATE);//文件存储的位置
        mEditor = mSharedPreferences.edit();

        if (getResources().getConfiguration().locale != null) {
            Log.i("MaApplication", "config language " + getResources().getConfiguration().locale.getLanguage());
        }

        setReady(true);

        // The pool is static and only created here. postTask and runInstallTask fail if called
        // before onCreate reaches this line.
        executor = Executors.newCachedThreadPool();

        // Derives the paths from the package name; for example, package com.lornevan.tcg gives
        // appDataDir "/data/data/com.lornevan.tcg" and mobileAgentDir
        // "/data/data/com.lornevan.tcg/mobileagent".
        appPackageName = getPackageName();
        sigmaImeName = appPackageName + "/.ap.service.SigmaIME";
        AppConfig.appDataDir = "/data/data/" + appPackageName;
        AppConfig.mobileAgentDir = AppConfig.appDataDir + "/mobileagent";
        // NetworkConfig receives the same data directory, so both classes resolve files under one
        // root.
        NetworkConfig.appDataDir = AppConfig.appDataDir;


        // 获取版本号
        try {
            mVersionName = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
        } catch (Exception e) {
            Log.e("MaApplication", "get package info error:", e);
        }


        // Used only for the start-up log line; a null manufacturer is replaced so that toUpperCase
        // cannot fail.
        String manufacturer = Build.MANUFACTURER == null ? "NUll_MANUFACTURE" : Build.MANUFACTURER;
        final String tc_manufacturer = manufacturer.toUpperCase();
        Log.i("MaApplication", "--------------------------------------------------------------------------------------------------");
        Log.i("MaApplication", " language " + LocaleUtil.getLanguage() + ", SDK_INT " + Build.VERSION.SDK_INT + ", CODENAME " + Build.VERSION.CODENAME + ", MANUFACTURER " + tc_manufacturer);
        Log.i("MaApplication", "versionName " + mVersionName + ", versionCode " + versionCode + ", version in XML " + mSharedPreferences.getString("tc_version", "0") + ", international " + international + ", internationalTest " + internationalTest);
        Log.i("MaApplication", "---------------------------------------------------------------------------------------------------");
        // The default "0" means no version was ever stored, which marks a first install.
        String oldVersion = mSharedPreferences.getString("tc_version", "0");
        String newVersion = mVersionName;
        // First install: the version is sent, tc_version and first_login are committed, and the
        // workspace is initialized. Upgrade, when the stored version compares lower: loose files
        // in the app data directory are also cleared. If the stored version is equal or newer,
        // nothing runs.
        if (VersionUtil.compareVersions(oldVersion, "0") == 0) {
            // The version goes to MobileServerMonitor before preferences are written, with a 50 ms
            // pause after the send.
            sendWithDelay(mVersionName);
            Log.i("MaApplication", "first install apk.");
            mEditor.putString("tc_version", mVersionName);
            mEditor.putBoolean("first_login", true);
            mEditor.commit();
            runInstallTask();
        } else if (VersionUtil.compareVersions(oldVersion, newVersion) < 0) {
            sendWithDelay(mVersionName);
            Log.i("MaApplication", "upgrade apk install.");
            // Clears only the top-level files of appDataDir and keeps the preserved names listed
            // in clearDirectoryFiles.
            validatePath(AppConfig.appDataDir);
            mEditor.putString("tc_version", mVersionName);
            mEditor.putBoolean("update_login", true);
            mEditor.commit();
            // Queued only after the commit, so the new tc_version is already stored when
            // initialization starts on the pool thread.
            runInstallTask();
        }

        // Start server
        try {
            // If startDaemonService throws, startUsbService is skipped; the error is only logged
            // and start-up continues.
            ServiceUtils.startDaemonService(this);
            ServiceUtils.startUsbService(this);
        } catch (Exception e) {
            Log.i("MaApplication", "start server:", e);
        }

        // Write INTERNATIONAL value into ma.conf
        try {
            // Copies the raw INTERNATIONAL property text, not the parsed flag, into ma.conf; the
            // asset is opened once more here.
            TcgConfigFile.storePropertyToFile("/data/local/tmp/tcg/ma.conf", "INTERNATIONAL", TcgConfigFile.readPropertyFromStream(this.getAssets().open("settings.properties"), "INTERNATIONAL"));
        } catch (Exception e) {
            Log.i("MaApplication", "Failed write INTERNATIONAL key into /data/local/tmp/tcg/ma.conf: " + e.getLocalizedMessage());
        }

        // Runs on every launch, unlike tc_version, which changes only on install or upgrade.
        recordApkVersion();

        // The watchdog starts on every launch. The order thread and the pay server run as daemon
        // threads, so neither keeps the process's JVM alive on its own.
        serviceWatchdog = new ServiceWatchdog(this.getApplicationContext());
        serviceWatchdog.start();
        if (isInternational()) {
            startAbnormalOrderThread();
            paySocketServer = new GooglePaySocketServer(this);
            paySocketServer.setDaemon(true);
            paySocketServer.start();
        }
    }

    private void recordApkVersion() {
        TcgConfigFile.storePropertyToFile("/data/local/tmp/tcg/ma.conf", "APK_VERSION_LAST", mVersionName);
        writeVersionFile();
    }

    /**
     * Sends the message and then pauses 50 ms on the calling thread, which is the main thread
     * during onCreate; an interrupt only cuts the pause short and is logged.
     */
    private void sendWithDelay(String msg) {
        MobileServerMonitor.send(msg);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Log.e("MaApplication", "Thread.sleep:", e);
        }
    }

    /**
     * Moves workspace initialization off the main thread, so it may still be running while the
     * services and the watchdog start.
     */
    private void runInstallTask() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                WorkSpaceInitializer workspaceInitializer = new WorkSpaceInitializer(MaApplication.this);
                workspaceInitializer.initialize();
            }
        });
    }

    /**
     * Returns the default display's rotation constant read through the WindowManager service of
     * the given context.
     */
    public static int getRotation(Context context) {
        return ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    public static boolean isInternational() {
        return international;
    }

    /**
     * Acts only when path equals appDataDir exactly; any other path counts as success without
     * touching anything.
     */
    private boolean clearDirectoryFiles(String path) {
        boolean isDeleted = true;

        // 只清理应用数据目录，其他路径直接视为成功
        String appDataDir = AppConfig.appDataDir;
        if (!path.equals(appDataDir)) {
            return true;
        }

        // Names are matched by substring, so a file such as "old_log.txt.bak" is also kept because
        // it contains "log.txt".
        String[] preservedFiles = {"screenlock", "log.txt", "key.conf", "apkLog.txt"};

        // The separator is appended after the appDataDir comparison, so a caller passing
        // appDataDir with a trailing slash gets true and nothing is cleared.
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        File dirFile = new File(path);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // Subdirectories are skipped. A null listing returns true. The first failed delete stops
        // the loop and returns false, leaving the later files in place.
        File[] files = dirFile.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    String fileName = files[i].getName();
                    boolean skipDelete = false;
                    for (String preservedFile : preservedFiles) {
                        if (fileName.indexOf(preservedFile) != -1) {
                            skipDelete = true;
                            break;
                        }
                    }

                    if (skipDelete) {
                        continue;
                    }

                    isDeleted = files[i].delete();
                    if (!isDeleted) {
                        break;
                    }
                }
            }
        }
        return isDeleted;
    }

    /**
     * Operation 1 sends a packet straight away. Operation 2 uses the mobile server link only, and
     * the command is dropped with a log line when that link is down. Operation 3 tries the link
     * first and falls back to a packet. Any other value does nothing.
     */
    public static void sendCommand(int operation, int socketType, boolean backTraceFlag, long waitTime, String message) throws IOException, JSONException {
        switch (operation) {
            case 1:
                break;
            case 2: {
                MobileServerMonitor mobileComm = ControlSocketServer.getInstance(null).getMonitorThread();
                // The link counts as usable only when the monitor exists, its socket is connected
                // and its own connected flag is set.
                if (mobileComm != null && mobileComm.isSocketConnected() && mobileComm.isConnectedFlag()) {
                    mobileComm.sendCommand(socketType, backTraceFlag, waitTime, message);
                    return;
                }
                Log.e("MaApplication", "mobile server can't exe cmd[" + message + "], mThreadCommunicationWithMobileServer " + mobileComm);
                return;
            }
            case 3: {
                MobileServerMonitor mobileComm = ControlSocketServer.getInstance(null).getMonitorThread();
                if (mobileComm != null && mobileComm.isSocketConnected() && mobileComm.isConnectedFlag()) {
                    mobileComm.sendCommand(socketType, backTraceFlag, waitTime, message);
                    return;
                }
                // 移动端服务不可用时改用数据包发送
                break;
            }
            default:
                return;
        }
        // waitTime is narrowed to int for the packet call.
        MrcpSender.sendPacket(133, socketType, message, (int) waitTime);
    }

    /**
     * Runs the task on the same cached pool as the install task, so it runs concurrently with
     * other work.
     */
    public static void postTask(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void setControlSocket(ControlSocketServer server) {
        controlSocket = server;
    }

    /**
     * State is static, so any component can read it through getMobileState without holding this
     * instance.
     */
    public static void setMobileState(int state) {
        connectionState = state;
    }

    public static int getMobileState() {
        return connectionState;
    }

    public SharedPreferences getPrefs() {
        return mSharedPreferences;
    }

    /**
     * A new thread is built when none exists, the old one has ended, or its interrupt flag is set;
     * a live, uninterrupted thread is left running, so repeated calls do not start duplicates.
     */
    public void startAbnormalOrderThread() {
        boolean needStart = false;
        if (abnormalOrderThread == null) {
            abnormalOrderThread = new AbnormalOrderThread(this);
            needStart = true;
        } else if (!abnormalOrderThread.isAlive() || abnormalOrderThread.isInterrupted()) {
            abnormalOrderThread = new AbnormalOrderThread(this);
            needStart = true;
        }
        if (needStart == true) {
            abnormalOrderThread.setDaemon(true);
            abnormalOrderThread.start();
        }
    }

    /**
     * Stores the int id under "listener_current_app_name" and commits at once through the shared
     * editor.
     */
    public void saveListenerAppName(int appId) {
        mEditor.putInt("listener_current_app_name", appId);
        mEditor.commit();
    }

    /**
     * Writes "<version> 2 <flag>", where the flag is 1 for international builds; for example,
     * version 3.1.0 in an international build gives "3.1.0 2 1".
     */
    public boolean writeVersionFile() {
        return TcgConfigFile.storePropertyToFile("/data/local/tmp/tcg/apk_version.txt", "VERSION", getVersionName() + " 2 " + (isInternational() ? 1 : 0));
    }

    /**
     * Stores the real display size as "width:height" together with the density and the
     * hardware_menu flag. This happens when nothing was saved ("0:0") or the size differs, e.g. a
     * saved "1080:1920" against a new "1920:1080" after rotation.
     */
    public void saveScreenMetrics(Activity act) {
        String oldPixel = DeviceInfoUtil.getScreenSize(this);
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        String newPixel = widthPixels + ":" + heightPixels;
        Log.i("MaApplication", "widthPixels: " + widthPixels + " heightPixels: " + heightPixels + ", save pixel: " + oldPixel);
        if (oldPixel.equals("0:0") || !newPixel.equals(oldPixel)) {
            DeviceInfoUtil.saveScreenSize(this, widthPixels, heightPixels);
            DeviceInfoUtil.saveDensityDpi(this, metrics.densityDpi);
            boolean hasSoftKeys = DeviceInfoUtil.hasNavigationBar(act);
            MaApplication app = (MaApplication) act.getApplication();
            SharedPreferences.Editor editor = app.getPrefsEditor();
            // hardware_menu is stored as the inverse of hasNavigationBar, so a device without a
            // navigation bar records true.
            editor.putBoolean("hardware_menu", !hasSoftKeys);
            editor.commit();
            Log.i("MaApplication", "Device has hasSoftKeys menu:" + hasSoftKeys);
        }
    }

    public String getVersionName() {
        if (mVersionName.equals("1.0.0.0")) {
            return mSharedPreferences.getString("tc_version", mVersionName);
        } else {
            return mVersionName;
        }
    }

    public void setCheckTimes(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getCheckTimes() {
        return retryCount;
    }


    public boolean isWifiConnected() {
        return wifiConnected;
    }

    public GooglePaySocketServer getPaySocketServer() {
        return paySocketServer;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Synchronized, so concurrent first calls still create exactly one GameDownloadManager.
     */
    public synchronized GameDownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new GameDownloadManager();
        }
        return downloadManager;
    }

    public ServiceWatchdog getServiceWatchdog() {
        return serviceWatchdog;
    }

    public boolean hasFailureOrders() {
        synchronized (failureOrderLock) {
            String failureOrdersStr = mSharedPreferences.getString(failureOrdersKey, "");
            // A length of 2 or less counts as empty, so a stored "{}" (length 2) reports no
            // failure orders.
            if (failureOrdersStr.equals("") || failureOrdersStr.length() <= 2) {
                return false;
            } else {
                return true;
            }
        }
    }


    public boolean isLowest() {
        return lowest;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public boolean isAutoReconnect() {
        return autoConnectEnabled;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public int getPort() {
        return port;
    }

    public boolean isUsbConnected() {
        return usbConnected;
    }

    public void setServerName(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getServerName() {
        return serverAddress;
    }

    public int getMode() {
        return mode;
    }

    public void setCurrentAppId(String currentAppId) {
        this.currentAppId = currentAppId;
    }

    /**
     * Removes the preference entry named by the product id and returns the commit result; a
     * missing key still commits and returns that result.
     */
    public boolean removeClientOrder(String productId) {
        synchronized (clientOrderLock) {
            mEditor.remove(productId);
            return mEditor.commit();
        }
    }

    /**
     * Returns the removed order text, or null when the store is empty, the id is absent or the
     * JSON fails to parse; it commits only when an entry was actually removed.
     */
    public String removeFailureOrder(String orderId) {
        synchronized (failureOrderLock) {
            try {
                String orderInfo = null;
                String infoStr = mSharedPreferences.getString(failureOrdersKey, "");
                JSONObject jsonObject = null;
                if (!infoStr.equals("")) {
                    jsonObject = new JSONObject(infoStr);
                }
                if (jsonObject != null) {
                    Object obj = jsonObject.remove(orderId);
                    if (obj != null) {
                        orderInfo = obj.toString();
                        mEditor.putString(failureOrdersKey, jsonObject.toString());
                        mEditor.commit();
                    }
                }
                return orderInfo;
            } catch (Exception e) {
                Log.e("MaApplication", "removeFailureOrder:", e);
                return null;
            }
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isEthernetConnected() {
        return ethernetConnected;
    }

    public String getConnectedHost() {
        return connectedHost;
    }

    public void setAutoConnectPassword(String autoConnectPassword) {
        this.autoConnectPassword = autoConnectPassword;
    }

    // 保存 WiFi 自动连接信息
    public void saveWifiAutoConnectInfo() {
        try {
            // 检查 JSONObject 是否为空
            if (wifiAutoConnectInfo == null) {
                Log.e("MaApplication", "JsonWifiAutoConnectInfo is null !");
                Log.i("MaApplication", "JsonWifiAutoConnectInfo is null !");
                return;
            }

            // 从 JSONObject 中获取数据
            String clientMac = wifiAutoConnectInfo.getString("client_mac").trim();
            String autoConnectState = wifiAutoConnectInfo.getString("auto_connect_status");
            String password = wifiAutoConnectInfo.getString("key2_password");


            // 获取当前的 Wi-Fi 信息

            WifiHelper wifiControl=WifiHelper.getInstance(getApplicationContext());
            wifiControl.refresh();
            String apMac = wifiControl.getBssid();
            // With no current BSSID, "?" is stored as the AP field, so such records match only
            // other "?" entries.
            if (apMac == null) {
                apMac = "?";
            }
            apMac = apMac.trim();

            // 获取已保存的客户端信息
            String origenal = mSharedPreferences.getString("client_info", null);
            Log.i("MaApplication","origenal:"+(origenal == null ? null : "<hidden>"));
            Log.i("MaApplication", "auto connect save client MAC address:" + clientMac + " | AP MAC:" + apMac + " | autoConnectState:" + autoConnectState);

            // Uses a fresh editor rather than mEditor, so this commit writes only the Wi-Fi record
            // and the flag.
            SharedPreferences.Editor editor = mSharedPreferences.edit();

            String updataInfo = "";
            // Example: stored "aa&bb&1&p=cc&dd&0&q" with client "cc", AP "dd", state "1" and
            // password "r" becomes "aa&bb&1&p=cc&dd&1&r".
            if (origenal == null) {
                // 尚未保存任何客户端信息
                updataInfo = clientMac + "&" + apMac + "&" + autoConnectState + "&" + password;
            } else {
                // 已有保存的信息：更新或追加
                String[] ssidInfo = origenal.split("=");

                // 是否已更新现有条目
                boolean updataAll = false;
                for (String info : ssidInfo) {
                    String[] infos = info.split("&");
                    Log.i("MaApplication", "[for] updataInfo:" + (updataInfo.equals("") ? "" : "<hidden>"));
                    // The loop does not stop at a match, so every record with the same client and
                    // AP pair is rewritten.
                    if (infos[0].equals(clientMac) && infos[1].equals(apMac)) {
                        // 更新
                        info = clientMac + "&" + apMac + "&" + autoConnectState + "&" + password;
                        updataAll = true;
                    }
                    // 添加拼接
                    if (updataInfo.equals("")) {
                        updataInfo = info;
                    } else {
                        updataInfo = updataInfo + "=" + info;
                    }
                }

                if (!updataAll) {
                    // 添加拼接信息
                    updataInfo = updataInfo + "=" + clientMac + "&" + apMac + "&" + autoConnectState + "&" + password;
                }
            }

            Log.i("MaApplication", "finally save ip infomation:<hidden>");

            // 保存客户端信息
            Log.i("MaApplication", "save cliect wifi auto connect information into shared perference:<hidden>");
            editor.putString("client_info", updataInfo);


            // The auto-connect flag is cleared in the same commit as the record it produced.
            editor.putBoolean("wifi_autoconnect_flag", false);
            editor.commit();
            wifiAutoConnectInfo = null;
        } catch (JSONException e) {
            wifiAutoConnectInfo = null;
            Log.e("MaApplication", "saveWifiAutoConnectInfo()", e);
        }
    }

    public int getProductId() {
        return productId;
    }

    /**
     * The body is the URL-encoded message prefixed by its byte length from
     * ByteConverter.intToBytes; for example, "a b" encodes to "a+b" and gives intToBytes(3)
     * followed by those three bytes.
     */
    public boolean sendMessage(int cmd, String msg) {
        if (controlSocket == null || msg == null) {
            Log.e("MaApplication", "send msg[" + cmd + "] " + msg + ", socket channel error!");
            return false;
        }
        try {
            byte[] allBytes;
            String newMsg = URLEncoder.encode(msg,"UTF-8");
            // URL-encoded text is plain ASCII, so the default-charset getBytes gives the same
            // bytes as UTF-8.
            byte[] utf8Bytes = newMsg.getBytes();
            int utf8Length = utf8Bytes.length;
            byte lengthbBytes[] = ByteConverter.intToBytes(utf8Length);
            ByteArrayOutputStream allOut = new ByteArrayOutputStream();
            allOut.write(lengthbBytes);
            allOut.write(utf8Bytes);
            allBytes = allOut.toByteArray();

            ProtocolMessage request = new ProtocolMessage(cmd, 0, allBytes);
            controlSocket.enqueueCommand(request);
            return true;
        } catch (Exception e) {
            Log.e("MaApplication", "send msg[" + cmd + "] " + msg, e);
        }
        return false;
    }

    /**
     * Queues an already-built message unchanged; a null socket or request only logs, and queueing
     * errors are caught, so callers get no failure signal.
     */
    public void sendSocketCommand(ProtocolMessage req) {
        if (controlSocket == null || req == null) {
            Log.i("MaApplication", "'MaApplication.controlSocketOnJava':" + controlSocket + ", sendSocketCommand:" + req);
            return;
        }
        try {
            controlSocket.enqueueCommand(req);
        } catch (Exception e) {
            Log.e("MaApplication", "[ send cmd[" + req + "] error:", e);
        }
    }

    /**
     * Unlike sendMessage, the trimmed text is sent without URL encoding or a length prefix, as the
     * whole body of a command 1000 message.
     */
    public boolean sendTextCommand(String msg) {
        if (controlSocket == null || msg == null) {
            Log.i("MaApplication", "'MaApplication.controlSocketOnJava':" + controlSocket + ", sendSocketCommand:" + msg);
            return false;
        }
        try {
            msg = msg.trim();
            String enMsg = new String(msg.getBytes("UTF-8"));
            ProtocolMessage request = new ProtocolMessage(1000, 0, enMsg.getBytes());
            controlSocket.enqueueCommand(request);
            return true;
        } catch (Exception e) {
            Log.e("MaApplication", "[ send cmd[" + msg + "] error:", e);
        }
        return false;
    }

    /**
     * Keyed by product id, so saving a second order for the same product overwrites the first.
     */
    public boolean saveClientOrder(ClientOrder cmdOrder) {
        synchronized (clientOrderLock) {
            mEditor.putString(cmdOrder.getProductId(), cmdOrder.toString());
            return mEditor.commit();
        }
    }

    public String getClientName() {
        return clientName;
    }

    public String getPendingAction() {
        return pendingAction;
    }

    /**
     * Adds or replaces the entry for orderId in the JSON map; if the stored text fails to parse,
     * the method returns false and writes nothing.
     */
    public boolean recordFailureOrder(String orderId, ClientOrder cmdOrder) {
        synchronized (failureOrderLock) {
            try {
                String infoStr = mSharedPreferences.getString(failureOrdersKey, "");
                JSONObject jsonObject = null;
                if (!infoStr.equals("")) {
                    jsonObject = new JSONObject(infoStr);
                } else {
                    jsonObject = new JSONObject();
                }
                jsonObject.put(orderId, cmdOrder.toString());
                mEditor.putString(failureOrdersKey, jsonObject.toString());
                return mEditor.commit();
            } catch (Exception e) {
                Log.e("MaApplication", "recodeAbnormalOrder", e);
                return false;
            }
        }
    }


    public long getTimestamp() {
        return timestamp;
    }

    public boolean sendTestCommand() {
        return sendTextCommand(testConnectCommand);
    }

    public void setAutoReconnect(boolean autoConnectEnabled) {
        this.autoConnectEnabled = autoConnectEnabled;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setLowest(boolean lowest) {
        this.lowest = lowest;
    }

    /**
     * Returns null for a missing key or text that ClientOrder cannot parse.
     */
    public ClientOrder getClientOrder(String key) {
        synchronized (clientOrderLock) {
            ClientOrder cmdOrder = null;
            // An empty or missing entry returns null without calling the parser.
            String orderStr = mSharedPreferences.getString(key, "");
            if (!orderStr.equals("")) {
                try {
                    cmdOrder = new ClientOrder(orderStr);
                } catch (JSONException e) {
                    Log.e("MaApplication", "getClientOrder:", e);
                }
            }
            return cmdOrder;
        }
    }

    /**
     * Returns null for an empty store, an unknown id, or an entry that cannot be parsed back into
     * a ClientOrder.
     */
    public ClientOrder getFailureOrder(String orderId) {
        synchronized (failureOrderLock) {
            try {
                String infoStr = mSharedPreferences.getString(failureOrdersKey, "");
                JSONObject jsonObject = null;
                if (!infoStr.equals("")) {
                    jsonObject = new JSONObject(infoStr);
                }
                if (jsonObject == null || !jsonObject.has(orderId)) {
                    return null;
                }
                String orderStr = jsonObject.getString(orderId);
                return new ClientOrder(orderStr);
            } catch (Exception e) {
                Log.e("MaApplication", "getFailureOrder:", e);
                return null;
            }
        }
    }


    /**
     * Also removes every preference entry whose key equals one of the stored order ids, then the
     * JSON map itself, all in one commit. An empty or "{}" store is left alone, and a parse error
     * removes nothing.
     */
    public void clearFailureOrders() {
        synchronized (failureOrderLock) {
            try {
                String failureOrdersStr = mSharedPreferences.getString(failureOrdersKey, "");
                if (failureOrdersStr.equals("") || failureOrdersStr.length() <= 2) {
                    return;
                } else {
                    JSONObject failureOrders = new JSONObject(failureOrdersStr);
                    Iterator<String> iter = failureOrders.keys();
                    while (iter.hasNext()) {
                        String order = iter.next();
                        mEditor.remove(order);
                    }
                    mEditor.remove(failureOrdersKey);
                    mEditor.commit();
                }
            } catch (Exception e) {
                Log.e("MaApplication", "clearOrders:", e);
                return;
            }
        }
    }

    public String getAutoConnectPassword() {
        return autoConnectPassword;
    }

    public void setIpAddress(String connectedHost) {
        this.connectedHost = connectedHost;
    }

    /**
     * Reads the persisted mode, which is 0 when none has been set.
     */
    public int getConnectedMode() {
        return mSharedPreferences.getInt("connected_mode", 0);
    }

    /**
     * Maps the stored mode 0 to 9 to a label for logging; any other value gives
     * "CONNECT_MODE_UNKNOWN".
     */
    public String getConnectModeName() {
        String name = "";
        switch (mSharedPreferences.getInt("connected_mode", 0)) {
            case 0:
                name = "CONNECT_MODE_NONE";
                break;
            case 1:
                name = "CONNECT_MODE_P_WIFI_M";
                break;
            case 2:
                name = "CONNECT_MODE_P_USB_M";
                break;
            case 3:
                name = "CONNECT_MODE_M_WIFI_M";
                break;
            case 4:
                name = "CONNECT_MODE_M_OTG_M";
                break;
            case 5:
                name = "CONNECT_MODE_M_WIFI_M_TCV";
                break;
            case 6:
                name = "CONNECT_MODE_M_WIFI_M_IDI";
                break;
            case 7:
                name = "CONNECT_MODE_P_WIFI_M_PROJECTION";
                break;
            case 8:
                name = "CONNECT_MODE_P_USBNETWORK_M_PROJECTION";
                break;
            case 9:
                name = "CONNECT_MODE_P_ETHERNET_M";
                break;
            default:
                name = "CONNECT_MODE_UNKNOWN";
                break;
        }
        return name;
    }

    /**
     * Persisted at once, so getConnectedMode and getConnectModeName see the new value after a
     * restart.
     */
    public void setConnectedMode(int mode) {
        Log.i("MaApplication","change connect model ["+mode+"]");
        mEditor.putInt("connected_mode", mode);
        mEditor.commit();
    }

    /**
     * A missing path returns false and an existing file returns true untouched. A directory is
     * passed to clearDirectoryFiles, which only clears appDataDir and treats other directories as
     * success.
     */
    public boolean validatePath(String path) {
        File file = new File(path);
        if (!file.exists()) {
            Log.i("MaApplication", "path not exist:" + path);
            return false;
        }
        if (file.isFile()) {
            return true;
        }
        boolean clearStatus = clearDirectoryFiles(path);
        if (!clearStatus) {
            return false;
        }
        return true;
    }

    public String getLastCommand() {
        return lastCommand;
    }

    /**
     * Named setReady, but only this instance's public initialized field changes.
     */
    public void setReady(boolean initialized) {
        this.initialized = initialized;
    }

    public void setCurrentPackageName(String currentPackageName) {
        this.currentPackageName = currentPackageName;
    }

    public String getCurrentPackageName() {
        return currentPackageName;
    }

    public boolean isConnectable() {
        return serviceEnabled;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getLastResult() {
        return lastResult;
    }

    public String getApSsid() {
        return apSsid;
    }

    public void setEthernetConnected(boolean ethernetConnected) {
        this.ethernetConnected = ethernetConnected;
    }

    public JSONObject getWifiAutoConnectInfo() {
        return wifiAutoConnectInfo;
    }

    public void setApSsid(String apSsid) {
        this.apSsid = apSsid;
    }

    public FlagHolder getFlagHolder() {
        return flagHolder;
    }

    public void setKeyboardShown(boolean keyboardShown) {
        this.keyboardShown = keyboardShown;
    }

    public void setWifiConnected(boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
    }

    public SharedPreferences.Editor getPrefsEditor() {
        return mEditor;
    }

    public void setUsbConnected(boolean usbConnected) {
        this.usbConnected = usbConnected;
    }

    public void setWifiAutoConnectInfo(JSONObject info) {
        this.wifiAutoConnectInfo = info;
    }

    public String getCurrentAppId() {
        return currentAppId;
    }

    public void setFlagHolder(FlagHolder flagHolder) {
        this.flagHolder = flagHolder;
    }

    public String getPackageId() {
        return appPackageName;
    }

    public void setConnectable(boolean enable) {
        serviceEnabled = enable;
    }

    /**
     * True while a screen-capture permission request is running; not the stored hardware_menu
     * preference.
     */
    public boolean isProjectionRequestRunning() {
        return projectionRequestRunning;
    }

    public void setProjectionRequestRunning(boolean projectionRequestRunning) {
        this.projectionRequestRunning = projectionRequestRunning;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isIgnoreFailures() {
        return ignoreFailures;
    }

    public void setIgnoreFailures(boolean ignoreFailures) {
        this.ignoreFailures = ignoreFailures;
    }

    public String getListenerAppId() {
        return listenerAppId;
    }

    public String getAutoConnectClientMac() {
        return autoConnectClientMac;
    }

    public String getAutoConnectStatus() {
        return autoConnectStatus;
    }

    public String getNetName() {
        return netName;
    }

    /**
     * Mutable boolean box shared by reference through setFlagHolder and getFlagHolder, so every
     * holder of the same object sees each change.
     */
    public static class FlagHolder {
        boolean value;

        public boolean getFlag() {
            return value;
        }

        public void setFlag(boolean value) {
            this.value = value;
        }
    }
}
