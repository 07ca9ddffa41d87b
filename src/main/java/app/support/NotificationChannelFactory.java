package app.support;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class NotificationChannelFactory {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
