/*
 * Owns one android.hardware.Camera: openDriver picks and configures a camera and binds it to the
 * surface, startPreview and stopPreview run the preview and, when only FOCUS_MODE_AUTO is
 * available, a repeating auto-focus loop on the main looper, and closeDriver releases it. Frames
 * come one at a time: requestPreviewFrame arms a one-shot callback that posts the frame bytes and
 * preview size to a handler, and must be called again for each further frame. getFramingRect and
 * getPreviewRect compute the scan square lazily and cache it until the camera is reconfigured or
 * closed, and buildLuminanceSource crops frames to it. Methods lock the instance because the focus
 * runnable and frame callback use the same fields from callbacks.
 */
package app.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera (android.hardware.Camera), runs the preview with auto-focus, hands single
 * preview frames to the decoder and maps the on-screen framing rectangle into preview coordinates.
 */
public final class CameraManager {
    private static final String TAG = "CameraManager";
    /**
     * Delay between auto-focus cycles, counted from each focus callback or failed call, not from
     * the previous start.
     */
    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    private final Context context;
    /**
     * When true, configure raises exposure compensation if the camera supports it.
     */
    private final boolean needExposure;
    private Camera camera;
    private Point screenResolution;
    private Point previewResolution;
    /**
     * Clockwise rotation in degrees applied to the preview; it also decides whether screen and
     * preview axes are swapped in configure and getPreviewRect.
     */
    private int displayOrientation;
    /**
     * Both rectangles are caches, reset to null whenever the camera is configured or closed.
     */
    private Rect framingRect;
    private Rect previewRect;
    /**
     * Makes start and stop run once per preview session, and tells the focus loop to end.
     */
    private boolean previewing;
    /**
     * True only when continuous focus is missing and single auto focus exists, meaning focus must
     * be triggered again and again.
     */
    private boolean autoFocus;
    private final Handler focusHandler = new Handler(Looper.getMainLooper());

    /**
     * Target of the next one-shot frame; cleared once a frame is delivered or the preview stops.
     */
    private Handler previewHandler;
    private int previewMessage;

    public CameraManager(Context context, boolean needExposure) {
        this.context = context;
        this.needExposure = needExposure;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * A second call while a camera is open does nothing; the new holder is not bound.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first back-facing camera; info keeps that camera's data for configure.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        // With no back camera, falls back to camera 0 and reloads info for it, because the loop
        // left info holding the last camera it checked.
        if (cameraId < 0 && Camera.getNumberOfCameras() > 0) {
            cameraId = 0;
            Camera.getCameraInfo(0, info);
        }
        // With no cameras at all, cameraId stays -1 and the null path below throws.
        Camera theCamera = (cameraId < 0) ? null : Camera.open(cameraId);
        if (theCamera == null) {
            throw new IOException("Camera.open() failed to return object from driver");
        }
        camera = theCamera;
        // If configuration or binding fails, the camera is released and the field cleared, so
        // isOpen stays false and a later openDriver can try again.
        try {
            configure(info);
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            camera.release();
            camera = null;
            throw new IOException("camera configuration failed", e);
        }
    }

    private void configure(Camera.CameraInfo info) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenResolution = new Point();
        display.getSize(screenResolution);

        int degrees;
        switch (display.getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the sum is negated; e.g. sensor orientation 270 with
            // display rotation 90 gives (360 - 0) % 360 = 0.
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // e.g. a back sensor mounted at 90 with the display at rotation 0 gives 90; at
            // rotation 90 it gives 0.
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);

        Camera.Parameters parameters = camera.getParameters();
        // The preview size is given in sensor orientation; compare with the screen turned the same way.
        boolean rotated = displayOrientation % 180 != 0;
        // e.g. a 1080x1920 portrait screen with displayOrientation 90 is compared against preview
        // sizes as 1920x1080.
        int screenW = rotated ? screenResolution.y : screenResolution.x;
        int screenH = rotated ? screenResolution.x : screenResolution.y;
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Picks the size with the smallest summed width and height difference; on a tie
                // the earlier size in the list wins, and aspect ratio is not weighed on its own.
                long diff = Math.abs(size.width - screenW) + Math.abs(size.height - screenH);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = size;
                }
            }
        }
        // Without a size list the camera's default preview size is kept.
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }

        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous-picture mode refocuses by itself, so the loop is off; otherwise single auto
        // focus is used and startPreview drives the loop. With neither mode, autoFocus keeps its
        // earlier value.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            autoFocus = false;
        } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            autoFocus = true;
        }

        if (needExposure) {
            int min = parameters.getMinExposureCompensation();
            int max = parameters.getMaxExposureCompensation();
            float step = parameters.getExposureCompensationStep();
            // Min and max both zero means exposure compensation is not supported.
            if ((min != 0 || max != 0) && step > 0.0f) {
                // Brighten by about 1.5 EV for codes on dark screens or paper.
                int value = Math.max(min, Math.min(max, Math.round(1.5f / step)));
                parameters.setExposureCompensation(value);
            }
        }
        camera.setParameters(parameters);

        // Reads back the size the driver accepted rather than assuming the requested one; with
        // none, the rotated screen size is used.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewResolution = (size == null) ? new Point(screenW, screenH) : new Point(size.width, size.height);
        // New resolutions make the cached rectangles invalid.
        framingRect = null;
        previewRect = null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // Stops the preview first so the focus loop and any pending frame request are cleared
            // before release.
            stopPreview();
            camera.release();
            camera = null;
            framingRect = null;
            previewRect = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
            // Only the single auto-focus mode needs this loop; it reschedules itself from each
            // focus callback.
            if (autoFocus) {
                focusHandler.post(focusRunnable);
            }
        }
    }

    public synchronized void stopPreview() {
        // Removed even when not previewing, so a focus run already queued cannot start after stop.
        focusHandler.removeCallbacks(focusRunnable);
        if (camera != null && previewing) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException e) {
                Log.w(TAG, "cancelAutoFocus:", e);
            }
            // Disarms a pending frame request so no frame is delivered after stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewHandler = null;
            previewing = false;
        }
    }

    private final Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            // Locking the manager keeps the camera from being closed between the check and the
            // autoFocus call.
            synchronized (CameraManager.this) {
                if (camera == null || !previewing) {
                    return;
                }
                try {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera cam) {
                            // The next cycle is scheduled after focus completes, whether it
                            // succeeded or not; the check above ends the loop once the preview
                            // stops.
                            focusHandler.postDelayed(focusRunnable, AUTO_FOCUS_INTERVAL_MS);
                        }
                    });
                } catch (RuntimeException e) {
                    Log.w(TAG, "autoFocus:", e);
                    // A failed call still schedules a retry, so the loop keeps running.
                    focusHandler.postDelayed(focusRunnable, AUTO_FOCUS_INTERVAL_MS);
                }
            }
        }
    };

    /**
     * Sends the next preview frame to handler as message what, with arg1 = width, arg2 = height
     * (preview coordinates) and obj = the NV21 bytes.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        // Ignored when closed or not previewing: the caller then gets no message and has to ask
        // again.
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = what;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            Handler handler;
            int what;
            Point resolution;
            // Reads and clears under the lock, then sends outside it; clearing previewHandler
            // makes each request yield at most one message.
            synchronized (CameraManager.this) {
                handler = previewHandler;
                what = previewMessage;
                resolution = previewResolution;
                previewHandler = null;
            }
            // A frame that arrives after stopPreview finds no handler and is only logged.
            if (handler != null && resolution != null) {
                handler.obtainMessage(what, resolution.x, resolution.y, data).sendToTarget();
            } else {
                Log.d(TAG, "Got preview callback, but no handler or resolution available");
            }
        }
    };

    public synchronized void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // An unsupported flash mode, such as on a camera without a flash, leaves the parameters
        // untouched.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * The square scan area, centred on the screen, in screen coordinates.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            if (camera == null || screenResolution == null) {
                return null;
            }
            // The side is 5/8 of the shorter screen edge; e.g. a 1080x1920 screen gives side 675,
            // left 202 and top 622.
            int side = Math.min(screenResolution.x, screenResolution.y) * 5 / 8;
            int left = (screenResolution.x - side) / 2;
            int top = (screenResolution.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * The framing rectangle in preview-frame (sensor) coordinates.
     */
    public synchronized Rect getPreviewRect() {
        if (previewRect == null) {
            Rect frame = getFramingRect();
            if (frame == null || previewResolution == null) {
                return null;
            }
            Rect rect;
            // e.g. screen 1080x1920, preview 1920x1080 and frame (202, 622, 877, 1297) give the
            // preview rect (622, 202, 1297, 877).
            if (displayOrientation % 180 != 0) {
                // Screen x runs along the sensor's y axis and screen y along its x axis.
                rect = new Rect(frame.top * previewResolution.x / screenResolution.y,
                        frame.left * previewResolution.y / screenResolution.x,
                        frame.bottom * previewResolution.x / screenResolution.y,
                        frame.right * previewResolution.y / screenResolution.x);
            } else {
                // Same orientation: each axis scales by preview size over screen size, with
                // integer division rounding down.
                rect = new Rect(frame.left * previewResolution.x / screenResolution.x,
                        frame.top * previewResolution.y / screenResolution.y,
                        frame.right * previewResolution.x / screenResolution.x,
                        frame.bottom * previewResolution.y / screenResolution.y);
            }
            previewRect = rect;
        }
        return previewRect;
    }

    /**
     * The part of a preview frame inside the framing rectangle, for the decoder.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getPreviewRect();
        if (rect == null) {
            return null;
        }
        // Clamps the crop into the frame so the source never reads past the width-by-height
        // buffer; e.g. a width of 675 at left 622 in a 1200-wide frame shrinks to 578.
        int left = Math.max(0, rect.left);
        int top = Math.max(0, rect.top);
        int w = Math.min(rect.width(), width - left);
        int h = Math.min(rect.height(), height - top);
        // A rectangle wholly outside the frame gives null, which DecodeThread reports as a failed
        // frame.
        if (w <= 0 || h <= 0) {
            return null;
        }
        // false: the crop is not mirrored horizontally.
        return new PlanarYUVLuminanceSource(data, width, height, left, top, w, h, false);
    }
}
