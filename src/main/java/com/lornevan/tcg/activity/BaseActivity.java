/*
 * Common base for the app's activities: it keeps one lock-guarded static list of live instances so
 * any of them can be finished by class name or all at once, records each instance's lifecycle
 * state, and listens for three app-internal broadcast actions only while resumed. onCreate adds
 * the instance and reads the language selection, onResume registers the receiver and calls the
 * subclass's onLanguageChanged when the selection has moved, onPause unregisters, and onDestroy
 * removes the instance. It also offers content-view helpers and a camera-permission-gated launch
 * of the scanner.
 */
package com.lornevan.tcg.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lornevan.tcg.R;
import com.lornevan.tcg.root.MaApplication;
import com.lornevan.tcg.thirdpart.TDC.CaptureActivity;

import app.util.LanguageSettings;
import app.util.LanguageUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseActivity extends Activity {
    /**
     * Values follow the order of Android's lifecycle callbacks; each override below stores the
     * matching one in lifecycleState, and subclasses compare against them through
     * getLifecycleState.
     */
    public static int STATE_CREATED = 1;
    public static int STATE_STARTED = 2;
    public static int STATE_RESTARTED = 3;
    public static int STATE_RESUMED = 4;
    public static int STATE_PAUSED = 5;
    public static int STATE_STOPPED = 6;
    public static int STATE_DESTROYED = 7;

    /**
     * Handles the three actions registered in onResume: finish this activity, run the
     * onConnectSuccess hook, or switch to ActivityMain. It is registered only between onResume and
     * onPause, so only resumed instances react.
     */
    private class ActionReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(logTag, "super " + getActivityName() + " receive broadcast action: " + action);
            if (action.equals("BROADCAST_ACTION_FINISH_ACTIVITY"))
                BaseActivity.this.finish();
            else if (action.equals("BROADCAST_ACTION_CONNECT_SUCCESS"))
                BaseActivity.this.onConnectSuccess();
            else if (action.equals("BROADCAST_ACTION_LAUNCH_MAIN"))
                BaseActivity.this.launchMainIfNotActive();
        }
    }

    /**
     * Zero-length array used only as a monitor; every access to the shared activityStack
     * synchronizes on it.
     */
    private static final byte[] activityLock = new byte[0];
    /**
     * Live BaseActivity instances in creation order: added in onCreate, removed in onDestroy,
     * emptied by finishAllActivities.
     */
    private static List activityStack = new ArrayList();

    protected MaApplication app;
    protected SharedPreferences prefs;
    private ActionReceiver actionReceiver;
    protected String logTag = "BaseActivity";
    private int lifecycleState;
    /**
     * Language selection seen at onCreate or at the last detected change, so onResume can tell
     * that it moved while this activity was not in front.
     */
    private int languageIndex;

    /**
     * Finishes only the first instance in creation order whose simple class name equals
     * activityName, so with two instances of one class the newer stays; no match does nothing.
     */
    public static void finishActivityByName(String activityName) {
        synchronized (activityLock) {
            Iterator iterator = activityStack.iterator();
            do {
                if (!iterator.hasNext())
                    break;
                Activity activity = (Activity) iterator.next();
                if (activityName.equals(activity.getClass().getSimpleName())) {
                    Log.i("---", "finishActivity: " + activityName);
                    activity.finish();
                    break;
                }
            } while (true);
        }
    }

    /**
     * Logs and skips any instance whose finish throws so the rest still finish, then empties the
     * list; each later onDestroy removes an element already gone, which changes nothing.
     */
    public static void finishAllActivities() {
        synchronized (activityLock) {
            try {
                Log.i("BaseActivity", "finishAllActivity()");
                Iterator iterator = activityStack.iterator();
                while (iterator.hasNext()) {
                    Activity activity = (Activity) iterator.next();
                    try {
                        activity.finish();
                    } catch (Throwable e) {
                        Log.e("BaseActivity", (new StringBuilder()).append("finish activity[").append(activity).append("]")
                                .toString(), e);
                    }
                }
                activityStack.clear();
            } catch (Throwable e) {
                Log.e("BaseActivity", "finish all activity]", e);
            }
        }
    }

    private String getActivityName() {
        return getClass().getSimpleName();
    }

    protected void pushActivity(Activity activity) {
        synchronized (activityLock) {
            try {
                activityStack.add(activity);
            } catch (Exception e) {
                Log.e(logTag, (new StringBuilder()).append("activityStack add[").append(activity).append("]:").toString(), e);
            }
        }
    }

    protected void popActivity(Activity activity) {
        synchronized (activityLock) {
            try {
                activityStack.remove(activity);
            } catch (Exception e) {
                Log.e(logTag, (new StringBuilder()).append("activityStack remove[").append(activity).append("]:")
                        .toString(), e);
            }
        }
    }

    /**
     * Called from onResume after languageIndex is updated to a new selection, so subclasses can
     * reload their text.
     */
    protected abstract void onLanguageChanged();

    public void onConnectSuccess() {
    }

    public int getLifecycleState() {
        return lifecycleState;
    }

    /**
     * Compares the simple class name, so ActivityMain ignores the request. REORDER_TO_FRONT brings
     * an existing ActivityMain in the task forward instead of stacking a new one, then this
     * activity finishes.
     */
    public void launchMainIfNotActive() {
        if (!getActivityName().equals("ActivityMain")) {
            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }

    public void setFullScreenContentView(int layout) {
        // The window feature must be requested before content is set or Android throws, so
        // setContentView comes last; FLAG_FULLSCREEN as both mask and value turns the flag on.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.setContentView(layout);
    }

    public void setContentViewRaw(int layout) {
        super.setContentView(layout);
    }

    public void setNoTitleContentView(int layout) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(layout);
    }

    /**
     * Without the camera permission on API 23 or later (0 is PERMISSION_GRANTED) it only requests
     * it with code 1; onRequestPermissionsResult calls back here on a grant, and the scanner
     * starts on that second pass.
     */
    public void openCaptureScanner(boolean isRead) {
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0)
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.CAMERA"}, 1);
        else {
            Intent it = new Intent(getBaseContext(), CaptureActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("NEED_BEEP", true);
            bundle.putBoolean("NEED_VIBRATION", true);
            bundle.putBoolean("NEED_EXPOSURE", false);
            bundle.putByte("FLASHLIGHT_MODE", (byte) 0);
            bundle.putByte("ORIENTATION_MODE", (byte) 0);
            it.putExtra("SETTING_BUNDLE", bundle);
            startActivity(it);
        }
    }

    /**
     * Runs before onCreate, so every resource lookup of the activity goes through the context
     * LanguageUtil.wrapContext returns.
     */
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LanguageUtil.wrapContext(context));
    }

    public void finish() {
        Log.i(logTag, "super " + getActivityName() + " finish()");
        super.finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTag = getActivityName();
        lifecycleState = STATE_CREATED;
        Log.i(logTag, "super " + getActivityName() + "(" + this + ") onCreate(). Task id " + getTaskId());
        this.app = (MaApplication) getApplication();
        this.prefs = this.app.getPrefs();
        this.languageIndex = LanguageSettings.getInstance(this).getLanguageSelect();
        pushActivity(this);
    }

    protected void onDestroy() {
        Log.i(logTag, "super " + getActivityName() + "(" + this + ") onDestroy(). Task id " + getTaskId());
        super.onDestroy();
        lifecycleState = STATE_DESTROYED;
        popActivity(this);
    }

    protected void onPause() {
        Log.i(logTag, "super " + getActivityName() + "(" + this + ") onPause()");
        super.onPause();
        lifecycleState = STATE_PAUSED;
        // Unregistering a receiver that was never registered throws; the exception is swallowed so
        // onPause always completes.
        try {
            unregisterReceiver(this.actionReceiver);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the one openCaptureScanner uses; a denial, or an empty result as on a
        // cancelled request, shows the error toast.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCaptureScanner(false);
            } else {
                Toast.makeText(this, getText(R.string.error_msg_for_qrcode), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        lifecycleState = STATE_RESTARTED;
    }

    protected void onResume() {
        super.onResume();
        lifecycleState = STATE_RESUMED;
        Log.i(logTag, "super " + getActivityName() + "(" + this + ") onResume(). Task id " + getTaskId());
        // A fresh receiver each resume, paired with the unregister in onPause, so broadcasts reach
        // only the foreground activity.
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_ACTION_FINISH_ACTIVITY");
        filter.addAction("BROADCAST_ACTION_CONNECT_SUCCESS");
        filter.addAction("BROADCAST_ACTION_LAUNCH_MAIN");

        // Only this app's own broadcasts are taken: not exported from API 33, and below it only
        // senders holding the app's signature permission.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(actionReceiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(actionReceiver, filter, MaApplication.APP_BROADCAST_PERMISSION, null);

        // Catches a selection changed elsewhere while this activity was paused; the index is
        // updated first so the next resume does not repeat the refresh.
        if (languageIndex != LanguageSettings.getInstance(this).getLanguageSelect()) {
            Log.i(logTag, "current language changed, need refresh interface.");
            languageIndex = LanguageSettings.getInstance(this).getLanguageSelect();
            onLanguageChanged();
        }
    }

    protected void onStart() {
        super.onStart();
        lifecycleState = STATE_STARTED;
    }

    protected void onStop() {
        super.onStop();
        lifecycleState = STATE_STOPPED;
    }

    public void setContentViewFullScreen(View view) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.setContentView(view);
    }
}
