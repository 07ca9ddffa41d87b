/*
 * Checks the settings screen's navigation, the exit path, language choice and cursor shape, using
 * the application-wide queue of started activities and stopped services. The exit test installs a
 * security manager that turns `System.exit` into an exception and puts the previous manager back
 * afterwards. It then checks that the watchdog thread ended and that the daemon and USB services
 * were stopped.
 */
package com.lornevan.tcg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lornevan.tcg.R;
import com.lornevan.tcg.USBService;
import com.lornevan.tcg.ap.service.DaemonService;
import com.lornevan.tcg.root.MaApplication;

import app.command.DotPreferences;
import app.util.LanguageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.security.Permission;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Settings menu and exit, language, cursor shape. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static Intent next(Context context) {
        // Started activities are read from the application's shadow, so starts made through any
        // screen or context are seen in the order they happened.
        return shadowOf((MaApplication) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void settingsOpensLanguageShapeAboutAndGoesBackToMain() {
        ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();

        settings.findViewById(R.id.language_set).performClick();
        assertEquals(ActivityLanguageSetting.class.getName(), next(settings).getComponent().getClassName());
        settings.findViewById(R.id.shape).performClick();
        assertEquals(ActivityShapeSettings.class.getName(), next(settings).getComponent().getClassName());
        settings.findViewById(R.id.about).performClick();
        Intent about = next(settings);
        assertEquals(ActivityAbout.class.getName(), about.getComponent().getClassName());

        ActivityAbout aboutScreen = Robolectric.buildActivity(ActivityAbout.class, about).setup().get();
        assertEquals("1.0.0.1", ((TextView) aboutScreen.findViewById(R.id.about_version)).getText().toString());

        settings.findViewById(R.id.back).performClick();
        Intent back = next(settings);
        assertEquals(ActivityMain.class.getName(), back.getComponent().getClassName());
        // The flags must equal `REORDER_TO_FRONT` alone, so adding any other flag to the back
        // intent breaks this check.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
        assertTrue(settings.isFinishing());
    }

    /** Exit ends in System.exit(0); a security manager turns that call into an exception. */
    @Test
    public void exitStopsTheWatchdogServicesAndScreensBeforeExiting() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        // The watchdog thread is already running once the application starts, before any screen is
        // built.
        Thread watchdog = app.getServiceWatchdog();
        assertTrue(watchdog.isAlive());
        ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        ShadowApplication shadowApp = shadowOf(app);
        // Stop records left over from setup are drained, so the loop at the end only collects
        // services stopped by the exit click.
        while (shadowApp.getNextStoppedService() != null) { }

        SecurityManager previous = System.getSecurityManager();
        // Every permission check is allowed, so only `checkExit` interferes. The exit status goes
        // into the message so the catch can check it.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            settings.findViewById(R.id.exit).performClick();
            // Reached only if the click returned normally, meaning the exit path never called
            // `System.exit`.
            fail("exit did not reach System.exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // The previous manager is restored even when an assertion fails, so later tests in the
            // same JVM run with the original security manager.
            System.setSecurityManager(previous);
        }

        // The watchdog is given up to 3 s to end after the exit click.
        watchdog.join(3000);
        assertFalse(watchdog.isAlive());
        assertTrue(settings.isFinishing());
        Set<String> stopped = new HashSet<>();
        // All remaining stop records are drained into a set, so their order and any repeats do not
        // matter.
        for (Intent i; (i = shadowApp.getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.toString(), stopped.contains(DaemonService.class.getName()));
        assertTrue(stopped.toString(), stopped.contains(USBService.class.getName()));
    }

    @Test
    public void chosenLanguageIsSavedAndTheNextScreenFollowsIt() {
        ActivityLanguageSetting screen = Robolectric.buildActivity(ActivityLanguageSetting.class).setup().get();

        screen.findViewById(R.id.language_chinese).performClick();

        // Choosing Chinese stores selection value 2 and moves the check mark from the auto option
        // to Chinese.
        assertEquals(2, LanguageSettings.getInstance(screen).getLanguageSelect());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_chinese).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.img_auto).getVisibility());
        Intent restart = next(screen);
        assertEquals(ActivityLanguageSetting.class.getName(), restart.getComponent().getClassName());
        // The language screen restarts itself with exactly `NEW_TASK | CLEAR_TASK`, clearing the
        // task so screens are rebuilt with the new locale.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // A settings screen built after the choice picks up the saved language, with
        // `SIMPLIFIED_CHINESE` as its first configured locale.
        ActivitySetting nextScreen = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, nextScreen.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void cursorShapeSwitchesToRingAndSavesTheRedSwatch() {
        ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        settings.findViewById(R.id.shape).performClick();
        // The shape screen is built from the exact intent the settings click started, so any
        // extras it carries reach the new screen.
        ActivityShapeSettings shape = Robolectric.buildActivity(ActivityShapeSettings.class, next(settings)).setup().get();

        shape.findViewById(R.id.rbRing).performClick();
        // Picking the ring stores cursor style 1 in the private `ap_preferences` file and switches
        // the preview from dot to ring.
        assertEquals(1, shape.getSharedPreferences("ap_preferences", Context.MODE_PRIVATE).getInt("cursor_style", -1));
        assertEquals(View.VISIBLE, shape.findViewById(R.id.previewRing).getVisibility());
        assertEquals(View.GONE, shape.findViewById(R.id.previewDot).getVisibility());

        shape.findViewById(R.id.swatchRed).performClick();
        // 0xFFFF0000 is opaque red in ARGB, read back through `DotPreferences`.
        assertEquals(0xFFFF0000, DotPreferences.getRingColor(shape));
    }
}
