/*
 * Robolectric tests run the QR scanner (CaptureActivity) on a fake back camera and hand it
 * synthetic NV21 preview frames holding a zxing-encoded QR code. Each test checks how one kind of
 * content is handled: unknown text gives a toast, order JSON opens ActivityBill and reports a step
 * to PayServerStub, a URL opens the browser, and a connection code sends a UDP request and reacts
 * to the reply. A camera that cannot open must produce an error toast. setUp registers the camera,
 * starts the activity and creates the preview surface by hand; tearDown undoes each of these.
 */
package com.lornevan.tcg.thirdpart.TDC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.dialog.DialogActivityErrorMsgForQRCode;
import com.lornevan.tcg.googlebill.ui.ActivityBill;
import com.lornevan.tcg.root.MaApplication;

import app.billing.StepSendThread;
import app.util.HttpUtil;
import app.util.WifiHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.PayServerStub;

/** QR scanner: camera frames decoded by zxing, each kind of code handled by its meaning. */
@RunWith(RobolectricTestRunner.class)
public class QrScannerTest {
    private MaApplication app;
    private PayServerStub payServer;
    private ActivityController<CaptureActivity> controller;
    private CaptureActivity activity;

    @Before
    public void setUp() throws Exception {
        app = (MaApplication) RuntimeEnvironment.getApplication();
        payServer = new PayServerStub();
        System.setProperty(HttpUtil.PAY_SERVER_PROPERTY, payServer.base());
        // Registers camera id 0 as back-facing so the scanner's camera manager has a camera to
        // open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        // As BaseActivity.openCaptureScanner starts it, without beep and vibration.
        Bundle settings = new Bundle();
        settings.putBoolean("NEED_BEEP", false);
        settings.putBoolean("NEED_VIBRATION", false);
        controller = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(app, CaptureActivity.class).putExtra("SETTING_BUNDLE", settings)).setup();
        activity = controller.get();
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        activity.surfaceCreated(preview.getHolder()); // Robolectric never creates the surface itself
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ShadowCamera.clearCameraInfo();
        StepSendThread.stopThread();
        System.clearProperty(HttpUtil.PAY_SERVER_PROPERTY);
        payServer.close();
    }

    /** Shows text as a QR code inside the scan frame of the next preview frame (NV21), then lets it decode. */
    private void scan(String text) throws Exception {
        // Yields null when no camera manager exists; otherwise it reads the manager's private
        // Camera, whose shadow can inject preview frames.
        Camera camera = activity.getCameraManager() == null ? null
                : ReflectionHelpers.<Camera>getField(activity.getCameraManager(), "camera");
        assertNotNull("camera open", camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect rect = activity.getCameraManager().getPreviewRect();
        // The code is drawn square at the smaller side of the scan rectangle so it fits inside it;
        // a 600×400 rectangle gives a 400×400 code.
        int side = Math.min(rect.width(), rect.height());
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full-size Y plane followed by interleaved V/U at quarter size, so a 640×480
        // preview needs 640·480·3/2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The value 128 makes the untouched chroma bytes neutral; the loop below overwrites only
        // the Y plane.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int qx = x - rect.left;
                int qy = y - rect.top;
                // Pixel coordinates are shifted by the rectangle's top-left corner. A pixel is
                // dark only inside the code square where zxing set a module; everything else is
                // white (255).
                boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && qr.get(qx, qy);
                frame[y * size.width + x] = dark ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The decode thread answers the main-thread handler.
        long end = System.currentTimeMillis() + 5000;
        // Stops at the first visible outcome (the activity finishing, a toast, or a started
        // activity) or after 5 s of real time.
        while (System.currentTimeMillis() < end && !activity.isFinishing()
                && ShadowToast.getLatestToast() == null && shadowOf(app).peekNextStartedActivity() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void scannedOrderOpensThePurchaseScreenEvenAfterAnUnknownCode() throws Exception {
        scan("hello scanner");
        // Clears the toast, because the wait loop in scan would otherwise stop at once on this old
        // toast during the next scan.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Un-Recognize"));
        ShadowToast.reset();

        String order = new JSONObject().put("uid", 1001).put("order_id", "5f1e2d3c4b5a697887766554")
                .put("env", 0).put("product_id", "vip_month").toString();
        scan(order);

        Intent started = shadowOf(app).getNextStartedActivity();
        // No intent here would mean that the scanner stopped decoding after the unknown code.
        assertNotNull("scanner asks for the next frame after an unknown code", started);
        assertEquals(ActivityBill.class.getName(), started.getComponent().getClassName());
        // The scanned order JSON is kept as the application's server name, which the purchase
        // screen reads.
        assertEquals(order, app.getServerName());
        assertTrue(activity.isFinishing());
        assertTrue("step 5 reported", payServer.awaitStep(5, 5000));
    }

    @Test
    public void cameraThatCannotOpenIsReportedNotReadAsACode() {
        // With no camera registered, opening fails when the surface is created by hand below;
        // running the looper then shows the error toast.
        ShadowCamera.clearCameraInfo();
        ActivityController<CaptureActivity> noCamera = Robolectric.buildActivity(CaptureActivity.class).setup();
        SurfaceView preview = noCamera.get().findViewById(R.id.preview_view);
        noCamera.get().surfaceCreated(preview.getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.msg_camera_framework_bug), ShadowToast.getTextOfLatestToast());
        noCamera.pause().stop().destroy();
    }

    @Test
    public void scannedUrlOpensTheBrowser() throws Exception {
        scan("https://example.com/help");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/help", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void connectionCodeProbesTheComputerAndSendsItsRequest() throws Exception {
        // The phone is on Wi-Fi at the loopback address; the computer listens on TCP 12013 and UDP 12011.
        WifiManager wifi = ReflectionHelpers.getField(WifiHelper.getInstance(app), "wifiManager");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        WifiHelper.getInstance(app).refresh();
        String code = "{A1B2-C3D4},projection,127.0.0.1";
        // Opening the TCP listener lets the app's probe connect, and the UDP socket receives the
        // request that follows.
        try (ServerSocket probe = new ServerSocket(12013, 1, InetAddress.getLoopbackAddress());
             DatagramSocket computer = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 12011))) {
            // An 8 s receive timeout makes the test fail instead of hanging when no request
            // arrives.
            computer.setSoTimeout(8000);
            scan(code);
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            computer.receive(packet);
            JSONObject request = new JSONObject(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
            // The braces of the scanned code come back in pc_serial_number as a backslash and a
            // slash.
            assertEquals("\\A1B2-C3D4/,projection,127.0.0.1", request.getString("pc_serial_number"));
            assertTrue(request.getBoolean("projection_model"));
            assertEquals("127.0.0.1", request.getString("ip_address"));

            // The computer answers that the account has no VIP: the scanner shows the QR error dialog.
            byte[] reply = "{\"vip_state\":false}".getBytes("UTF-8");
            Intent dialog = null;
            // Resends the reply to UDP port 12016 up to 20 times, about 200 ms apart, so a
            // datagram sent before the app is listening does not fail the test.
            for (int i = 0; i < 20 && dialog == null; i++) {
                computer.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), 12016));
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                dialog = shadowOf(activity).getNextStartedActivity();
            }
            assertNotNull(dialog);
            assertEquals(DialogActivityErrorMsgForQRCode.class.getName(), dialog.getComponent().getClassName());
            assertEquals(15, dialog.getIntExtra("error_code", -1));
        }
    }
}
