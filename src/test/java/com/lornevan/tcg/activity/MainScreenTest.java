/*
 * Tests run the splash, the main screen's buttons and connection state, its receiver registrations
 * and the overlay permission flows under Robolectric. Two cases use real loopback sockets. One is
 * the control server on 12010 that DaemonService starts, which the test drives with
 * length-prefixed frames; the other is a listener on 5555 standing in for adb over TCP.
 * userGrantsOverlayInSettings models the round trip through the system's overlay settings for
 * three tests. State outside each activity carries between tests and is reset where it matters:
 * the static ActivityMain.isActivityVisible flag, and the ControlSocketServer singleton, which is
 * cleared by reflection.
 */
package com.lornevan.tcg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.dialog.DialogRequestFloatPermission;
import com.lornevan.tcg.ap.service.DaemonService;
import com.lornevan.tcg.ap.service.FloatingButtonService;
import com.lornevan.tcg.root.MaApplication;
import com.lornevan.tcg.thirdpart.TDC.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

import app.control.ControlSocketServer;
import app.overlay.FloatWindowManager;
import protocol.message.ProtocolMessage;

/** Splash, main screen, overlay permission. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static MaApplication app() {
        return (MaApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Returns null when the activity started nothing, so callers can assert that no screen opened.
     */
    private static String startedClass(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void splashShowsTheChineseImageAndAfterThreeSecondsTheMainScreen() {
        // The launch intent comes from the package manager, as a home screen would get it.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class, launch).setup().get();

        ImageView img = launcher.findViewById(R.id.img);
        assertEquals(R.drawable.splash, shadowOf(img.getBackground()).getCreatedFromResId());
        // At 2.9 seconds the splash is still open; 100 ms more reaches 3 seconds and the main
        // screen starts, which bounds the delay from both sides.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertFalse(launcher.isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        // Flags are compared whole, so any flag besides REORDER_TO_FRONT fails.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, main.getFlags());
        assertTrue(launcher.isFinishing());
    }

    /** The computer connects to the control socket (12010), announces its mode, then the user breaks the link. */
    @Test
    public void mainScreenShowsTheComputersConnectionAndBreaksIt() throws Exception {
        MaApplication app = app();
        // Fails early if something else on the host holds 12010.
        assertTrue("port 12010 is free for the app", ControlSocketServer.isPortAvailable(12010));
        // The control server is a process-wide singleton; one built by an earlier test's main screen
        // would hold that test's application, so DaemonService must build it anew for this one.
        java.lang.reflect.Field instance = ControlSocketServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Static field, so the target object is null.
        instance.set(null, null);
        Intent daemon;
        // Drains the started-service queue up to DaemonService's start intent, so the service is
        // built with the intent the application gave it.
        while (!DaemonService.class.getName().equals((daemon = shadowOf(app).getNextStartedService()).getComponent().getClassName())) {
        }
        Robolectric.buildService(DaemonService.class, daemon).create();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TextView desc = main.findViewById(R.id.connection_des);
        View broken = main.findViewById(R.id.broken_connection);
        assertEquals(app.getString(R.string.not_connect_computer), desc.getText().toString());
        assertEquals(View.INVISIBLE, broken.getVisibility());

        try (SocketChannel pc = connect(12010)) {
            // URL-encoding leaves only ASCII, so the string length equals its UTF-8 byte count and
            // the buffer below is filled exactly.
            String json = URLEncoder.encode("{\"connected_device_name\":\"DESKTOP-1\",\"connected_mode\":7}", "UTF-8");
            // Body layout: a 4-byte big-endian length then the bytes, so an n-character string
            // makes a 4 + n byte payload.
            ByteBuffer payload = ByteBuffer.allocate(4 + json.length()).putInt(json.length()).put(json.getBytes("UTF-8"));
            // Wrapped in a ProtocolMessage built from 1061, 0 and the payload, and written as one
            // frame.
            pc.write(ByteBuffer.wrap(new ProtocolMessage(1061, 0, payload.array()).toBytes()));

            String expected = app.getString(R.string.text_connect_model_pc_to_m_projection);
            // Polls up to 5 seconds, advancing the main looper 100 ms and sleeping 50 ms each turn
            // so the server thread's update reaches the text.
            for (long end = System.currentTimeMillis() + 5000; !expected.contentEquals(desc.getText()) && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            assertEquals(expected, desc.getText().toString());
            assertEquals(View.VISIBLE, broken.getVisibility());

            broken.performClick();
            // Bounds each blocking read in readCommandsUntil; a silent server ends it with
            // SocketTimeoutException.
            pc.socket().setSoTimeout(5000);
            // Breaking the link must make the app send command 1167 to the computer.
            assertEquals(1167, readCommandsUntil(pc, 1167));
        }
    }

    private static SocketChannel connect(int port) throws Exception {
        // Retries every 100 ms for 5 seconds since the server may not be listening yet, then
        // rethrows the last failure.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(100)) {
            try {
                return SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /** Reads packets (header, then body) until one with the command arrives; the socket's timeout bounds the wait. */
    private static int readCommandsUntil(SocketChannel pc, int command) throws IOException {
        // Frames are big-endian: an int and two shorts of header, then an int body length and the
        // body, whose first int is the command; frames with other commands are skipped.
        java.io.DataInputStream in = new java.io.DataInputStream(pc.socket().getInputStream());
        while (true) {
            in.readInt();
            in.readShort();
            in.readShort();
            byte[] body = new byte[in.readInt()];
            // readFully waits for the whole body, however the bytes are split across TCP segments.
            in.readFully(body);
            int got = ByteBuffer.wrap(body).getInt();
            if (got == command) return got;
        }
    }

    @Test
    public void mainScreenButtonsOpenTheirScreens() throws Exception {
        MaApplication app = app();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        assertEquals(View.GONE, main.findViewById(R.id.connect_root).getVisibility()); // no su on this host

        main.findViewById(R.id.set).performClick();
        Intent set = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySetting.class.getName(), set.getComponent().getClassName());
        // The settings screen is brought forward with exactly REORDER_TO_FRONT.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, set.getFlags());

        // The scanner asks for the camera first, and opens once it is granted.
        main.findViewById(R.id.scan).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, ask.requestCode);
        assertEquals("android.permission.CAMERA", ask.requestedPermissions[0]);
        shadowOf(main).getNextStartedActivity(); // the system's permission prompt
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        // Delivers the grant as Android would; 0 is PERMISSION_GRANTED.
        main.onRequestPermissionsResult(1, ask.requestedPermissions, new int[]{0});
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner gets a settings bundle asking it to beep.
        assertTrue(scan.getBundleExtra("SETTING_BUNDLE").getBoolean("NEED_BEEP"));

        main.findViewById(R.id.connect_usb).performClick();
        assertEquals(UsbConnectHelpGuideActivity.class.getName(), startedClass(main));
        main.findViewById(R.id.connect_projection).performClick();
        assertEquals(CastScreenHelpGuideActivity.class.getName(), startedClass(main));

        // Nothing connected: Wi-Fi and HDMI explain in a dialog instead.
        for (int id : new int[]{R.id.connect_wifi, R.id.connect_hdmi}) {
            main.findViewById(id).performClick();
            // Nothing started: the tap showed a dialog instead.
            assertEquals(null, startedClass(main));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            TextView msg = dialog.findViewById(R.id.discript_msg);
            assertEquals(app.getString(R.string.connect_wifi_usb_connected), msg.getText().toString());
            // The known button dismisses the dialog before the next id is tried.
            dialog.findViewById(R.id.known).performClick();
            assertFalse(dialog.isShowing());
        }

        // adb over TCP listens on 5555 (played here on loopback): Wi-Fi and HDMI open their guides.
        try (ServerSocket adbd = new ServerSocket(5555, 1, InetAddress.getLoopbackAddress())) {
            // Pause and resume let the screen notice the listener before the taps.
            controller.pause().resume();
            main.findViewById(R.id.connect_wifi).performClick();
            assertEquals(WifiConnectHelpActivity.class.getName(), startedClass(main));
            main.findViewById(R.id.connect_hdmi).performClick();
            assertEquals(ActivityHdmiConnectGuide.class.getName(), startedClass(main));
        }
    }

    /** The main screen's receivers of the app's own actions (its own and BaseActivity's) are not open to other apps. */
    @Test
    public void mainScreenTakesItsActionsFromThisAppAlone() {
        Robolectric.buildActivity(ActivityMain.class).setup();
        // Counts registrations holding either action; exactly two must exist, and each must be
        // registered RECEIVER_NOT_EXPORTED.
        int own = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction("BROADCAST_ACTION_FINISH_ACTIVITY") || w.intentFilter.hasAction("BROADCAST_ACTION_FLOAT_PERMISSION")) {
                // Compared whole, so extra flags on the registration also fail.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags);
                own++;
            }
        }
        assertEquals(2, own);
    }

    /**
     * As the control channel asks for the floating mouse: ActivityMain comes up in a new task, opens the
     * overlay settings, and once the user has granted and come back, FloatingButtonService starts.
     */
    @Test
    public void overlayGrantedOnReturnStartsTheFloatingMouse() {
        MaApplication app = app();
        // The flag is static and shared by tests; false makes the request take the path for a main
        // screen that is not showing.
        ActivityMain.isActivityVisible = false;
        FloatWindowManager.requestMouseFloatPermission(app, 1);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), request.getComponent().getClassName());
        // The intent carries 2 under PERMISSION_REQUEST_EXTRA, and the requested object, 1 as
        // passed above, under its own key.
        assertEquals(2, request.getIntExtra(ActivityMain.PERMISSION_REQUEST_EXTRA, -1));
        assertEquals(1, request.getIntExtra("permission_float_request_object", -1));

        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, request).setup();
        ActivityMain main = controller.get();
        // Building ActivityMain from that intent opens the overlay settings for a result at once.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        userGrantsOverlayInSettings(controller, settings);
        // Gives delayed work after the return 1.5 seconds to run.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

        Intent service = shadowOf(app).getNextStartedService();
        // Walks the queue past other services; reaching null means FloatingButtonService never
        // started.
        while (service != null && !FloatingButtonService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app).getNextStartedService();
        }
        assertNotNull("FloatingButtonService started", service);
    }

    /**
     * A pop-view request whose new task has not come up within a second: the screen the shell then
     * starts gets the request by broadcast, and once granted shows only the pop view.
     */
    @Test
    public void popViewRequestReachesTheScreenStartedLate() {
        MaApplication app = app();
        ActivityMain.isActivityVisible = false;
        ActivityMain.startFloatPermissionRequest(app, 2);
        // A second passes with no ActivityMain, so the late path is taken.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Built from a plain intent without extras: the request can only arrive by broadcast.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        userGrantsOverlayInSettings(controller, shadowOf(controller.get()).getNextStartedActivityForResult());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

        // Granting the pop-view request must start no FloatingButtonService at all.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(FloatingButtonService.class.getName().equals(service.getComponent().getClassName()));
        }
    }

    /**
     * What Android does around the settings screen: a request started with FLAG_ACTIVITY_NEW_TASK gets
     * RESULT_CANCELED at once; otherwise the result comes when the user leaves the settings screen.
     */
    private static void userGrantsOverlayInSettings(ActivityController<? extends Activity> caller, ShadowActivity.IntentForResult settings) {
        // Whether the settings were started in a new task decides when the result arrives.
        boolean newTask = (settings.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
        if (newTask) {
            shadowOf(caller.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        }
        caller.pause().stop();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS); // the user looks for the switch
        // Granted while the caller is stopped, so it sees the permission on its way back.
        ShadowSettings.setCanDrawOverlays(true);
        // Restart and start, then the result, then resume: the order in which a returning activity
        // gets onActivityResult before onResume.
        caller.restart().start();
        if (!newTask) {
            shadowOf(caller.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        }
        caller.resume();
    }

    @Test
    public void floatPermissionDialogShowsThePopViewOnceGranted() {
        ActivityController<DialogRequestFloatPermission> controller =
                Robolectric.buildActivity(DialogRequestFloatPermission.class).setup();
        DialogRequestFloatPermission dialog = controller.get();
        dialog.findViewById(R.id.btn_set).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // The package: data points the settings at this app's own entry.
        assertEquals("package:" + app().getPackageName(), settings.intent.getDataString());

        userGrantsOverlayInSettings(controller, settings);
        ShadowLooper.idleMainLooper();
        // Once the grant is seen the dialog finishes.
        assertTrue(dialog.isFinishing());
    }
}
