package com.lornevan.tcg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;

import com.lornevan.tcg.activity.dialog.InputMethodDialog2;
import com.lornevan.tcg.ap.service.DaemonService;
import com.lornevan.tcg.root.MaApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import app.control.ControlSocketServer;
import app.util.DeviceInfoUtil;

/**
 * USBService and the mobile agent (MRCP over UDP): the test plays the agent on 127.0.0.1:12009 and
 * sends to the app's UDP 12004; where the computer is needed it connects to the control port 12010.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentLinkTest {

    private MaApplication app;
    private DatagramSocket agent;
    private ServiceController<USBService> usb;
    private ServiceController<DaemonService> daemon;
    private Socket pc;
    private final java.util.List<Intent> started = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (MaApplication) RuntimeEnvironment.getApplication();
        // the control server is a process-wide singleton that DaemonService creates first: let this
        // test's application own it
        Field instance = ControlSocketServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ControlSocketServer.getInstance(app);
        MaApplication.setMobileState(0);
        agent = new DatagramSocket(null);
        agent.setReuseAddress(true);
        agent.bind(new InetSocketAddress("127.0.0.1", 12009));
        agent.setSoTimeout(250);
    }

    @After
    public void tearDown() throws Exception {
        if (pc != null) {
            pc.close();
        }
        if (usb != null) {
            usb.destroy();
        }
        if (daemon != null) {
            daemon.destroy();
        }
        // the UDP thread and the agent monitor of this test's service end before the next test
        // binds 12004 again (both touch the static socket)
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith("com.lornevan.tcg.USBService$")) {
                    t.interrupt();
                    t.join(3000);
                    break;
                }
            }
        }
        agent.close();
    }

    // ---- the agent's side of MRCP ----

    private static byte[] packet(int cmd, int reserved, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(20 + data.length);
        b.putInt(0x52434D53).putShort((short) 1).putShort((short) 7).putInt(8 + data.length)
                .putInt(cmd).putInt(reserved).put(data);
        return b.array();
    }

    private void send(int cmd, int reserved, byte[] data) throws Exception {
        byte[] p = packet(cmd, reserved, data);
        agent.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), 12004));
    }

    /** 134: reserved = tag, 8 bytes the agent fills, then stdout length and text. */
    private void replyShell(int tag, String stdout) throws Exception {
        byte[] text = stdout.getBytes("UTF-8");
        send(134, tag, ByteBuffer.allocate(12 + text.length).putInt(0).putInt(0)
                .putInt(text.length).put(text).array());
    }

    /** Next packet with this command (others are skipped); the whole datagram as a buffer. */
    private ByteBuffer expect(int cmd, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[2048];
        while (System.currentTimeMillis() < end) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                agent.receive(p);
            } catch (SocketTimeoutException e) {
                idleMain();
                continue;
            }
            ByteBuffer b = ByteBuffer.wrap(Arrays.copyOf(buf, p.getLength()));
            assertEquals(0x52434D53, b.getInt(0));
            if (b.getInt(12) == cmd) {
                return b;
            }
        }
        throw new AssertionError("agent got no " + cmd);
    }

    /** Data of a packet whose data is int32 length + bytes. */
    private static String text(ByteBuffer b, int at) {
        int len = b.getInt(at);
        return new String(b.array(), at + 4, len);
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!check.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            idleMain();
            Thread.sleep(50);
        }
    }

    /** Starts USBService as MaApplication starts it and waits for its greeting (105). */
    private USBService startUsb() throws Exception {
        usb = Robolectric.buildService(USBService.class, startedService(USBService.class)).create();
        // 12004 may be held for a while by another process: the service retries every 10 s
        expect(105, 25000);
        return usb.get();
    }

    private Intent startedService(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
        }
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not started by MaApplication");
    }

    private void broadcast(Intent intent) {
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        idleMain();
    }

    private boolean sentBroadcast(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    // ---- the computer on the control port ----

    private void connectPc() throws Exception {
        daemon = Robolectric.buildService(DaemonService.class, startedService(DaemonService.class)).create();
        long end = System.currentTimeMillis() + 8000;
        while (pc == null) {
            try {
                pc = new Socket("127.0.0.1", 12010);
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        pc.setSoTimeout(5000);
        pcSend(1013, new byte[0]);
        waitFor("computer connected", () -> ControlSocketServer.getInstance(app).isConnected());
    }

    private void pcSend(int cmd, byte[] payload) throws Exception {
        OutputStream out = pc.getOutputStream();
        out.write(ByteBuffer.allocate(20 + payload.length).putInt(0x52434D53).putShort((short) 1)
                .putShort((short) 0).putInt(8 + payload.length).putInt(cmd).putInt(0).put(payload).array());
        out.flush();
    }

    /** Payload of the next control message with this command. */
    private byte[] pcExpect(int cmd) throws Exception {
        DataInputStream in = new DataInputStream(pc.getInputStream());
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            assertEquals(0x52434D53, in.readInt());
            in.readShort();
            in.readShort();
            int length = in.readInt();
            int command = in.readInt();
            in.readInt();
            byte[] payload = new byte[length - 8];
            in.readFully(payload);
            if (command == cmd) {
                return payload;
            }
        }
        throw new AssertionError("computer got no " + cmd);
    }

    private static String json(byte[] payload) throws Exception {
        int len = ByteBuffer.wrap(payload).getInt();
        return URLDecoder.decode(new String(payload, 4, len, "UTF-8"), "UTF-8");
    }

    // ---- jobs ----

    @Test
    public void startsInForegroundGreetsTheAgentAndActsOnItsBroadcasts() throws Exception {
        USBService service = startUsb();
        assertEquals(15, shadowOf(service).getLastForegroundNotificationId());

        broadcast(new Intent("broadcast.action.close_connect").putExtra("toast", false));
        expect(129, 3000);
        broadcast(new Intent("broadcast.action.modify.model").putExtra("model", 3));
        assertEquals(3, expect(242, 3000).getInt(16));

        broadcast(new Intent("BROADCAST_ACTION_OPEN_LISTEN_SCREEN_WAKE"));
        assertTrue(hasScreenReceiver());
        broadcast(new Intent("BROADCAST_ACTION_OPEN_UNLISTEN_SCREEN_WAKE"));
        assertTrue(!hasScreenReceiver());
    }

    private boolean hasScreenReceiver() {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void agentMonitorSetsTheStateAndRestoresTheInputMethodWhenTheAgentDisconnects() throws Exception {
        String sigma = MaApplication.sigmaImeName;
        String other = "com.example.keyboard/.KeyboardService";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, sigma);
        app.getPrefs().edit().putString("inputmethod_id", other).commit();
        InputMethodInfo otherIme = new InputMethodInfo("com.example.keyboard", "com.example.keyboard.KeyboardService", "kb", null);
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setInputMethodInfoList(Collections.singletonList(otherIme));
        startUsb();

        // op 0 of kind 2: the agent is connected to the computer; it answers every query, as a
        // change is only taken once a second query confirms it
        long end = System.currentTimeMillis() + 30000;
        while (MaApplication.getMobileState() != 3) {
            assertTrue("timed out: state 3", System.currentTimeMillis() < end);
            assertEquals(2, expect(276, 9000).getInt(16));
            send(277, 2, new byte[0]);
            Thread.sleep(200);
        }
        waitFor("dialog closed", () -> sentBroadcast(InputMethodDialog2.finishAction));
        waitFor("screen listened", this::hasScreenReceiver);

        // op -1: the agent lost the computer; after a recheck the saved input method comes back
        for (int i = 0; i < 2; i++) {
            expect(276, 9000);
            send(277, (-1 << 16) | 2, new byte[0]);
        }
        waitFor("state 1", () -> MaApplication.getMobileState() == 1);
        ByteBuffer ime;
        do {
            ime = expect(133, 5000);
        } while (!text(ime, 24).equals("ime set " + other));
    }

    @Test
    public void loginConnectsAndPcGoneBreaksTheConnection() throws Exception {
        startUsb();
        app.setConnectedMode(3);

        send(104, 5, new byte[0]);
        expect(108, 5000);
        assertEquals(new JSONObject("{\"input_model\":5}").toString(), text(expect(156, 3000), 20));
        assertEquals(2, MaApplication.getMobileState());

        send(129, 0, new byte[0]);
        waitFor("state 1", () -> MaApplication.getMobileState() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, app.getConnectedMode());
        assertTrue(sentBroadcast("broadcast.action.remove.mouse"));
    }

    @Test
    public void shellCommandGoesToTheAgentAndItsReplyReachesTheWaiter() throws Exception {
        startUsb();
        final MaApplication.FlagHolder waiter = new MaApplication.FlagHolder();
        app.setFlagHolder(waiter);

        MaApplication.sendCommand(1, 4, false, 3000, "pwd");
        ByteBuffer p = expect(133, 3000);
        assertEquals(4, p.getInt(16));
        assertEquals(3000, p.getInt(20));
        assertEquals("pwd", text(p, 24));

        replyShell(4, "/");
        waitFor("flag", () -> {
            synchronized (waiter) {
                return waiter.getFlag();
            }
        });
    }

    @Test
    public void answersDeviceInfoAndScreenSize() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        DeviceInfoUtil.saveScreenSize(app, 1080, 2340);
        startUsb();

        send(284, 0, new byte[0]);
        assertEquals("a1b2c3d4e5f6", text(expect(285, 3000), 20));

        send(286, 0, new byte[0]);
        ByteBuffer size = expect(287, 3000);
        assertEquals(8, size.getInt(20));
        assertEquals(1080, size.getInt(24));
        assertEquals(2340, size.getInt(28));
    }

    @Test
    public void screenAndClipboardChangesReachTheComputer() throws Exception {
        startUsb();
        connectPc();
        broadcast(new Intent("BROADCAST_ACTION_OPEN_LISTEN_SCREEN_WAKE"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleMain();
        pcExpect(1060);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idleMain();
        pcExpect(1058);

        // the computer turns the clipboard relay on; the listener starts with the connection
        byte[] on = URLEncoder.encode("{\"switch\":1}", "UTF-8").getBytes();
        pcSend(1133, ByteBuffer.allocate(4 + on.length).putInt(on.length).put(on).array());
        waitFor("relay on", () -> app.getMode() == 1);
        broadcast(new Intent("BROADCAST_ACTION_HANDLE_CONNECT_STATUS").putExtra("connect_status", true));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "hello world"));
        JSONObject clip = new JSONObject(json(pcExpect(1136)));
        assertEquals(2, clip.getInt("type_content"));
        assertEquals("hello world", URLDecoder.decode(clip.getString("content"), "UTF-8"));
    }

    @Test
    public void enablingTheInputMethodSavesTheCurrentOneAndSetsSigma() throws Exception {
        String current = "com.example.keyboard/.KeyboardService";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, current);
        startUsb();

        USBService.switchInputMethod(app, app, true);
        assertEquals(current, app.getPrefs().getString("inputmethod_id", null));
        assertEquals("ime enable " + MaApplication.sigmaImeName, text(expect(133, 3000), 24));
        assertEquals("ime set " + MaApplication.sigmaImeName, text(expect(133, 3000), 24));
    }

    @Test
    public void foregroundAppComesFromDumpsysWithoutUsageStatsPermission() throws Exception {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        startUsb();
        broadcast(new Intent("BROADCAST_ACTION_HANDLE_CONNECT_STATUS").putExtra("connect_status", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        ByteBuffer dumpsys;
        do {
            dumpsys = expect(133, 3000);
        } while (dumpsys.getInt(16) != 2);
        assertTrue(text(dumpsys, 24).startsWith("dumpsys activity"));
        replyShell(2, "mResumedActivity: ActivityRecord{4d2 u0 com.android.settings/.Settings t12}");
        JSONObject app110 = new JSONObject(text(expect(110, 3000), 20));
        assertEquals("com.android.settings", app110.getString("package_name"));
    }

    @Test
    public void connectRequestWithoutSavedClientIsAcceptedAfterTheMode() throws Exception {
        startUsb();
        send(240, 0, new byte[0]);
        assertEquals(0, expect(241, 3000).getInt(16));
        send(157, 0, ByteBuffer.allocate(4).putShort((short) 2).array());
        assertEquals(0, expect(158, 5000).getInt(16));
        assertEquals(0, expect(241, 3000).getInt(16));
    }

    @Test
    public void snapshotResultIsNotified() throws Exception {
        startUsb();
        byte[] path = "/sdcard/Pictures/shot.png".getBytes("UTF-8");
        send(308, 0, ByteBuffer.allocate(4 + path.length).putInt(path.length).put(path).array());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification 17", () -> shadowOf(nm).getNotification(17) != null);
        Notification n = shadowOf(nm).getNotification(17);
        assertEquals(app.getString(R.string.text_snapshot_success),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
