/*
 * Plays the computer against the small servers the app starts beside its control channel. Each
 * test lets the fresh application start DaemonService, then connects over loopback to a fixed port
 * or maps files in a temporary folder, and checks what the phone sends back. The fixed ports are
 * 12027 for serial numbers, 12028 for pushed files and 12026 for the pay channel. Tests share one
 * JVM while each gets a new application, so setUp and tearDown stop the control server singleton,
 * the service's rotation thread and the pay thread to free the fixed ports. Packets are built and
 * parsed with ControlChannelTest's helpers.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lornevan.tcg.activity.PermissionEmptyActivity;
import com.lornevan.tcg.ap.service.DaemonService;
import com.lornevan.tcg.googlebill.ui.ActivityBill;
import com.lornevan.tcg.root.MaApplication;

import app.util.HttpUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

import stubs.PayServerStub;

/**
 * The small servers beside the control channel, from the app's start (MaApplication starts the pay
 * channel and DaemonService; DaemonService starts the rest), and the shared-memory transport that
 * startServices() picks when the mobile server holds the ports. Each test plays the computer.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlServersTest {
    /**
     * Gives the shared-memory test its own directory, deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MaApplication app;
    /**
     * Stays null in tests that never call startDaemon, so tearDown only destroys a service that
     * was built.
     */
    private ServiceController<DaemonService> daemon;

    @Before
    public void setUp() throws Exception {
        // The application's start has already queued the DaemonService intent that startDaemon
        // takes.
        app = (MaApplication) RuntimeEnvironment.getApplication();
        // The control server is a singleton with a fixed port: drop the one a previous test built.
        ControlSocketServer old = ReflectionHelpers.getStaticField(ControlSocketServer.class, "instance");
        if (old != null) {
            old.stopTransmitThread();
            ControlSocketServer.ServerThread server = ReflectionHelpers.getField(old, "serverThread");
            if (server != null) {
                server.stopServer();
            }
            // With the singleton cleared, the next request for the control server builds one on
            // this test's application.
            ReflectionHelpers.setStaticField(ControlSocketServer.class, "instance", null);
        }
        // the old server's socket closes once its accept has returned
        long free = System.currentTimeMillis() + 10000;
        while (!ControlSocketServer.isPortAvailable(12010) && System.currentTimeMillis() < free) {
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (daemon != null) {
            // its rotation thread would otherwise build the next test's control server on this application
            Thread rotation = ReflectionHelpers.getField(daemon.get(), "screenOrientationThread");
            daemon.destroy();
            if (rotation != null) {
                // Bounded at 5 s so a thread that never ends cannot hang the suite.
                rotation.join(5000);
            }
        }
        // frees 12026 for the next test's application (the accept is interruptible)
        app.getPaySocketServer().interrupt();
        app.getPaySocketServer().join(3000);
        // Both properties are JVM-wide, so they are cleared to keep later tests on the defaults.
        System.clearProperty("tcg.shared.dir");
        System.clearProperty(HttpUtil.PAY_SERVER_PROPERTY);
    }

    private void startDaemon() {
        // The first started service must be DaemonService, which asserts that the application
        // started it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());
        // Only create() runs; no onStartCommand is delivered.
        daemon = Robolectric.buildService(DaemonService.class, started).create();
    }

    private static Socket connect(int port) throws Exception {
        // Retries only ConnectException, every 50 ms for up to 10 s, because the servers bind on
        // their own threads and may not listen yet; any other I/O error propagates at once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                // A missing reply then fails with SocketTimeoutException after 5 s instead of
                // hanging.
                s.setSoTimeout(5000);
                return s;
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void serialNumberServerAnswersWithTheSavedNumbers() throws Exception {
        // commit() writes synchronously, so both values are stored before the daemon starts.
        app.getSharedPreferences("ap_preferences", 0).edit()
                .putString("serial_number_of_adb", "adb-42").putString("SN", "sn-7").commit();
        startDaemon();
        try (Socket pc = connect(12027)) {
            DataOutputStream out = new DataOutputStream(pc.getOutputStream());
            // The request is two big-endian ints: 1, then a body length of 0, so no body follows.
            out.writeInt(1);
            out.writeInt(0);
            DataInputStream in = new DataInputStream(pc.getInputStream());
            // The reply is the int 2, then a length-prefixed UTF-8 JSON text.
            assertEquals(2, in.readInt());
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            JSONObject reply = new JSONObject(new String(text, "UTF-8"));
            // The reply keys differ from the preference keys: serial_number carries
            // serial_number_of_adb and imei carries SN.
            assertEquals("adb-42", reply.getString("serial_number"));
            assertEquals("sn-7", reply.getString("imei"));
        }
    }

    // a request longer than any the port takes ends its connection at once
    @Test
    public void serialNumberServerClosesAConnectionWithAnOversizedRequest() throws Exception {
        startDaemon();
        try (Socket pc = connect(12027)) {
            DataOutputStream out = new DataOutputStream(pc.getOutputStream());
            out.writeInt(1);
            // Declares a 1 MiB body and sends none; -1 proves the phone closed the socket, whereas
            // a waiting server would end in a read timeout.
            out.writeInt(1024 * 1024);
            assertEquals(-1, pc.getInputStream().read());
        }
    }

    // the storage permission is asked first, then the pushed file lands in Downloads
    @Test
    public void pushedFileLandsInDownloadsOnceStorageIsGranted() throws Exception {
        startDaemon();
        byte[] data = "game data".getBytes("UTF-8");
        // Body layout: int name length, UTF-8 name, a long equal to the data length, a long 0, an
        // int chunk length and the chunk itself.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Only the last path part, save.dat, is expected in Downloads.
        byte[] name = "C:/games/save.dat".getBytes("UTF-8");
        out.writeInt(name.length);
        out.write(name);
        out.writeLong(data.length);
        out.writeLong(0);
        out.writeInt(data.length);
        out.write(data);
        try (Socket pc = connect(12028)) {
            // Command 123 with sub 0 carries the file; its answer is 124.
            pc.getOutputStream().write(ControlChannelTest.packet(123, 0, body.toByteArray()));

            Intent request = null;
            long end = System.currentTimeMillis() + 5000;
            // Polls for up to 5 s because the file server asks for the permission from its own
            // thread; if nothing arrives, request stays null and the next line throws.
            while (request == null && System.currentTimeMillis() < end) {
                request = shadowOf(app).getNextStartedActivity();
                Thread.sleep(20);
            }
            assertEquals(PermissionEmptyActivity.class.getName(), request.getComponent().getClassName());
            // 202 is the storage request kind that PermissionEmptyActivity receives.
            assertEquals(202, request.getIntExtra("permission_request", 0));
            PermissionEmptyActivity screen = Robolectric.buildActivity(PermissionEmptyActivity.class, request).setup().get();
            // Robolectric does not answer permission requests, so the grant is recorded first and
            // the callback is then called by hand.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // 0 is PackageManager.PERMISSION_GRANTED.
            screen.onRequestPermissionsResult(202, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});

            // The 124 reply comes only after the grant, so this read waits under the 5 s socket
            // timeout.
            ControlChannelTest.Packet reply = ControlChannelTest.read(new DataInputStream(pc.getInputStream()));
            assertEquals(124, reply.command);
            assertEquals(0, reply.sub);
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "save.dat");
            assertEquals("game data", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        }
    }

    // the phone closes a file connection that the computer ends, or whose packet is too large to hold
    @Test
    public void fileServerClosesEndedAndOversizedConnections() throws Exception {
        startDaemon();
        try (Socket pc = connect(12028)) {
            // Sends FIN; the server reads end of stream and must close its side.
            pc.shutdownOutput();
            assertEquals(-1, pc.getInputStream().read());
        }
        try (Socket pc = connect(12028)) {
            DataOutputStream out = new DataOutputStream(pc.getOutputStream());
            // The header is the magic int, two shorts and a body length; 1 << 30 declares 1 GiB,
            // which the phone refuses to hold.
            out.writeInt(0x52434D53);
            out.writeShort(1);
            out.writeShort(0);
            out.writeInt(1 << 30);
            assertEquals(-1, pc.getInputStream().read());
        }
    }

    // the pay socket: handshake, then an order opens the purchase screen
    @Test
    public void payChannelTakesAnOrderAndOpensThePurchaseScreen() throws Exception {
        try (PayServerStub payServer = new PayServerStub(); Socket pc = connect(12026)) {
            // Set after the pay socket is already connected but before the order, which is when
            // the pay server address is needed.
            System.setProperty(HttpUtil.PAY_SERVER_PROPERTY, payServer.base());
            // Command 0 with the framed product_id is the handshake that comes before any order.
            pc.getOutputStream().write(ControlChannelTest.packet(0, 0, ControlChannelTest.framed("{\"product_id\":17}")));
            String order = "{\"uid\":1001,\"order_id\":\"A-77\",\"env\":0,\"product_id\":\"vip_month\"}";
            // 1129 carries the order; the phone answers 1130 with replay 0.
            pc.getOutputStream().write(ControlChannelTest.packet(1129, 0, ControlChannelTest.framed(order)));

            ControlChannelTest.Packet reply = ControlChannelTest.read(new DataInputStream(pc.getInputStream()));
            assertEquals(1130, reply.command);
            assertEquals(0, reply.json().getInt("replay"));
            // Waits up to 5 s for the stub's step 4, which must come before the purchase screen
            // opens.
            assertTrue(payServer.awaitStep(4, 5000));
            Intent bill = null;
            long end = System.currentTimeMillis() + 5000;
            while (bill == null && System.currentTimeMillis() < end) {
                // The purchase screen is only started when the main looper runs, so each pass
                // advances it 200 ms before looking.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
                bill = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(ActivityBill.class.getName(), bill.getComponent().getClassName());
            // getServerName holds the order's JSON, so the order id from the computer must reach
            // it.
            assertEquals("A-77", new JSONObject(app.getServerName()).getString("order_id"));
        }
    }

    // with the mobile server holding 12010 and 12022 on a Huawei phone, startServices
    // picks the mapped files; a command written to control_1 is answered in control_2
    @Test
    public void sharedMemoryModeAnswersThroughTheMappedFiles() throws Exception {
        // The shared-memory transport is tied to this manufacturer.
        ShadowBuild.setManufacturer("HUAWEI");
        File folder = temp.newFolder("tcg");
        // Points the phone's mapped files at the temporary folder.
        System.setProperty("tcg.shared.dir", folder.getPath());
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // The test binds both ports itself, so the phone cannot take them and startServices picks
        // the mapped files; 12022 then plays the mobile server the phone connects to.
        try (ServerSocket control = new ServerSocket(12010, 1, loopback);
             ServerSocket mobileServer = new ServerSocket(12022, 1, loopback)) {
            startDaemon();
            // accept throws SocketTimeoutException after 5 s if the phone never connects.
            mobileServer.setSoTimeout(5000);
            try (Socket monitor = mobileServer.accept()) {
                MappedByteBuffer control1 = map(new File(folder, "control_1"));
                MappedByteBuffer control2 = map(new File(folder, "control_2"));
                byte[] heartbeat = ControlChannelTest.packet(1117, 0, new byte[0]);
                // Slot layout used here: byte 0 is a state flag, an int 0 at 1, the packet length
                // at 5 and the packet from 9; the flag is set to 2 only after length and data are
                // in place.
                control1.putInt(1, 0);
                control1.putInt(5, heartbeat.length);
                control1.position(9);
                control1.put(heartbeat);
                control1.put(0, (byte) 2);

                // take each slot as the mobile server would, skipping what the phone pushes on its own
                ControlChannelTest.Packet p;
                do {
                    long end = System.currentTimeMillis() + 5000;
                    // Polls every 10 ms for up to 5 s for the phone to fill its slot.
                    while (control2.get(0) != 2 && System.currentTimeMillis() < end) {
                        Thread.sleep(10);
                    }
                    assertEquals(2, control2.get(0));
                    byte[] reply = new byte[control2.getInt(5)];
                    control2.position(9);
                    control2.get(reply);
                    // Writing 0 hands the slot back so the phone can write its next packet.
                    control2.put(0, (byte) 0);
                    p = ControlChannelTest.read(new DataInputStream(new java.io.ByteArrayInputStream(reply)));
                } while (p.command != 1118);
                // A flag of 0 in control_1 shows that the phone took the heartbeat.
                assertEquals(0, control1.get(0));
            }
        }
    }

    /** Maps one of the phone's files once startServices has made it. */
    private static MappedByteBuffer map(File file) throws Exception {
        // Waits up to 5 s for the file to reach 1024 bytes, as a sign the phone has made it.
        long end = System.currentTimeMillis() + 5000;
        while (file.length() < 1024 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // A 1 MiB read-write mapping grows the file if it is shorter, and stays valid after
            // the channel is closed.
            return raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, 1024 * 1024);
        }
    }
}
