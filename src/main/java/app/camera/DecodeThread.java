/*
 * Runs its own Looper thread that decodes only QR codes from camera frames with ZXing's
 * MultiFormatReader. Other threads call getHandler, which waits on a latch until run has created
 * the handler, and then post frames to it. Each frame is cropped by the activity's CameraManager,
 * binarized and decoded, and one success or failure message goes back per frame whenever the
 * activity has a decode handler.
 */
package app.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lornevan.tcg.R;
import com.lornevan.tcg.thirdpart.TDC.CaptureActivity;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames on its own Looper thread. R.id.decode (obj = NV21 bytes, arg1 = width,
 * arg2 = height) answers the activity's decode handler with R.id.decode_succeeded (obj = Result)
 * or R.id.decode_failed; R.id.quit ends the thread.
 */
public final class DecodeThread extends Thread {
    private static final String TAG = "DecodeThread";

    private final CaptureActivity activity;
    private final MultiFormatReader reader;
    /**
     * Counted down once the handler exists, so a getHandler call that is not interrupted returns
     * the created handler.
     */
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    public DecodeThread(CaptureActivity activity, com.google.zxing.ResultPointCallback resultPointCallback) {
        this.activity = activity;
        // Limits decoding to QR codes and sends candidate points to the callback while a frame is
        // being decoded.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        reader = new MultiFormatReader();
        reader.setHints(hints);
    }

    /**
     * Blocks until the thread's Looper is running.
     */
    public Handler getHandler() {
        try {
            // An interrupt ends the wait early, and the handler may then still be null.
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // Created after Looper.prepare so it binds to this thread's looper; decode messages
        // therefore run one at a time on this thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == R.id.quit) {
                    // Ends the loop after the current message; run then returns and the thread
                    // finishes.
                    Looper.myLooper().quit();
                }
            }
        };
        handlerInitLatch.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        PlanarYUVLuminanceSource source = null;
        try {
            // A cropping error is logged and treated like a frame without a code.
            source = activity.getCameraManager().buildLuminanceSource(data, width, height);
        } catch (Exception e) {
            Log.e(TAG, "buildLuminanceSource:", e);
        }
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                rawResult = reader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // no code in this frame
            } finally {
                // Clears reader state after every attempt, found or not, before the next frame.
                reader.reset();
            }
        }

        Handler decodeHandler = activity.getDecodeHandler();
        // Without a decode handler on the activity, the result is dropped.
        if (decodeHandler != null) {
            if (rawResult != null) {
                Message.obtain(decodeHandler, R.id.decode_succeeded, rawResult).sendToTarget();
            } else {
                Message.obtain(decodeHandler, R.id.decode_failed).sendToTarget();
            }
        }
    }
}
