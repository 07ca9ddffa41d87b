/*
 * Drives install, games, help, invisible and share screens through Robolectric and checks the
 * intents they start, the views they show, whether they finish, and the packets they send. The two
 * share tests are the exception: they drive `ShareImgActivity` on its own. The network test binds
 * a local UDP socket with `bindAgent` before `USBService` is created, so the service's first
 * packet can be read. `receive` then waits for one command number, dropping packets that carry any
 * other number. The socket and service are closed in `finally`, so a failed assertion does not
 * leave port 12009 held for later tests.
 */
package com.lornevan.tcg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lornevan.tcg.R;
import com.lornevan.tcg.USBService;
import com.lornevan.tcg.ap.activity.RespondFinishActivity;
import com.lornevan.tcg.ap.activity.ScreenBrightnessTransformActivity;
import com.lornevan.tcg.ap.activity.ShareImgActivity;
import com.lornevan.tcg.wirelessdebug.ActivityWireless;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/** Install an APK, games page, help and invisible screens, share to the computer. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * The same Robolectric application is returned on every call within a test, so intents,
     * permissions and receivers set through it are seen by every screen that test builds.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void installApkHandsThePushedFileToTheInstallerOnce() throws Exception {
        // The build's resource package is a real archive the package manager can read.
        File apk = new File(app().getFilesDir(), "pushed.apk");
        // The path is relative to the working directory. `REPLACE_EXISTING` lets a rerun overwrite
        // the copy left in the files dir by an earlier run.
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // `KEY_APK_PATH` names the pushed file, and `KEY_ACTIVITY_START_FLAG` 3 is the value the
        // second start at the end reuses to show that a repeat start is refused.
        Intent start = new Intent(app(), ActivityInstallApk.class)
                .putExtra("KEY_APK_PATH", apk.getAbsolutePath())
                .putExtra("KEY_ACTIVITY_START_FLAG", 3);

        ActivityInstallApk screen = Robolectric.buildActivity(ActivityInstallApk.class, start).setup().get();
        // Idling 100 ms runs work the screen posted to the main looper, so the installer intent is
        // queued before it is read below.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        Intent installer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The file reaches the installer as a `content:` URI from the app's own file provider,
        // with read permission granted, rather than as a plain path.
        assertEquals("content", installer.getData().getScheme());
        assertEquals(app().getPackageName() + ".fileProvider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(screen.isFinishing());
        assertNotNull(ActivityInstallApk.findByFilePath(apk.getAbsolutePath()));

        // Only `create()` runs here, so `isFinishing` reflects what `onCreate` decided for a start
        // that carries the same extras.
        assertTrue("a second start with the same flag closes at once",
                Robolectric.buildActivity(ActivityInstallApk.class, start).create().get().isFinishing());
    }

    @Test
    public void gamesPageShowsTheBundledPageOnlineAndTheErrorPageOffline() {
        ActivityGames games = Robolectric.buildActivity(ActivityGames.class).setup().get();
        ViewGroup container = games.findViewById(R.id.webView_container);
        WebView web = (WebView) container.getChildAt(0);
        // The page loads from the bundled assets with `lang=en`, which matches the default test
        // locale.
        assertEquals("file:///android_asset/www/dist/index.html?lang=en", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, games.findViewById(R.id.webview_error_page).getVisibility());

        // Offering a download with the package-archive MIME type makes the page ask before
        // downloading. The empty user agent and disposition and the length of 1 do not affect the
        // prompt.
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/game.apk", "", "", "application/vnd.android.package-archive", 1);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.game_apk_download_cancel).performClick();
        assertFalse(ask.isShowing());

        // A null active network makes the device look offline. Only screens built after this line
        // see it, which is why a new `ActivityGames` is built instead of reusing the first.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityGames offline = Robolectric.buildActivity(ActivityGames.class).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.webview_error_page).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.webView_container).getVisibility());
    }

    @Test
    public void helpAndInvisibleScreensDoTheirOneThing() {
        // Each help screen's back button starts a different screen: main for the root, Wi-Fi help
        // for open-PC help, and cast-screen help for projection help.
        ActivityRoot root = Robolectric.buildActivity(ActivityRoot.class).setup().get();
        root.findViewById(R.id.helpGuidBackBtn).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertTrue(root.isFinishing());

        OpenPcHelpActivity openPc = Robolectric.buildActivity(OpenPcHelpActivity.class).setup().get();
        openPc.findViewById(R.id.helpGuidBackBtn).performClick();
        assertEquals(WifiConnectHelpActivity.class.getName(), shadowOf(openPc).getNextStartedActivity().getComponent().getClassName());
        ProjectionOpenPcHelpActivity projectionHelp = Robolectric.buildActivity(ProjectionOpenPcHelpActivity.class).setup().get();
        projectionHelp.findViewById(R.id.helpGuidBackBtn).performClick();
        assertEquals(CastScreenHelpGuideActivity.class.getName(), shadowOf(projectionHelp).getNextStartedActivity().getComponent().getClassName());

        // With only `create()` run, a finishing result shows that these screens close from
        // `onCreate` without any user step.
        assertTrue(Robolectric.buildActivity(ActivityMobileService.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ActivityWireless.class).create().get().isFinishing());

        ActivityEmptyForSkip empty = Robolectric.buildActivity(ActivityEmptyForSkip.class).setup().get();
        // The static helper sends the finish broadcast through the application. Idling the looper
        // delivers it to the open screen's receiver.
        ActivityEmptyForSkip.sendFinishBroadcast(app());
        ShadowLooper.idleMainLooper();
        assertTrue(empty.isFinishing());

        ScreenBrightnessTransformActivity brightness = Robolectric.buildActivity(ScreenBrightnessTransformActivity.class,
                new Intent(app(), ScreenBrightnessTransformActivity.class).putExtra("brightness", 51)).setup().get();
        // The asserted 0.2 matches 51 divided by 255, checked with a tolerance of 0.001.
        assertEquals(0.2f, brightness.getWindow().getAttributes().screenBrightness, 0.001f);
        // The screen is still open right after setup. It finishes only once up to 500 ms of posted
        // work has run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(brightness.isFinishing());

        RespondFinishActivity respond = Robolectric.buildActivity(RespondFinishActivity.class).setup().get();
        // The action string is sent raw, so this checks that the screen listens for this exact
        // action.
        app().sendBroadcast(new Intent("broadcast.action.finish"));
        ShadowLooper.idleMainLooper();
        assertTrue(respond.isFinishing());
    }

    @Test
    public void respondScreenClosesOnTheFinishBroadcastAfterAPause() {
        // The pause and resume before the broadcast check that the finish receiver still works
        // after the screen has been paused once.
        RespondFinishActivity respond = Robolectric.buildActivity(RespondFinishActivity.class).setup().pause().resume().get();
        app().sendBroadcast(new Intent("broadcast.action.finish"));
        ShadowLooper.idleMainLooper();
        assertTrue(respond.isFinishing());
    }

    @Test
    public void oldGamesPageClosesOnBackAndLetsGoOfItsReceiver() {
        ActivityController<com.lornevan.tcg.ap.activity.ActivityGames> games =
                Robolectric.buildActivity(com.lornevan.tcg.ap.activity.ActivityGames.class).setup();
        // A full press, down then up, is sent so the back handling runs whichever half of the
        // event the screen acts on.
        games.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        games.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(games.get().isFinishing());
        games.destroy();
        // After destroy, no receiver for download-complete intents remains on the application. A
        // receiver left registered would keep this list non-empty.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    @Test
    public void imageSharesWithoutAStreamOrAFilePathDoNotCrash() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").setClass(app(), ShareImgActivity.class);
        // A share with neither `EXTRA_STREAM` nor any file path must leave the screen open rather
        // than throw during setup.
        assertFalse(Robolectric.buildActivity(ShareImgActivity.class, share).setup().get().isFinishing());

        // A content link from the app's file provider has no file-path column.
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + app().getPackageName() + ".fileProvider/files/shared.png"));
        assertFalse(Robolectric.buildActivity(ShareImgActivity.class, share).setup().get().isFinishing());
    }

    @Test
    public void sharedTextIsShownAndAnnouncedToTheComputer() throws Exception {
        DatagramSocket agent = bindAgent();
        // Null until created, so `finally` skips `destroy` when `bindAgent` or `create` throws
        // first.
        ServiceController<USBService> usb = null;
        try {
            // USBService, as the app starts it, opens the link to the agent and says 105.
            usb = Robolectric.buildService(USBService.class).create();
            // 25 s is a wider timeout than the 5 s used for later packets, leaving room for the
            // service to retry its connection before it sends 105.
            receive(agent, 105, 25000);

            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .setClass(app(), ShareImgActivity.class)
                    .putExtra(Intent.EXTRA_TEXT, "hello computer");
            ShareImgActivity screen = Robolectric.buildActivity(ShareImgActivity.class, share).setup().get();
            // The shared text is shown wrapped in double quotes.
            assertEquals("\"hello computer\"", ((TextView) screen.findViewById(R.id.text_write)).getText().toString());

            // Each `receive` call drops packets with other command numbers, so 141 must come after
            // 105, and it must arrive within 5 s of the share screen's setup.
            ByteBuffer packet = receive(agent, 141, 5000);
            // The int at byte 20 gives the JSON length and the text starts at byte 24. `array()`
            // is the whole 2048-byte buffer, so these offsets count from the start of the
            // datagram.
            JSONObject body = new JSONObject(new String(packet.array(), 24, packet.getInt(20), "UTF-8"));
            assertEquals(2, body.getInt("content_type"));
        } finally {
            if (usb != null) usb.destroy();
            agent.close();
        }
    }

    /** Plays the mobile agent on 127.0.0.1:12009 (waits while another process holds the port). */
    private static DatagramSocket bindAgent() throws Exception {
        // The 30 s deadline covers another test process holding the port. A fresh unbound socket
        // is made each round because one that failed to bind is closed.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Passing null creates the socket unbound, so `bind` can be called explicitly and its
            // `BindException` caught.
            DatagramSocket s = new DatagramSocket(null);
            try {
                s.bind(new InetSocketAddress("127.0.0.1", 12009));
                return s;
            } catch (BindException busy) {
                s.close();
                // Once the deadline passes, the last `BindException` is rethrown. Otherwise the
                // loop retries every 200 ms.
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(200);
            }
        }
    }

    /** MRCP: "RCMS", version, sequence, body length; body: command, reserved, data. */
    private static ByteBuffer receive(DatagramSocket agent, int command, int timeoutMs) throws Exception {
        // The timeout applies to each `receive` call rather than the whole wait, so a steady flow
        // of other commands can keep this loop running past `timeoutMs`.
        agent.setSoTimeout(timeoutMs);
        while (true) {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            agent.receive(p);
            // `ByteBuffer` reads big-endian by default, and `getInt` with an index reads at that
            // absolute offset without moving the position.
            ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
            // Packets whose int at byte 12 differs from `command` are dropped and cannot be read
            // by a later call.
            if (b.getInt(12) == command) return b;
        }
    }
}
