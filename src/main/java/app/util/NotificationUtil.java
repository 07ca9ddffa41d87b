/*
 * Posts, builds and cancels notifications. showNotification makes sure its own channel exists,
 * fills a compat builder and posts under the given id, which cancelNotification later removes.
 * buildNotification only returns an ongoing Notification on the package-name channel, and the
 * caller posts it.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lornevan.tcg.R;

public abstract class NotificationUtil {
    public static void cancelNotification(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    /**
     * Parameters land in shifted slots: title becomes the ticker, message the content title, and
     * ticker the content text. Null ones are left unset. A null largeIcon decodes the app logo
     * resource again on every call.
     */
    public static void showNotification(int notificationId, String channelId, Context context, String title, String message, String ticker, Bitmap largeIcon, int smallIcon, Intent intent, int pengingType) {
        int pendingFlag;
        // The foreground services hold the package-name channel at IMPORTANCE_NONE, so these
        // notifications go to a channel of their own that is shown.
        String shownChannel = context.getPackageName() + ".notify";
        // Creating a channel whose id already exists does not add a second one, so this runs
        // before every notification without piling up channels.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(shownChannel, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, shownChannel);
        if (title != null) {
            notificationBuilder.setTicker(title);
        }
        if (message != null) {
            notificationBuilder.setContentTitle(message);
        }
        if (ticker != null) {
            notificationBuilder.setContentText(ticker);
        }
        if (largeIcon != null) {
            notificationBuilder.setLargeIcon(largeIcon);
        } else {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.tc_logo));
        }
        notificationBuilder.setSmallIcon(smallIcon);
        // Auto-cancel removes the notification when the user taps it.
        notificationBuilder.setAutoCancel(true);
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                pendingFlag = 201326592;
            } else {
                pendingFlag = 134217728;
            }
            // pengingType 0 opens an activity, and any other value sends a broadcast. Request code
            // 0 is shared by every PendingIntent made here.
            if (pengingType == 0) {
                notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, pendingFlag));
            } else {
                notificationBuilder.setContentIntent(PendingIntent.getBroadcast(context, 0, intent, pendingFlag));
            }
        }
        Notification notification = notificationBuilder.build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
    }

    /**
     * Builds without posting and creates no channel. It uses the channel named by the package
     * name, which must already exist on API 26 and above. setOngoing is always true, so the
     * ongoing argument only controls auto-cancel.
     */
    public static Notification buildNotification(String channelId, Context context, String title, String message, String ticker, Bitmap largeIcon, int smallIcon, boolean ongoing) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getPackageName());
        if (title != null) {
            notificationBuilder.setTicker(title);
        }
        if (message != null) {
            notificationBuilder.setContentTitle(message);
        }
        if (ticker != null) {
            notificationBuilder.setContentText(ticker);
        }
        if (largeIcon != null) {
            notificationBuilder.setLargeIcon(largeIcon);
        } else {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.tc_logo));
        }
        notificationBuilder.setSmallIcon(smallIcon);
        notificationBuilder.setAutoCancel(ongoing);
        notificationBuilder.setOngoing(true);
        return notificationBuilder.build();
    }
}
