package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import app.command.ByteBufferPool;
import app.output.OutputSink;
import app.projection.H264ScreenSender;
import app.projection.ProjectionJpg;
import app.projection.ProjectionServerConnection;

import com.lornevan.tcg.root.MaApplication;

import protocol.message.ProtocolMessage;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ScreenShot {
    //截屏格式 1:bmp  2:png  3:jpg
    int type;
    // 截屏文件名和路径
    String fileName;
    Surface surface;
    HandlerThread handlerThread;
    DisplayMetrics displayMetrics;
    int right;
    int left;
    int top;
    int bottom;
    int scale;
    int saveFile;
    int quality;
    ProtocolMessage request;
    MaApplication app;
    ImageReader imageReader;
    OutputSink callback;
    private final byte[] running = {1};

    public ScreenShot(MaApplication app, ProtocolMessage request, OutputSink callback) {
        this.request = request;
        this.app = app;
        ByteBuffer parms = ByteBufferPool.getInstance().wrapBytes(request.getPayload());
        //获取SubRevered
        int subRevered = request.getSubReserved();
        if (subRevered == 0x21) {
            subRevered = subRevered & ~0x20;
        }
        Integer.toBinaryString(subRevered);
        long subRevered2 = subRevered;
        //判断Reserved字段
        saveFile = (int) ((subRevered2 & ~0xFFFFFFL) >>> 24);
        scale = (int) ((subRevered2 & 0xFF0000) >>> 16);
        type = (int) (subRevered2 & 0xFFFF);
        //截屏图片质量 (JPEG takes at most 100)
        quality = Math.min(parms.getInt(), 100);
        // 截图区域左上角X坐标
        left = parms.getInt();
        // 截图区域左上角Y坐标
        top = parms.getInt();
        //截图区域右下角X坐标
        right = parms.getInt();
        //截图区域右下角Y坐标
        bottom = parms.getInt();
        if (saveFile == 1) {
            // 文件名长度，未使用
            parms.getInt();
            byte[] fileName = new byte[parms.remaining()];
            parms.get(fileName);
            this.fileName = new String(fileName);
        }
        ByteBufferPool.getInstance().release(parms);
        this.callback = callback;
    }

    private void releaseCaptureResource() {
        Log.i("ScreenShot", "releaseCaptureResource()");
        running[0] = 0;
        if (imageReader != null) {
            try {
                imageReader.close();
            } catch (Exception e) {
                Log.e("ScreenShot", "release ", e);
            } finally {
                imageReader = null;
            }
        }
        if (surface != null) {
            try {
                surface.release();
            } catch (Exception e) {
                Log.e("ScreenShot", "release mSurface:", e);
            } finally {
                surface = null;
            }
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        int encodeType = ProjectionServerConnection.getInstance(app).getEncodeType();
        switch (encodeType) {
            case 1:
            case 2:
                H264ScreenSender.getInstance(app).startVirtualDisplay();
                break;
            case 3:
                ProjectionJpg.getInstance(app).createVirtualDisplay();
                break;
            default:
                Log.w("ScreenShot", "unknown encode type: " + ProjectionServerConnection.getInstance(app).getEncodeType());
                break;
        }
    }
    public void startCapture() {
        int newWidth;
        int tmp;
        MediaProjection mediaProjection = ProjectionServerConnection.getInstance(app).getMediaProjection();
        if (mediaProjection == null) {
            if (callback != null)
                callback.outputData(request, null);
            return;
        }
        //屏幕方向，1和3为横屏
        int rotate = MaApplication.getRotation(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? MaApplication.appContext : app.getApplicationContext());
        displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) app.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);//获取屏幕真实尺寸
        newWidth = DeviceInfoUtil.getScreenWidth(app);
        int newHeight = DeviceInfoUtil.getScreenHeight(app);
        if (rotate == 1 || rotate == 3) { //当前为横屏，无法获取正确的横屏的height 和 width
            tmp = newWidth;
            newWidth = newHeight;
            newHeight = tmp;
        }
        if (right == 0) {
            right = newWidth;
        }
        if (bottom == 0) {
            bottom = newHeight;
        }
        Log.i("ScreenShot", toString());
        imageReader = ImageReader.newInstance(newWidth, newHeight, PixelFormat.RGBA_8888, 2);
        surface = imageReader.getSurface();//为VirtualDisplay自定义的 buffer
        handlerThread = new HandlerThread("ScreenShot", 10);//启动一个线程
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());//把 handler 对象与 handlerThread 中的 looper 关联起来
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                if (running[0] == 0) {
                    Log.w("ScreenShot", "ImageReader is released!");
                    return;
                }
                Log.i("ScreenShot", "get ImageReader");
                Image image = reader.acquireNextImage();
                if (image == null) return; //这里可能为null
                try {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    Image.Plane[] planes = image.getPlanes();
                    Image.Plane plane = planes[0];
                    ByteBuffer buffer = plane.getBuffer();//平面
                    int pixelStride = planes[0].getPixelStride(); //获取 pixelStride
                    int rowStride = planes[0].getRowStride();//获取 rowStride
                    int rowPadding = rowStride - pixelStride * width;
                    int bitmapWidth = width + rowPadding / pixelStride;
                    Bitmap oldBitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
                    oldBitmap.copyPixelsFromBuffer(buffer);
                    Bitmap bitmap = Bitmap.createBitmap(oldBitmap, left, top, right - left, bottom - top);
                    ByteArrayOutputStream fos = null;
                    ByteArrayOutputStream byteArrayOutputStream = null;
                    switch (type) {
                        case 1: //bmp
                            try {
                                if (callback != null)
                                    callback.outputData(request, BmpEncoder.toBmpBytes(bitmap));
                            } catch (IOException e) {
                                Log.e("ScreenShot", "getBmp:", e);
                            }
                            if (saveFile == 1) {
                                BmpEncoder.saveAsBmp(bitmap, fileName);
                            }
                            break;
                        case 2: //png
                            fos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
                            if (saveFile == 1) {
                                try {
                                    FileOutputStream pngFile = new FileOutputStream(fileName);
                                    pngFile.write(fos.toByteArray());
                                    pngFile.close();
                                } catch (Exception e) {
                                    Log.e("ScreenShot", "create PNG file(" + fileName + "):", e);
                                }
                            }
                            if (callback != null)
                                callback.outputData(request, fos.toByteArray());
                            break;
                        case 3: //jpg
                            byteArrayOutputStream = new ByteArrayOutputStream();//bitmap转ByteArrayOutputStream
                            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
                            if (saveFile == 1) {
                                try {
                                    FileOutputStream jpgFile = new FileOutputStream(fileName);
                                    jpgFile.write(byteArrayOutputStream.toByteArray());
                                    jpgFile.close();
                                } catch (Exception e) {
                                    Log.e("ScreenShot", "create JPG file(" + fileName + "):", e);
                                }
                            }
                            if (callback != null)
                                callback.outputData(request, byteArrayOutputStream.toByteArray());
                            break;
                        default:
                            break;
                    }
                    //关闭与 VirtualDisplay 有关的临时图像数据
                    // 关闭资源
                    image.close();
                    buffer.clear();
                } catch (Exception e) {
                    Log.e("ScreenShot", "clear tmp object:", e);
                } finally {
                    releaseCaptureResource();
                }
            }
        }, handler);
        ProjectionServerConnection.getInstance(app).createVirtualDisplay(mediaProjection, "screen-shot", newWidth, newHeight, displayMetrics.densityDpi, surface, null, null);
    }
    @Override
    public String toString() {
        return "ScreenShot{" +
                "isSavefile=" + saveFile +
                ", isScale=" + scale +
                ", type=" + type +
                ", quality=" + quality +
                ", left=" + left +
                ", top=" + top +
                ", right=" + right +
                ", bottom=" + bottom +
                ", device width=" + displayMetrics.widthPixels +
                ", device height=" + displayMetrics.heightPixels +
                ", fileName='" + fileName + '\'' +
                '}';
    }
}
