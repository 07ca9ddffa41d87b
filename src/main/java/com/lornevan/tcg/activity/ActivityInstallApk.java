/*
 * Launches the system package installer for an APK path taken from the starting intent, checks
 * afterwards whether that package was installed, and reports progress and results as JSON through
 * the application's sendMessage with numeric message types. The static state is shared by every
 * instance. startedFlags drops repeated launches that carry the same start flag, which
 * nextFlagCount hands out. pendingInstalls maps package name to ApkInfo for installs in progress
 * and is guarded by locking the map. Per screen, the steps run in order: onCreate registers the
 * flag; the first onResume posts a handler message that asks for storage permission or calls
 * installApk; installApk starts the installer and records the pending entry; the next onResume
 * runs checkInstall and finishes.
 */
package com.lornevan.tcg.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lornevan.tcg.h.ApkInfo;
import app.control.ControlSocketServer;
import com.lornevan.tcg.root.AppConfig;
import com.lornevan.tcg.root.MaApplication;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInstallApk extends BaseActivity {
    private String apkPath;

    /**
     * Set only after the installer activity has been started, so the following resume is taken as
     * the return from the installer.
     */
    private boolean installStarted = false;
    private boolean firstResume = true;
    /**
     * Cycles from 1 to 5; nextFlagCount wraps it and clears startedFlags.
     */
    private static int flagCount = 0;

    private Handler handler;

    /**
     * Holds the flags of screens already created; a second onCreate with a flag already in the set
     * finishes at once.
     */
    private static Set<Integer> startedFlags = new HashSet<>();
    /**
     * Keyed by package name, so adding an ApkInfo for a package already present replaces the
     * earlier entry.
     */
    private static Map<String, ApkInfo> pendingInstalls = new HashMap<>();

    /**
     * checkInstall holds this lock so that only one result check runs at a time.
     */
    public static byte[] installLock = {0};
    /**
     * notifyWaiters wakes every thread waiting on this lock.
     */
    public static final byte[] waitLock = {0};

    public static ApkInfo removePending(String packageName) {
        synchronized (pendingInstalls) {
            if (packageName == null) {
                return null;
            }
            return pendingInstalls.remove(packageName);
        }
    }

    /**
     * Sends nothing unless the control socket is connected. It then posts a task that sends
     * message type 121 with the package name; failures are only logged.
     */
    public static void removeInstallFromRemote(final MaApplication maApplication, final String packageName) {
        if (ControlSocketServer.getInstance(maApplication).isConnected()) {
            MaApplication.postTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("packageName", packageName);
                        maApplication.sendMessage(
                                121,
                                jo.toString());
                    } catch (Exception e) {
                        Log.e("ActivityInstallApk", "removeInstallApkFromRemoteThread:", e);
                    }
                }
            });
        }
    }

    /**
     * Sends at once on the calling thread as message type 1140. Result codes used in this file: 0
     * means the installed version matches, -1 means it is installed with another version code, -2
     * means launching the installer threw, -3 means permission was refused.
     */
    public static void sendInstallResult(
            MaApplication maApplication, String filePath, int result, String msg) {
        try {
            Log.i("ActivityInstallApk", "install result: " + result + ", msg " + msg);
            JSONObject jo = new JSONObject();
            jo.put("result", result);
            jo.put("message", msg);
            jo.put("apkFilePath", filePath);
            maApplication.sendMessage(1140,
                    jo.toString());
        } catch (JSONException e) {
            Log.e("ActivityInstallApk", "sendResult:", e);
        }
    }

    /**
     * Sends message type 119 with loop set to true, from a posted task and only while the control
     * socket is connected; a null apk sends nothing.
     */
    public static void startInstallCheckLoop(
            final MaApplication maApplication, final ApkInfo apk) {
        if (ControlSocketServer.getInstance(maApplication).isConnected()) {
            MaApplication.postTask(new Runnable() {
                @Override
                public void run() {
                    if (apk != null) {
                        try {
                            JSONObject jo = new JSONObject();
                            jo.put("filePath", apk.getFilePath());
                            jo.put("name", apk.getName());
                            jo.put("versionName", apk.getVersionName());
                            jo.put("versionCode", apk.getVersionCode());
                            jo.put("packageName", apk.getPackageName());
                            jo.put("loop", true);
                            maApplication.sendMessage(
                                    119,
                                    jo.toString());
                        } catch (Exception e) {
                            Log.e("ActivityInstallApk", "useThreadCheckInstalling:", e);
                        }
                    }
                }
            });
        }
    }

    public static void addPending(ApkInfo apkInfo) {
        synchronized (pendingInstalls) {
            if (apkInfo != null) {
                pendingInstalls.put(apkInfo.getPackageName(), apkInfo);
            }
        }
    }

    /**
     * Check install succeeded or failed.
     */
    private void checkInstall(ApkInfo apkInfo) {
        // Nothing happens unless the package is still pending. For example, with a pending
        // versionCode of 12, an installed 12 reports 0 and an installed 11 reports -1. The remote
        // check is cancelled and the entry is dropped by file path.
        synchronized (installLock) {
            Log.i(logTag, "checkInstall: " + apkInfo);
            if (apkInfo != null && findByPackageName(apkInfo.getPackageName()) != null) {
                boolean failed = false;
                int resultCode = -1;
                try {
                    PackageManager pm = getPackageManager();
                    PackageInfo info = pm.getPackageInfo(apkInfo.getPackageName(), 0);
                    if(info != null) {
                        if(info.versionCode == apkInfo.getVersionCode()) {
                            resultCode = 0;
                        }
                    }
                } catch (Exception e) {
                    failed = true;
                    if (AppConfig.DEBUG) {
                        Log.e(logTag, "check " + apkInfo.getPackageName() + " install:", e);
                    }
                }
                if (!failed) { // install finished
                    ActivityInstallApk.removeInstallFromRemote(app, apkInfo.getPackageName());
                    ActivityInstallApk.sendInstallResult(app, apkPath, resultCode, "");
                    removeByFilePath(apkPath);
                } else {
                    // When the package is not found, message 119 goes out again with loop set to
                    // false, and the pending entry is kept.
                    MaApplication.postTask(new Runnable() {
                        @Override
                        public void run() {
                            if (apkInfo != null) {
                                try {
                                    JSONObject jo = new JSONObject();
                                    jo.put("filePath", apkInfo.getFilePath());
                                    jo.put("name", apkInfo.getName());
                                    jo.put("versionName", apkInfo.getVersionName());
                                    jo.put("versionCode", apkInfo.getVersionCode());
                                    jo.put("packageName", apkInfo.getPackageName());
                                    jo.put("loop", false);
                                    app.sendMessage(
                                            119,
                                            jo.toString());
                                } catch (Exception e) {
                                    Log.e("ActivityInstallApk", "useThreadCheckInstalling:", e);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Successive calls return 1, 2, 3, 4, 5. The sixth call sees 5, clears startedFlags and
     * returns 1 again, so flag 1 no longer blocks a new screen.
     */
    public static int nextFlagCount() {
        synchronized (startedFlags) {
            if (flagCount == 5) {
                flagCount = 0;
                startedFlags.clear();
            }
            return ++flagCount;
        }
    }

    /**
     * Linear scan that returns the first entry whose path equals filePath; a null path returns
     * null.
     */
    public static ApkInfo findByFilePath(String filePath) {
        synchronized (pendingInstalls) {
            if (filePath == null) {
                return null;
            }
            for (ApkInfo apkInfo : pendingInstalls.values()) {
                if (apkInfo.getFilePath().equals(filePath)) {
                    return apkInfo;
                }
            }
            return null;
        }
    }

    public static ApkInfo findByPackageName(String packageName) {
        synchronized (pendingInstalls) {
            if (packageName == null) {
                return null;
            }
            return pendingInstalls.get(packageName);
        }
    }

    /**
     * True if onCreate registered this flag since the set was last cleared.
     */
    public static boolean isFlagStarted(int flag) {
        return startedFlags.contains(flag);
    }

    public static void notifyWaiters() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    /**
     * Removes and returns only the first entry whose file path matches; the map is keyed by
     * package name, so the removal goes through that key.
     */
    public static ApkInfo removeByFilePath(String filePath) {
        synchronized (pendingInstalls) {
            if (filePath == null) {
                return null;
            }
            for (ApkInfo apkInfo : pendingInstalls.values()) {
                if (apkInfo.getFilePath().equals(filePath)) {
                    return pendingInstalls.remove(apkInfo.getPackageName());
                }
            }
            return null;
        }
    }

    @Override
    protected void onLanguageChanged() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is missing the flag is 0, so all such launches share one slot and only
        // the first runs until the set is cleared.
        int flag = getIntent().getIntExtra("KEY_ACTIVITY_START_FLAG", 0);
        apkPath = getIntent().getStringExtra("KEY_APK_PATH");
        Log.e(logTag, "flag=" + flag + ", filePath=" + apkPath);
        synchronized (startedFlags) {
            try {
                if (startedFlags.contains(flag)) {
                    Log.e(logTag, "activity is started with flag " + flag);
                    finish();
                    return;
                } else {
                    startedFlags.add(flag);
                }
            } catch(Exception e) {
                // On any failure the set is cleared and only the current flag stays registered.
                Log.e(logTag, "queueFlagActivityStarted is full and clear.");
                startedFlags.clear();
                startedFlags.add(flag);
            }
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Built in onCreate, so it handles messages on the main thread. Message 1 asks for storage
        // permission with request code 10; message 2 runs installApk.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        if (Build.VERSION.SDK_INT >= 23) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                        }
                        break;
                    case 2:
                        installApk(apkPath);
                        break;
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A queued permission request or install must not run for a closed screen.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        // The pending entry for this path is dropped whether or not the install completed.
        removeByFilePath(apkPath);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes this screen directly, with no result sent.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Built only for the log line; each permission is followed by a comma.
        String permInfo = "";
        if (permissions != null) {
            for (String s : permissions) {
                permInfo += s + ",";
            }
        }
        Log.i(logTag, "onRequestPermissionsResult: requestCode " + requestCode + ", permissions " + permInfo + " result " + (grantResults.length > 0 ? grantResults[0] : -111));
        // Code 10 is the request made by handler message 1. If granted, the install runs after one
        // second. If refused, result -3 is sent and the screen closes.
        if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                handler.sendEmptyMessageDelayed(2, 1000);
            } else {
                Toast.makeText(getApplicationContext(), "Failed to install application without permission!",
                        Toast.LENGTH_LONG).show();
                ActivityInstallApk.sendInstallResult(app, apkPath, -3, "no permission");
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume only schedules work 100 ms later. Later resumes act only once the
        // installer has been started.
        if (firstResume) {
            firstResume = false;
            if (Build.VERSION.SDK_INT >= 23) {
                int mRequest = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (mRequest != PackageManager.PERMISSION_GRANTED) {
                    handler.sendEmptyMessageDelayed(1, 100);
                } else {
                    handler.sendEmptyMessageDelayed(2, 100);
                }
            } else {
                handler.sendEmptyMessageDelayed(2, 100);
            }
        } else {
            if (installStarted) {
                ApkInfo apkInfo = findByFilePath(apkPath);
                this.checkInstall(apkInfo);
                finish();
            }
        }
    }

    public void installApk(String apkPath) {
        try {
            if (apkPath == null) {
                Log.e(logTag, "#installApk: apkPath is null!");
                finish();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK puts the installer activity in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            File file = new File(apkPath);
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= 24) {
                // From API 24 a file URI cannot be handed to another app, so a content URI is
                // built. Its authority, package name plus ".fileProvider", must match a
                // FileProvider declared in the manifest.
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                PackageManager pm = this.getPackageManager();
                List<ResolveInfo> resInfoList = pm
                        .queryIntentActivities(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive"), PackageManager.MATCH_DEFAULT_ONLY);

                // Read access to the URI is granted to every activity that can install the APK.
                for (ResolveInfo ri : resInfoList) {
                    this.grantUriPermission(ri.activityInfo.packageName, uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

            } else {
                // Below API 24 a plain file URI is accepted.
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            Log.i(logTag, "start system activity to install apk:  " + apkPath);

            this.startActivity(intent);
            // Set right after the launch so the resume that follows the installer runs
            // checkInstall.
            installStarted = true;
            PackageManager pm = getPackageManager();
            // If the archive cannot be parsed, pi is null, and the next line ends in the catch
            // below, which reports -2.
            PackageInfo pi = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            ApkInfo apkInfo = new ApkInfo(apkPath, "", pi.versionName, pi.versionCode, pi.packageName);
            // The loop check goes out from a posted task; the pending entry is added on this
            // thread.
            ActivityInstallApk.startInstallCheckLoop(app, apkInfo);
            ActivityInstallApk.addPending(apkInfo);
        } catch (Exception e) {
            Log.e(logTag, "install apk " + apkPath, e);
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            // The screen closes before result -2 is sent with the exception message.
            finish();
            ActivityInstallApk.sendInstallResult(app, apkPath, -2, e.getMessage());
        }
    }
}
