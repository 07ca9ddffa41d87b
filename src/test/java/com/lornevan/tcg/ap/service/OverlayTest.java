/*
 * Drives the overlay, remote keyboard and notification features the way the computer does, by
 * sending control frames over TCP 12010 to the ControlSocketServer that DaemonService starts.
 * connectPc tears down any earlier singleton server and waits for the port, then builds a
 * DaemonService and connects a Pc. startOverlay sends 1081 and creates FloatingButtonService from
 * the intent the app issued. Tests then send commands and poll, idling the main looper, until
 * window views, toasts, editor text or replies change. tearDown stops the services and joins their
 * background threads so nothing outlives the test.
 */
package com.lornevan.tcg.ap.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.command.DotPreferences;
import app.command.SharedState;
import app.control.ControlSocketServer;
import app.util.DeviceInfoUtil;
import keycode.InputCodes;

import com.lornevan.tcg.R;
import com.lornevan.tcg.USBService;
import com.lornevan.tcg.root.MaApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Cursor and hot-key overlay, remote keyboard, overlay permission and notifications, driven as the
 * computer drives them: packets on TCP 12010 through DaemonService's ControlSocketServer. The
 * server is a process-wide singleton: each test stops the one an earlier test built on its own
 * application, so that this test's DaemonService builds it anew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {

    /**
     * Robolectric gives each test its own application, so this field differs from test to test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Pc pc;
    /**
     * Set only by startOverlay; tests that never show the overlay leave it null.
     */
    private ServiceController<FloatingButtonService> fbs;
    private ServiceController<DaemonService> daemon;
    /**
     * Set only by connectedNotificationShows; tearDown uses it to find the USBService threads it
     * must stop.
     */
    private ServiceController<USBService> usb;

    @After
    public void tearDown() throws Exception {
        // Services are destroyed overlay first, then USBService, then DaemonService, and the
        // socket is closed last.
        if (fbs != null) {
            fbs.destroy();
        }
        if (usb != null) {
            // its agent monitor asks for the control server too: it ends before the next test
            usb.destroy();
            // Any live thread whose stack has a frame from a USBService inner class is interrupted
            // once (break) and joined for up to 3 s.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().startsWith("com.lornevan.tcg.USBService$")) {
                        t.interrupt();
                        t.join(3000);
                        break;
                    }
                }
            }
        }
        if (daemon != null) {
            // its rotation thread would otherwise build the next test's control server on this application
            Thread rotation = ReflectionHelpers.getField(daemon.get(), "screenOrientationThread");
            daemon.destroy();
            if (rotation != null) {
                rotation.join(5000);
            }
        }
        if (pc != null) {
            pc.close();
        }
    }

    /** The computer's end of the control channel. */
    static final class Pc implements java.io.Closeable {
        /**
         * Held as a field so that each failed connect attempt can be replaced with a new socket.
         */
        Socket socket;
        DataOutputStream out;
        DataInputStream in;

        Pc() throws Exception {
            long end = System.currentTimeMillis() + 8000;
            while (true) {
                try {
                    // a socket whose connect failed is closed: each try takes a new one
                    socket = new Socket();
                    // Each connect may block for 1 s. Failures repeat every 100 ms until 8 s have
                    // passed, then the last IOException is thrown.
                    socket.connect(new InetSocketAddress("127.0.0.1", 12010), 1000);
                    break;
                } catch (IOException e) {
                    if (System.currentTimeMillis() > end) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            // The short 200 ms timeout lets await poll the socket and idle the main looper between
            // attempts.
            socket.setSoTimeout(200);
            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());
        }

        /** A ProtocolMessage: header, command, sub reserved, then the URL-encoded text behind its length. */
        void send(int command, String text) throws IOException {
            // The JSON is URL-encoded first, so body.length counts encoded bytes. For example,
            // "{}" encodes to the 6 bytes %7B%7D.
            byte[] body = URLEncoder.encode(text, "UTF-8").getBytes("UTF-8");
            // 24 bytes come before the body: magic, two shorts, length, command, sub and text
            // length. The length field is 8 + 4 + body, so an empty body gives 12.
            ByteBuffer b = ByteBuffer.allocate(24 + body.length);
            b.putInt(0x52434D53).putShort((short) 1).putShort((short) 0).putInt(8 + 4 + body.length)
                    .putInt(command).putInt(0).putInt(body.length).put(body);
            out.write(b.array());
            out.flush();
        }

        /** Reads replies (idling the main looper between reads) until one carries the command. */
        JSONObject await(int command) throws Exception {
            // The main looper is idled for 50 ms before each read, so main-thread handlers that
            // write replies get to run while the test waits.
            long end = System.currentTimeMillis() + 6000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                byte[] header = new byte[12];
                try {
                    // Only the first byte is read under the 200 ms timeout. If nothing arrives,
                    // the loop idles again instead of failing.
                    in.readFully(header, 0, 1);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Once a frame has started, the rest is read with a 5 s timeout so a slow sender
                // does not split a frame. The short timeout is then restored.
                socket.setSoTimeout(5000);
                in.readFully(header, 1, 11);
                // Bytes 8–11 of the header hold the frame length. The rest of the frame holds the
                // command, sub, text length and text.
                byte[] rest = new byte[ByteBuffer.wrap(header).getInt(8)];
                in.readFully(rest);
                socket.setSoTimeout(200);
                ByteBuffer r = ByteBuffer.wrap(rest);
                // A frame for another command has already been read whole, so skipping it leaves
                // the stream aligned on the next frame.
                if (r.getInt() != command) {
                    continue;
                }
                r.getInt();
                byte[] text = new byte[r.getInt()];
                r.get(text);
                return new JSONObject(URLDecoder.decode(new String(text, "UTF-8"), "UTF-8"));
            }
            throw new AssertionError("no reply " + command);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is polled for up to 6 s. Each round idles the main looper for 50 ms and
        // then sleeps 20 ms, so work posted from other threads can land.
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private Pc connectPc() throws Exception {
        // The singleton may belong to an earlier test's application. Its server thread is stopped
        // and the field is cleared so that the new DaemonService creates a fresh one.
        ControlSocketServer old = ReflectionHelpers.getStaticField(ControlSocketServer.class, "instance");
        if (old != null) {
            Object server = ReflectionHelpers.getField(old, "serverThread");
            if (server != null) {
                ReflectionHelpers.callInstanceMethod(server, "stopServer");
            }
            ReflectionHelpers.setStaticField(ControlSocketServer.class, "instance", null);
        }
        long free = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the old listener to release 12010. If the port is still busy, the
        // test goes on and Pc's connect retries fail it.
        while (!ControlSocketServer.isPortAvailable(12010) && System.currentTimeMillis() < free) {
            Thread.sleep(50);
        }
        // Built without an intent, unlike the intent MaApplication issues in DaemonServiceTest.
        daemon = Robolectric.buildService(DaemonService.class).create();
        pc = new Pc();
        return pc;
    }

    /** 1081 asks for the cursor; the service the app starts is created as the system would. */
    private FloatingButtonService startOverlay() throws Exception {
        pc.send(1081, "{}");
        ComponentName wanted = new ComponentName(app, FloatingButtonService.class);
        Intent[] started = new Intent[1];
        waitFor("FloatingButtonService start", () -> {
            Intent i;
            // The started-service queue is drained on every poll; only an intent naming
            // FloatingButtonService is kept.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (wanted.equals(i.getComponent())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        });
        // Robolectric does not run started services, so the test creates the service from the
        // intent the app issued.
        fbs = Robolectric.buildService(FloatingButtonService.class, started[0]).create();
        return fbs.get();
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Only views added through the shadowed WindowManager are listed. The tests treat size 0
        // or 1 as no overlay or one overlay.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void cursorFollowsComputerShowsAndHides() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Saves the cursor dot style (red, 20 dp) before the overlay starts, so the cursor image
        // can be checked against it.
        DotPreferences.setDotStyle(app, Color.RED, 1f, 20f);
        connectPc();
        startOverlay();

        pc.send(1079, "{\"type\":1079,\"show\":true}");
        pc.send(1077, "{\"type\":1077,\"locationX\":500,\"locationY\":800}");
        float density = app.getResources().getDisplayMetrics().density;
        // The window is offset by half of 25 dp, using integer division. At density 1.0, round(25)
        // = 25 and half = 12, so the expected position is x = 488, y = 788.
        int half = Math.round(25 * density) / 2;
        waitFor("cursor at 500,800", () -> windows().size() == 1
                && ((WindowManager.LayoutParams) windows().get(0).getLayoutParams()).x == 500 - half);
        LinearLayout cursor = (LinearLayout) windows().get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) cursor.getLayoutParams();
        assertEquals(800 - half, lp.y);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        ImageView image = (ImageView) cursor.getChildAt(0);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The image is the dot saved on the cursor-shape screen: 20 dp, red.
        BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
        assertEquals(Math.round(20 * density), drawable.getBitmap().getWidth());
        int centre = drawable.getBitmap().getPixel(drawable.getBitmap().getWidth() / 2, drawable.getBitmap().getHeight() / 2);
        // OR-ing in full alpha compares only the RGB of the centre pixel, so a partly transparent
        // dot still matches Color.RED.
        assertEquals(Color.RED, centre | 0xFF000000);
        assertTrue(FloatingButtonService.isShown());

        pc.send(1079, "{\"type\":1079,\"show\":false}");
        waitFor("cursor hidden", () -> image.getVisibility() == View.GONE);
        assertFalse(FloatingButtonService.isShown());

        // Setting the package keeps this broadcast inside the app. After it, the cursor window
        // must leave the window manager entirely, not just be hidden.
        app.sendBroadcast(new Intent("broadcast.action.remove.mouse").setPackage(app.getPackageName()));
        waitFor("cursor removed", () -> windows().isEmpty());
    }

    /** The VIP / trial guard stays in force: a trial account that is no VIP gets no phone cursor on a newer computer. */
    @Test
    public void trialAccountOnANewerComputerGetsNoCursor() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        connectPc();
        startOverlay();
        pc.send(1089, "{\"client_version\":\"2.1.0.1\"}");
        // Waits until the client version has reached the application before the account state
        // changes, so that state applies to this newer client.
        waitFor("client version kept", () -> "2.1.0.1".equals(((MaApplication) app).getClientVersion()));
        // what a refused VIP check leaves for a trial account (ControlChannelTest plays that check)
        SharedState.setLevel(2);
        SharedState.setMode(1);
        try {
            pc.send(1079, "{\"type\":1079,\"show\":true}");
            pc.send(1077, "{\"type\":1077,\"locationX\":500,\"locationY\":800}");
            // The refusal shows only as the mouse-error toast, and the cursor must stay hidden.
            waitFor("mouse error shown", () -> app.getString(R.string.text_mouse_error).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(FloatingButtonService.isShown());
        } finally {
            SharedState.setMode(0);
            SharedState.setLevel(0);
        }
    }

    @Test
    public void hotKeyLayoutIsDrawnScaledFadedAndHidden() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        connectPc();
        startOverlay();
        int w = DeviceInfoUtil.getScreenWidth(app);
        int h = DeviceInfoUtil.getScreenHeight(app);

        pc.send(1159, "{\"visible\":true}");
        // The layout was saved on a screen twice this size; "A" (65) sat at its centre.
        pc.send(1157, "{\"alpha\":40,\"hot_key_storage\":\"RESOLUTION=" + (2 * w) + "," + (2 * h)
                + "|DEFAULT=65,0," + w + "," + h + ",0,0,55,55;\"}");
        waitFor("hot-key overlay with one key", () -> windows().size() == 1
                && windows().get(0) instanceof FrameLayout && ((FrameLayout) windows().get(0)).getChildCount() == 1);
        FrameLayout overlay = (FrameLayout) windows().get(0);
        TextView key = (TextView) overlay.getChildAt(0);
        assertEquals(InputCodes.getKeyName(65), key.getText().toString());
        assertEquals(0.4f, key.getAlpha(), 0.001f);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) key.getLayoutParams();
        // Only the vertical centring is exact; the horizontal position is checked just to lie in
        // the left half.
        assertEquals(h / 2 - lp.height / 2, lp.topMargin);
        assertTrue(lp.leftMargin > 0 && lp.leftMargin < w / 2);

        // 1155 changes only the opacity of keys already drawn: 80 becomes 0.8.
        pc.send(1155, "{\"alpha\":80}");
        waitFor("opacity 0.8", () -> Math.abs(key.getAlpha() - 0.8f) < 0.001f);

        // Hiding through 1159 removes the overlay window itself, not just its children.
        pc.send(1159, "{\"visible\":false}");
        waitFor("hot-key overlay removed", () -> windows().isEmpty());
    }

    /** Aim, fire, right-click-move and virtual aim take their height from the saved height, as the other keys do. */
    @Test
    public void hotKeysSavedOnAWiderScreenKeepTheirHeight() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        connectPc();
        startOverlay();
        int w = DeviceInfoUtil.getScreenWidth(app);
        int h = DeviceInfoUtil.getScreenHeight(app);

        pc.send(1159, "{\"visible\":true}");
        // Saved twice as wide, as high: every key sat halfway down.
        String at = w + "," + (h / 2);
        pc.send(1157, "{\"alpha\":40,\"hot_key_storage\":\"RESOLUTION=" + (2 * w) + "," + h + "|AIM=65,0," + at + ",0,0,0,0"
                + "|FIRE=" + at + ",0,0,0,0|RIGHT_MOUSE_CLICK_MOVE=65,0," + at + ",0,0,0,0|VIRAIM=" + at + ",0,0,20,20;\"}");
        // The four entries produce six child views here, and the loop checks the vertical centre
        // of every child.
        waitFor("six hot keys", () -> windows().size() == 1 && ((FrameLayout) windows().get(0)).getChildCount() == 6);
        FrameLayout overlay = (FrameLayout) windows().get(0);
        for (int i = 0; i < overlay.getChildCount(); i++) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) overlay.getChildAt(i).getLayoutParams();
            assertEquals("key " + i, h / 2 - lp.height / 2, lp.topMargin);
        }
    }

    /** After the cursor and hot keys are removed, showing the hot keys again brings back the layout the computer gave. */
    @Test
    public void hotKeysComeBackAfterTheOverlayWasRemoved() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        connectPc();
        startOverlay();
        int w = DeviceInfoUtil.getScreenWidth(app);
        int h = DeviceInfoUtil.getScreenHeight(app);
        pc.send(1159, "{\"visible\":true}");
        // The resolution matches this screen, so no scaling is involved; the test is only about
        // the layout surviving removal.
        pc.send(1157, "{\"alpha\":40,\"hot_key_storage\":\"RESOLUTION=" + w + "," + h + "|DEFAULT=65,0,100,100,0,0,55,55;\"}");
        waitFor("one hot key", () -> windows().size() == 1 && ((FrameLayout) windows().get(0)).getChildCount() == 1);

        app.sendBroadcast(new Intent("broadcast.action.remove.mouse").setPackage(app.getPackageName()));
        waitFor("overlay removed", () -> windows().isEmpty());
        // No new 1157 is sent, so the key can only come from the layout the service kept.
        pc.send(1159, "{\"visible\":true}");
        waitFor("the hot key shown again", () -> windows().size() == 1 && ((FrameLayout) windows().get(0)).getChildCount() == 1);
    }

    @Test
    public void remoteKeyboardTypesIntoFocusedFieldAndReportsState() throws Exception {
        connectPc();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        // The focused field's connection; its key events are recorded as the field's window gets them.
        List<KeyEvent> keys = new ArrayList<>();
        // The wrapper records every key event passed to the field's connection, and still forwards
        // each one.
        InputConnection ic = new InputConnectionWrapper(field.onCreateInputConnection(info), true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                keys.add(event);
                return super.sendKeyEvent(event);
            }
        };

        SigmaIME ime = Robolectric.buildService(SigmaIME.class).create().get();
        InputMethod method = (InputMethod) ime.onCreateInputMethodInterface();
        // Binding the IME to the focused field's connection is what lets computer commands reach
        // the EditText.
        method.startInput(ic, info);

        // inputType 1 commits inputString into the field.
        pc.send(1091, "{\"inputType\":1,\"inputString\":\"abc\"}");
        waitFor("text committed", () -> "abc".equals(field.getText().toString()));
        pc.send(1091, "{\"inputType\":3}");
        // inputType 3 should send exactly two events: Delete down, then Delete up.
        waitFor("Delete", () -> keys.size() == 2);
        assertEquals(KeyEvent.KEYCODE_DEL, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());

        // The shown state goes back to the computer as 1094.
        assertFalse(pc.await(1094).getBoolean("is_show"));
    }

    /** Text sent with a leading newline into a "Done" field is typed and then submits the field. */
    @Test
    public void remoteKeyboardNewlineSubmitsADoneField() throws Exception {
        connectPc();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        field.setSingleLine();
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        List<Integer> actions = new ArrayList<>();
        // The listener records each editor action; returning true from add marks the action as
        // handled.
        field.setOnEditorActionListener((v, action, event) -> actions.add(action));
        activity.setContentView(field);
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        InputConnection ic = field.onCreateInputConnection(info);
        SigmaIME ime = Robolectric.buildService(SigmaIME.class).create().get();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(ic, info);

        // The Java escape yields a JSON "\n" before abc. The field must end up holding only abc
        // and also receive the Done action.
        pc.send(1091, "{\"inputType\":1,\"inputString\":\"\\nabc\"}");
        waitFor("text committed", () -> "abc".equals(field.getText().toString()));
        waitFor("Done", () -> actions.contains(EditorInfo.IME_ACTION_DONE));
    }

    @Test
    public void connectedNotificationShows() throws Exception {
        connectPc();
        // The client version has to be set before USBService starts, which the wait on the next
        // line ensures.
        pc.send(1089, "{\"client_version\":\"1.0.0\"}");
        waitFor("client version kept", () -> "1.0.0".equals(((MaApplication) app).getClientVersion()));
        usb = Robolectric.buildService(USBService.class).create();
        // USBService checks the connection 3 s after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for notification id 11, which the checks below treat as the connected
        // notification.
        waitFor("connected notification", () -> shadowOf(nm).getNotification(11) != null);
        Notification n = shadowOf(nm).getNotification(11);
        assertNotNull(n.contentIntent);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The notification's channel must not be muted, or the notification would not be seen.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel(n.getChannelId()).getImportance());
    }
}
