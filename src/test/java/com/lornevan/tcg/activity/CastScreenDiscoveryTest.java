/*
 * Tests run the cast guide as the app opens it and play the computer's side of discovery on real
 * loopback UDP sockets. setUp redirects the probe to loopback and binds the computer's socket
 * before any activity exists. openFromMainScreen then starts the search, answerProbe replies, and
 * waitForList polls the main looper until the reply shows as a row. tearDown destroys the guide
 * and waits for port 12017 to be released, since the next test's guide must bind it again.
 */
package com.lornevan.tcg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.dialog.DialogActivityErrorMsgForQRCode;
import com.lornevan.tcg.root.MaApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import app.util.DeviceInfoUtil;

/**
 * The screen-cast guide finds a computer over UDP and asks it to connect. The test
 * plays the computer on loopback: it listens on 12011, where the phone's Wi-Fi discovery probe is
 * pointed (the system property tcg.cast.broadcast, the limited broadcast address by
 * default), and answers to the phone's 12017.
 */
@RunWith(RobolectricTestRunner.class)
public class CastScreenDiscoveryTest {

    /**
     * Serves as probe target, the computer's bind address and the reply's source, which is why the
     * listed address equals it.
     */
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private DatagramSocket pc;
    private ActivityController<CastScreenHelpGuideActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Set before the guide is built, so its probe goes to loopback instead of the broadcast
        // address.
        System.setProperty("tcg.cast.broadcast", loopback.getHostAddress());
        pc = new DatagramSocket(new InetSocketAddress(loopback, 12011));
        // Longer than the 5 second probe interval, so receive sees at least one probe before
        // throwing SocketTimeoutException.
        pc.setSoTimeout(8000);
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) controller.pause().stop().destroy(); // frees 12017, stops the search
        waitForListenerPortFree();
        pc.close();
        // Cleared so the redirection does not carry over to other tests in the same JVM.
        System.clearProperty("tcg.cast.broadcast");
    }

    /** The closed listener lets go of 12017 only once its thread has left receive. */
    private static void waitForListenerPortFree() throws InterruptedException {
        // Polls every 50 ms for up to 5 seconds by binding 12017 itself and closing at once; after
        // the deadline it returns without failing, leaving any clash to the next bind.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            try {
                new DatagramSocket(12017).close();
                return;
            } catch (SocketException busy) {
            }
        }
    }

    /** From the main screen's screen-cast row to the guide, as the app starts it. */
    private CastScreenHelpGuideActivity openFromMainScreen() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.connect_projection).performClick();
        // The guide is built from the exact intent ActivityMain started, extras included.
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(CastScreenHelpGuideActivity.class, intent).setup();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS); // the fresh search starts
        return controller.get();
    }

    private JSONObject receive() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        pc.receive(p);
        return new JSONObject(new String(p.getData(), 0, p.getLength(), "UTF-8"));
    }

    /** Waits for the probe and answers it as a computer with these properties. */
    private void answerProbe(boolean vip, String name) throws Exception {
        JSONObject probe = receive();
        // Only a discovery probe, with discover_device 1, is answered.
        assertEquals(1, probe.getInt("discover_device"));
        // vip decides what a click on the row does: a connect request, or the VIP notice in the
        // second test.
        byte[] reply = new JSONObject().put("vip", vip).put("name", name).put("type_connection", 1)
                .toString().getBytes("UTF-8");
        // Sent from the bound 12011 socket to the phone's listener on 12017.
        pc.send(new DatagramPacket(reply, reply.length, loopback, 12017));
    }

    private ListView waitForList(CastScreenHelpGuideActivity cast) throws InterruptedException {
        ListView list = cast.findViewById(R.id.list_view);
        View shown = cast.findViewById(R.id.list_device); // the found device joins the adapter's list before the screen shows it
        // Loops until the adapter holds a device and the list is shown, or 5 seconds pass, running
        // the main looper every 50 ms so results handed over from the listener thread are applied.
        for (long end = System.currentTimeMillis() + 5000; (list.getAdapter() == null || list.getAdapter().getCount() == 0
                || shown.getVisibility() != View.VISIBLE) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, shown.getVisibility());
        return list;
    }

    @Test
    public void findsTheComputerAndSendsItTheConnectRequest() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        CastScreenHelpGuideActivity cast = openFromMainScreen();
        answerProbe(true, "DESKTOP-1");

        ListView list = waitForList(cast);
        // Builds the row for position 0 straight from the adapter, without layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("DESKTOP-1", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(loopback.getHostAddress(), ((TextView) row.findViewById(R.id.ip_address)).getText().toString());

        list.performItemClick(row, 0, 0);
        ShadowLooper.idleMainLooper();
        JSONObject request;
        // Skips probes until the connect request, the first packet carrying product_name; each
        // receive may wait the full 8 seconds.
        do {
            request = receive(); // probes keep coming every 5 s
        } while (!request.has("product_name"));
        assertEquals(1, request.getInt("type_connection"));
        assertEquals(app.getVersionName(), request.getString("apk_version"));
        assertEquals(DeviceInfoUtil.getDeviceModel(app), request.getString("device_name"));
        // After the request the search description names the chosen computer.
        assertTrue(((TextView) cast.findViewById(R.id.search_description)).getText().toString().contains("DESKTOP-1"));

        // The computer never connects; back on the screen, the fresh search finds it again.
        controller.pause();
        // After pause, waits for the closed listener to release 12017 so the resumed search can
        // bind it again.
        waitForListenerPortFree();
        controller.resume();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // A second answer proves the resumed search listens and lists the computer anew.
        answerProbe(true, "DESKTOP-1");
        waitForList(cast);
    }

    @Test
    public void aComputerWithoutVipGetsNoRequestAndThePhoneShowsTheVipNotice() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        CastScreenHelpGuideActivity cast = openFromMainScreen();
        answerProbe(false, "DESKTOP-2");

        ListView list = waitForList(cast);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
        // The non-VIP click starts the notice dialog for a result instead of sending anything to
        // the computer.
        ShadowActivity.IntentForResult notice = shadowOf(cast).getNextStartedActivityForResult();
        assertEquals(DialogActivityErrorMsgForQRCode.class.getName(), notice.intent.getComponent().getClassName());
        // error_code picks the dialog's message; this value is the one whose text is checked below
        // as the VIP notice.
        assertEquals(15, notice.intent.getIntExtra("error_code", -1));

        // 6 seconds outlasts one more 5 second probe interval: a plain probe or silence both pass,
        // and only a connect request fails.
        pc.setSoTimeout(6000);
        try {
            JSONObject next = receive();
            assertFalse("no connect request", next.has("product_name"));
        } catch (SocketTimeoutException none) {
        }

        // The dialog is built from the notice intent to check the text that error code yields.
        DialogActivityErrorMsgForQRCode dialog =
                Robolectric.buildActivity(DialogActivityErrorMsgForQRCode.class, notice.intent).setup().get();
        assertEquals(app.getString(R.string.vip_function_international),
                ((TextView) dialog.findViewById(R.id.discript_msg)).getText().toString());
    }
}
