package app.projection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.lornevan.tcg.activity.ActivityMain;
import com.lornevan.tcg.root.MaApplication;

import app.command.SharedState;
import app.control.SharedMemoryBuffer;
import app.service.NetworkConfig;
import app.util.DeviceInfoUtil;
import app.util.NetworkUtils;

import protocol.message.ProtocolMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectionJpg {
    private static final String tag = "ProjectionJPG";
    private static ProjectionJpg instance;
    int sendCount;
    int sendLogInterval;
    int errorTimes;
    private int captureWidth;
    private int captureHeight;
    int displayHeight;
    private Surface surface;
    private ImageReader imageReader;
    private Bitmap convertBitmap;
    private int imgQuality;

    private boolean capturePaused;
    private Intent resultIntent;
    private final byte[] imageReaderLock;
    private MediaProjection projection;
    private HandlerThread screenHandlerThread;
    private int resultCode;
    private MediaProjectionManager projectionManager;
    private int screenWidth;
    private int screenHeight;
    private ProjectionServerConnection connection;
    private Socket socketClient;
    private OutputStream outputStream;
    private ByteArrayOutputStream byteArrayOutputStream;
    private SendThread sendThread;
    private MaApplication application;
    private int screenDensity;
    private JSONObject initJson;
    private byte[] startLock;
    private final byte[] socketLock;
    private final byte[] sendSignal;
    private final byte[] outputLock;
    private FrameHeader frameHeader;
    int displayWidth;
    private ByteArrayOutputStream byteArrayOutputStreamForSend;
    private int bitmapCompressCount;
    private Handler handler;
    private boolean restartProjection;
    private VipCheckThread vipCheckThread;
    int maxSendErrors;
    private Handler imageHandler;

    private ProjectionJpg(MaApplication activityMain) {
        this.captureWidth = 720;
        this.captureHeight = 1280;
        this.imageReader = null;
        this.imgQuality = 80;
        this.capturePaused = false;
        this.imageReaderLock = new byte[]{1};
        this.resendHeader = new byte[52];
        this.sendPacket = new byte[3264052];
        this.socketClient = null;
        this.outputStream = null;
        this.initJson = null;
        this.startLock = new byte[]{0};
        this.bitmapCompressCount = 0;
        this.restartProjection = false;
        this.socketLock = new byte[]{0};
        this.sendSignal = new byte[]{1};
        this.outputLock = new byte[]{0};
        this.maxSendErrors = 300;
        this.sendCount = 0;
        this.sendLogInterval = 120;
        this.errorTimes = 0;

        this.application = activityMain;
        this.screenWidth = DeviceInfoUtil.getScreenWidth(application);
        this.screenHeight = DeviceInfoUtil.getScreenHeight(application);
        this.frameHeader = new FrameHeader();
        // Runs on the main thread. The codes are 1 rotation, 2 attribute change, 4 resume, 5
        // pause, 6 attribute-change result, 7 VIP check and 8 illegal account.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(ProjectionJpg.tag, "handler message what " + msg.what + ".");
                switch (msg.what) {
                    case 1:
                        Log.i(ProjectionJpg.tag, "handleMessage HANDLE_FLAG_SCREEN_ROTATE.");
                        // A rotation is ignored while paused or before a projection exists.
                        if (ProjectionJpg.this.capturePaused) {
                            Log.w(ProjectionJpg.tag, "handleMessage HANDLE_FLAG_SCREEN_ROTATE capturePause value: " + ProjectionJpg.this.capturePaused);
                            return;
                        } else if (ProjectionJpg.this.projection == null) {
                            Log.w(ProjectionJpg.tag, "handleMessage HANDLE_FLAG_SCREEN_ROTATE projectionJPG is null.");
                            return;
                        } else {
                            ProjectionJpg.this.restartProjectionCapture();
                            return;
                        }
                    case 2:
                        Log.i(ProjectionJpg.tag, "handleMessage HANDLE_FLAG_CHANGE_ATTRIBUTE");
                        ProjectionJpg.this.restartProjectionCapture();
                        return;
                    case 4:
                        Log.i(ProjectionJpg.tag, "handleMessage HANDLE_FLAG_SCREEN_RESUME");
                        ProjectionJpg.this.startProjection();
                        return;
                    case 5:
                        ProjectionJpg.this.pauseCapture();
                        return;
                    case 6:
                        Log.i(ProjectionJpg.tag, "handleMessage HANDLE_FLAG_CHANGE_ATTRIBUTE_COMPLETE");
                        if (ProjectionJpg.this.application != null) {
                            try {
                                JSONObject jSONObject = new JSONObject();
                                // arg1 of 1 reports success; any other value reports failure.
                                jSONObject.put("result", msg.arg1 == 1);
                                ProjectionJpg.this.application.sendMessage(1028, jSONObject.toString());
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        return;
                    case 7:
                        Log.i(ProjectionJpg.tag, "handle message 'CHECK_VIP_STATUS'");
                        // Starts a check only when none is running.
                        if (ProjectionJpg.this.vipCheckThread == null || !ProjectionJpg.this.vipCheckThread.isAlive() || ProjectionJpg.this.vipCheckThread.isInterrupted()) {
                            ProjectionJpg.this.vipCheckThread = new VipCheckThread();
                            ProjectionJpg.this.vipCheckThread.start();
                            return;
                        }
                        return;
                    case 8:
                        // Sends command 1116 to the client before tearing everything down.
                        ProjectionJpg.this.application.sendSocketCommand(new ProtocolMessage(1116, 0, null));
                        ProjectionJpg.this.releaseAll();
                        return;
                    default:
                        return;
                }
            }
        };
    }

    private void releaseResources() {
        synchronized (imageReaderLock) {
            Log.i(tag, "release: lock ImageReader.");
            // Quitting the handler thread first stops further image callbacks from being
            // delivered.
            if (screenHandlerThread != null) {
                screenHandlerThread.quit();
                screenHandlerThread = null;
            }
            // This is cleared under imageReaderLock before the reader is closed. A callback
            // waiting for the lock then sees 0 and returns instead of using a closed reader.
            imageReaderLock[0] = 0;
            try {
                if (imageReader != null) {
                    imageReader.close();
                }
            } catch (Exception e) {
                Log.e(tag, "release ", e);
            } finally {
                imageReader = null;
            }
            try {
                if (surface != null) {
                    surface.release();
                }
            } catch (Exception e) {
                Log.e(tag, "release mSurface:", e);
            }
            // This ends SendThread; bindImageReader starts a new one on the next start.
            if (sendThread != null) {
                Log.i(tag, "release resource: sendMsgThread[" + sendThread + "].");
                sendThread.exit();
                sendThread = null;
            }
            if (byteArrayOutputStream != null) {
                try {
                    Log.i(tag, "release resource: byteArrayOutputStream.");
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    Log.e(tag, "close byteArrayOutputStreamForSend:", e);
                }
            }
            if (byteArrayOutputStreamForSend != null) {
                try {
                    Log.i(tag, "release resource: byteArrayOutputStreamForSend.");
                    byteArrayOutputStreamForSend.close();
                } catch (IOException e) {
                    Log.e(tag, "close byteArrayOutputStreamForSend:", e);
                }
            }
            if (convertBitmap != null) {
                Log.i(tag, "release resource: bitmapConvert[" + convertBitmap + "].");
                convertBitmap.recycle();
            }
            convertBitmap = null;
            byteArrayOutputStream = null;
            byteArrayOutputStreamForSend = null;
        }
    }

    /**
     * Writes to the socket stream when one is set, otherwise to shared memory if the remote side
     * is connected. outputLock keeps header and frame packets from interleaving.
     */
    private void sendData(byte[] data, int offset, int length) throws IOException, InterruptedException {
        synchronized (outputLock) {
            if (outputStream == null) {
                if (connection.isRemoteConnected()) {
                    errorTimes = 0;
                    boolean res = false;
                    // retry writing into shared memory until the error budget is used up
                    while (!res) {
                        res = SharedMemoryBuffer.getInstance().writeData2(Arrays.copyOfRange(data, offset, offset + length), false);
                        if (!res) {
                            // Each failed attempt costs 3 of the maxSendErrors budget and 3 ms of
                            // sleep. With a budget of 300, the packet is dropped after 101
                            // failures (errorTimes 303, about 303 ms) and the method returns
                            // normally. The budget is reset for every call.
                            errorTimes += 3;
                            if (errorTimes > maxSendErrors) {
                                Log.w(tag, "*miss data bytes len: " + length + ", errorTimes " + errorTimes);
                                return;
                            }
                            Thread.sleep(3);
                        }
                    }
                    ++sendCount;
                    // Logs once every 121 packets, and only while NetworkConfig.running is set.
                    if (NetworkConfig.running && sendCount > sendLogInterval) {
                        Log.i(tag, "*send screen data number " + sendCount + " into Data 2 in time " + sendLogInterval);
                        sendCount = 0;
                    }
                } else {
                    // Callers treat this as having no output path. SendThread sleeps 200 ms and
                    // retries, and sendResumeSuspendData only logs it.
                    throw new NullPointerException("outputStream is null");
                }
            } else {
                outputStream.write(data, offset, length);
                outputStream.flush();
            }
        }
    }

    private void bindImageReader(int width, int height) {
        Log.i(tag, "bindImageReader width*height: " + width + "*" + height + ", sendMsgThread " + sendThread);
        if (sendThread == null || !sendThread.isAlive() || sendThread.isStopped()) {
            Log.i(tag, "start thread of sendMsgThread.");
            sendThread = new SendThread("send Projection-JPG");
            sendThread.setDaemon(true);
            sendThread.start();
        }
        Log.i(tag, "mImageReaderM[0]=" + ((int) imageReaderLock[0]) + ".");
        // Reopens the flag cleared by releaseResources so the new listener processes images.
        if (imageReaderLock[0] == 0) {
            imageReaderLock[0] = 1;
        }
        // Format 1 is PixelFormat.RGBA_8888, four bytes per pixel, which matches the ARGB_8888
        // conversion bitmap. At most 5 images can be held at once.
        imageReader = ImageReader.newInstance(width, height, 1, 5);
        surface = imageReader.getSurface();
        int rotation = MaApplication.getRotation(android.os.Build.VERSION.SDK_INT >= 33 ? MaApplication.appContext :application.getApplicationContext());
        frameHeader.frameType = (byte) 4;
        frameHeader.rotation = (byte) rotation;
        frameHeader.videoWidth = width;
        frameHeader.videoHeight = height;
        frameHeader.quality = (byte) getImgQuality();
        frameHeader.screenWidth = screenWidth;
        frameHeader.screenHeight = screenHeight;
        bitmapCompressCount = 0;
        // The old bitmap is recycled but the field is left set. The callback sees isRecycled() and
        // creates a bitmap of the new size.
        if (convertBitmap != null) {
            convertBitmap.recycle();
        }
        if (byteArrayOutputStream == null) {
            byteArrayOutputStream = new ByteArrayOutputStream();
        } else {
            byteArrayOutputStream.reset();
        }
        if (byteArrayOutputStreamForSend == null) {
            byteArrayOutputStreamForSend = new ByteArrayOutputStream();
        } else {
            byteArrayOutputStreamForSend.reset();
        }
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                if (capturePaused) {
                    return;
                }
                synchronized (imageReaderLock) {
                    if (imageReaderLock[0] == 0) {
                        Log.w(tag, "lockImageReader is closed!");
                        return;
                    }
                    Image image = imageReader.acquireNextImage();
                    if (image != null) {
                        int width = image.getWidth();
                        int height = image.getHeight();
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        int pixelStride = image.getPlanes()[0].getPixelStride();
                        // The row stride can exceed width times pixel stride because of row
                        // padding, so the bitmap is made wide enough to take whole rows, as
                        // copyPixelsFromBuffer expects. Example: width 720, pixel stride 4 and row
                        // stride 2944 give (2944 - 2880) / 4 = 16 extra pixels, so the bitmap is
                        // 736 wide and the padding columns end up in the JPEG.
                        int newWidth = width + ((image.getPlanes()[0].getRowStride() - (pixelStride * width)) / pixelStride);
                        long compressTime = 0;
                        // Only the first 5 frames after each bind are timed and logged.
                        if (bitmapCompressCount < 5) {
                            compressTime = System.currentTimeMillis();
                            bitmapCompressCount++;
                        }
                        if (byteArrayOutputStream == null) {
                            Log.w(tag, "Cannot send jpg data: byteArrayOutputStream  " + byteArrayOutputStream);
                            return;
                        } else {
                            byteArrayOutputStream.reset();
                            if (convertBitmap == null || convertBitmap.isRecycled()) {
                                convertBitmap = Bitmap.createBitmap(newWidth, height, Bitmap.Config.ARGB_8888);
                            }
                            convertBitmap.copyPixelsFromBuffer(buffer);
                            convertBitmap.compress(Bitmap.CompressFormat.JPEG, imgQuality, byteArrayOutputStream);
                            if (!(compressTime == 0 || frameHeader == null)) {
                                Log.i(tag, "bitmap compress time " + (System.currentTimeMillis() - compressTime) + ". imgQuality " + imgQuality + ", bitmapConvert width*Height " + convertBitmap.getWidth() + "*" + convertBitmap.getHeight() + ", videoframeheader.width*videoframeheader.height" + frameHeader.videoWidth + "*" + frameHeader.videoHeight + ", size " + byteArrayOutputStream.size() + ".");
                            }
                            // byteArrayOutputStreamForSend is a one-frame slot shared with
                            // SendThread. A frame is copied in only when the slot is empty;
                            // otherwise this frame is dropped. In both branches the sender is
                            // woken.
                            if (byteArrayOutputStreamForSend == null || byteArrayOutputStream == null || byteArrayOutputStreamForSend.size() != 0) {
                                if (byteArrayOutputStreamForSend == null || byteArrayOutputStream == null) {
                                    Log.e(tag, "Cannot send jpg data: byteArrayOutputStreamForSend " + byteArrayOutputStreamForSend + ", byteArrayOutputStream  " + byteArrayOutputStream);
                                } else {
                                    Log.e(tag, "socket stream block " + byteArrayOutputStreamForSend.size() + "!");
                                }
                                // SendThread holds sendSignal for the whole send, so this block
                                // waits until the current packet is written. Image capture on the
                                // handler thread is therefore held back to network speed.
                                synchronized (sendSignal) {
                                    sendSignal.notifyAll();
                                }
                            } else {
                                try {
                                    byteArrayOutputStreamForSend.write(byteArrayOutputStream.toByteArray());
                                    synchronized (sendSignal) {
                                        sendSignal.notifyAll();
                                    }
                                } catch (IOException e) {
                                    Log.e(tag, "byteArrayOutputStreamForSend write:", e);
                                }
                            }
                        }
                        try {
                            // Closing returns the image to the reader's pool of 5;
                            // acquireNextImage fails once all five are held.
                            image.close();
                            buffer.clear();
                        } catch (Exception e) {
                            Log.e(tag, "clear tmp object:", e);
                        }
                    }
                }
            }
        }, imageHandler);
        Log.i(tag, "bindImageReader: width*height " + width + "*" + height + ", completed.");
    }

    /**
     * The method lock and the class lock are the same monitor. The argument is used only by the
     * first call.
     */
    public static synchronized ProjectionJpg getInstance(MaApplication activityMain) {
        ProjectionJpg projectionJpg;
        synchronized (ProjectionJpg.class) {
            if (instance == null) {
                instance = new ProjectionJpg(activityMain);
            }
            projectionJpg = instance;
        }
        return projectionJpg;
    }

    public void releaseResourcesWait(boolean release) {
        Log.i(tag, "release resource, wait " + release + ".");
        // Drops any pending VIP check so it cannot fire after release.
        this.handler.removeMessages(7);
        releaseResources();
        if (release) {
            try {
                Log.i(tag, "wait 100 millisecond to image resource release.");
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        this.socketClient = null;
        Log.i(tag, "release resource, wait " + release + ". completed.");
    }

    public void releaseAll() {
        synchronized (this.socketLock) {
            // Does nothing when the socket, output stream, reader and projection are all gone
            // already, so repeated calls have no effect.
            if (!(this.socketClient == null && this.outputStream == null && this.imageReader == null && this.projection == null)) {
                Log.i(tag, "release all.");
                if (this.socketClient != null) {
                    try {
                        Log.i(tag, "release resource: socketClient[" + this.socketClient + "].");
                        this.socketClient.close();
                    } catch (IOException e) {
                        Log.i(tag, "socketClient close:", e);
                    }
                }
                // With a connection, the connection tears down the virtual display and projection.
                // Without one, the projection is stopped here directly.
                if (this.connection != null) {
                    Log.i(tag, "release resource: projectionServerConnection[" + this.connection + "].");
                    this.connection.setClientSocket(null);
                    this.connection.stopListeners();
                    this.connection.releaseVirtualDisplay(this.projection);
                    this.connection.stopMediaProjection();
                    this.connection.setProjectionEnabled(false, 0);
                    this.connection = null;
                } else if (this.projection != null) {
                    try {
                        Log.i(tag, "release resource: projection[" + this.projection + "].");
                        this.projection.stop();
                    } catch (Throwable e) {
                        Log.w(tag, "stop projection:", e);
                    }
                }
                // Clearing the stored permission result means startProjection cannot run again
                // until onActivityResult supplies a new one.
                this.projection = null;
                this.projectionManager = null;
                this.resultIntent = null;
                this.resultCode = 0;
                releaseResourcesWait(false);
                this.socketClient = null;
                this.outputStream = null;
                this.restartProjection = false;
                this.connection = null;
                Log.i(tag, "release all completed.");
            }
        }
    }

    /**
     * startProjection reuses any existing projection and rebuilds the reader and sender at the
     * current size and rotation.
     */
    public void restartProjectionCapture() {
        releaseResources();
        startProjection();
        Log.i(tag, "restart projection complete.");
    }

    public void sendHandlerMessage(Message message) {
        if (!this.handler.sendMessage(message)) {
            Log.e(tag, "sendHandlerMessage \"" + message + "\" failed!");
        }
    }

    byte[] resendHeader;
    byte[] sendPacket;

    public void sendResumeSuspendData(final String type, final int suspend, boolean isThread) {
        Log.i(tag, "sendResuAndSuspData: type " + type + ", suspend " + suspend + ", useThread " + isThread + ".");
        // The 52-byte header holds the magic (low byte, then high byte) at 0-1, suspend state at
        // 4, frame type at 5, quality at 8, 3 at 10, rotation at 11, screen and video sizes at 20,
        // 24, 28 and 32, 32 at 40, and payload length at 44. The int fields use the byte order of
        // connection.intToBytes.
        this.resendHeader[0] = new Integer(this.frameHeader.magic & 0xff).byteValue();
        this.resendHeader[1] = new Integer((this.frameHeader.magic >> 8) & 0xff).byteValue();
        this.resendHeader[5] = this.frameHeader.frameType;
        this.resendHeader[8] = this.frameHeader.quality;
        System.arraycopy(this.connection.intToBytes(this.frameHeader.screenWidth), 0, this.resendHeader, 20, 4);
        System.arraycopy(this.connection.intToBytes(this.frameHeader.screenHeight), 0, this.resendHeader, 24, 4);
        System.arraycopy(this.connection.intToBytes(this.frameHeader.videoWidth), 0, this.resendHeader, 28, 4);
        System.arraycopy(this.connection.intToBytes(this.frameHeader.videoHeight), 0, this.resendHeader, 32, 4);
        System.arraycopy(this.connection.intToBytes(32), 0, this.resendHeader, 40, 4);
        this.resendHeader[10] = 3;
        this.resendHeader[11] = this.frameHeader.rotation;
        // Byte 4 is set before the header is copied into sendPacket, so frame packets carry the
        // current suspend state; SendThread sets their length itself.
        this.frameHeader.suspendState = (byte) suspend;
        this.resendHeader[4] = this.frameHeader.suspendState;
        System.arraycopy(this.resendHeader, 0, this.sendPacket, 0, 52);
        // A suspend/resume header has no payload, so its length is 0 and only 52 bytes are sent.
        System.arraycopy(this.connection.intToBytes(0), 0, this.resendHeader, 44, 4);
        if (isThread) {
            Thread sendThead = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ProjectionJpg.this.sendData(ProjectionJpg.this.resendHeader, 0, 52);
                    } catch (IOException e) {
                        Log.e(ProjectionJpg.tag, "Can not send data[type " + type + ", suspend " + suspend + "] ", e);
                        ProjectionJpg.this.releaseAll();
                    } catch (NullPointerException e) {
                        Log.e(ProjectionJpg.tag, "Can not send data[type " + type + ", suspend " + suspend + "] ", e);
                    } catch (InterruptedException e) {
                        Log.e(ProjectionJpg.tag, "Can not send data[type " + type + ", suspend " + suspend + "] ", e);
                        ProjectionJpg.this.releaseAll();
                    }
                }
            });
            sendThead.setDaemon(true);
            sendThead.start();
            try {
                Log.i(tag, "wait at most 2 second for thread die.");
                // If the send takes longer than 2 s, the caller goes on while the daemon thread
                // keeps running.
                sendThead.join(2000L);
            } catch (InterruptedException e) {
                Log.e(tag, "Thread join:", e);
            }
        } else {
            try {
                sendData(this.resendHeader, 0, 52);
            } catch (IOException e) {
                Log.e(tag, "Can not send data[type " + type + ", suspend " + suspend + "] ", e);
                releaseAll();
            } catch (NullPointerException e) {
                Log.e(tag, "Can not send data[type " + type + ", suspend " + suspend + "] ", e);
            } catch (InterruptedException e) {
                Log.e(tag, "Can not send data[type " + type + ", suspend " + suspend + "] ", e);
                releaseAll();
            }
        }
        Log.i(tag, "sendResuAndSuspData completed. " + this.frameHeader.toString());
    }

    public void setRestartProjection(boolean flag) {
        this.restartProjection = flag;
    }

    public void setProjectionManager(MediaProjectionManager manager) {
        this.projectionManager = manager;
    }

    public void setProjection(MediaProjection projection) {
        this.projection = projection;
    }

    public void setInitJson(JSONObject jSONObject) {
        this.initJson = jSONObject;
    }

    public void setConnection(ProjectionServerConnection projectionServerConnection) {
        this.connection = projectionServerConnection;
    }

    public void setSocket(Socket socket) throws IOException {
        this.socketClient = socket;
        if (socket != null) {
            this.outputStream = this.socketClient.getOutputStream();
        }
    }

    public void setVirtualDisplayParams(int width, int height) {
        Log.i(tag, "set virtual display parameters: projection " + this.projection + ", mSurface " + this.surface + ", width " + width + ", height " + height + ", screenDensity " + this.screenDensity + ", imgQuality " + this.imgQuality + ".");
        if (this.projection == null) {
            Log.e(tag, "can't init virtual display, the projection is null!");
            return;
        }
        this.displayWidth = width;
        this.displayHeight = height;
        createVirtualDisplay();
        // Set by requestAttribute. After a restart the client is told of success (message 6, arg1
        // 1) 200 ms later.
        if (this.restartProjection) {
            this.restartProjection = false;
            Message message = new Message();
            message.what = 6;
            message.arg1 = 1;
            this.handler.sendMessageDelayed(message, 200L);
        }
    }

    public void startProjection() {
        synchronized (this.startLock) {
            // Proceeds when a projection exists, or when onActivityResult has stored a non-zero
            // result code (0 is Activity.RESULT_CANCELED) together with an Intent.
            if (this.projection != null || !(this.resultCode == 0 || this.resultIntent == null)) {
                this.capturePaused = false;
                if (projectionManager == null) {
                    projectionManager = (MediaProjectionManager) this.application.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                }
                if (this.projection == null) {
                    Log.i(tag, "create projection.");
                    this.projection = projectionManager.getMediaProjection(this.resultCode, this.resultIntent);
                }
                if (this.screenHandlerThread != null) {
                    this.screenHandlerThread.quit();
                    this.screenHandlerThread = null;
                }
                // Priority 10 is Process.THREAD_PRIORITY_BACKGROUND. Image callbacks run here
                // through imageHandler, which is set before bindImageReader registers the
                // listener.
                this.screenHandlerThread = new HandlerThread("ScreenHandler", 10);
                this.screenHandlerThread.start();
                this.imageHandler = new Handler(this.screenHandlerThread.getLooper());
                int rotat = MaApplication.getRotation(android.os.Build.VERSION.SDK_INT >= 33 ? MaApplication.appContext :this.application.getApplicationContext());
                int width = this.captureWidth;
                int height = this.captureHeight;
                // For rotation 1 or 3 the capture size is swapped, so 720*1280 becomes 1280*720.
                if (rotat == 1 || rotat == 3) {
                    width = this.captureHeight;
                    height = this.captureWidth;
                }
                Log.i(tag, "create capture image size: " + width + "*" + height + ", rotation " + rotat + ".");
                // The reader must exist before the virtual display is created, because the display
                // renders into its surface.
                bindImageReader(width, height);
                setVirtualDisplayParams(width, height);
                sendResumeSuspendData("startScreenCapture", 0, true);
            } else {
                Log.e(tag, "Can not be start projection screen capture!");
                releaseResourcesWait(true);
            }
            if (this.application != null) {
                ActivityMain.notifyInterfaceChanged(this.application, false);
            }
            // Schedules one VIP check 60 s after each start, replacing any pending one. Message 7
            // does not reschedule itself.
            this.handler.removeMessages(7);
            this.handler.sendEmptyMessageDelayed(7, 60000L);
        }
    }


    public void createVirtualDisplay() {
        connection.createVirtualDisplay(projection, "jpg-screen-mirror", displayWidth, displayHeight, screenDensity, surface, null, null);
    }

    public void requestAttribute(int reqImgQuality, int reqSizeRate, boolean restartProjection) {
        Log.i(tag, "request attribute: reqImgQuality " + reqImgQuality + ", req_w " + reqSizeRate + ", restartProjection " + restartProjection + ".");
        Size size = ProjectionServerConnection.alignedSize(screenWidth, screenHeight, reqSizeRate);
        captureWidth = size.getWidth();
        captureHeight = size.getHeight();
        // Qualities below 10 fall back to 50, and those above 100 (JPEG's highest) are taken as 100.
        if (reqImgQuality < 10) {
            Log.i(tag, "error reqImgQuality value: " + reqImgQuality);
            reqImgQuality = 50;
        } else if (reqImgQuality > 100) {
            reqImgQuality = 100;
        }
        imgQuality = reqImgQuality;
        Log.i(tag, "convert attribute: imgQuality " + imgQuality + ", mrequirew*mrequireh " + captureWidth + "*" + captureHeight + ", screenWidth*screenHeight " + screenWidth + "*" + screenHeight);
        // Without a projection or a stored permission, the new size and quality are still kept,
        // but the client is told result false.
        if (this.projection == null && (this.resultCode == 0 || this.resultIntent == null)) {
            Log.w(tag, "Can not change projection attribute. There is not permission of projection!");
            if (!(this.connection == null || this.connection.getApplication() == null)) {
                try {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("result", false);
                    this.connection.getApplication().sendMessage(1028, jSONObject.toString());
                } catch (JSONException e) {
                    Log.e(tag, "Can not change projection attribute:", e);
                }
            }
        } else if (restartProjection) {
            setRestartProjection(true);
            Message message = new Message();
            message.what = 2;
            this.handler.sendMessage(message);
        }
    }

    public int getImgQuality() {
        return this.imgQuality;
    }

    public void initData() {
        String message = null;
        if (this.application != null) {
            this.screenDensity = DeviceInfoUtil.getDensityDpi(this.application);
            this.screenWidth = DeviceInfoUtil.getScreenWidth(this.application);
            this.screenHeight = DeviceInfoUtil.getScreenHeight(this.application);
            if (this.initJson != null) {
                try {
                    // Both success and a JSON error return here; only missing input reaches the
                    // log below.
                    requestAttribute(this.initJson.getInt("quality"), this.initJson.getInt("resolution"), false);
                    return;
                } catch (JSONException e) {
                    Log.e(tag, "analyze json[" + this.initJson + "] error:", e);
                    return;
                }
            } else {
                message = "init params(json) is null!";
            }
        } else {
            message = "activity is bull when invoke initData().";
        }
        Log.e(tag, message);
    }

    public boolean isReleased() {
        Log.i(tag, "isReleased: mImageReaderM " + imageReader + ", socketClient " + socketClient);
        // Released means there is no reader, and either no socket or one that is closed or shut
        // down in either direction.
        return imageReader == null && (socketClient == null || socketClient.isClosed() || socketClient.isOutputShutdown() || socketClient.isInputShutdown());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag, "onActivityResult(): requestCode " + requestCode + ", resultCode " + resultCode + ", Intent " + data);
        this.resultCode = resultCode;
        this.resultIntent = data;
    }

    public void pauseCapture() {
        Log.i(tag, "pause projection-jpg capture.");
        // Set first so image callbacks stop before the suspend header (1) goes out.
        // startProjection clears it on resume.
        this.capturePaused = true;
        sendResumeSuspendData("pause event", 1, true);
        releaseResources();
    }

    public class FrameHeader {
        /**
         * sendResumeSuspendData serializes this header. flags, reserved1 and reserved2 are never
         * read; offset 40 takes a literal 32.
         */
        public short magic = 7;
        public short flags = 0;
        public byte frameType = 4;
        public int reserved1 = 0;
        public int reserved2 = 32;
        public int screenWidth;
        public int screenHeight;
        public int videoWidth;
        public int videoHeight;
        public byte rotation;
        public byte suspendState;
        public byte quality;

        public FrameHeader() {
        }

        @Override
        public String toString() {
            return "rotation " + this.rotation + ", suspend " + this.suspendState + ", quality " + this.quality + ", screenWidth " + this.screenWidth + ", screenHeight " + this.screenHeight + ", videoWidth " + this.videoWidth + ", videoHeight " + this.videoHeight;
        }
    }

    /**
     * Sends each JPEG handed over through byteArrayOutputStreamForSend. An I/O failure ends the
     * thread and calls releaseAll.
     */
    private class SendThread extends Thread {
        private boolean stopped = false;

        public SendThread(String tName) {
            setName(tName);
            setDaemon(true);
        }

        public void exit() {
            Log.i(tag, "SendMsgThread exit().");
            this.stopped = true;
            interrupt();
        }

        public boolean isStopped() {
            return this.stopped;
        }

        @Override
        public void run() {
            Log.i(tag, "Begin to send Projection-JPG data to client.");
            while (!this.stopped) {
                synchronized (ProjectionJpg.this.sendSignal) {
                    try {
                        // It waits only when the slot is empty, so a frame stored before this
                        // thread reached wait() is not missed. The wait releases sendSignal, which
                        // lets the capture callback fill the slot.
                        if (ProjectionJpg.this.byteArrayOutputStreamForSend == null || ProjectionJpg.this.byteArrayOutputStreamForSend.size() == 0) {
                            ProjectionJpg.this.sendSignal.wait();
                        }
                        // After exit() clears the slot, this loops back so the while test ends the
                        // thread. A null slot while not stopped throws NullPointerException below,
                        // which leads to the 200 ms retry.
                        if (ProjectionJpg.this.byteArrayOutputStreamForSend == null && this.stopped) {
                            continue;
                        }
                        byte[] data = ProjectionJpg.this.byteArrayOutputStreamForSend.toByteArray();
                        ProjectionJpg.this.byteArrayOutputStreamForSend.reset();
                        if (data.length > 0 && ProjectionJpg.this.connection != null) {
                            // The packet is the 52-byte header prepared by sendResumeSuspendData
                            // followed by the JPEG. sendPacket holds 3264000 payload bytes
                            // (3264052 - 52). For each frame, bytes 44-47 get the payload length
                            // and bytes 12-19 are zeroed.
                            System.arraycopy(data, 0, ProjectionJpg.this.sendPacket, 52, data.length);
                            System.arraycopy(ProjectionJpg.this.connection.intToBytes(data.length), 0, ProjectionJpg.this.sendPacket, 44, 4);
                            System.arraycopy(ProjectionJpg.this.connection.longToBytes(0L), 0, ProjectionJpg.this.sendPacket, 12, 8);
                            ProjectionJpg.this.sendData(ProjectionJpg.this.sendPacket, 0, data.length + 52);
                        }
                        continue;
                    } catch (IOException e) {
                        Log.e(ProjectionJpg.tag, "send Projection-JPG data data error1:", e);
                    } catch (NullPointerException e) {
                        Log.e(ProjectionJpg.tag, "send Projection-JPG data data error2:", e);
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException ignored) {
                        }
                        continue;
                    } catch (InterruptedException e) {
                        Log.e(ProjectionJpg.tag, "send Projection-JPG data data error3:", e);
                        continue;
                    } finally {
                        if (ProjectionJpg.this.byteArrayOutputStreamForSend != null && ProjectionJpg.this.byteArrayOutputStreamForSend.size() > 0) {
                            ProjectionJpg.this.byteArrayOutputStreamForSend.reset();
                        }
                    }
                }
                // only reached after an I/O failure while sending
                ProjectionJpg.this.releaseAll();
                break;
            }
            this.stopped = true;
            Log.w(ProjectionJpg.tag, "Thread of Send Projection-JPG data exit!");
        }
    }

    private class VipCheckThread extends Thread {
        public VipCheckThread() {
        }

        @Override
        public void run() {
            if (!NetworkUtils.isNetworkAvailable(ProjectionJpg.this.application)) {
                Log.w(ProjectionJpg.tag, "### Network is not online!");
                return;
            }
            if (SharedState.isIllegalAccount()) {
                Log.e(ProjectionJpg.tag, "### Illegal Account: Mobile VIP status " + SharedState.getMode() + ", PC Client VIP status " + SharedState.getLevel());
                ProjectionJpg.this.handler.sendEmptyMessage(8);
            }
        }
    }
}
