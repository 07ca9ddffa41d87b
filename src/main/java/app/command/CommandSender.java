/*
 * Frames each payload as a big-endian int32 length followed by the given byte arrays and hands
 * them to MrcpSender, either on the caller's thread or on one single-thread executor that keeps
 * async messages in the order they were queued. Apps are described as {package_name, app_name}
 * objects built from PackageManager labels. Changes to the overlay window are posted to the main
 * looper, the wake lock is not reference-counted, and Codec and DisplayController keep per-session
 * state that a later call restores.
 */
package app.command;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lornevan.tcg.root.MaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.VolumeAndBrightnessController;

/**
 * Messages to the PC through the mobile agent (MRCP, see MrcpSender). The data of each message is
 * int32 length, then the bytes (usually JSON). Also holds the agent-side state of the phone:
 * wake lock, the overlay "pop" view, the lowest-brightness mode and the home launcher.
 */
public class CommandSender {
    private static final String TAG = "CommandSender";
    public static final String keyPackageName = "package_name";
    public static final String keyAppName = "app_name";

    private static CommandSender instance;
    /**
     * Static, so one overlay is shared by all callers; it is read and written only inside
     * runnables posted to the main looper.
     */
    private static View popView;

    private final Context context;
    /**
     * One thread: async sends go out one at a time in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Codec codec = new Codec();
    private final DisplayController displayController = new DisplayController();
    private PowerManager.WakeLock wakeLock;
    /**
     * Both flags are volatile so reads outside the lock see the latest value.
     */
    private volatile boolean wakeLockNeeded = true;
    private volatile boolean enabled;

    private CommandSender(Context context, MaApplication application) {
        this.context = context.getApplicationContext();
    }

    /**
     * Later calls return the first instance and ignore their arguments.
     */
    public static synchronized CommandSender getInstance(Context context, MaApplication application) {
        if (instance == null) {
            instance = new CommandSender(context, application);
        }
        return instance;
    }

    private void send(int command, int length, List<byte[]> parts) {
        try {
            // With no parts the command goes out with size 0 and without a length prefix.
            if (parts == null || parts.isEmpty()) {
                MrcpSender.sendCommand(command, 0, 0);
                return;
            }
            // Slot 0 holds the length prefix; e.g. a 10-byte JSON body becomes 00 00 00 0A, then
            // the body, sent with total size 14.
            byte[][] data = new byte[parts.size() + 1][];
            data[0] = ByteConverter.intToBytes(length);
            for (int i = 0; i < parts.size(); i++) {
                data[i + 1] = parts.get(i);
            }
            // The caller's length must equal the byte count of all parts, since the size passed on
            // is that length plus the 4-byte prefix.
            MrcpSender.sendCommand(command, 0, length + 4, data);
        } catch (Exception e) {
            // Errors are logged, not thrown, so a failed send does not end the executor thread or
            // reach the caller.
            Log.e(TAG, "send command " + command, e);
        }
    }

    private static List<byte[]> listOf(byte[] data) {
        List<byte[]> parts = new ArrayList<>();
        // A null payload gives an empty list, which send turns into a command without data.
        if (data != null) {
            parts.add(data);
        }
        return parts;
    }

    /** Sends on the caller's thread. */
    public void sendDataDirect(int command, int length, byte[] data) {
        send(command, length, listOf(data));
    }

    public void sendDataAsync(final int command, final int length, final byte[] data) {
        sendListAsync(command, length, listOf(data));
    }

    /** parts may be null: the message then has no data. */
    public void sendListAsync(final int command, final int length, final List<byte[]> parts) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                send(command, length, parts);
            }
        });
    }

    /** json may be null: the message then has no data. */
    public void sendJson(int command, JSONObject json) {
        // getBytes uses the platform default charset, so the length counts encoded bytes, not
        // characters.
        byte[] data = json == null ? null : json.toString().getBytes();
        sendDataAsync(command, data == null ? 0 : data.length, data);
    }

    /** {package_name, app_name} of an installed package; the label is the package name if unknown. */
    public JSONObject getPackageAppInfo(String packageName) {
        JSONObject json = new JSONObject();
        String appName = packageName;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            appName = pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "package not found: " + packageName);
        }
        try {
            json.put(keyPackageName, packageName);
            json.put(keyAppName, appName);
        } catch (JSONException e) {
            Log.e(TAG, "getPackageAppInfo", e);
        }
        return json;
    }

    /** {"apps":[{package_name, app_name}, ...]} of the recent tasks, latest first, without duplicates. */
    public JSONObject getRecentApps(Context context) {
        JSONObject json = new JSONObject();
        JSONArray apps = new JSONArray();
        List<String> seen = new ArrayList<>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most 21 tasks; newer Android versions may return only the caller's own tasks
        // here.
        List<ActivityManager.RecentTaskInfo> recentTasks = activityManager.getRecentTasks(21, 0);
        for (ActivityManager.RecentTaskInfo task : recentTasks) {
            if (task.baseIntent == null || task.baseIntent.getComponent() == null) {
                continue;
            }
            String packageName = task.baseIntent.getComponent().getPackageName();
            // Keeps only the first time a package appears, so the list stays latest first with one
            // entry per package.
            if (!seen.contains(packageName)) {
                seen.add(packageName);
                apps.put(getPackageAppInfo(packageName));
            }
        }
        try {
            json.put("apps", apps);
        } catch (JSONException e) {
            Log.e(TAG, "getRecentApps", e);
        }
        return json;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getWakeLockNeeded() {
        return wakeLockNeeded;
    }

    /**
     * keepScreenOn: hold a screen wake lock, or release it. wakeLockNeeded: false when the PC
     * keeps the screen on itself, so nothing is done when the screen goes off.
     */
    @SuppressWarnings("deprecation")
    public synchronized void updateWakeLock(boolean keepScreenOn, boolean wakeLockNeeded) {
        // Stored even when keepScreenOn is false.
        this.wakeLockNeeded = wakeLockNeeded;
        if (keepScreenOn) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired while it is
                // off.
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tcg:keep-screen");
                // Not counted, so one release frees the lock however many times it was acquired.
                wakeLock.setReferenceCounted(false);
            }
            // The isHeld check keeps repeat calls from acquiring again.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            // Dropped so the next keepScreenOn call builds a new lock.
            wakeLock = null;
        }
        Log.i(TAG, "updateWakeLock keepScreenOn " + keepScreenOn + ", wakeLockNeeded " + wakeLockNeeded);
    }

    public Codec getCodec() {
        return codec;
    }

    public DisplayController getDisplayController() {
        return displayController;
    }

    /**
     * Shows a 1-pixel overlay window, so the app counts as visible while the PC controls the phone
     * (needs the overlay permission).
     */
    public static void showPopView(final Context context) {
        // Posted to the main looper, so this returns before the view exists; the null check there
        // makes repeated calls add only one view.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (popView != null) {
                    return;
                }
                Context app = context.getApplicationContext();
                WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
                // Android 8 (API 26) and later require TYPE_APPLICATION_OVERLAY for app overlays;
                // older versions use TYPE_PHONE.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                        Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.START | Gravity.TOP;
                View view = new View(app);
                try {
                    wm.addView(view, params);
                    // Set only after addView succeeds, so a failed add can be tried again.
                    popView = view;
                } catch (Exception e) {
                    Log.e(TAG, "showPopView", e);
                }
            }
        });
    }

    public static void removePopView(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (popView == null) {
                    return;
                }
                WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                try {
                    wm.removeView(popView);
                } catch (Exception e) {
                    Log.e(TAG, "removePopView", e);
                }
                // Cleared even if removeView fails, so a later showPopView adds a fresh view.
                popView = null;
            }
        });
    }

    /** Screen snapshots and the home launcher. */
    public class Codec {
        /**
         * Null until registerHomePackage finds a home activity.
         */
        private String homePackage;

        /** Publishes a snapshot the agent saved at path to the media store. */
        public void saveSnapshot(Context context, String path) {
            TransmitUtil.getInstance(context).scanMediaFile(context, path);
        }

        /** Remembers the default launcher when a connection starts. */
        public void registerHomePackage(MaApplication app) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Null when no home activity resolves.
            homePackage = info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
            Log.i(TAG, "home package: " + homePackage);
        }

        /** Goes back to the remembered launcher. */
        public void resolveHomePackage(MaApplication app) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            // A null home package or the "android" package leaves the intent without a package, so
            // the system resolves the home screen itself.
            if (homePackage != null && !"android".equals(homePackage)) {
                intent.setPackage(homePackage);
            }
            // Needed because the application context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                app.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "resolveHomePackage", e);
            }
        }
    }

    /** Lowest screen brightness while the PC mirrors the screen; restores the previous setting. */
    public class DisplayController {
        /**
         * -1 means nothing is saved; 0 or more means lowest mode is on and these fields hold the
         * state to restore.
         */
        private int savedBrightness = -1;
        private boolean savedAuto;

        public synchronized void setLowest(MaApplication app, boolean lowest) {
            if (lowest) {
                // Saves only on the first switch to lowest, so repeat calls keep the original
                // setting instead of saving 0.
                if (savedBrightness < 0) {
                    VolumeAndBrightnessController controller = new VolumeAndBrightnessController(null, app);
                    savedAuto = controller.isAutoScreenBrightness();
                    savedBrightness = controller.getScreenBrightness(app);
                }
                // Auto brightness is switched off so the manual value 0 takes effect.
                VolumeAndBrightnessController.setAutoScreenBrightness(app, false);
                VolumeAndBrightnessController.setScreenBrightness(app, 0);
            } else if (savedBrightness >= 0) {
                // Restores the brightness, then the auto flag, and resets the saved value so a
                // second restore does nothing.
                VolumeAndBrightnessController.setScreenBrightness(app, savedBrightness);
                VolumeAndBrightnessController.setAutoScreenBrightness(app, savedAuto);
                savedBrightness = -1;
            }
        }
    }
}
