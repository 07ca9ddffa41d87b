/*
 * Static helpers that read facts about the device for the rest of the app: model and OS strings,
 * an identifier with fallbacks, screen size and density, CPU and SoC descriptions, codec support,
 * status bar and cutout (notch) sizes, and a few system settings. Screen values and serial numbers
 * live in the "ap_preferences" store. The save methods write there, and serial numbers also go to
 * a config file at a fixed path. The matching getters read the saved copy first and fall back to
 * asking the system. Cutout queries first pick a branch from Build.MANUFACTURER, then use
 * reflection, a system feature or fixed values, and the reflective helpers return 0 or false when
 * the lookup fails.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Declared abstract with only static members, so callers use it without an instance.
 */
public abstract class DeviceInfoUtil {
    /**
     * Rounds to nearest by adding 0.5 before the int cast truncates: at density 2.75, 10 dp gives
     * 27.5 + 0.5 = 28 px. Negative inputs are not rounded to nearest, because the cast truncates
     * toward zero.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Builds BRAND-MODEL in upper case, so brand "acme" and model "x1 pro" give "ACME-X1 PRO".
     * When MODEL is all digits and Build.DEVICE starts with "HM", the model part becomes "HM".
     * isNumeric also accepts an empty MODEL, so an empty model takes the same branch.
     */
    public static String getDeviceModel(Context context) {
        String deviceModel = Build.MODEL;
        if (isNumeric(deviceModel) && Build.DEVICE.startsWith("HM")) {
            deviceModel = "HM";
        }
        return (Build.BRAND.toUpperCase() + "-" + deviceModel.toUpperCase());
    }

    /**
     * Returns the release string, not the numeric SDK level that the other checks in this class
     * compare against.
     */
    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the first non-blank value from the telephony device ID or Settings.Secure
     * "android_id". Each is read inside its own try, so an exception from one source only moves on
     * to the next.
     */
    public static String getDeviceInfo(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        try {
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception e) {
        }
        if (deviceId == null || deviceId.trim().isEmpty()) {
            try {
                String result = Settings.Secure.getString(context.getContentResolver(), "android_id");
                // This ANDROID_ID value is shared by many devices and is not usable as an identifier
                if (result != null && result.equalsIgnoreCase("9774d56d682e549c")) {
                    result = null;
                }
                deviceId = result;
            } catch (Exception e) {
            }
        }
        // When both sources fail, returns 12 hex characters from a fresh random UUID, so
        // "123e4567-e89b-12d3-..." gives "123e4567e89b". Nothing is stored, so each such call
        // returns a different ID.
        if (deviceId == null || deviceId.trim().isEmpty()) {
            return UUID.randomUUID().toString().replaceAll("-", "").substring(0, 12);
        }
        return deviceId;
    }

    /**
     * A saved "density_dpi" from saveDensityDpi wins. A stored 0 or a missing key means unset, and
     * the real display density is queried instead, without being written back.
     */
    public static int getDensityDpi(Context context) {
        int density = context.getSharedPreferences("ap_preferences", 0).getInt("density_dpi", 0);
        if (density != 0) {
            return density;
        }
        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics measures the whole display, including system bars, unlike
        // Display.getMetrics.
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        return dm.densityDpi;
    }

    /**
     * Uses the same lookup as getDensityDpi, saved value first and then the real display, under
     * the key "widthPixels" written by saveScreenSize.
     */
    public static int getScreenWidth(Context context) {
        int screenWidth = context.getSharedPreferences("ap_preferences", 0).getInt("widthPixels", 0);
        if (screenWidth != 0) {
            return screenWidth;
        }
        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Same lookup as getScreenWidth, under the key "heightPixels".
     */
    public static int getScreenHeight(Context context) {
        int screenHeight = context.getSharedPreferences("ap_preferences", 0).getInt("heightPixels", 0);
        if (screenHeight != 0) {
            return screenHeight;
        }
        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Reads only the saved values and never queries the display. A saved 1080 by 2340 gives
     * "1080:2340", and before saveScreenSize runs it returns "0:0".
     */
    public static String getScreenSize(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ap_preferences", 0);
        return sharedPreferences.getInt("widthPixels", 0) + ":" + sharedPreferences.getInt("heightPixels", 0);
    }

    /**
     * commit blocks until the value is on disk. Storing 0 makes getDensityDpi treat the value as
     * unset and measure the display again.
     */
    public static void saveDensityDpi(Context context, int density_dpi) {
        SharedPreferences.Editor editor = context.getSharedPreferences("ap_preferences", 0).edit();
        editor.putInt("density_dpi", density_dpi);
        editor.commit();
    }

    /**
     * Both dimensions go into one editor and one commit, so readers never see a new width paired
     * with an old height.
     */
    public static void saveScreenSize(Context context, int widthPixels, int heightPixels) {
        SharedPreferences.Editor editor = context.getSharedPreferences("ap_preferences", 0).edit();
        editor.putInt("widthPixels", widthPixels);
        editor.putInt("heightPixels", heightPixels);
        editor.commit();
    }

    /**
     * Stores the serial in preferences with apply, which writes to disk asynchronously, and
     * mirrors it into the tcg.conf property file. getSerialNumber reads the file copy first.
     */
    public static void saveSerialNumber(Context context, String sn) {
        SharedPreferences.Editor editor = context.getSharedPreferences("ap_preferences", 0).edit();
        editor.putString("SN", sn);
        editor.apply();
        TcgConfigFile.storePropertyToFile("/data/local/tmp/tcg.conf", "SN", sn);
    }

    /**
     * Stores the value in the same two places as saveSerialNumber, under the key
     * "serial_number_of_adb".
     */
    public static void saveAdbSerialNumber(Context context, String serialNumber) {
        SharedPreferences.Editor editor = context.getSharedPreferences("ap_preferences", 0).edit();
        editor.putString("serial_number_of_adb", serialNumber);
        editor.apply();
        TcgConfigFile.storePropertyToFile("/data/local/tmp/tcg.conf", "serial_number_of_adb", serialNumber);
    }

    /**
     * The config file takes precedence. An empty file value falls back to the "SN" preference, and
     * "" is returned when neither holds one.
     */
    public static String getSerialNumber(Context context) {
        String sn = TcgConfigFile.readPropertyFromFile("/data/local/tmp/tcg.conf", "SN");
        if (sn.isEmpty()) {
            sn = context.getSharedPreferences("ap_preferences", 0).getString("SN", "");
        }
        return sn;
    }

    /**
     * Uses the same file-first order as getSerialNumber, with "" when neither store has the key.
     */
    public static String getAdbSerialNumber(Context context) {
        String serialNumber = TcgConfigFile.readPropertyFromFile("/data/local/tmp/tcg.conf", "serial_number_of_adb");
        if (serialNumber.isEmpty()) {
            return context.getSharedPreferences("ap_preferences", 0).getString("serial_number_of_adb", "");
        }
        return serialNumber;
    }

    /**
     * Matches a case-insensitive substring of Build.MANUFACTURER, and a null manufacturer counts
     * as no match. The three checks below work the same way.
     */
    private static boolean isOppo(Context context) {
        String deviceManufacturer = Build.MANUFACTURER;
        if ((deviceManufacturer == null ? "" : deviceManufacturer.toUpperCase()).contains("OPPO")) {
            return true;
        }
        return false;
    }

    private static boolean isXiaomi(Context context) {
        String deviceManufacturer = Build.MANUFACTURER;
        if ((deviceManufacturer == null ? "" : deviceManufacturer.toUpperCase()).contains("XIAOMI")) {
            return true;
        }
        return false;
    }

    public static boolean isVivo(Context context) {
        String deviceManufacturer = Build.MANUFACTURER;
        if ((deviceManufacturer == null ? "" : deviceManufacturer.toUpperCase()).contains("VIVO")) {
            return true;
        }
        return false;
    }

    public static boolean isHuawei(Context context) {
        String deviceManufacturer = Build.MANUFACTURER;
        if ((deviceManufacturer == null ? "" : deviceManufacturer.toUpperCase()).contains("HUAWEI")) {
            return true;
        }
        return false;
    }

    /**
     * Runs only on API 26 and above. The branches are tried in the order shown and the first match
     * decides, so a MANUFACTURER containing two of the names takes the earlier branch. Other
     * devices and older APIs get 0.
     */
    public static int getNotchHeight(Context context) {
        int height = 0;
        if (Build.VERSION.SDK_INT >= 26) {
            if (isHuawei(context)) {
                height = getHuaweiNotchHeight(context);
            } else if (isOppo(context)) {
                height = getOppoNotchHeight(context);
            } else if (isVivo(context)) {
                height = getVivoNotchHeight(context);
            } else if (isXiaomi(context)) {
                height = getXiaomiNotchHeight(context);
            }
        }
        return height;
    }

    /**
     * Loads the class through the app class loader and calls its static no-argument getNotchSize.
     * Element 1 of the returned int array is taken as the height. Any exception or error returns 0
     * from ret instead.
     */
    private static int getHuaweiNotchHeight(Context context) {
        int[] ret = {0, 0};
        int[] notchSize;
        try {
            Class notchClass = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = notchClass.getMethod("getNotchSize", new Class[0]);
            notchSize = (int[]) get.invoke(notchClass, new Object[0]);
        } catch (Exception e) {
            Log.e("MobileInformationUtil", "get HUAWEI NotchSize:", e);
            return ret[1];
        } catch (Throwable th) {
            return ret[1];
        }
        return notchSize[1];
    }

    /**
     * Uses the status bar height as the cutout height.
     */
    private static int getOppoNotchHeight(Context context) {
        return getStatusBarHeight(context);
    }

    private static int getVivoNotchHeight(Context context) {
        // Converts a fixed 27 dp for the current density, so at density 3.0 it gives 81.0 + 0.5,
        // which truncates to 81 px.
        return dpToPx(context, 27.0f);
    }

    /**
     * Exact, case-sensitive model names map to fixed pixel heights. Any other model falls back to
     * the status bar height.
     */
    private static int getXiaomiNotchHeight(Context context) {
        String deviceModel = Build.MODEL;
        if (deviceModel.equals("Xiaomi MI 8")) {
            return 89;
        }
        if (deviceModel.equals("Xiaomi MI 8 SE")) {
            return 85;
        }
        if (deviceModel.equals("Xiaomi MI 8 Explorer Edition") || deviceModel.equals("Xiaomi Redmi 6 Pro")) {
            return 89;
        }
        return getStatusBarHeight(context);
    }

    /**
     * Answers true on the first encoder that lists the MIME type, compared case-insensitively.
     * Decoders are skipped, so a type that can only be decoded gives false.
     */
    public static boolean isCodecSupported(String mimeType) {
        for (MediaCodecInfo codecInfo : new MediaCodecList(1).getCodecInfos()) {
            if (codecInfo.isEncoder()) {
                for (String codecType : codecInfo.getSupportedTypes()) {
                    if (codecType.equalsIgnoreCase(mimeType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * SUPPORTED_ABIS is ordered by preference, so element 0 is the primary ABI.
     */
    public static String getCpuAbi() {
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS[0];
        }
        return "Unknown";
    }

    /**
     * The prefix tells callers which source was used: "model:" from SOC_MODEL on API 31 and above,
     * "platform:" from HARDWARE below it. Either falls back to "Unknown".
     */
    public static String getSocInfo() {
        if (Build.VERSION.SDK_INT >= 31) {
            if (Build.SOC_MODEL != null) {
                return "model:" + Build.SOC_MODEL;
            }
            return "model:Unknown";
        } else if (Build.HARDWARE != null) {
            return "platform:" + Build.HARDWARE;
        } else {
            return "platform:Unknown";
        }
    }

    /**
     * Either test is enough: a smallest width of at least 600 dp, or a masked size class of large
     * or above. The size values are ordered, so xlarge also passes.
     */
    public static boolean isTablet(Context context) {
        if (context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            return true;
        }
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Tries three sources in turn and stops at the first positive value: the public
     * "status_bar_height" dimension, the same field read by reflection from the internal R$dimen
     * class, then 20 dp rounded up. Each stage swallows its own exceptions, so a failure there
     * only passes control to the next stage.
     */
    public static int getStatusBarHeight(Context context) {
        int height = 0;
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                height = context.getResources().getDimensionPixelSize(resourceId);
                if (height > 0) {
                    return height;
                }
            }
        } catch (Exception e) {
        }
        if (height <= 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object dimens = c.newInstance();
                // The reflected field value is parsed as a resource id, then resolved to pixels
                // the same way as in the first stage.
                int internalHeight = context.getResources().getDimensionPixelSize(Integer.parseInt(c.getField("status_bar_height").get(dimens).toString()));
                if (internalHeight > 0) {
                    height = internalHeight;
                }
            } catch (Exception e) {
            }
        }
        if (height <= 0) {
            try {
                // At density 2.75 this gives ceil(55.0) = 55, and at 2.625 it gives ceil(52.5) =
                // 53.
                double ceil = Math.ceil(context.getResources().getDisplayMetrics().density * 20.0f);
                if (ceil > 0.0d) {
                    height = (int) ceil;
                }
            } catch (Exception e) {
            }
        }
        System.out.print("get statubar height " + height);
        return height;
    }

    /**
     * Compiles the pattern on every call. The star lets the empty string match, so "" counts as
     * numeric.
     */
    public static boolean isNumeric(String str) {
        return Pattern.compile("[0-9]*").matcher(str).matches();
    }

    /**
     * Reports PowerManager.isInteractive, which is whether the device is awake for interaction,
     * and logs it. It reads the power state, not any setting.
     */
    public static boolean isEnabled(Context context) {
        boolean bright = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
        Log.i("MobileInformationUtil", "devices screen is bright:" + bright);
        return bright;
    }

    /**
     * Uses the same API-level and manufacturer order as getNotchHeight, so both methods take the
     * same branch on a given device. Each branch returns false if its lookup fails.
     */
    public static boolean hasNotch(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            if (isHuawei(context)) {
                return hasHuaweiNotch(context);
            }
            if (isOppo(context)) {
                return hasOppoNotch(context);
            }
            if (isVivo(context)) {
                return hasVivoNotch(context);
            }
            if (isXiaomi(context)) {
                return hasXiaomiNotch(context);
            }
        }
        return false;
    }

    /**
     * Calls the static hasNotchInScreen by reflection. Any exception is logged and leaves result
     * false.
     */
    private static boolean hasHuaweiNotch(Context context) {
        boolean result = false;
        try {
            Class notchClass = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = notchClass.getMethod("hasNotchInScreen", new Class[0]);
            if (get != null) {
                result = ((Boolean) get.invoke(notchClass, new Object[0])).booleanValue();
            }
        } catch (Exception e) {
            Log.e("MobileInformationUtil", "hasNotchInHuaWei:", e);
        }
        return result;
    }

    /**
     * Relies on a system feature flag for the cutout. An error during the lookup is logged and
     * gives false.
     */
    private static boolean hasOppoNotch(Context activity) {
        try {
            return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            Log.e("MobileInformationUtil", "hasNotchInOPPO:", e);
            return false;
        }
    }

    /**
     * The outer catch takes Throwables, such as linkage errors, that the inner catch for Exception
     * lets through. Both paths give false.
     */
    private static boolean hasVivoNotch(Context context) {
        try {
            try {
                Class FtFeature = context.getClassLoader().loadClass("android.util.FtFeature");
                return ((Boolean) FtFeature.getMethod("isFeatureSupport", Integer.TYPE).invoke(FtFeature, 32)).booleanValue();
            } catch (Exception e) {
                Log.e("MobileInformationUtil", "hasNotchInVIVO", e);
                return false;
            }
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Reads an integer system property through the hidden SystemProperties.getInt, with default 0.
     * Only the exact value 1 means a cutout, and a reflection failure leaves 0.
     */
    private static boolean hasXiaomiNotch(Context context) {
        int result = 0;
        try {
            Class SystemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
            result = ((Integer) SystemProperties.getMethod("getInt", String.class, Integer.TYPE).invoke(SystemProperties, "ro.miui.notch", 0)).intValue();
        } catch (Exception e) {
            Log.e("MobileInformationUtil", "hasNotchInXiaoMi", e);
        }
        if (result == 1) {
            return true;
        }
        return false;
    }

    /**
     * Compares the full display size with the size given to the app, and any shortfall in either
     * dimension counts. Real 1080x2400 against app 1080x2256 returns true, and equal sizes return
     * false.
     */
    public static boolean hasNavigationBar(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        int realWidth = metrics.widthPixels;
        DisplayMetrics appMetrics = new DisplayMetrics();
        display.getMetrics(appMetrics);
        int displayHeight = appMetrics.heightPixels;
        int displayWidth = appMetrics.widthPixels;
        if (realWidth - displayWidth > 0 || realHeight - displayHeight > 0) {
            return true;
        }
        return false;
    }

    /**
     * Any nonzero value counts as enabled. A missing setting reads as 0 and gives false.
     */
    public static boolean isDevelopmentSettingsEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "development_settings_enabled", 0) != 0;
    }

    /**
     * Reads the OS brand through reflection and compares it with "harmony", ignoring case.
     * Catching Throwable makes a missing class or method return false.
     */
    public static boolean isHarmonyOs() {
        try {
            Class<?> clz = Class.forName("com.huawei.system.BuildEx");
            if ("harmony".equalsIgnoreCase(clz.getMethod("getOsBrand", new Class[0]).invoke(clz, new Object[0]).toString())) {
                return true;
            }
            return false;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Opens the system application-details screen for this app's own package, addressed with a
     * "package" scheme URI.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.setFlags(268468224);
        context.startActivity(intent);
    }
}
