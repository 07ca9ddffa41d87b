/*
 * Runs DaemonService with the start intent MaApplication issued and checks that device events
 * reach a fake computer on control port 12010. setUp finds that intent and rebuilds the service
 * for each test. The socket is opened once for the class and is first registered by sending one
 * command frame. Each test then fires a system broadcast, idles the main looper and reads frames
 * through pcExpect until the expected command arrives. Frames use the same 20-byte header in both
 * directions.
 */
package com.lornevan.tcg.ap.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lornevan.tcg.root.MaApplication;

import app.control.ControlSocketServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;

/**
 * DaemonService as MaApplication starts it; the test plays the computer on the control port 12010
 * that the service's control stack opens. The control stack and its port live for the whole JVM,
 * so the service and the computer's connection are made once for the class.
 */
@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {

    /**
     * Static so that each setUp can destroy the service the previous test built before creating a
     * new one; tearDown destroys the last.
     */
    private static ServiceController<DaemonService> daemon;
    /**
     * Opened once per class and never reopened, because the control port stays bound for the whole
     * JVM.
     */
    private static Socket pc;
    private MaApplication app;

    @Before
    public void setUp() throws Exception {
        app = (MaApplication) RuntimeEnvironment.getApplication();
        Intent started;
        Intent daemonIntent = null;
        // Drains the whole started-service queue; if several DaemonService intents were queued,
        // the last one is used.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(DaemonService.class.getName())) {
                daemonIntent = started;
            }
        }
        if (daemonIntent == null) {
            throw new AssertionError("DaemonService not started by MaApplication");
        }
        // Only one DaemonService should be alive at a time, so the previous test's instance is
        // destroyed before the rebuild.
        if (daemon != null) {
            daemon.destroy();
        }
        daemon = Robolectric.buildService(DaemonService.class, daemonIntent).create();
        if (pc == null) {
            // Retries every 100 ms for up to 8 s while the service's server is still binding;
            // after that the last connect failure is rethrown.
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
            // A 5 s read timeout makes a missing reply in pcExpect fail with a
            // SocketTimeoutException instead of blocking forever.
            pc.setSoTimeout(5000);
            // any command makes this connection the one the phone answers on
            OutputStream out = pc.getOutputStream();
            // A 20-byte frame: int magic, short 1, short 0, int length 8 (command plus sub, no
            // payload), int command 1013, int sub 0.
            out.write(ByteBuffer.allocate(20).putInt(0x52434D53).putShort((short) 1).putShort((short) 0)
                    .putInt(8).putInt(1013).putInt(0).array());
            out.flush();
            long end2 = System.currentTimeMillis() + 5000;
            // Polls for up to 5 s. If the server never reports the connection, the loop just ends
            // and the tests' reads time out later.
            while (!ControlSocketServer.getInstance(app).isConnected() && System.currentTimeMillis() < end2) {
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (daemon != null) {
            daemon.destroy();
        }
        if (pc != null) {
            pc.close();
        }
    }

    /** JSON of the next control message with this command (int32 length + URL-encoded JSON). */
    private static JSONObject pcExpect(int cmd) throws Exception {
        DataInputStream in = new DataInputStream(pc.getInputStream());
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            assertEquals(0x52434D53, in.readInt());
            // The two shorts after the magic are read as one int and ignored.
            in.readInt();
            int length = in.readInt();
            int command = in.readInt();
            in.readInt();
            // The length field counts the command and sub ints, so the payload is length − 8
            // bytes. For example, length 8 means an empty payload.
            byte[] payload = new byte[length - 8];
            in.readFully(payload);
            if (command == cmd) {
                // The payload starts with an int32 text length, so decoding starts at offset 4 and
                // ignores any trailing bytes.
                int len = ByteBuffer.wrap(payload).getInt();
                return new JSONObject(URLDecoder.decode(new String(payload, 4, len, "UTF-8"), "UTF-8"));
            }
        }
        // The deadline is checked only between frames; a single read can still block for up to the
        // 5 s socket timeout.
        throw new AssertionError("computer got no " + cmd);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the registered receivers before broadcast returns, so the
        // tests can assert right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rotationChangeIsReportedToTheComputer() throws Exception {
        Display display = ((WindowManager) app.getSystemService(WindowManager.class)).getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_90);
        broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertEquals(Surface.ROTATION_90, DaemonService.screenRotation);
        JSONObject json;
        // Frames for command 1064 that carry another rotation are skipped until one reports
        // ROTATION_90; pcExpect's deadline bounds the wait.
        do {
            json = pcExpect(1064);
        } while (json.getInt("rotation") != Surface.ROTATION_90);
    }

    @Test
    public void packageAddedAndRemovedAreReportedToTheComputer() throws Exception {
        // The expected package_name equals the scheme-specific part of this package: URI.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        JSONObject added = pcExpect(1088);
        assertEquals(Intent.ACTION_PACKAGE_ADDED, added.getString("action"));
        assertEquals("com.example.game", added.getString("package_name"));

        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
        JSONObject removed = pcExpect(1088);
        assertEquals(Intent.ACTION_PACKAGE_REMOVED, removed.getString("action"));
    }
}
