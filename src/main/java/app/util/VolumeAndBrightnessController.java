package app.util;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Stream volumes (AudioManager) and screen brightness (Settings.System).
 */
public class VolumeAndBrightnessController {
    private static final String TAG = "VolumeAndBrightness";
    private final AudioManager audioManager;
    private final Context context;

    public VolumeAndBrightnessController(AudioManager audioManager, Context context) {
        this.audioManager = audioManager;
        this.context = context;
    }

    public boolean isAutoScreenBrightness() {
        try {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "isAutoScreenBrightness", e);
            return false;
        }
    }

    public int getScreenBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    public static void setAutoScreenBrightness(Context context, boolean auto) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                auto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    public static void setScreenBrightness(Context context, int brightness) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    private void setVolume(int stream, int volume) {
        audioManager.setStreamVolume(stream, volume, 0);
    }

    public int getRingVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_RING);
    }

    public int getRingMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    }

    public void setRingVolume(int volume) {
        setVolume(AudioManager.STREAM_RING, volume);
    }

    public int getVoiceVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }

    public int getVoiceMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    }

    public void setVoiceVolume(int volume) {
        setVolume(AudioManager.STREAM_VOICE_CALL, volume);
    }

    public int getMusicVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMusicMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setMusicVolume(int volume) {
        setVolume(AudioManager.STREAM_MUSIC, volume);
    }

    public int getNotificationVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    }

    public int getNotificationMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
    }

    public void setNotificationVolume(int volume) {
        setVolume(AudioManager.STREAM_NOTIFICATION, volume);
    }

    public int getAlarmVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
    }

    public int getAlarmMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }

    public void setAlarmVolume(int volume) {
        setVolume(AudioManager.STREAM_ALARM, volume);
    }

    public int getSystemVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
    }

    public int getSystemMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    }

    public void setSystemVolume(int volume) {
        setVolume(AudioManager.STREAM_SYSTEM, volume);
    }
}
