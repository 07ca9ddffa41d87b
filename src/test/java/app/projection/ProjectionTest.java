/*
 * Plays the computer against DaemonService's servers and checks screen mirroring, screenshots,
 * audio streaming and the HDMI guide. A reader thread queues every control packet from 12010, and
 * once connectProjection has done the handshake a second reader queues each frame from data port
 * 12003; reply and nextFrame take from these queues. Mirroring goes through connectProjection,
 * then a 1053 start request, then consent, which drives PermissionEmptyActivity with a fake
 * MediaProjection token and starts ServiceProjection. All tests share one JVM, so startDaemon
 * stops the previous test's singletons by reflection and waits for the fixed ports, and
 * closeClients stops the daemon and its rotation thread. await steps the paused main looper so
 * that posted work runs while a test waits.
 */
package app.projection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import app.audiorecord.AudioRecorderThread;
import app.command.SharedState;
import app.control.ControlSocketServer;

import com.lornevan.tcg.activity.ActivityEmptyForSkip;
import com.lornevan.tcg.activity.ActivityHdmiConnectGuide;
import com.lornevan.tcg.activity.ActivityMain;
import com.lornevan.tcg.activity.PermissionEmptyActivity;
import com.lornevan.tcg.ap.service.DaemonService;
import com.lornevan.tcg.root.MaApplication;
import com.lornevan.tcg.service.ServiceProjection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays the computer: the control channel (TCP 12010, as DaemonService starts it), the projection
 * data port 12003 and the audio port 12012. The screen, encoder and microphone are Robolectric's
 * (a fake MediaProjection token in the consent result, ImageReader in native graphics mode,
 * ShadowMediaCodec, ShadowAudioRecord).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectionTest {
    /**
     * Built in startDaemon and destroyed in closeClients.
     */
    private org.robolectric.android.controller.ServiceController<DaemonService> daemon;
    private MaApplication app;
    /**
     * The control connection; its reader thread fills control.
     */
    private Socket pc;
    /**
     * Each entry is {Integer command, byte[] payload}; reply drops entries whose command does not
     * match.
     */
    private final BlockingQueue<Object[]> control = new LinkedBlockingQueue<>();
    /**
     * Set only by connectProjection, so it stays null in tests that never mirror.
     */
    private Socket data;
    /**
     * Each entry is {52-byte header, payload}.
     */
    private final BlockingQueue<byte[][]> frames = new LinkedBlockingQueue<>();

    // ---------------------------------------------------------------- set-up

    private static Object staticField(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object field(Object o, String name) throws Exception {
        // Uses the runtime class of o, so a field declared on a superclass throws
        // NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Before
    public void startDaemon() throws Exception {
        app = (MaApplication) RuntimeEnvironment.getApplication();
        // Taken before anything else so the intent of this test's application is the one used.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());
        // Tests of this class share one JVM: the previous test's singletons (fixed ports) are
        // stopped, so this test's DaemonService builds them on this test's application.
        ControlSocketServer oldCss = (ControlSocketServer) staticField(ControlSocketServer.class, "instance");
        if (oldCss != null) {
            Object server = field(oldCss, "serverThread");
            if (server != null) {
                // stopServer is looked up on the runtime class of the server thread and made
                // accessible before it is invoked.
                java.lang.reflect.Method stop = server.getClass().getDeclaredMethod("stopServer");
                stop.setAccessible(true);
                stop.invoke(server);
            }
            oldCss.closeControlConnection();
            setStatic(ControlSocketServer.class, "instance", null);
        }
        ProjectionServerConnection oldPsc = (ProjectionServerConnection) staticField(ProjectionServerConnection.class, "instance");
        if (oldPsc != null) {
            oldPsc.stopServer();
            setStatic(ProjectionServerConnection.class, "instance", null);
        }
        ProjectionJpg oldJpg = (ProjectionJpg) staticField(ProjectionJpg.class, "instance");
        if (oldJpg != null) {
            oldJpg.releaseAll();
            setStatic(ProjectionJpg.class, "instance", null);
        }
        H264ScreenSender oldH264 = (H264ScreenSender) staticField(H264ScreenSender.class, "instance");
        if (oldH264 != null) {
            oldH264.releaseAll();
            setStatic(H264ScreenSender.class, "instance", null);
        }
        AudioRecorderThread oldAudio = (AudioRecorderThread) staticField(AudioRecorderThread.class, "instance");
        if (oldAudio != null) {
            // Only shut down; its static instance is left as it is.
            oldAudio.shutdown();
        }
        // These static flags and queued requests outlive a test, so they are reset before the new
        // service asks for anything.
        PermissionEmptyActivity.clearRequestList();
        PermissionEmptyActivity.setProjectionRequesting(false);
        PermissionEmptyActivity.setAudioRequesting(false);

        // The fixed ports must be free (another run on this machine may still hold them).
        long free = System.currentTimeMillis() + 60000;
        while (!(ControlSocketServer.isPortAvailable(12010) && ControlSocketServer.isPortAvailable(12003)
                && ControlSocketServer.isPortAvailable(12012)) && System.currentTimeMillis() < free) {
            Thread.sleep(200);
        }
        daemon = Robolectric.buildService(DaemonService.class, started).create();
        // The server binds on another thread, so the test waits for both the singleton and the
        // bound port before connecting.
        await(() -> staticField(ControlSocketServer.class, "instance") != null
                && !ControlSocketServer.isPortAvailable(12010));
        pc = new Socket("127.0.0.1", 12010);
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(pc.getInputStream());
                while (true) {
                    // Header: magic, two ignored shorts, body length; body: command, sub, payload.
                    // A wrong magic throws inside this thread and is swallowed, so the reader
                    // stops and later reply calls time out.
                    assertEquals(0x52434D53, in.readInt());
                    in.readShort();
                    in.readShort();
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    ByteBuffer b = ByteBuffer.wrap(body);
                    int command = b.getInt();
                    b.getInt();
                    byte[] payload = new byte[b.remaining()];
                    b.get(payload);
                    control.add(new Object[]{command, payload});
                }
            } catch (Throwable e) {
                // connection closed
            }
        });
        // A daemon thread does not keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void closeClients() throws Exception {
        // The service's rotation thread asks for the control server every 3 s: it ends here, so that
        // it cannot build the next test's server on this test's application.
        Thread rotation = org.robolectric.util.ReflectionHelpers.getField(daemon.get(), "screenOrientationThread");
        daemon.destroy();
        if (rotation != null) {
            rotation.join(5000);
        }
        // Closing the sockets ends both reader threads with an IOException.
        if (data != null) {
            data.close();
        }
        if (pc != null) {
            pc.close();
        }
    }

    /** Runs the main looper in 20 ms steps until the condition holds (at most 8 s). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Each pass advances the main looper 20 ms and sleeps 5 ms of real time for background
        // threads; after 8 s the test fails with "timed out", and exceptions from the condition
        // propagate.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    // ---------------------------------------------------------------- the computer

    private void send(int command, int sub, byte[] payload) throws IOException {
        // Packet: magic 0x52434D53, short 1, short 7, then a length that counts command and sub,
        // so an empty payload gives 8.
        DataOutputStream out = new DataOutputStream(pc.getOutputStream());
        out.writeInt(0x52434D53);
        out.writeShort(1);
        out.writeShort(7);
        out.writeInt(8 + payload.length);
        out.writeInt(command);
        out.writeInt(sub);
        out.write(payload);
        out.flush();
    }

    private void sendJson(int command, String json) throws IOException {
        // The JSON is URL-encoded and then length-prefixed; {"version":1} becomes
        // %7B%22version%22%3A1%7D, 23 bytes.
        byte[] text = URLEncoder.encode(json, "UTF-8").getBytes("UTF-8");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(text.length);
        bytes.write(text);
        send(command, 0, bytes.toByteArray());
    }

    /** The next control packet with this command; its payload. */
    private byte[] reply(int command) throws Exception {
        // A one-element array lets the lambda hand its result out; packets with other commands are
        // drained and lost.
        final byte[][] found = new byte[1][];
        await(() -> {
            Object[] p;
            while (found[0] == null && (p = control.poll()) != null) {
                if ((Integer) p[0] == command) {
                    found[0] = (byte[]) p[1];
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static JSONObject json(byte[] payload) throws Exception {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(payload));
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        // Undoes sendJson: reads the length, the text, and URL-decodes it.
        return new JSONObject(URLDecoder.decode(new String(text, "UTF-8"), "UTF-8"));
    }

    /** 1025, then the data connection to 12003 with the "EXRS SYN" handshake; returns the ACK. */
    private byte[] connectProjection() throws Exception {
        sendJson(1025, "{\"version\":1}");
        // The phone must say it supports projection before the data port is worth opening.
        assertTrue(json(reply(1026)).getBoolean("supportProjection"));
        data = new Socket("127.0.0.1", 12003);
        // The 5 s timeout covers the handshake only.
        data.setSoTimeout(5000);
        // The SYN is 20 bytes with "EXRS SYN" at offsets 4 to 11 and zeros elsewhere; the ACK
        // comes back in the same shape.
        byte[] syn = new byte[20];
        System.arraycopy("EXRS SYN".getBytes("UTF-8"), 0, syn, 4, 8);
        data.getOutputStream().write(syn);
        byte[] ack = new byte[20];
        new DataInputStream(data.getInputStream()).readFully(ack);
        // The ACK is answered with 20 zero bytes before frames flow.
        data.getOutputStream().write(new byte[20]);
        data.setSoTimeout(0); // the reader below ends when the test closes the socket
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(data.getInputStream());
                while (true) {
                    // Every frame has a 52-byte header whose big-endian int at offset 44 is the
                    // payload length.
                    byte[] header = new byte[52];
                    in.readFully(header);
                    byte[] payload = new byte[ByteBuffer.wrap(header, 44, 4).getInt()];
                    in.readFully(payload);
                    frames.add(new byte[][]{header, payload});
                }
            } catch (IOException e) {
                // connection closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        ProjectionServerConnection psc = ProjectionServerConnection.getInstance(null);
        // The test waits until the phone side counts the data connection as connected.
        await(psc::isClientConnected);
        return ack;
    }

    private byte[][] nextFrame() throws Exception {
        final byte[][][] got = new byte[1][][];
        // The assignment inside the lambda keeps the polled frame.
        await(() -> (got[0] = frames.poll()) != null);
        return got[0];
    }

    /** A command on the data socket: 12-byte header (length at 8), then cmd, errno, option at 12. */
    private void sendData(int command, int option) throws IOException {
        // The 12-byte header has the body length 14 at offset 8; the body is command, two zero
        // ints and a short option, 4+4+4+2 bytes.
        ByteBuffer b = ByteBuffer.allocate(12 + 14);
        b.putInt(0x52434D53).putShort((short) 1).putShort((short) 0).putInt(14);
        b.putInt(command).putInt(0).putInt(0).putShort((short) option);
        data.getOutputStream().write(b.array());
        data.getOutputStream().flush();
    }

    /** The consent screen's answer: a result intent holding a MediaProjection token. */
    private static Intent consentResult() throws Exception {
        // IMediaProjection is hidden API, so it is loaded by name and answered by a proxy:
        // asBinder gives the token, isValid and can* give true, other booleans false, ints and
        // longs 0, everything else null.
        Class<?> iface = Class.forName("android.media.projection.IMediaProjection");
        final Binder token = new Binder();
        Object impl = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (p, m, a) -> {
            Class<?> r = m.getReturnType();
            if (m.getName().equals("asBinder")) return token;
            if (r == boolean.class) return m.getName().equals("isValid") || m.getName().startsWith("can");
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            return null;
        });
        // attachInterface makes the binder return the proxy in-process for that descriptor, so
        // asInterface on the token yields it.
        token.attachInterface((IInterface) impl, "android.media.projection.IMediaProjection");
        android.os.Bundle extras = new android.os.Bundle();
        // The extra's key is a hidden constant, read by reflection.
        extras.putBinder((String) staticField(MediaProjectionManager.class, "EXTRA_MEDIA_PROJECTION"), token);
        return new Intent().putExtras(extras);
    }

    private Intent nextStarted(Class<?> cls) throws Exception {
        final Intent[] found = new Intent[1];
        await(() -> {
            Intent i;
            // Drains started activities until one of the class matches; others are discarded.
            while (found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The user consents on the screen PermissionEmptyActivity asks; ServiceProjection then runs. */
    private ServiceProjection consent(int expectedCode) throws Exception {
        Intent request = nextStarted(PermissionEmptyActivity.class);
        // 203 is the projection request kind; expectedCode is the consent screen's request code, 2
        // for JPEG and 3 for H.264 in these tests.
        assertEquals(203, request.getIntExtra("permission_request", 0));
        ActivityController<PermissionEmptyActivity> pea = Robolectric.buildActivity(PermissionEmptyActivity.class, request).setup();
        ShadowActivity.IntentForResult capture = shadowOf(pea.get()).getNextStartedActivityForResult();
        assertEquals(expectedCode, capture.requestCode);
        // Answers the consent screen with RESULT_OK and the fake token.
        shadowOf(pea.get()).receiveResult(capture.intent, Activity.RESULT_OK, consentResult());
        assertTrue(pea.get().isFinishing());
        Intent start = null;
        Intent i;
        // Drains all started services and keeps the last ServiceProjection intent.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(ServiceProjection.class.getName())) {
                start = i;
            }
        }
        assertNotNull("ServiceProjection started", start);
        assertEquals(expectedCode, start.getIntExtra("requestCode", 0));
        // onStartCommand runs with flags 0 and start id 1.
        return Robolectric.buildService(ServiceProjection.class, start).create().startCommand(0, 1).get();
    }

    private static String startRequest(int encodeType, int resolution) {
        // encodeType 3 is used for JPEG and 1 or 2 for H.264 in the tests below.
        return "{\"encodeType\":" + encodeType + ",\"resolution\":" + resolution + ",\"quality\":60,\"iFrameInter\":30,"
                + "\"qualityRate\":1,\"bitrateMode\":1,\"fps\":30,\"bitrate\":4000000}";
    }

    /** Plays the screen: draws one frame into the surface the virtual display renders to. */
    private static void paint(Surface surface, int color) {
        // Painting needs the native graphics mode for the pixels to reach the reader behind the
        // surface.
        Canvas c = surface.lockCanvas(null);
        c.drawColor(color);
        surface.unlockCanvasAndPost(c);
    }

    // ---------------------------------------------------------------- jobs

    /** Job 1: the projection request 1025 opens the data port; the handshake is answered. */
    @Test
    public void projectionRequestOpensDataPortAndAnswersHandshake() throws Exception {
        byte[] ack = connectProjection();
        // Offsets 4 to 11 of the ACK hold its text.
        assertEquals("EXRS ACK", new String(ack, 4, 8, "UTF-8"));
    }

    /** Job 1: a command whose length field is in the other byte order closes the data connection. */
    @Test
    public void dataCommandWithLengthInOtherByteOrderClosesConnection() throws Exception {
        connectProjection();
        ByteBuffer b = ByteBuffer.allocate(12 + 14);
        // Integer.reverseBytes(14) is 0x0E000000, so the phone reads a length of 234881024 bytes
        // and drops the connection.
        b.putInt(0x52434D53).putShort((short) 1).putShort((short) 0).putInt(Integer.reverseBytes(14));
        b.putInt(105).putInt(0).putInt(0).putShort((short) 0);
        data.getOutputStream().write(b.array());
        ProjectionServerConnection psc = ProjectionServerConnection.getInstance(null);
        await(() -> !psc.isClientConnected());
    }

    /** Job 2: 1053 without a token asks consent; the token reaches ProjectionServerConnection. */
    @Test
    public void startRequestAsksConsentAndForegroundServiceTakesToken() throws Exception {
        sendJson(1053, startRequest(1, 640));
        // The 1052 answer echoes the encodeType asked.
        assertEquals(1, json(reply(1052)).getInt("encodeType"));
        ServiceProjection service = consent(3);
        // ServiceProjection must run in the foreground with notification id 18 while it holds the
        // token.
        assertEquals(18, shadowOf(service).getLastForegroundNotificationId());
        ProjectionServerConnection psc = ProjectionServerConnection.getInstance(null);
        assertNotNull(psc.getMediaProjection());
        assertEquals(3, psc.getRequestCode());
    }

    /** Job 3: JPEG frames with their header; 117 pauses and resumes, and frames after it are live. */
    @Test
    public void jpegMirroringSendsFramesAndPausesOnOption() throws Exception {
        connectProjection();
        sendJson(1053, startRequest(3, 720));
        reply(1052);
        consent(2);
        // The first frame after consent is a header; its byte 0 is 7, byte 4 is 0, byte 5 is 4 and
        // byte 10 is 3 for JPEG.
        byte[] resume = nextFrame()[0];
        assertEquals(7, resume[0]);
        assertEquals(0, resume[4]);
        assertEquals(4, resume[5]);
        assertEquals(3, resume[10]);
        ProjectionServerConnection psc = ProjectionServerConnection.getInstance(null);

        paint(psc.virtualDisplay.getSurface(), Color.RED);
        byte[][] frame = nextFrame();
        assertEquals(0, frame[0][4]);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, frame[1][0]);
        assertEquals((byte) 0xD8, frame[1][1]);

        // Option 1 pauses and the next header's byte 4 is 1; option 2 resumes and byte 4 goes back
        // to 0.
        sendData(117, 1);
        assertEquals(1, nextFrame()[0][4]);
        sendData(117, 2);
        assertEquals(0, nextFrame()[0][4]);
        paint(psc.virtualDisplay.getSurface(), Color.BLUE);
        frame = nextFrame();
        assertTrue(frame[1].length > 0);
        assertEquals("frames after resume are not marked suspended", 0, frame[0][4]);
    }

    /** Job 3: a JPEG quality above 100 is taken as 100, and frames go out. */
    @Test
    public void jpegMirroringAboveQuality100SendsFrames() throws Exception {
        connectProjection();
        // Only the quality changes, from 60 to 120.
        sendJson(1053, startRequest(3, 720).replace("\"quality\":60", "\"quality\":120"));
        reply(1052);
        consent(2);
        nextFrame();
        paint(ProjectionServerConnection.getInstance(null).virtualDisplay.getSurface(), Color.RED);
        byte[][] frame = nextFrame();
        assertEquals((byte) 0xD8, frame[1][1]);
    }

    /** Job 3: H.264 (HEVC asked, none on the device): header says AVC; encoder output goes out. */
    @Test
    public void h264MirroringHeaderNamesTheEncoderInUse() throws Exception {
        connectProjection();
        // encodeType 2 is asked, yet the header names the encoder in use: byte 5 is 6 and byte 10
        // is 1.
        sendJson(1053, startRequest(2, 640));
        reply(1052);
        consent(3);
        byte[] resume = nextFrame()[0];
        assertEquals(0, resume[4]);
        assertEquals(6, resume[5]);
        assertEquals(1, resume[10]);

        // Plays the encoder's input: SPS/PPS bytes queued to the sender's MediaCodec.
        MediaCodec codec = (MediaCodec) field(H264ScreenSender.getInstance(null), "mediaCodec");
        int in = codec.dequeueInputBuffer(1000000);
        codec.getInputBuffer(in).put(new byte[]{0, 0, 0, 1, 0x67, 0x42});
        // The codec-config flag shows up as 2 at header byte 7, and the presentation time 1234 as
        // the long at offset 12.
        codec.queueInputBuffer(in, 0, 6, 1234, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        byte[][] frame = nextFrame();
        assertEquals(6, frame[0][5]);
        assertEquals(2, frame[0][7]);
        assertEquals(0x67, frame[1][4]);
        assertEquals(1234, ByteBuffer.wrap(frame[0], 12, 8).getLong());
    }

    /** Job 3: a VIP check whose answer comes after the computer ended H.264 mirroring still sends 1116. */
    @Test
    public void vipCheckAnsweredAfterMirroringEndsSends1116() throws Exception {
        // what a refused VIP check leaves for a trial account (ControlChannelTest plays that check)
        SharedState.setLevel(2);
        // Both values are static, so they are reset in the finally block.
        SharedState.setMode(1);
        try {
            connectProjection();
            sendJson(1053, startRequest(1, 720)); // wider than 640: checked after 60 s
            reply(1052);
            consent(3);
            nextFrame();
            H264ScreenSender sender = H264ScreenSender.getInstance(null);
            // runOneTask runs each pending message 7 without waiting out its delay in real time.
            while (sender.handler.hasMessages(7)) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            ((Thread) field(sender, "vipThread")).join(5000);
            // Message 8 is now pending and must still lead to 1116 after mirroring ends.
            assertTrue(sender.handler.hasMessages(8));
            // Closing the data socket ends mirroring; the loop then waits in 20 ms steps for the
            // session to be cleared.
            data.close();
            long end = System.currentTimeMillis() + 8000;
            while (field(sender, "projectionSession") != null) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            // reply steps the main looper, which runs message 8.
            reply(1116);
        } finally {
            SharedState.setMode(0);
            SharedState.setLevel(0);
        }
    }

    /** Job 4: 1149 crops the requested rectangle and answers 1150 with a JPEG of that size. */
    @Test
    public void screenshotRequestAnswersCroppedJpeg() throws Exception {
        connectProjection();
        sendJson(1053, startRequest(3, 720));
        reply(1052);
        consent(2);
        nextFrame();
        ProjectionServerConnection psc = ProjectionServerConnection.getInstance(null);
        final Surface mirror = psc.virtualDisplay.getSurface();

        // Five ints with sub 3; the last four are left 10, top 20, right 110, bottom 70, which
        // gives the asserted 100 by 50; the first is 90.
        ByteBuffer req = ByteBuffer.allocate(20).putInt(90).putInt(10).putInt(20).putInt(110).putInt(70);
        send(1149, 3, req.array());
        // The screenshot points the display at its own surface, so the test waits for the swap
        // before painting.
        await(() -> psc.virtualDisplay.getSurface() != mirror);
        paint(psc.virtualDisplay.getSurface(), Color.GREEN);
        byte[] jpeg = reply(1150);
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(100, shot.getWidth());
        assertEquals(50, shot.getHeight());
        // the display goes back to the mirroring reader
        await(() -> psc.virtualDisplay.getSurface() == mirror);
    }

    /** Job 4: a region larger than the screen gives no picture, and the display goes back to mirroring. */
    @Test
    public void screenshotOfRegionLargerThanScreenGivesDisplayBack() throws Exception {
        connectProjection();
        sendJson(1053, startRequest(3, 720));
        reply(1052);
        consent(2);
        nextFrame();
        ProjectionServerConnection psc = ProjectionServerConnection.getInstance(null);
        final Surface mirror = psc.virtualDisplay.getSurface();
        // A 5000 by 5000 region from 0,0 is larger than the screen.
        send(1149, 3, ByteBuffer.allocate(20).putInt(90).putInt(0).putInt(0).putInt(5000).putInt(5000).array());
        await(() -> psc.virtualDisplay.getSurface() != mirror);
        paint(psc.virtualDisplay.getSurface(), Color.GREEN);
        await(() -> psc.virtualDisplay.getSurface() == mirror);
    }

    /** Jobs 5 and 2: audio on 12012 asks RECORD_AUDIO, the answer wakes it, AAC packets follow. */
    @Test
    public void audioStreamAsksPermissionThenSendsAac() throws Exception {
        // The device's AAC encoder: takes the PCM the app reads (4096 bytes), gives its frame out.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> out.put((byte) 0x21).put(in)));
        await(() -> !ControlSocketServer.isPortAvailable(12012));
        // An empty 1117 is answered with 1118.
        send(1117, 0, new byte[0]); // makes this the control connection
        reply(1118);
        java.nio.channels.SocketChannel audio = java.nio.channels.SocketChannel.open(
                new java.net.InetSocketAddress("127.0.0.1", 12012));
        try {
            // Audio messages are a length-prefixed raw UTF-8 JSON; RECORD_AUDIO is not granted
            // yet, so the first answer reports false.
            writeAudio(audio, "{\"product_id\":17}");
            JSONObject asked = json(reply(1148));
            assertFalse(asked.getBoolean("record_audio_permission"));

            Intent request = nextStarted(PermissionEmptyActivity.class);
            // 201 is the audio request kind.
            assertEquals(201, request.getIntExtra("permission_request", 0));
            ActivityController<PermissionEmptyActivity> pea = Robolectric.buildActivity(PermissionEmptyActivity.class, request).setup();
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(pea.get()).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            // Robolectric does not answer the request, so the grant is recorded and the callback
            // is called by hand.
            pea.get().onRequestPermissionsResult(201, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
            assertTrue(pea.get().isFinishing());

            // Two more messages give the recorder model and the audio_recoder flag before the
            // phone answers continue.
            writeAudio(audio, "{\"recorder_model\":2}");
            writeAudio(audio, "{\"audio_recoder\":true}");
            JSONObject ok = json(reply(1148));
            assertTrue(ok.getBoolean("record_audio_permission") && ok.getBoolean("continue"));
            // the app comes to the front so that the microphone may record
            Robolectric.buildActivity(ActivityEmptyForSkip.class, nextStarted(ActivityEmptyForSkip.class)).setup();

            audio.socket().setSoTimeout(5000);
            DataInputStream in = new DataInputStream(audio.socket().getInputStream());
            // Each AAC packet is framed by a big-endian int length.
            int length = in.readInt();
            assertTrue(length > 1 && length < 100000);
            byte[] aac = new byte[length];
            in.readFully(aac);
            assertEquals(0x21, aac[0]);
        } finally {
            audio.close();
        }
    }

    /** Job 5: a computer that reconnects to 12012 is taken while the old connection's reader waits. */
    @Test
    public void audioReconnectTakesTheNewConnection() throws Exception {
        // Granted up front so no permission screen is needed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        await(() -> !ControlSocketServer.isPortAvailable(12012));
        java.nio.channels.SocketChannel first = java.nio.channels.SocketChannel.open(
                new java.net.InetSocketAddress("127.0.0.1", 12012));
        java.nio.channels.SocketChannel second = null;
        try {
            writeAudio(first, "{\"product_id\":17}");
            // its reader waits for the next packet
            await(() -> Thread.getAllStackTraces().values().stream().map(java.util.Arrays::toString)
                    .anyMatch(s -> s.contains("ControlReader.run(") && s.contains("readPacket(")));
            second = java.nio.channels.SocketChannel.open(new java.net.InetSocketAddress("127.0.0.1", 12012));
            writeAudio(second, "{\"product_id\":17}");
            first.socket().setSoTimeout(3000);
            // The old connection must reach end of stream within 3 s.
            assertEquals(-1, first.socket().getInputStream().read()); // the old connection is closed
            // Advances the main looper 1.5 s so the handshake check runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the handshake check
            java.io.InputStream in = second.socket().getInputStream();
            second.socket().setSoTimeout(1000);
            // Nothing is sent for 1 s on the new connection.
            org.junit.Assert.assertThrows(java.net.SocketTimeoutException.class, in::read);
            // with no recorder model the new connection's capture reports and closes it after 5 s
            second.socket().setSoTimeout(10000);
            // Without a recorder model the server closes the connection after 5 s, within this 10
            // s timeout.
            assertEquals(-1, in.read());
        } finally {
            first.close();
            if (second != null) {
                second.close();
            }
        }
    }

    private static void writeAudio(java.nio.channels.SocketChannel ch, String json) throws IOException {
        byte[] b = json.getBytes("UTF-8");
        ByteBuffer buf = ByteBuffer.allocate(4 + b.length).putInt(b.length).put(b);
        // flip makes the buffer readable, and the loop repeats because a SocketChannel write may
        // write only part.
        buf.flip();
        while (buf.hasRemaining()) ch.write(buf);
    }

    /** Job 6: the HDMI guide moves on to the main screen once the computer has connected. */
    @Test
    public void hdmiGuideMovesOnWhenComputerConnects() throws Exception {
        // With state 0 the guide must stay for 1.5 s; with state 2 it finishes and starts
        // ActivityMain.
        MaApplication.setMobileState(0);
        ActivityController<ActivityHdmiConnectGuide> guide = Robolectric.buildActivity(ActivityHdmiConnectGuide.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(guide.get().isFinishing());
        MaApplication.setMobileState(2);
        await(() -> guide.get().isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(guide.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
