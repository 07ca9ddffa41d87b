/*
 * Robolectric tests drive the app's receivers and two of its services through the shadow
 * application. Each case sends an intent, runs the main looper, then reads one of four things: the
 * started-service queue, the sent broadcasts, the preferences or the secure ADB setting. The
 * BlackScreenService case also plays the agent on a UDP socket bound to loopback 12009, starts
 * USBService from its boot-time intent, and reads the datagrams that reach it. In those datagrams
 * the command int sits at byte 12, the JSON length at byte 20 and the JSON from byte 24. The
 * USBService controller and the agent socket live in fields so tearDown releases them whichever
 * test made them.
 */
package com.lornevan.tcg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.lornevan.tcg.activity.bc.BroadcastDynamic;
import com.lornevan.tcg.ap.service.BlackScreenService;
import com.lornevan.tcg.ap.service.DaemonService;
import com.lornevan.tcg.root.MaApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** The manifest's receivers, USBService's battery receiver and BlackScreenService. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Set before every test; the cast means the runner's application must be MaApplication or each
     * test fails in setUp.
     */
    private MaApplication app;

    @Before
    public void setUp() {
        app = (MaApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Each getNextStartedService call removes the intent it returns, so this drains the queue: a
     * second call lists only services started since the first.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /** Sends as the system or the computer would (am broadcast -n for the unfiltered ones). */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper; idling it runs the receivers, so
        // the caller's assertions see their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches every broadcast the app has sent during the test, not just the latest, so it proves
     * the action went out at some point.
     */
    private boolean sentBroadcast(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootStartsTheServicesAndShutdownClearsTheNotificationCount() {
        // the boot broadcast brings up the process, whose MaApplication starts both services
        List<String> started = startedServices();
        assertTrue(started.contains(DaemonService.class.getName()));
        assertTrue(started.contains(USBService.class.getName()));

        // commit writes before the broadcast is sent; the -1 default below tells a reset to 0
        // apart from a removed key.
        app.getPrefs().edit().putInt("send_notification", 3).commit();
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(0, app.getPrefs().getInt("send_notification", -1));
    }

    @Test
    public void computerStartsTheUsbService() {
        // Discards the starts queued at application creation, so the check below sees only what
        // the broadcast started.
        startedServices();
        broadcast(new Intent("START_USB_SERVICES"));
        assertTrue(startedServices().contains(USBService.class.getName()));
    }

    @Test
    public void usbDebugReceiversEnableAndDisableAdb() {
        // An explicit component reaches a receiver that declares no intent filter, so the action
        // string does not matter.
        broadcast(new Intent("x").setComponent(new ComponentName(app, EnableUSBDebugReceiver.class)));
        // adb() gives -1 while the setting is unset, so 1 and then 0 show that each receiver wrote
        // it.
        assertEquals(1, adb());
        broadcast(new Intent("x").setComponent(new ComponentName(app, DisableUSBDebugReceiver.class)));
        assertEquals(0, adb());
        broadcast(new Intent("repeating"));
        assertEquals(1, adb());
    }

    @SuppressWarnings("deprecation")
    private int adb() {
        return Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, -1);
    }

    @Test
    public void stopAllBecomesCloseConnect() {
        broadcast(new Intent("broadcast.stop.all.broadcast"));
        assertTrue(sentBroadcast("broadcast.action.close_connect"));
    }

    @Test
    public void wifiConnectedClearsTheAutoConnectFlag() {
        app.getPrefs().edit().putBoolean("wifi_autoconnect_flag", true).commit();
        // A connected Wi-Fi NetworkInfo, placed under EXTRA_NETWORK_INFO as the system's
        // network-state broadcast carries it.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // The default true means a removed key would fail as well; only an explicit false passes.
        assertFalse(app.getPrefs().getBoolean("wifi_autoconnect_flag", true));
    }

    @Test
    public void batteryReceiverTracksUsbCharging() {
        // The receiver is called directly rather than registered, so onReceive runs at once and no
        // looper work is needed.
        BroadcastDynamic battery = new BroadcastDynamic();
        battery.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertTrue(battery.getCharging());
        // EXTRA_PLUGGED of 0 means no power source, which must clear the charging state.
        battery.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertFalse(battery.getCharging());
    }

    // ---- BlackScreenService: overlays, and 188 to the computer through the agent ----

    private DatagramSocket agent;
    private ServiceController<USBService> usb;

    @After
    public void tearDown() {
        if (usb != null) {
            usb.destroy();
        }
        if (agent != null) {
            agent.close();
        }
    }

    /**
     * Polls the agent socket until the deadline for a datagram whose int at byte 12 equals cmd,
     * dropping any other datagram on the way. Each receive waits at most the socket's 250 ms, so
     * expect(188, 3000) gives up after roughly 3 seconds, at most one receive past it, with an
     * AssertionError naming the command.
     */
    private ByteBuffer expect(int cmd, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[2048];
        while (System.currentTimeMillis() < end) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                agent.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            }
            // Copies just the received length, because buf is reused by the next receive and
            // black() reads the whole backing array.
            ByteBuffer b = ByteBuffer.wrap(java.util.Arrays.copyOf(buf, p.getLength()));
            if (b.getInt(12) == cmd) {
                return b;
            }
        }
        throw new AssertionError("agent got no " + cmd);
    }

    private static int black(ByteBuffer b) throws Exception {
        // Decodes the JSON body that starts at byte 24 and spans the length held at byte 20, using
        // the default charset, and returns its black field.
        return new JSONObject(new String(b.array(), 24, b.getInt(20))).getInt("black");
    }

    private List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager lists the views added and not yet removed, so the list size
        // counts live overlays.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void blackScreenAndMenuLockComeAndGoOnTheirActions() throws Exception {
        // Created unbound so reuse-address takes effect, which it only does when set before bind.
        agent = new DatagramSocket(null);
        agent.setReuseAddress(true);
        agent.bind(new InetSocketAddress("127.0.0.1", 12009));
        agent.setSoTimeout(250);
        Intent usbIntent = null;
        Intent intent;
        // Keeps the last USBService start queued at application creation, so the service is built
        // with the intent the app gave it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(USBService.class.getName())) {
                usbIntent = intent;
            }
        }
        assertNotNull(usbIntent);
        usb = Robolectric.buildService(USBService.class, usbIntent).create();
        // Waits up to 25 seconds for command 105, showing USBService reaches the agent before
        // BlackScreenService sends through it.
        expect(105, 25000);

        ServiceController<BlackScreenService> black = Robolectric.buildService(BlackScreenService.class).create();
        black.withIntent(new Intent("lock_action_blackscreen")).startCommand(0, 1);
        assertEquals(1, overlays().size());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).type);
        assertEquals(1, black(expect(188, 3000)));

        black.withIntent(new Intent("lock_menu")).startCommand(0, 2);
        // Still one overlay: the menu lock removes the black screen as it adds itself.
        assertEquals(1, overlays().size());
        // the lock menu takes the black screen's place: the computer hears of the unlock
        assertEquals(-1, black(expect(188, 3000)));
        black.withIntent(new Intent("unlock_menu")).startCommand(0, 3);
        assertEquals(0, overlays().size());

        black.withIntent(new Intent("lock_action_blackscreen")).startCommand(0, 4);
        // Lock and unlock back to back: both reports queue on the socket and arrive in order, 1
        // then -1.
        black.withIntent(new Intent("unlock_action_blackscreen")).startCommand(0, 5);
        assertEquals(0, overlays().size());
        assertEquals(1, black(expect(188, 3000)));
        assertEquals(-1, black(expect(188, 3000)));
    }
}
