/*
 * Tests dialog-style activities for connection requests, error and toast notices, the usage-access
 * prompt and input-method setup. Tests that expect network replies call `startAgentLink` first: it
 * binds the local UDP agent socket, creates `USBService` and waits for command 105. Replies are
 * then read one command at a time with `Agent.next`. `tearDown` releases the service and socket
 * after every test, so each test starts with port 12009 free.
 */
package com.lornevan.tcg.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lornevan.tcg.R;
import com.lornevan.tcg.USBService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collections;

/** Connection request, notices and errors, usage-access prompt, input-method setup. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** Plays the mobile agent: the app's MRCP packets arrive on 127.0.0.1:12009. */
    private static class Agent {
        final DatagramSocket socket;

        Agent() throws Exception {
            // Binding is retried every 200 ms for up to 30 s while another process holds the port.
            // After that, the last `BindException` is thrown.
            long end = System.currentTimeMillis() + 30000;
            DatagramSocket s;
            while (true) {
                s = new DatagramSocket(null);
                try {
                    s.bind(new InetSocketAddress("127.0.0.1", 12009));
                    break;
                } catch (BindException busy) {
                    s.close();
                    if (System.currentTimeMillis() > end) throw busy;
                    Thread.sleep(200);
                }
            }
            socket = s;
            // Every call to `next` sets its own timeout, so this 5 s default covers only reads
            // made without going through `next`.
            socket.setSoTimeout(5000);
        }

        /** Header "RCMS", version, sequence, body length; body: command, reserved, data. */
        ByteBuffer next(int command) throws Exception {
            return next(command, 5000);
        }

        ByteBuffer next(int command, int timeoutMs) throws Exception {
            // The timeout applies to each `receive` call, so packets with other command numbers
            // keep extending the wait.
            socket.setSoTimeout(timeoutMs);
            while (true) {
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                socket.receive(p);
                ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
                // A non-matching packet is dropped, so expected commands must be awaited in the
                // order the app sends them.
                if (b.getInt(12) == command) return b;
            }
        }
    }

    /**
     * Both fields are set only by `startAgentLink` and stay null in tests that never call it.
     * `tearDown` checks them for null.
     */
    private Agent agent;
    private ServiceController<USBService> usb;

    /**
     * USBService as MaApplication starts it: its command thread opens the MRCP socket and says 105
     * (it retries every 10 s while port 12004 is busy).
     */
    private void startAgentLink() throws Exception {
        agent = new Agent();
        usb = Robolectric.buildService(USBService.class).create();
        // 25 s leaves room for at least two of the service's 10 s retries before command 105
        // arrives.
        agent.next(105, 25000);
    }

    @After
    public void tearDown() {
        // The service is destroyed before the socket is closed, so the next test can bind port
        // 12009 again.
        if (usb != null) usb.destroy();
        if (agent != null) agent.socket.close();
    }

    /**
     * `NEW_TASK` is added, and the extras carry the device name "PC", the current connect mode and
     * the requested mode as a short.
     */
    private static Intent confirmIntent(int connectMode, short newMode) {
        return new Intent(RuntimeEnvironment.getApplication(), ConfirmDialog.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(ConfirmDialog.connectedDeviceNameKey, "PC")
                .putExtra("connect.mode", connectMode)
                .putExtra("new.connect.mode", newMode);
    }

    @Test
    public void connectionRequestAgreeAndRefuseReplyToTheAgent() throws Exception {
        startAgentLink();
        ActivityController<ConfirmDialog> first = Robolectric.buildActivity(ConfirmDialog.class, confirmIntent(0, (short) 1)).setup();
        ConfirmDialog dialog = first.get();
        assertEquals(dialog.getString(R.string.wifi_connect_request_title),
                ((TextView) dialog.findViewById(R.id.toast_title_msg)).getText().toString());

        dialog.findViewById(R.id.request_agree).performClick();
        // Agreeing sends 158 and then 241, both with 0 in the int at byte 16. 158 must be awaited
        // first because `next(241)` would drop it.
        assertEquals(0, agent.next(158).getInt(16));
        assertEquals(0, agent.next(241).getInt(16));
        assertTrue(dialog.isFinishing());
        // The first dialog is taken through to destroy before the second is built, and the second
        // then stays open.
        first.pause().stop().destroy();

        ConfirmDialog second = Robolectric.buildActivity(ConfirmDialog.class, confirmIntent(0, (short) 1)).setup().get();
        assertFalse(second.isFinishing());
        second.findViewById(R.id.request_refuse).performClick();
        // Refusing sends -1 in the 158 reply and 2 in the 241 reply, where agreeing sent 0 and 0.
        assertEquals(-1, agent.next(158).getInt(16));
        assertEquals(2, agent.next(241).getInt(16));
        assertTrue(second.isFinishing());
    }

    @Test
    public void errorCodeToastAndInputMethodNotice() {
        Intent error = new Intent(RuntimeEnvironment.getApplication(), DialogActivityErrorMsgForQRCode.class)
                .putExtra("error_code", 12);
        DialogActivityErrorMsgForQRCode errorDialog = Robolectric.buildActivity(DialogActivityErrorMsgForQRCode.class, error).setup().get();
        assertEquals(errorDialog.getString(R.string.qr_msg_wrong),
                ((TextView) errorDialog.findViewById(R.id.discript_msg)).getText().toString());
        errorDialog.findViewById(R.id.known).performClick();
        // Closing with the "known" button leaves the result as `RESULT_CANCELED`.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(errorDialog).getResultCode());
        assertTrue(errorDialog.isFinishing());

        Intent toast = new Intent(RuntimeEnvironment.getApplication(), DialogToast.class)
                .putExtra(DialogToast.contentKey, "order not acknowledged");
        DialogToast toastDialog = Robolectric.buildActivity(DialogToast.class, toast).setup().get();
        assertEquals("order not acknowledged", ((TextView) toastDialog.findViewById(R.id.content)).getText().toString());
        toastDialog.findViewById(R.id.btn_close).performClick();
        assertTrue(toastDialog.isFinishing());

        InputMethodHasConfToastDialog notice = Robolectric.buildActivity(InputMethodHasConfToastDialog.class).setup().get();
        // A second notice built while the first is open finishes at once, and the first stays.
        InputMethodHasConfToastDialog duplicate = Robolectric.buildActivity(InputMethodHasConfToastDialog.class).setup().get();
        assertTrue("only one notice at a time", duplicate.isFinishing());
        assertFalse(notice.isFinishing());
        // The notice closes by itself once up to 4 s of posted work has run.
        ShadowLooper.idleMainLooper(4000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(notice.isFinishing());
    }

    @Test
    public void usageAccessPromptOpensSettingsAndReports413OnceGranted() throws Exception {
        startAgentLink();
        Context app = RuntimeEnvironment.getApplication();
        DialogRequestUsageStatsPermission prompt = Robolectric.buildActivity(DialogRequestUsageStatsPermission.class,
                new Intent(app, DialogRequestUsageStatsPermission.class)).setup().get();

        prompt.findViewById(R.id.btn_skip).performClick();
        // The skip button opens the usage-access settings screen for a result, so the grant below
        // comes back through `onActivityResult`.
        Intent settings = shadowOf(prompt).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());

        // The grant is set before the result is delivered, so the check the prompt makes on return
        // sees `MODE_ALLOWED`.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(prompt).receiveResult(settings, Activity.RESULT_OK, null);

        ByteBuffer packet = agent.next(413);
        int length = packet.getInt(20);
        // The int at byte 20 gives the JSON length and the body starts at byte 24. The reply must
        // report `usage_state_permission` as true.
        JSONObject body = new JSONObject(new String(packet.array(), 24, length, "UTF-8"));
        assertTrue(body.getBoolean("usage_state_permission"));
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void inputMethodSetupFollowsEnableThenPickSigma() {
        Context app = RuntimeEnvironment.getApplication();
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input method id is the app's package name followed by ".ap.service.SigmaIME".
        String sigma = app.getPackageName() + ".ap.service.SigmaIME";
        ActivityController<InputMethodDialog> controller = Robolectric.buildActivity(InputMethodDialog.class).setup();
        InputMethodDialog dialog = controller.get();
        // Setup starts at step one: the enable button is active and the pick button is disabled
        // until Sigma is enabled.
        assertTrue(dialog.findViewById(R.id.btn_1).isEnabled());
        assertFalse(dialog.findViewById(R.id.btn_2).isEnabled());
        assertTrue("only one setup dialog at a time",
                Robolectric.buildActivity(InputMethodDialog.class).setup().get().isFinishing());

        // Enabled in the settings screen (request 2), then picked as the current keyboard.
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo(app.getPackageName(), sigma, "SigmaIME", null)));
        dialog.findViewById(R.id.btn_1).performClick();
        // The result is answered with the very intent the enable button started, returned as OK.
        shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(dialog.findViewById(R.id.btn_1).isEnabled());
        assertTrue(dialog.findViewById(R.id.btn_2).isEnabled());

        dialog.findViewById(R.id.btn_2).performClick();
        // The default input method is written after the pick click. The 1 s idle lets the dialog
        // notice it and mark setup complete.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, app.getPackageName() + "/" + sigma);
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(dialog.findViewById(R.id.btn_2).isEnabled());
        assertEquals(dialog.getString(R.string.btn_complete), ((TextView) dialog.findViewById(R.id.btn_cancel)).getText().toString());
        // A pause and resume check that coming back to the screen keeps the finished state.
        controller.pause().resume(); // back to the finished setup
        controller.pause().stop().destroy();

        // With Sigma current, USBService shows the picker dialog; the service's finish broadcast closes it.
        assertTrue(InputMethodDialog.isSigmaInputMethodSet(app));
        InputMethodDialog2 picker = Robolectric.buildActivity(InputMethodDialog2.class).setup().get();
        // A picker built and destroyed while the first is open must leave the first in place, so a
        // third one still finishes at once.
        Robolectric.buildActivity(InputMethodDialog2.class).setup().pause().stop().destroy(); // a duplicate closes
        assertTrue("still one picker", Robolectric.buildActivity(InputMethodDialog2.class).setup().get().isFinishing());
        // The finish action broadcast through the application closes the open picker once the
        // looper delivers it.
        app.sendBroadcast(new Intent(InputMethodDialog2.finishAction));
        ShadowLooper.idleMainLooper();
        assertTrue(picker.isFinishing());
    }
}
