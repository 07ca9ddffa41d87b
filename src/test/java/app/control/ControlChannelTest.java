/*
 * Drives the DaemonService's control server over a real loopback socket. Setup stops any server a
 * previous test left behind, waits for port 12010 to come free, builds the service from the start
 * intent the application queued, waits for the bind and then connects. Helpers build RCMS packets
 * and length-prefixed URL-encoded JSON, read replies until an expected command arrives, and use
 * the 1117/1118 heartbeat as a barrier. Tests then check the replies and also Robolectric shadows:
 * prefs, broadcasts, started activities and services, settings and wake locks. The VIP tests
 * answer the phone over local HTTP, and the order test points HttpUtil at a pay stub through a
 * system property.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.lornevan.tcg.ap.activity.ScreenBrightnessTransformActivity;
import com.lornevan.tcg.ap.service.DaemonService;
import com.lornevan.tcg.ap.service.FloatingButtonService;
import com.lornevan.tcg.ap.service.SigmaIME;
import com.lornevan.tcg.root.MaApplication;

import app.command.CommandSender;
import bluetooth.BluetoothHelper;

import app.util.HttpUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Plays the computer on the control channel (TCP 12010): the server is the one DaemonService starts
 * when MaApplication asks for it; each test connects afresh and speaks RCMS packets.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlChannelTest {
    /**
     * The controller is kept so that closeClient can destroy the service and reach its rotation
     * thread.
     */
    private org.robolectric.android.controller.ServiceController<DaemonService> daemon;
    private MaApplication app;
    /**
     * This is the computer side of the connection. The handover test swaps it for the socket the
     * phone opens to the relay.
     */
    private Socket pc;

    /** One RCMS packet as the computer sees it. */
    static class Packet {
        /**
         * seq is read as a signed short, so any sequence above 32767 would come back negative.
         */
        int seq, command, sub;
        byte[] payload;

        /**
         * The payload starts with a 4-byte text length, followed by the URL-encoded UTF-8 JSON,
         * mirroring framed(). Any bytes after the text are ignored.
         */
        JSONObject json() throws Exception {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(payload));
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            return new JSONObject(URLDecoder.decode(new String(text, "UTF-8"), "UTF-8"));
        }
    }

    @Before
    public void startDaemon() throws Exception {
        // The application has already queued the DaemonService start. The test reuses that intent,
        // and the assertion fails if some other service was started first.
        app = (MaApplication) RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());
        // Tests of this class share one JVM: the previous test's server (singleton, fixed port) is
        // stopped, and the singletons holding the previous test's application are dropped, so that
        // this test's DaemonService builds them on this test's application.
        Field instance = field(ControlSocketServer.class, "instance");
        ControlSocketServer old = (ControlSocketServer) instance.get(null);
        if (old != null) {
            // The old client connection is closed before the server thread is stopped.
            old.closeControlConnection();
            ControlSocketServer.ServerThread server = (ControlSocketServer.ServerThread) field(
                    ControlSocketServer.class, "serverThread").get(old);
            if (server != null) {
                server.stopServer();
            }
            instance.set(null, null);
        }
        // the old server's socket closes once its accept has returned
        long free = System.currentTimeMillis() + 10000;
        // This polls every 50 ms for up to 10 s. If the port stays busy, the loop simply ends and
        // the bind wait below reports the failure.
        while (!ControlSocketServer.isPortAvailable(12010) && System.currentTimeMillis() < free) {
            Thread.sleep(50);
        }
        field(BluetoothHelper.class, "instance").set(null, null);
        field(CommandSender.class, "instance").set(null, null);
        // create() runs the service's onCreate with the intent the application sent.
        daemon = Robolectric.buildService(DaemonService.class, started).create();
        // The server retries its bind every 1.5 s while another process holds the port.
        boolean bound = false;
        // This waits up to 20 s, checking every 50 ms, for the singleton to exist and its server
        // thread to report isBound. That leaves room for several of the 1.5 s bind retries.
        long end = System.currentTimeMillis() + 20000;
        while (!bound && System.currentTimeMillis() < end) {
            ControlSocketServer css = (ControlSocketServer) instance.get(null);
            Object server = css == null ? null : field(ControlSocketServer.class, "serverThread").get(css);
            bound = server != null && ((ControlSocketServer.ServerThread) server).isBound();
            Thread.sleep(50);
        }
        assertTrue("the control server did not bind 12010", bound);
        pc = new Socket("127.0.0.1", 12010);
        // The 5 s read timeout turns a missing reply into a SocketTimeoutException instead of a
        // hang.
        pc.setSoTimeout(5000);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @After
    public void closeClient() throws Exception {
        // The service's rotation thread asks for the control server every 3 s: it ends here, so that
        // it cannot build the next test's server on this test's application.
        Thread rotation = org.robolectric.util.ReflectionHelpers.getField(daemon.get(), "screenOrientationThread");
        daemon.destroy();
        if (rotation != null) {
            // The join is bounded to 5 s. If the thread is still alive after that, teardown goes
            // on anyway.
            rotation.join(5000);
        }
        // pc is null when setup failed before connecting.
        if (pc != null) {
            pc.close();
        }
    }

    /** One RCMS packet as the computer writes it. */
    static byte[] packet(int command, int seq, byte[] payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The magic and version 1 must match what the server checks in readHeader, or it rejects
        // the packet.
        out.writeInt(0x52434D53);
        out.writeShort(1);
        out.writeShort(seq);
        // The length counts the command and sub reserved fields (8 bytes) plus the payload. For
        // example, framed("{}") is 4 + 6 = 10 bytes, giving a length of 18 and a 30-byte packet.
        // An empty payload gives a length of 8 and a 20-byte packet.
        out.writeInt(8 + payload.length);
        out.writeInt(command);
        // The computer's sub reserved is always 0.
        out.writeInt(0);
        out.write(payload);
        return bytes.toByteArray();
    }

    /** A JSON text framed as the computer frames it: its length, then the URL-encoded text. */
    static byte[] framed(String json) throws IOException {
        // The whole JSON is URL-encoded, so "{}" becomes "%7B%7D", 6 bytes, and spaces become '+'.
        byte[] text = URLEncoder.encode(json, "UTF-8").getBytes("UTF-8");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(text.length);
        bytes.write(text);
        return bytes.toByteArray();
    }

    static Packet read(DataInputStream in) throws IOException {
        // Any packet with another magic or version fails the test here.
        assertEquals(0x52434D53, in.readInt());
        assertEquals(1, in.readShort());
        Packet p = new Packet();
        p.seq = in.readShort();
        int length = in.readInt();
        p.command = in.readInt();
        p.sub = in.readInt();
        // The payload size is length minus the 8 fixed bytes. A length below 8 would give a
        // negative size and NegativeArraySizeException.
        p.payload = new byte[length - 8];
        in.readFully(p.payload);
        return p;
    }

    private void send(int command, int seq, byte[] payload) throws IOException {
        // Each packet is written whole and flushed, so the server never waits on a partial packet
        // held in a buffer.
        pc.getOutputStream().write(packet(command, seq, payload));
        pc.getOutputStream().flush();
    }

    private void send(int command, String json) throws IOException {
        // JSON requests always go with sequence 0.
        send(command, 0, framed(json));
    }

    private Packet read() throws IOException {
        // DataInputStream keeps no buffer of its own, so wrapping the socket stream afresh on each
        // read loses no bytes between reads.
        return read(new DataInputStream(pc.getInputStream()));
    }

    /** Reads until a packet with this command, skipping the rotation the phone pushes on its own. */
    private java.util.List<Packet> until(int command) throws IOException {
        java.util.List<Packet> seen = new java.util.ArrayList<>();
        // The 30 s deadline is checked before each read. Each single read is still bounded by the
        // socket timeout.
        long end = System.currentTimeMillis() + 30000;
        Packet p;
        do {
            assertTrue("no " + command + " from the phone", System.currentTimeMillis() < end);
            p = read();
            seen.add(p);
        } while (p.command != command);
        // The returned list ends with the matching packet and also holds every unsolicited packet
        // that came before it.
        return seen;
    }

    private Packet ask(int command, String json, int replyCommand) throws IOException {
        send(command, json);
        java.util.List<Packet> seen = until(replyCommand);
        // The last packet seen is the reply. Anything pushed before it is dropped.
        return seen.get(seen.size() - 1);
    }

    /** Sends the heartbeat and returns what the phone sent before its answer. */
    private java.util.List<Integer> sync() throws IOException {
        // The server answers the heartbeat in order, so once 1118 arrives every earlier request
        // has been handled. The returned list ends with 1118, for example [1118] when nothing else
        // was pushed.
        send(1117, 0, new byte[0]);
        java.util.List<Integer> commands = new java.util.ArrayList<>();
        for (Packet p : until(1118)) {
            commands.add(p.command);
        }
        return commands;
    }

    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        // This runs the main looper's queued tasks every 20 ms until done returns true or 3 s
        // pass. It never fails by itself; the caller's next assertion does.
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private boolean broadcastSent(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Both the action and the package must match, so a broadcast sent without this app's
            // package does not count.
            if (action.equals(i.getAction()) && app.getPackageName().equals(i.getPackage())) {
                return true;
            }
        }
        return false;
    }

    private Intent nextStartedActivity() {
        // Each call takes one intent off the shadow's queue and returns null when the queue is
        // empty.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void heartbeatIsAnsweredAndCloseEndsTheConnection() throws Exception {
        // The heartbeat reply carries an empty payload.
        send(1117, 7, new byte[0]);
        Packet reply = read();
        assertEquals(1118, reply.command);
        assertEquals(0, reply.payload.length);

        // 1111 asks the phone to close. The loop drains the stream to its end, and if the phone
        // never closes, the 5 s read timeout fails the test.
        send(1111, 0, new byte[0]);
        // whatever the phone pushed on its own before closing, then the end of the stream
        java.io.InputStream in = pc.getInputStream();
        while (in.read() != -1) {
        }
    }

    @Test
    public void connectionInfoIsKeptAndTheMainScreenIsTold() throws Exception {
        send(1061, "{\"connected_device_name\":\"DESK-PC\",\"connected_mode\":2}");
        // sync makes sure 1061 has been processed before the prefs and broadcasts are checked.
        sync();
        assertEquals("DESK-PC", app.getPrefs().getString("connected_device_name", null));
        assertEquals(2, app.getConnectedMode());
        assertTrue(broadcastSent("BROADCAST_CHANGE_INTERFACE"));
        assertTrue(broadcastSent("BROADCAST_ACTION_CONNECT_SUCCESS"));
        assertTrue(broadcastSent("BROADCAST_ACTION_OPEN_LISTEN_SCREEN_WAKE"));
    }

    // 1113 leaves 12010 for the mobile server's relay on 12024
    @Test
    public void handoverClosesThePortAndConnectsToTheRelay() throws Exception {
        // The relay listens on loopback port 12024 with a backlog of 1 before the handover, so the
        // phone's connect finds it.
        try (ServerSocket relay = new ServerSocket(12024, 1, InetAddress.getByName("127.0.0.1"))) {
            relay.setSoTimeout(5000);
            // Syncing first drains whatever the phone pushed on its own after connecting.
            sync();
            send(1113, 0, new byte[0]);
            // A -1 shows the phone closed its end of the 12010 connection.
            assertEquals(-1, pc.getInputStream().read());
            try (Socket phone = relay.accept()) {
                phone.setSoTimeout(5000);
                pc.close();
                // From here on, read() and sync() use the connection the phone opened.
                // try-with-resources also closes it.
                pc = phone;
                Packet handshake = read();
                assertEquals(0, handshake.command);
                // The first packet on the relay is command 0, and its JSON carries product_id 17.
                assertEquals(17, handshake.json().getInt("product_id"));
                assertTrue(ControlSocketServer.isPortAvailable(12010));
                // Only 1118 arrives, so the phone pushed nothing else on the relay before
                // answering.
                assertEquals(java.util.Arrays.asList(1118), sync());
            }
        }
    }

    @Test
    public void deviceQueriesAreAnswered() throws Exception {
        // Each query is answered with the request command plus one, for example 1033 with 1034.
        JSONObject size = ask(1033, "{}", 1034).json();
        assertTrue(size.getInt("width") > 0 && size.getInt("height") > 0);
        assertEquals(0, ask(1063, "{}", 1064).json().getInt("rotation"));
        JSONObject info = ask(1105, "{}", 1106).json();
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk_version"));
        // Storing SN before asking 1109 and 1119 shows that the replies read it at request time.
        app.getPrefsEditor().putString("SN", "SN-42").commit();
        assertEquals("SN-42", ask(1109, "{}", 1110).json().getString("imei"));
        JSONObject identity = ask(1119, "{}", 1120).json();
        assertEquals("SN-42", identity.getString("imei"));
        assertEquals(Build.BRAND.toUpperCase(), identity.getString("brand"));
        // 1101 stores the alias, and 1103 reads it back.
        assertTrue(ask(1101, "{\"alias\":\"Desk phone\"}", 1102).json().getBoolean("result"));
        assertEquals("Desk phone", ask(1103, "{}", 1104).json().getString("alias"));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                ask(1153, "{}", 1154).json().getString("path"));
        // 1171 answers in the sub reserved field: 1 for this app's package and -1 for any other
        // package.
        assertEquals(1, ask(1171, "{\"package_name\":\"" + app.getPackageName() + "\"}", 1172).sub);
        assertEquals(-1, ask(1171, "{\"package_name\":\"org.other\"}", 1172).sub);
    }

    // only the phone's own address is answered
    @Test
    public void ipMatchAnswersOnlyForThePhonesAddress() throws Exception {
        send(1145, "{\"mobile_ip\":\"0.0.0.0\"}");
        assertFalse(sync().contains(1146));
        for (NetworkInterface nif : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : java.util.Collections.list(nif.getInetAddresses())) {
                // Only the first non-loopback IPv4 address is tried. With none present, the test
                // ends without checking a reply.
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                    JSONObject reply = ask(1145, "{\"mobile_ip\":\"" + a.getHostAddress() + "\"}", 1146).json();
                    assertEquals(a.getHostAddress(), reply.getString("ip_address"));
                    assertEquals(Build.MODEL.toUpperCase(), reply.getString("mobile_model"));
                    return;
                }
            }
        }
    }

    @Test
    public void volumesAndBrightnessAreReadAndSet() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, ask(1031, "{}", 1032).json().getInt("volume_max_media"));
        // commands[i] and streams[i] are paired. Each set is answered with commands[i] + 1, and
        // the value 2 must be within every stream's range.
        int[] commands = {1037, 1039, 1041, 1043, 1045, 1047};
        int[] streams = {AudioManager.STREAM_RING, AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_NOTIFICATION,
                AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_SYSTEM};
        for (int i = 0; i < commands.length; i++) {
            assertEquals(2, ask(commands[i], "{\"volume\":2}", commands[i] + 1).json().getInt("volume"));
            assertEquals(2, audio.getStreamVolume(streams[i]));
        }
        // Setting music to 3 directly shows that 1029 reports the live volume and also stores it
        // in prefs.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        // Manual brightness 51 is written to the system setting and also opens the transform
        // activity.
        JSONObject set = ask(1035, "{\"autoBrightness\":false,\"value\":51}", 1036).json();
        assertEquals(51, set.getInt("value"));
        assertEquals(51, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        Intent transform = nextStartedActivity();
        assertEquals(ScreenBrightnessTransformActivity.class.getName(), transform.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(ScreenBrightnessTransformActivity.class, transform).create().get();
        // The window brightness is the 0–255 value scaled to 0–1, so 51 / 255 = 0.2.
        assertEquals(51 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        JSONObject read = ask(1029, "{}", 1030).json();
        assertFalse(read.getBoolean("auto_brightness"));
        assertEquals(51, read.getInt("value_brightness"));
        assertEquals(3, read.getInt("volume_media"));
        assertEquals(3, app.getPrefs().getInt("volume_media", -1));
    }

    @Test
    public void appsAreLaunchedAndReported() throws Exception {
        ComponentName game = new ComponentName("org.example.game", "org.example.game.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // A launcher activity is registered so that the package's launch intent resolves to it.
        pm.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(game, launcher);
        // The launch request is answered with 1055 itself, not with 1056.
        ask(1055, "{\"package_name\":\"org.example.game\"}", 1055);
        assertEquals(game, nextStartedActivity().getComponent());

        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With usage access ignored, the reply reports the string "false" and the package name
        // "NULL".
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        assertEquals("false", ask(1069, "{}", 1070).json().getString("usage_state_permission"));
        assertEquals("NULL", ask(1067, "{}", 1068).json().getString("package_name"));
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // A move-to-foreground event one second ago makes the game the foreground app once access
        // is allowed.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                "org.example.game", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        assertEquals("true", ask(1069, "{}", 1070).json().getString("usage_state_permission"));
        assertEquals("org.example.game", ask(1067, "{}", 1068).json().getString("package_name"));

        // No 1072 arrives before any VID_PID is known. 1127 gets no reply that the test waits for,
        // and the next 1071 returns the stored value.
        assertFalse(sync().contains(1072));
        send(1127, "{\"VID_PID\":\"18D1:4EE7\"}");
        assertEquals("18D1:4EE7", ask(1071, "{}", 1072).json().getString("VID_PID"));

        assertEquals(0, ask(1137, "{\"file_path\":\"C:/Users/me/photo.jpg\"}", 1138).json().getInt("result"));
        // The expected path is the Downloads directory plus the last part of the computer's path,
        // here photo.jpg.
        String scanned = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "photo.jpg").getAbsolutePath();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(scanned));
    }

    @Test
    public void remoteTextReachesTheInputMethod() throws Exception {
        // Creating the input method service registers its receiver, which the assertion after the
        // broadcast relies on.
        Robolectric.buildService(SigmaIME.class).create();
        // The JSON value already holds percent escapes and framed() encodes it once more. The
        // expected text shows that the %C3%A9 escape becomes é while the trailing bare % stays as
        // it is.
        send(1091, "{\"inputString\":\"h%C3%A9llo 100%\",\"inputType\":1}");
        sync();
        Intent text = null;
        // If several text broadcasts were sent, the last one is kept.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("sigma.ime.text".equals(i.getAction())) {
                text = i;
            }
        }
        assertEquals("h\u00e9llo 100%", text.getStringExtra("ime.key"));
        assertEquals(1, text.getIntExtra("type", 0));
        assertFalse(shadowOf(app).getReceiversForIntent(text).isEmpty());

        assertFalse(ask(1093, "{}", 1094).json().getBoolean("is_show"));
        // The reply to 1093 follows the application's keyboard-shown flag.
        app.setKeyboardShown(true);
        assertTrue(ask(1093, "{}", 1094).json().getBoolean("is_show"));
    }

    // USBService.switchInputMethod keeps the computer's default input method
    @Test
    public void switchingToOurInputMethodRemembersTheDefault() throws Exception {
        // The previous default input method is set first, so that switching to this app's input
        // method stores that id under inputmethod_id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "org.other/.Keyboard");
        assertTrue(ask(1095, "{\"status\":true}", 1096).json().getBoolean("result"));
        assertEquals("org.other/.Keyboard", app.getPrefs().getString("inputmethod_id", null));
    }

    @Test
    public void overlayPermissionIsReportedAndTheMouseServiceStarted() throws Exception {
        // Target 1 reports false until the shadow settings allow drawing overlays.
        assertFalse(ask(1161, "{\"permission_target\":1}", 1162).json().getBoolean("permission_status"));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(ask(1161, "{\"permission_target\":1}", 1162).json().getBoolean("permission_status"));
        // 1081 has no reply, so sync waits until it is handled. Started services are then taken
        // off the queue until FloatingButtonService appears; if it never does, the queue yields
        // null and the loop throws.
        send(1081, 0, new byte[0]);
        sync();
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!FloatingButtonService.class.getName().equals(service.getComponent().getClassName()));
        assertTrue(broadcastSent("broadcast.action.restore.variable"));
    }

    @Test
    public void clipboardRelayAndContent() throws Exception {
        // Switch 1 sets the application's mode to 1 and answers with result 0.
        assertEquals(0, ask(1133, "{\"switch\":1}", 1134).json().getInt("result"));
        assertEquals(1, app.getMode());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "copied on the phone"));
        JSONObject content = ask(1135, "{}", 1136).json();
        // Plain clipboard text is reported with type_content 2.
        assertEquals(2, content.getInt("type_content"));
        assertEquals("copied on the phone", content.getString("content"));
    }

    @Test
    public void powerCommands() throws Exception {
        // The key is spelt "statue". false takes a wake lock and true releases it.
        assertTrue(ask(1097, "{\"statue\":false}", 1098).json().getBoolean("result"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(ask(1097, "{\"statue\":true}", 1098).json().getBoolean("result"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        // lowest true drops the brightness setting to 0, and lowest false restores the 120 that
        // was there before.
        assertTrue(ask(1099, "{\"lowest\":true}", 1100).json().getBoolean("result"));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertTrue(ask(1099, "{\"lowest\":false}", 1100).json().getBoolean("result"));
        assertEquals(120, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        JSONObject mode = ask(1123, "{\"mode\":0}", 1124).json();
        assertEquals(0, mode.getInt("mode"));
        // Mode 0 is echoed back with result false.
        assertFalse(mode.getBoolean("result"));

        long start = System.currentTimeMillis();
        assertFalse(ask(1121, "{}", 1122).json().getBoolean("run"));
        // The 1121 reply comes only after about 3 s and reports run as false.
        assertTrue(System.currentTimeMillis() - start >= 2900);
    }

    @Test
    public void bluetoothStatusFollowsTheConnectedDevice() throws Exception {
        // The status is 0 before the permission is granted and an ACL-connected broadcast is seen.
        assertEquals(0, ask(1125, "{}", 1126).json().getInt("connect_status"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("DESK-PC");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper delivers the ACL broadcast to the phone's receiver before the
        // next query.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ask(1125, "{}", 1126).json().getInt("connect_status"));
        // 1143 answers 1 only when host_name equals the connected device's name.
        assertEquals(1, ask(1143, "{\"host_name\":\"DESK-PC\"}", 1144).json().getInt("connect_status"));
        assertEquals(0, ask(1143, "{\"host_name\":\"LAPTOP\"}", 1144).json().getInt("connect_status"));
    }

    // the VIP check stays in force; the stand-in server refuses, so a trial session is closed
    @Test
    public void refusedVipCheckEndsATrialSession() throws Exception {
        try (stubs.VipServerStub vipServer = new stubs.VipServerStub()) {
            trialSessionIsClosedAfterVipCheck(vipServer.url());
            // The first request body sent to the stub carries the uid 1001.
            assertTrue(vipServer.bodies().get(0).contains("1001"));
        }
    }

    // a status-0 reply whose "s" cannot be decrypted grants no VIP either
    @Test
    public void undecryptableVipReplyEndsATrialSession() throws Exception {
        com.sun.net.httpserver.HttpServer vipServer = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        vipServer.createContext("/", ex -> {
            // The reply has status 0, but its "s" field cannot be decrypted by the phone.
            byte[] reply = "{\"status\":0,\"message\":\"\",\"result\":{\"s\":\"c2VjcmV0\"}}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        vipServer.start();
        try {
            trialSessionIsClosedAfterVipCheck("http://127.0.0.1:" + vipServer.getAddress().getPort() + "/vip/check");
        } finally {
            vipServer.stop(0);
        }
    }

    /** Sends command 320 with the check address; the phone answers 321 (-1) and closes the trial session. */
    private void trialSessionIsClosedAfterVipCheck(String checkUrl) throws Exception {
        byte[] url = checkUrl.getBytes("UTF-8");
        byte[] params = "{\"uid\":1001,\"state\":true}".getBytes("UTF-8");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The payload is a total-length int, then url length, url, params length and params. The
        // params text is 25 bytes, so a 30-byte url gives a total of 8 + 30 + 25 = 63 and a
        // 67-byte payload.
        out.writeInt(8 + url.length + params.length);
        out.writeInt(url.length);
        out.write(url);
        out.writeInt(params.length);
        out.write(params);
        // The timeout is raised to 15 s because the phone makes its HTTP round trip before
        // answering 321.
        pc.setSoTimeout(15000);
        send(320, 0, bytes.toByteArray());

        java.util.List<Packet> seen = until(321);
        // -1 in sub reserved reports the refusal. The stream is then read to its end, which fails
        // on timeout if the phone keeps the session open.
        assertEquals(-1, seen.get(seen.size() - 1).sub);
        java.io.InputStream in = pc.getInputStream();
        while (in.read() != -1) {
        }
    }

    // 1129: an order from the computer opens the purchase screen and is reported
    @Test
    public void orderFromTheComputerOpensThePurchaseScreen() throws Exception {
        try (stubs.PayServerStub payServer = new stubs.PayServerStub()) {
            // The property points HttpUtil at the stub. It is cleared in finally so that later
            // tests use the default server.
            System.setProperty(HttpUtil.PAY_SERVER_PROPERTY, payServer.base());
            try {
                String order = "{\"uid\":1001,\"order_id\":\"A-78\",\"env\":0,\"product_id\":\"vip_month\"}";
                // The reply key is spelt "replay", and 0 is its value.
                assertEquals(0, ask(1129, order, 1130).json().getInt("replay"));
                // This waits up to 5 s for the stub to report step 4.
                assertTrue(payServer.awaitStep(4, 5000));
                Intent[] bill = new Intent[1];
                // The purchase screen is started from a task on the main looper, so the looper is
                // idled until an activity appears. The array lets the lambda hand the intent out.
                idleUntil(() -> (bill[0] = nextStartedActivity()) != null);
                assertEquals(com.lornevan.tcg.googlebill.ui.ActivityBill.class.getName(), bill[0].getComponent().getClassName());
            } finally {
                System.clearProperty(HttpUtil.PAY_SERVER_PROPERTY);
            }
        }
    }
}
