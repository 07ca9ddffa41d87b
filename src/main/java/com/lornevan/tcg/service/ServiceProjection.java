/*
 * Runs as a foreground service that receives the result of a screen-capture permission request and
 * passes it on. Each start command first posts an ongoing notification and moves the service to
 * the foreground. It then reads the requestCode, resultCode and data extras from the intent.
 * Request code 1 sets up the media projection through ProjectionServerConnection, and codes 2 and
 * 3 are forwarded to its onActivityResult; after either, AudioRecorderThread is told the
 * permission has arrived. The service cannot be bound, and destroying it removes the foreground
 * notification.
 */
package com.lornevan.tcg.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.projection.ProjectionServerConnection;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.ActivityMain;
import com.lornevan.tcg.root.MaApplication;


import app.util.NotificationUtil;

import app.audiorecord.AudioRecorderThread;


public class ServiceProjection extends Service {
    private final String tag = "ServiceProjection";
    /**
     * These hold the values from the most recent start intent; each start overwrites them, and
     * missing extras leave -1 or null.
     */
    private int requestCode;
    private int resultCode;
    private Intent data;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(tag, "onCreate()");
    }

    @Override
    public void onDestroy() {
        Log.i(tag, "onDestroy()");
        super.onDestroy();
        // Passing true also removes the notification posted by showForegroundNotification.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent can arrive when the system restarts a sticky service, so nothing is set up
        // in that case.
        if (null != intent) {
            Log.i(tag, intent.toString());
            // The foreground notification is posted before the projection is touched, because from
            // Android 10 a media projection needs a running foreground service of media-projection
            // type.
            showForegroundNotification("Projection", "PROJECTION");

            requestCode = intent.getIntExtra("requestCode", -1);
            resultCode = intent.getIntExtra("resultCode", -1);
            data = intent.getParcelableExtra("data");
            MaApplication maApplication = (MaApplication) getApplication();

            // Absent extras give -1, which falls into the default branch and is only logged.
            switch (requestCode) {
                case 1:
                    ProjectionServerConnection.getInstance(maApplication).initMediaProjection(maApplication, resultCode, data);
                    AudioRecorderThread.notifyProjectionPermission();
                    break;
                case 2:
                case 3:
                    ProjectionServerConnection.getInstance(maApplication).onActivityResult(requestCode, resultCode, data);
                    AudioRecorderThread.notifyProjectionPermission();
                    break;
                default:
                    Log.e(tag, "Unknown request code: " + requestCode);
                    break;
            }
        } else {
            Log.e(tag, "intent is null!");
        }
        // The base implementation's value is returned, and for Service that asks the system to
        // restart the service after it is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 创建通知栏，启动前台服务
     */
    @SuppressWarnings("deprecation")
    private void showForegroundNotification(String tickerText, String title) {
        Notification notification;
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            // 必须要设置ChannelId，否则不会弹出通知，也不会在状态栏中显示通知
            // The channel id is the package name. The builder below uses the same id, so the two
            // must stay equal.
            NotificationChannel channel = new NotificationChannel(getPackageName(), tickerText, NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            Intent notificationIntent = new Intent(getApplicationContext(), ActivityMain.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // FLAG_IMMUTABLE exists only from API 23, so older releases use FLAG_UPDATE_CURRENT
            // alone; the fixed request code 0 makes each call update the same pending intent.
            int flags;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, flags);
            // The notification is ongoing and not auto-cancelled, so tapping it brings
            // ActivityMain forward without dismissing it.
            notification = new NotificationCompat.Builder(this, getPackageName())
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.tc_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.tc_logo))
                    .setContentTitle(tickerText)
                    .setContentText(title)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(false)
                    .setPriority(1)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
        } else {
            notification = NotificationUtil.buildNotification(getPackageName(), getApplicationContext(), tickerText,
                    title, null, BitmapFactory.decodeResource(this.getResources(), R.mipmap.tc_logo), R.mipmap.tc_logo, false);
        }
        // This assignment replaces every flag the builders set, leaving the notification ongoing
        // and undismissable while the service runs in the foreground.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
        // The overload that takes a service type exists from API 29; both paths use id 18, so
        // repeated starts update one notification rather than posting another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(18, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(18, notification);
        }
    }
}
