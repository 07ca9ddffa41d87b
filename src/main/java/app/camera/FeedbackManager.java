/*
 * Plays a short beep and/or vibration after a successful scan, as chosen in the constructor.
 * reload has to run before playFeedback for a beep to sound: it rechecks the ringer mode and
 * creates the ToneGenerator once, while close frees it; vibration needs no setup.
 */
package app.camera;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.Log;

/**
 * Beep and/or vibration after a successful scan. The beep is skipped while the ringer is not in
 * normal mode.
 */
public final class FeedbackManager {
    private static final String TAG = "FeedbackManager";
    private static final long VIBRATE_DURATION = 200L;
    private static final int BEEP_DURATION = 150;

    private final Context context;
    private final boolean needBeep;
    private final boolean needVibration;
    /**
     * Whether the next playFeedback beeps; recomputed by every reload from needBeep and the
     * current ringer mode.
     */
    private boolean playBeep;
    private ToneGenerator toneGenerator;

    public FeedbackManager(Context context, boolean needBeep, boolean needVibration) {
        this.context = context;
        this.needBeep = needBeep;
        this.needVibration = needVibration;
    }

    public synchronized void reload() {
        playBeep = needBeep;
        if (playBeep) {
            AudioManager audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // If no AudioManager is returned, the beep stays on.
            if (audioService != null && audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                playBeep = false;
            }
        }
        // The generator is reused across reloads and made at most once until close.
        if (playBeep && toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                Log.w(TAG, "ToneGenerator:", e);
                // If creation fails, the beep is switched off and scanning goes on without sound.
                playBeep = false;
            }
        }
    }

    public synchronized void playFeedback() {
        if (playBeep && toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION);
        }
        if (needVibration) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Vibrates for 200 ms; this call needs the VIBRATE permission.
                vibrator.vibrate(VIBRATE_DURATION);
            }
        }
    }

    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            // Cleared so a later reload creates a fresh generator.
            toneGenerator = null;
        }
    }
}
