package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lornevan.tcg.USBService;
import com.lornevan.tcg.ap.service.DaemonService;
import com.lornevan.tcg.ap.service.FloatingButtonService;
import com.lornevan.tcg.service.ServiceProjection;

import java.util.List;

public abstract class ServiceUtils {
    //判断服务是否在运行
    public static boolean isServiceRunning(Context context, String serviceName) { //serviceName是服务的完整类名

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);//从系统服务中获取ActivityManager
        List<ActivityManager.RunningServiceInfo> runServiceList = activityManager.getRunningServices(300); // 获取当前正在运行的Service列表，最多返回300个数据
        for (ActivityManager.RunningServiceInfo s : runServiceList) { // 遍历运行中的服务
            if (s.service.getClassName().equals(serviceName)) { //如果找到匹配的服务名
                return true; // 服务正在运行
            }
        }
        return false; // 服务未运行
    }

    //启动守护进程
    public static void startDaemonService(Context context) {
        Intent fxIntent = new Intent(context, DaemonService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(fxIntent);
        } else {
            context.startService(fxIntent);
        }
    }

    //启动悬浮按钮
    public static void startFloatingButtonService(Context context) {
        Intent fxIntent = new Intent(context, FloatingButtonService.class);
        context.startService(fxIntent);
    }

    //启动usb服务
    public static void startUsbService(Context context) {
        Intent fxIntent = new Intent(context, USBService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(fxIntent);
        } else {
            context.startService(fxIntent);
        }
    }

    //停止守护进程
    public static void stopDaemonService(Context context) {
        Intent fxIntent = new Intent(context, DaemonService.class);
        context.stopService(fxIntent);
    }

    //停止悬浮按钮
    public static void stopFloatingButtonService(Context context) {
        Intent fxIntent = new Intent(context, FloatingButtonService.class);
        context.stopService(fxIntent);
    }

    //停止投屏服务
    public static void stopProjectionService(Context context) {
        Intent fxIntent = new Intent(context, ServiceProjection.class);
        context.stopService(fxIntent);
    }

    //停止usb服务
    public static void stopUsbService(Context context) {
        Intent fxIntent = new Intent(context, USBService.class);
        context.stopService(fxIntent);
    }
}
