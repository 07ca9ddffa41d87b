/*
 * Tests open each guide as the app would and follow the intents it starts with follow(). follow()
 * builds the next activity from the very intent queued, so extras and component match what Android
 * would deliver. Address lists are checked against hostIpv4, which reads the host machine's own
 * interfaces. The expected list therefore differs between machines, and is empty where no
 * non-loopback IPv4 address exists. Image checks compare the resource each drawable was created
 * from.
 */
package com.lornevan.tcg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lornevan.tcg.R;
import com.lornevan.tcg.root.MaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The USB, Wi-Fi and HDMI guides, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    private static MaApplication app() {
        return (MaApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts what the activity started last, as Android would. */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        // Taking the intent removes it from the queue, so successive calls on one activity walk
        // its starts in order.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** The phone's own IPv4 addresses, as the guides should list them. */
    private static List<String> hostIpv4() throws Exception {
        List<String> ips = new ArrayList<>();
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Skips interfaces named rmnet_data or usbnet and keeps each non-loopback IPv4 address
            // of the rest.
            if (intf.getName().contains("rmnet_data") || intf.getName().contains("usbnet")) continue;
            for (InetAddress a : Collections.list(intf.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) ips.add(a.getHostAddress());
            }
        }
        // Sorted, like listedIps, so interface and row order do not matter in the comparison.
        Collections.sort(ips);
        return ips;
    }

    private static List<String> listedIps(LinearLayout container) {
        List<String> ips = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Each row in the container must hold an R.id.ip_address TextView.
            ips.add(((TextView) container.getChildAt(i).findViewById(R.id.ip_address)).getText().toString());
        }
        Collections.sort(ips);
        return ips;
    }

    @Test
    public void usbGuideLeadsToDownloadHelpAndDeveloperSettings() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.connect_usb).performClick();
        UsbConnectHelpGuideActivity guide = follow(main, UsbConnectHelpGuideActivity.class).get();
        assertEquals(app().getString(R.string.usb_connect_help_title),
                ((TextView) guide.findViewById(R.id.helpGuidTitleText)).getText().toString());

        guide.findViewById(R.id.how_to_download).performClick();
        HelpHowToLoadActivity load = follow(guide, HelpHowToLoadActivity.class).get();
        TextView howTo = load.findViewById(R.id.help_how_to_download_content);
        assertTrue(howTo.getText().length() > 0);
        // Non-empty and free of '<', so the help markup was rendered rather than shown as raw
        // text.
        assertFalse(howTo.getText().toString().contains("<"));

        guide.findViewById(R.id.how_to_open).performClick();
        ActivityController<HelpHowToOpenActivity> openController = follow(guide, HelpHowToOpenActivity.class);
        HelpHowToOpenActivity open = openController.get();
        View turnOn = open.findViewById(R.id.trun_on_usb);
        turnOn.performClick();
        // The button disables itself on click and is enabled again only when the screen resumes.
        assertFalse(turnOn.isEnabled());
        Intent dev = shadowOf(open).getNextStartedActivity();
        // Developer settings are opened by explicit component in the system settings package.
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings"), dev.getComponent());
        openController.pause().resume(); // back from the settings
        assertTrue(turnOn.isEnabled());

        // A connection made meanwhile takes the guide back to the main screen.
        ActivityMain.notifyInterfaceChanged(app(), true);
        // Runs the main looper so the connection change reaches the guide, which then starts the
        // main screen and finishes.
        ShadowLooper.idleMainLooper();
        Intent back = shadowOf(guide).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), back.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void developerSettingsFallBackToApplicationSettingsThenToAToast() {
        HelpHowToOpenActivity open = Robolectric.buildActivity(HelpHowToOpenActivity.class).setup().get();
        // With activity checking on, starting an intent that no activity resolves throws. Only
        // ApplicationSettings, registered here, can open, so developer settings fall through to
        // it.
        shadowOf(app()).checkActivities(true);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.settings", "com.android.settings.ApplicationSettings"));
        open.findViewById(R.id.trun_on_usb).performClick();
        assertEquals("com.android.settings.ApplicationSettings",
                shadowOf(open).getNextStartedActivity().getComponent().getClassName());

        // Once it is removed neither target resolves, leaving the toast as the last resort.
        shadowOf(app().getPackageManager()).removeActivity(
                new ComponentName("com.android.settings", "com.android.settings.ApplicationSettings"));
        open.findViewById(R.id.trun_on_usb).performClick();
        assertEquals(app().getString(R.string.open_development_activity_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiGuideShowsTheScanImageAndThePhonesAddresses() throws Exception {
        WifiConnectHelpActivity wifi = Robolectric.buildActivity(WifiConnectHelpActivity.class).setup().get();
        TextView scan = wifi.findViewById(R.id.wifi_help_scan_content);
        ImageSpan[] images = ((Spanned) scan.getText()).getSpans(0, scan.getText().length(), ImageSpan.class);
        assertEquals(1, images.length);
        // Checks that the span's drawable came from this literal id; the next line ties the
        // literal to R.drawable.wifi_scan_guide, so a changed resource fails there.
        assertEquals(0x7f0701cd, shadowOf(images[0].getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.wifi_scan_guide, 0x7f0701cd);

        // The address tab moves the pager to page 1, which holds the address list.
        wifi.findViewById(R.id.wifi_help_ip_tab).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewPager) wifi.findViewById(R.id.wifi_help_viewPager)).getCurrentItem());
        LinearLayout ips = wifi.findViewById(R.id.ip_address_container);
        assertEquals(hostIpv4(), listedIps(ips));
    }

    @Test
    public void hdmiGuideListsAddressesAndOpensThePicture() throws Exception {
        ActivityController<ActivityHdmiConnectGuide> controller =
                Robolectric.buildActivity(ActivityHdmiConnectGuide.class).setup();
        ActivityHdmiConnectGuide hdmi = controller.get();
        // Advances the main looper clock 3 seconds before reading the list, so delayed work on it
        // has run.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(hostIpv4(), listedIps((LinearLayout) hdmi.findViewById(R.id.ip_address_container)));

        hdmi.findViewById(R.id.hdmi_guide_1).performClick();
        ActivityHDMISelect picture = follow(hdmi, ActivityHDMISelect.class).get();
        ImageView img = picture.findViewById(R.id.img_picture);
        // Under the test's default locale the English picture is expected.
        assertEquals(R.drawable.help_hdmi_en, shadowOf(img.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, picture.findViewById(R.id.helpGuidScanBtn).getVisibility());
        picture.findViewById(R.id.helpGuidBackBtn).performClick();
        assertTrue(picture.isFinishing());
        controller.pause();
    }
}
