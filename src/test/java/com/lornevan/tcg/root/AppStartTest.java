/*
 * Robolectric tests start the app the way the device does and check the state it reaches. The
 * first test checks what MaApplication.onCreate leaves behind: preferences, started services and a
 * live ServiceWatchdog thread. It then follows the launch intent to ActivityLauncher, lets 3 s of
 * main-looper time pass, opens the ActivityMain that the launcher starts and prints the state of
 * its controls. The second test stores an older version string and reruns onCreate to check that
 * an upgrade is recorded.
 */
package com.lornevan.tcg.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lornevan.tcg.R;
import com.lornevan.tcg.USBService;
import com.lornevan.tcg.activity.ActivityLauncher;
import com.lornevan.tcg.activity.ActivityMain;
import com.lornevan.tcg.ap.service.DaemonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.service.ServiceWatchdog;

/**
 * The app's start under Robolectric: the manifest's MaApplication, then the launcher entry
 * (ActivityLauncher) and, 3 s later, the main screen. Prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsTheAppToTheMainScreen() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();

        // MaApplication.onCreate: settings.properties, version bookkeeping, services, watchdog.
        SharedPreferences prefs = app.getSharedPreferences("ap_preferences", 0);
        assertTrue(MaApplication.isInternational());
        // onCreate stores the installed versionName under tc_version.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, prefs.getString("tc_version", null));
        assertTrue(prefs.getBoolean("first_login", false));
        ShadowApplication shadowApp = shadowOf(app);
        List<String> started = new ArrayList<>();
        // Each call removes one intent from the shadow's queue, so the loop collects every service
        // started so far and stops at null.
        for (Intent service; (service = shadowApp.getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(DaemonService.class.getName()));
        assertTrue(started.toString(), started.contains(USBService.class.getName()));
        boolean watchdog = false;
        // Scans every live JVM thread, because the watchdog is only reachable as a running Thread
        // subclass.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            watchdog |= t instanceof ServiceWatchdog && t.isAlive();
        }
        assertTrue("ServiceWatchdog runs", watchdog);

        // The launcher entry of the manifest, as the home screen sends it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivityLauncher.class.getName(), launch.getComponent().getClassName());
        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class, launch).setup().get();
        // Runs 3000 ms of main-looper time so the launcher's delayed hand-off runs, after which
        // the launcher must be finishing.
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(launcher.isFinishing());
        Intent toMain = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), toMain.getComponent().getClassName());

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, toMain).setup().get();
        String shown = ((TextView) main.findViewById(R.id.connection_des)).getText().toString();
        // With no computer connected, the status line shows not_connect_computer.
        assertEquals(app.getString(R.string.not_connect_computer), shown);

        StringBuilder out = new StringBuilder("Main screen: \"").append(shown).append("\"\n");
        int[] buttons = {R.id.set, R.id.scan, R.id.connect_root, R.id.connect_usb, R.id.connect_wifi,
                R.id.connect_hdmi, R.id.connect_projection, R.id.broken_connection};
        for (int id : buttons) {
            View v = main.findViewById(id);
            // A button counts as hidden when it is not VISIBLE, enabled only when it is enabled
            // and has a click listener, and disabled otherwise.
            out.append("  ").append(main.getResources().getResourceEntryName(id)).append(": ")
                    .append(v.getVisibility() != View.VISIBLE ? "hidden" : v.isEnabled() && v.hasOnClickListeners() ? "enabled" : "disabled")
                    .append('\n');
        }
        // Icons are named by the resource each drawable was loaded from; see iconName.
        out.append("  Wi-Fi icon: ").append(iconName(main, R.id.wifi_connect_btn))
                .append(", HDMI icon: ").append(iconName(main, R.id.hdmi_connect_btn)).append('\n');
        // The listing is printed for inspection only; nothing in it is asserted.
        System.out.print(out);
    }

    /** An upgrade from 0.9.9.10 (more digits, older version) to the installed version is seen as one. */
    @Test
    public void anUpgradeFromAnOlderVersionWithMoreDigitsIsSeen() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("ap_preferences", 0);
        // commit writes synchronously, so the onCreate call below reads the older version.
        prefs.edit().putString("tc_version", "0.9.9.10").commit();
        // Runs onCreate a second time on the same application to repeat the version bookkeeping
        // against the stored value.
        app.onCreate();
        assertTrue(prefs.getBoolean("update_login", false));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, prefs.getString("tc_version", null));
    }

    private static String iconName(ActivityMain main, int imageViewId) {
        // getCreatedFromResId gives the drawable resource the ImageView was set from, which is
        // then turned into its entry name.
        int res = shadowOf(((ImageView) main.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
        return main.getResources().getResourceEntryName(res);
    }
}
