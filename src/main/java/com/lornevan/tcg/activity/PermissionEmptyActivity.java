/*
 * Runs the runtime permission, all-files access and screen-capture prompts for the app from inside
 * a short-lived activity, and passes each result on to the code that is waiting for it. The static
 * request methods record the request code and a timestamp in the shared requestVec under
 * lastRequestLock, so a repeat within ten seconds is dropped. They then start this activity with
 * the code in the "permission_request" extra. If onCreate has not set the matching requesting flag
 * after 500 ms, they start it again with a shell "am start" command. The result callbacks hand the
 * outcome to ServiceProjection, ProjectionServerConnection, AudioRecorderThread or waiters on
 * resultLock, then remove the list entry and finish.
 */
package com.lornevan.tcg.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.audiorecord.AudioRecorderThread;
import app.command.CommandSender;
import app.overlay.FloatWindowManager;
import app.projection.ProjectionServerConnection;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.dialog.DialogRequestFloatPermission;
import com.lornevan.tcg.root.MaApplication;
import com.lornevan.tcg.service.ServiceProjection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Every instance handles exactly one request code, and the static members coordinate between the
 * callers and whichever instance is currently showing a prompt.
 */
public class PermissionEmptyActivity extends BaseActivity {

    private static final String logTag = "PermissionEmptyActivity";

    /**
     * updateRequestList checks only for TYPE_SET, so any other value, TYPE_REMOVE included, takes
     * the removal branch.
     */
    private static final int	TYPE_SET			= 1;						/** TYPE_SET	        Type set value for insert value*/
    private static final int	TYPE_REMOVE			= 0;						/** TYPE_REMOVE	        Type set value for remove value*/

    /**
     * Codes 201 to 204 travel in the "permission_request" extra. 201 and 202 are also passed to
     * requestPermissions, so they come back in onRequestPermissionsResult. 204 comes back in
     * onActivityResult. The projection prompt is started with projection_request_code instead of
     * 203.
     */
    private static final int	PERMISSION_REQUEST_CODE_AUDIO = 201;				/** PERMISSION_REQUEST_CODE_AUDIO permission request code*/
    private static final int	PERMISSION_REQUEST_CODE_STORAGE = 202;			/** PERMISSION_REQUEST_CODE_STORAGE permission request code*/
    private static final int	PERMISSION_REQUEST_CODE_PROJECTION = 203;		    /** PERMISSION_REQUEST_CODE_PROJECTION permission request code*/
    private static final int	PERMISSION_REQUEST_CODE_MANAGE_ALL_FILES_ACCESS	= 204;
    private static byte[]			        resultMonitor	    = {0};
    private static byte[]			        lastRequestLock	    = {0};		/** lastRequestLock	    Lock to control last request list*/
    /**
     * Waiters must synchronize on the object returned by getResultLock and call wait on it. When
     * they wake, they should re-check the permission, because notifyResultWaiters runs whether it
     * was granted or denied.
     */
    private static byte[]			        resultLock	        = {0};		/** resultLock	        Monitor notified when the storage permission result arrives*/
    /**
     * Each flag is set false by its static request method just before the launch and set true by
     * onCreate. The 500 ms check reads it to learn whether the activity really started, and
     * isRequestActive reads it to reject a second instance.
     */
    public static boolean	audioRequesting	= false;
    public static boolean				storageRequesting		= false;
    public static boolean				projectionRequesting	= false;
    public static boolean manageFilesRequesting = false;

    /**
     * Each element is a Map holding "request_key" (the code as a String) and "request_time"
     * (System.currentTimeMillis() as a String). The Vector is created on the first TYPE_SET and
     * set back to null by clearRequestList.
     */
    private static Vector		requestVec			= null;					// vector for record request permission;
    /**
     * Holds the code this instance is serving, or -1 for none. The result callbacks and onDestroy
     * use it to remove the matching list entry.
     */
    int	currentRequestCode	= -1;

    /**
     * The requestCode passed in becomes the startActivityForResult code for the capture prompt, so
     * it must be 1, 2 or 3 to reach a case in onActivityResult. FLAG_ACTIVITY_NEW_TASK is needed
     * because the context may be the application rather than an activity.
     */
    public static void requestProjectionPermission(final Context context, final int requestCode)
    {
        synchronized (lastRequestLock)
        {
            // check request list to make sure not repeat permission request.
            boolean duplicate = isRecentRequest(PERMISSION_REQUEST_CODE_PROJECTION);
            if (duplicate)
            {
                Log.e(logTag, "Duplicate requesting \"PERMISSION_REQUEST_CODE_PROJECTION\" permission.");
                return;
            }

            Log.i(logTag, "start new activity to request \"PERMISSION_REQUEST_CODE_PROJECTION\" permission.");
            // The code is recorded before the launch so that a concurrent call inside the
            // ten-second window is rejected. The flag is reset so that only the new instance's
            // onCreate can turn it true before the delayed check.
            updateRequestList(PermissionEmptyActivity.TYPE_SET, PERMISSION_REQUEST_CODE_PROJECTION);
            PermissionEmptyActivity.setProjectionRequesting(false);

            Intent intent = new Intent(context, PermissionEmptyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("permission_request", PermissionEmptyActivity.PERMISSION_REQUEST_CODE_PROJECTION);
            intent.putExtra("projection_request_code", requestCode);
            context.startActivity(intent);

            // After 500 ms on the main thread, a flag that is still false means onCreate never
            // ran. In that case the start is retried through MaApplication.sendCommand on a posted
            // task.
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable run = new Runnable()
            {
                public void run()
                {
                    if (!PermissionEmptyActivity.isProjectionRequesting())
                    {
                        MaApplication.postTask(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    Log.i(logTag, "start activity with shell command.");
                                    // The --ei options carry the same two integer extras as the
                                    // Intent, so onCreate reads a shell-started instance exactly
                                    // as it reads a normal one.
                                    MaApplication.sendCommand(3, 24, false, 3000L, "am start -n " + context.getPackageName() + "/" + context.getPackageName() + ".activity.PermissionEmptyActivity --ei "
                                            + "permission_request" + " " + PermissionEmptyActivity.PERMISSION_REQUEST_CODE_PROJECTION + " --ei projection_request_code " + requestCode);
                                }
                                catch (Exception e)
                                {
                                    Log.e(logTag, "requestProjectionPermissionOutside:", e);
                                    // Dropping the entry after a failed shell start lets the next
                                    // call go through at once, instead of being treated as a
                                    // duplicate for ten seconds.
                                    PermissionEmptyActivity.updateRequestList(PermissionEmptyActivity.TYPE_REMOVE, PermissionEmptyActivity.PERMISSION_REQUEST_CODE_PROJECTION);
                                }
                            }
                        });
                    }

                }
            };
            handler.postDelayed(run, 500);

        }
    }

    /**
     * Works like requestProjectionPermission, using code 201 and no projection_request_code extra.
     */
    public static void requestAudioPermission(final Context context)
    {
        synchronized (lastRequestLock)
        {
            // check request list to make sure not repeat permission request.
            boolean duplicate = isRecentRequest(PERMISSION_REQUEST_CODE_AUDIO);
            if (duplicate)
            {
                Log.w(logTag, "Duplicate requesting \"PERMISSION_REQUEST_CODE_AUDIO\" permission.");
                return;
            }

            Log.i(logTag, "start new activity to request \"PERMISSION_REQUEST_CODE_AUDIO\" permission.");
            updateRequestList(PermissionEmptyActivity.TYPE_SET, PERMISSION_REQUEST_CODE_AUDIO);
            PermissionEmptyActivity.setAudioRequesting(false);

            Intent intent = new Intent(context, PermissionEmptyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("permission_request", PermissionEmptyActivity.PERMISSION_REQUEST_CODE_AUDIO);
            context.startActivity(intent);

            Handler handler = new Handler(Looper.getMainLooper());
            Runnable run = new Runnable()
            {
                public void run()
                {
                    if (!PermissionEmptyActivity.isAudioRequesting())
                    {
                        MaApplication.postTask(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    Log.i(logTag, "start activity with shell command.");
                                    MaApplication.sendCommand(3, 24, false, 3000L, "am start -n " + context.getPackageName() + "/" + context.getPackageName() + ".activity.PermissionEmptyActivity --ei "
                                            + "permission_request" + " " + PermissionEmptyActivity.PERMISSION_REQUEST_CODE_AUDIO);
                                }
                                catch (Exception e)
                                {
                                    Log.e(logTag, "requestAudioPermissionOutside:", e);
                                    PermissionEmptyActivity.updateRequestList(PermissionEmptyActivity.TYPE_REMOVE, PermissionEmptyActivity.PERMISSION_REQUEST_CODE_AUDIO);
                                }
                            }
                        });
                    }

                }
            };
            handler.postDelayed(run, 500);

        }
    }

    /**
     * Works like requestAudioPermission, using code 202. Callers that need the outcome wait on
     * getResultLock.
     */
    public static void requestStoragePermission(final Context context)
    {
        synchronized (lastRequestLock)
        {
            // check request list to make sure not repeat permission request.
            boolean duplicate = isRecentRequest(PERMISSION_REQUEST_CODE_STORAGE);
            if (duplicate)
            {
                Log.w(logTag, "Duplicate requesting \"Storage\" permission.");
                return;
            }
            Log.i(logTag, "start new activity to request \"Storage\" permission.");
            updateRequestList(PermissionEmptyActivity.TYPE_SET, PERMISSION_REQUEST_CODE_STORAGE);
            PermissionEmptyActivity.setStorageRequesting(false);
            Intent intent = new Intent(context, PermissionEmptyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("permission_request", PermissionEmptyActivity.PERMISSION_REQUEST_CODE_STORAGE);
            context.startActivity(intent);

            Handler handler = new Handler(Looper.getMainLooper());
            Runnable run = new Runnable()
            {
                public void run()
                {
                    if (!PermissionEmptyActivity.isStorageRequesting())
                    {
                        MaApplication.postTask(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    Log.i(logTag, "start activity with shell command.");
                                    MaApplication.sendCommand(3, 24, false, 3000L, "am start -n " + context.getPackageName() + "/" + context.getPackageName() + ".activity.PermissionEmptyActivity --ei "
                                            + "permission_request" + " " + PermissionEmptyActivity.PERMISSION_REQUEST_CODE_STORAGE);
                                }
                                catch (Exception e)
                                {
                                    Log.e(logTag, "requestAudioPermissionOutside:", e);
                                    PermissionEmptyActivity.updateRequestList(PermissionEmptyActivity.TYPE_REMOVE, PermissionEmptyActivity.PERMISSION_REQUEST_CODE_STORAGE);
                                }
                            }
                        });
                    }

                }
            };
            handler.postDelayed(run, 500);
        }
    }

    public static boolean isAudioRequesting()
    {
        return audioRequesting;
    }

    public static boolean isManageFilesRequesting() { return manageFilesRequesting;}

    public static boolean isProjectionRequesting()
    {
        return projectionRequesting;
    }

    public static boolean isStorageRequesting()
    {
        return storageRequesting;
    }

    public static void setAudioRequesting(boolean value)
    {
        audioRequesting = value;
    }

    public static void setManageFilesRequesting(boolean value) { manageFilesRequesting = value;}

    public static void setProjectionRequesting(boolean value)
    {
        projectionRequesting = value;
    }

    public static void setStorageRequesting(boolean value)
    {
        storageRequesting = value;
    }

    /**
     * Wakes every thread blocked in wait on resultLock. The lock must be held while notifyAll is
     * called, or it throws IllegalMonitorStateException.
     */
    public static void notifyResultWaiters()
    {
        synchronized (resultLock)
        {
            resultLock.notifyAll();
        }
    }

    public static byte[] getResultLock()
    {
        return resultLock;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(logTag, "onActivityResult: requestCode " + requestCode + ", resultCode " + resultCode + ".");

        // Cases 1, 2 and 3 are the screen-capture codes that came in through
        // projection_request_code, whose default is 3. Case 204 is the return from the all-files
        // settings screen.
        switch (requestCode)
        {
            case 2:
            case 3:
                // Undoes the setProjectionRequestRunning(true) made in onCreate before the capture prompt.
                app.setProjectionRequestRunning(false);
                ProjectionServerConnection connection = ProjectionServerConnection.getInstance(app);
                // When the projection connection is no longer enabled, the result is logged and
                // discarded. The list cleanup below still runs.
                if (connection.isProjectionEnabled())
                {
                    // On cancel the prompt is requested again after 500 ms. By then the cleanup at
                    // the end of this method has removed code 203 from the list, so
                    // isRecentRequest does not block the retry.
                    if (resultCode == Activity.RESULT_CANCELED)
                    {
                        Handler handler = new Handler(Looper.getMainLooper());

                        Runnable runnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                requestProjectionPermission(app, requestCode);

                            }
                        };

                        handler.postDelayed(runnable, 500);
                    }
                    else
                    {
                        int sdkVersion = Build.VERSION.SDK_INT;

                        // On Android 10 and later the capture token is handed to
                        // ServiceProjection, started as a foreground service, because media
                        // projection must run in one there. On older versions the connection
                        // consumes it directly and the audio thread is woken.
                        if(sdkVersion >= Build.VERSION_CODES.Q)
                        {
                            Intent intent = new Intent(this, ServiceProjection.class);
                            intent.putExtra("requestCode", requestCode);
                            intent.putExtra("resultCode", resultCode);
                            intent.putExtra("data", data);
                            startForegroundService(intent);
                            Log.i(logTag, "startForegroundService.");
                        }
                        else
                        {
                            connection.onActivityResult(requestCode, resultCode, data);
                            AudioRecorderThread.notifyProjectionPermission();
                        }

                        int connMode = app.getConnectedMode();
                        // For connected modes 7 and 8 the pop view is shown. On Android 6 and
                        // later it is shown only once overlay drawing is allowed; otherwise
                        // DialogRequestFloatPermission is opened to ask for it.
                        if (connMode == 7 || connMode == 8)
                        {
                            if (sdkVersion >= Build.VERSION_CODES.M && !FloatWindowManager.canDrawOverlay(app))
                            {
                                Intent intent = new Intent(getApplicationContext(), DialogRequestFloatPermission.class);
                                startActivity(intent);
                            }
                            else
                            {
                                if (FloatWindowManager.canDrawOverlay(app))
                                    CommandSender.showPopView(app);
                            }
                        }
                    }
                }
                else
                    Log.i(logTag, "screen disconnect, sso discard request.");
                break;
            // Unlike cases 2 and 3, this case has no connection check and no retry on cancel. A
            // cancel shows a toast, and AudioRecorderThread is notified whichever way the user
            // answered.
            case 1:
                app.setProjectionRequestRunning(false);
                if (resultCode == Activity.RESULT_CANCELED)
                {
                    //user cancels projection
                    Toast.makeText(this, "Failed to obtain screen capture permission!",
                            Toast.LENGTH_LONG).show();
                    //Notify the audio recording thread
                    AudioRecorderThread.notifyProjectionPermission();
                }
                else
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        Intent intent = new Intent(this, ServiceProjection.class);
                        intent.putExtra("requestCode", requestCode);
                        intent.putExtra("resultCode", resultCode);
                        intent.putExtra("data", data);
                        startForegroundService(intent);
                    }
                    else
                    {
                        // Before Android 10 this case uses initMediaProjection, not
                        // connection.onActivityResult as cases 2 and 3 do.
                        ProjectionServerConnection.getInstance(app).initMediaProjection(app, resultCode, data);
                        AudioRecorderThread.notifyProjectionPermission();
                    }

                }
                break;
            case PERMISSION_REQUEST_CODE_MANAGE_ALL_FILES_ACCESS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    Environment.isExternalStorageManager();
                }
                break;
        }

        /**
         * remove the requestCode from the list before the activity finishes.
         */
        synchronized (lastRequestLock)
        {
            // Setting currentRequestCode to -1 makes onDestroy skip a second removal and just log
            // the remaining list. Cases 1 to 3 have already cleared the projection-running flag
            // themselves.
            updateRequestList(PermissionEmptyActivity.TYPE_REMOVE, currentRequestCode);
            currentRequestCode = -1;
            finish();
        }
    }

    /**
     * processRequestPermission
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The portrait lock is skipped only on API 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        synchronized (lastRequestLock)
        {
            int keyRequestCode = getIntent().getIntExtra("permission_request", -1);
            // check whether request code is already under requesting
            boolean duplicate = isRequestActive(keyRequestCode);
            if (duplicate)
            {
                Log.i(logTag, "Duplicate request code: " + keyRequestCode);
                finish();
                return;
            }
            // requestWindowFeature must run before any content view is set, or the platform
            // throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            currentRequestCode = keyRequestCode;
            if (currentRequestCode != -1)
            {
                switch (currentRequestCode)
                {
                    case PERMISSION_REQUEST_CODE_PROJECTION:
                        // The value read here becomes the result code in onActivityResult. A
                        // missing extra falls back to 3, which goes through the connection-checked
                        // branch.
                        int projectionRequestCode = getIntent().getIntExtra("projection_request_code", 3);
                        Log.i(logTag, "request \"PERMISSION_REQUEST_CODE_PROJECTION\". " + projectionRequestCode);
                        setProjectionRequesting(true);
                        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        // This flag on the application is cleared in onActivityResult cases 1 to
                        // 3, or in onDestroy if no result arrives.
                        app.setProjectionRequestRunning(true);
                        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), projectionRequestCode);
                        break;
                    case PERMISSION_REQUEST_CODE_AUDIO:
                        Log.i(logTag, "request \"PERMISSION_REQUEST_CODE_AUDIO\".");
                        setAudioRequesting(true);
                        requestAudioRuntimePermission();
                        break;
                    case PERMISSION_REQUEST_CODE_STORAGE:
                        Log.i(logTag, "request \"PERMISSION_REQUEST_CODE_STORAGE\".");
                        setStorageRequesting(true);
                        requestStorageRuntimePermission();
                        break;
                    case PERMISSION_REQUEST_CODE_MANAGE_ALL_FILES_ACCESS:
                        Log.i(logTag, "request \"PERMISSION_REQUEST_CODE_MANAGE_ALL_FILES_ACCESS\".");
                        setManageFilesRequesting(true);
                        requestManageAllFilesPermission();
                        break;
                    default:
                        Log.e(logTag, "Unknown permission request code: " + currentRequestCode);
                        break;
                }
            }
            else
            {
                // An intent without the extra leaves currentRequestCode at -1, so nothing is
                // removed from the list.
                Log.e(logTag, "keyRequestCode: -1.");
                finish();
            }
        }

    }

    /**
     * On Android 11 and later, without all-files access, this opens the settings screen, and the
     * answer returns as code 204. Otherwise the activity finishes with no callback, and onDestroy
     * removes the entry.
     */
    private void requestManageAllFilesPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager())
        {
            Log.i(logTag, "requestManageAllFillAccessPermission");
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            this.startActivityForResult(intent, PERMISSION_REQUEST_CODE_MANAGE_ALL_FILES_ACCESS);
        }
        else
        {
            finish();
        }
    }

    /**
     * Covers the exits that get no result callback, such as a permission that was already granted,
     * a pre-Android-6 device or a dismissed activity. Here the entry is removed and, for
     * projection, the running flag is cleared.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        synchronized (lastRequestLock)
        {
            if (currentRequestCode != -1)
            {
                updateRequestList(PermissionEmptyActivity.TYPE_REMOVE, currentRequestCode);
                if (currentRequestCode == PERMISSION_REQUEST_CODE_PROJECTION)
                    app.setProjectionRequestRunning(false);
            }
            else
                Log.i(logTag, "* remain list: " + requestVec);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String strPermissions = "";
        if (permissions != null)
        {
            // Builds a comma-terminated list for the log, e.g. "android.permission.RECORD_AUDIO,".
            for (String permission : permissions)
                strPermissions += permission + ",";
        }

        Log.i(logTag, "onRequestPermissionsResult: requestCode " + requestCode + ", permissions " + strPermissions + " result "
                + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"));

        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE_AUDIO:
                // A first result other than 0 (PERMISSION_GRANTED) means the user denied it. An
                // empty array means the dialog was interrupted, and only that case shows the
                // toast. The audio thread is notified in every case.
                if (grantResults.length > 0 && grantResults[0] != 0)
                    Log.e(logTag, "Application will have not audio on record!");
                else if (grantResults.length == 0)
                    Toast.makeText(this, getText(R.string.error_msg_for_record_audio), Toast.LENGTH_LONG).show();

                AudioRecorderThread.notifyRecordPermission();
                break;
            case PERMISSION_REQUEST_CODE_STORAGE:
                // Wakes the storage waiters whatever the user chose, so they have to check the
                // permission again themselves.
                notifyResultWaiters();
                break;
            default:
                break;
        }

        synchronized (lastRequestLock)
        {
            // The same cleanup as at the end of onActivityResult, so onDestroy finds -1 and does
            // not remove anything again.
            updateRequestList(PermissionEmptyActivity.TYPE_REMOVE, currentRequestCode);
            currentRequestCode = -1;
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onLanguageChanged()
    {

    }

    /**
     * @Description:   keep the track of permission which has been requested
     * @Param:         request permission request code
     * @Return:        boolean return true indicate it is under recent requesting
     *                 return false indicate new permission request
     */
    private static boolean isRecentRequest(int requestCode)
    {
        // For example, take an entry stamped at 0. A call at 4000 returns true. At exactly 10000
        // it still returns true, because the test is strictly greater. At 12000 the entry is
        // removed and false is returned, so the caller adds a fresh one.
        if (requestVec != null)
        {
            final int TEN_SECONDS = 10000;

            /**
             * quickly retrieve map data from Vector
             */
            Iterator iterator = requestVec.iterator();
            while (iterator.hasNext())
            {
                Map map = (Map) iterator.next();
                String preRequestCode = (String) map.get("request_key");

                if (preRequestCode.equals("" + requestCode))
                {
                    String preLastRequestTime = (String) map.get("request_time");
                    long lastTime = Long.parseLong(preLastRequestTime);
                    if (System.currentTimeMillis() - lastTime > TEN_SECONDS)
                    {
                        //last request interval 10 seconds, remove it.
                        iterator.remove();
                        Log.e(logTag, "### last request code " + requestCode + " interval " + TEN_SECONDS + " second, remove it.");
                        return false;
                    }
                    Log.w(logTag, "### last request code " + map);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @Description:   check whether the permission of the request code is being requested
     * @Param:         request permission request code
     */
    private boolean isRequestActive(int requestCode)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE_AUDIO:
                return isAudioRequesting();
            case PERMISSION_REQUEST_CODE_STORAGE:
                return isStorageRequesting();
            case PERMISSION_REQUEST_CODE_PROJECTION:
                return isProjectionRequesting();
            case PERMISSION_REQUEST_CODE_MANAGE_ALL_FILES_ACCESS:
                return isManageFilesRequesting();
            default:
                Log.i(logTag, "Unknown permission request code for checking: " + currentRequestCode);
                return false;
        }
    }

    /**
     * @Description:   clear the list when finish recording.
     */
    public static void clearRequestList()
    {
        synchronized (lastRequestLock)
        {

            if (requestVec != null)
            {
                Log.i(logTag, "clearList: " + requestVec);
                requestVec.clear();
                requestVec = null;
            }
        }
    }

    /**
     * @Description:   Control the request key value list
     *                 add and remove from the request list
     *                 the element of list is map
     *                 each map contain the request key and request the time
     * @Param:         opertionType operation type for the List
     *                 requestKeyValue opertion request key
     */
    private static void updateRequestList(int opertionType, int requestKeyValue)
    {
        Log.i(logTag, "controlRequestValueListPermission: type " + opertionType + ", requestCode " + requestKeyValue);
        if (opertionType == PermissionEmptyActivity.TYPE_SET)
        {
            if (requestVec == null)
                requestVec = new Vector();
            // Check if the requestKey is in list
            boolean contains = false;
            Iterator iterator = requestVec.iterator();
            while (iterator.hasNext())
            {
                Map map = (Map) iterator.next();
                String request_key = (String) map.get("request_key");
                if (request_key.equals("" + requestKeyValue))
                {
                    contains = true;
                    break;
                }
            }
            if (!contains)
            {
                Map map = new HashMap();
                map.put("request_key", "" + requestKeyValue);
                map.put("request_time", "" + System.currentTimeMillis());
                requestVec.add(map);
                Log.i(logTag, "add " + map + " into list of currentRequestCode.");
            }

        }
        else
        {
            // remove key from list.
            if (requestVec == null)
                return;

            Iterator iterator = requestVec.iterator();
            while (iterator.hasNext())
            {
                Map map = (Map) iterator.next();
                String request_code = (String) map.get("request_key");
                if (request_code.equals("" + requestKeyValue))
                {
                    iterator.remove();
                    Log.i(logTag, "remove map: " + map);
                    break;
                }
            }
        }
    }

    /**
     *  Request the record audio runtime permission
     */
    private void requestAudioRuntimePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Check whether it has "RECORD AUDIO" permission
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                Log.i(logTag, "Request record Audio permission.");
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE_AUDIO);
            }
            else
                finish();
        }
        else
            finish();
    }

    /**
     * The same pattern as the audio request, for WRITE_EXTERNAL_STORAGE. When the activity
     * finishes without a dialog, notifyResultWaiters is not called from this class.
     */
    private void requestStorageRuntimePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Check whether it has "WRITE_EXTERNAL_STORAGE" permission
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                Log.i(logTag, "Request storage permission.");
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_STORAGE);
            }
            else
                finish();
        }
        else
            finish();
    }

}
