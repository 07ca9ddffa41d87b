/*
 * Robolectric tests drive the purchase screen (ActivityBill) and MaApplication's failure-order
 * recovery against PayServerStub, a local HTTP server that logs step reports and stores accepted
 * orders by Google order id. setUp points HttpUtil's pay server property at the stub, then waits
 * for the recovery thread started with the app. Each test then checks three things: which step
 * numbers reached the stub, which orders it stored, and what the app kept or cleared. tearDown
 * closes any activity, stops StepSendThread, clears the property and stops the server.
 */
package com.lornevan.tcg.googlebill.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.dialog.DialogToast;
import com.lornevan.tcg.root.MaApplication;

import app.billing.BillingManager;
import app.billing.ConnectServerThread;
import app.billing.StepSendThread;
import app.order.ClientOrder;
import app.util.HttpUtil;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.PayServerStub;

/** Purchase screen, order recovery and the pay server stand-in (issue 9, jobs 1-3). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String ORDER_ID = "5f1e2d3c4b5a697887766554"; // 24 characters
    private static final String PRODUCT = "vip_month";

    /**
     * Rebuilt by setUp for each test, so steps, orders and probe counts never carry over between
     * tests.
     */
    private PayServerStub payServer;
    private MaApplication app;
    /**
     * Stays null in tests that start no screen, which is why tearDown checks it before closing the
     * activity.
     */
    private ActivityController<ActivityBill> controller;

    @Before
    public void setUp() throws Exception {
        payServer = new PayServerStub();
        // Cleared again in tearDown, so the app's requests in this test go to this stub's random
        // loopback port.
        System.setProperty(HttpUtil.PAY_SERVER_PROPERTY, payServer.base());
        app = (MaApplication) RuntimeEnvironment.getApplication();
        // The recovery thread MaApplication's international start runs finds no store and ends.
        Thread startupRecovery = ReflectionHelpers.getField(app, "abnormalOrderThread");
        assertNotNull("MaApplication starts the recovery thread", startupRecovery);
        // Waits at most 10 s so the test begins with no recovery work in flight; the next line
        // then requires the connect lock to be free.
        startupRecovery.join(10000);
        assertFalse(ConnectServerThread.isLocked());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        StepSendThread.stopThread();
        System.clearProperty(HttpUtil.PAY_SERVER_PROPERTY);
        payServer.close();
    }

    /**
     * Builds order JSON for uid 1001, env 0 and the vip_month product, the same uid and product
     * that paidOrder uses.
     */
    private static String order(String orderId) throws Exception {
        return new JSONObject().put("uid", 1001).put("order_id", orderId).put("env", 0)
                .put("product_id", PRODUCT).put("user_id", "u1").put("user_name", "player").toString();
    }

    /** A paid order as the app reports it after consuming the purchase. */
    private static ClientOrder paidOrder(String googleOrderId) {
        // The tests expect the stub to store this order, so its JSON must pass the stub's
        // paid-order check: error_code 0 and a non-empty Google order id and purchase token
        // ("token-GPA.7" for "GPA.7").
        ClientOrder order = new ClientOrder(1001, PRODUCT, ORDER_ID, "u1", "player", 0, "success", googleOrderId,
                PRODUCT, 1700000000000L, "token-" + googleOrderId, 0, "30 days", "$1.99", 1, "VIP month", "VIP");
        return order;
    }

    /** Idles the main looper until the condition holds or the time is up. */
    private static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time, so a 10000 ms timeout gives up after about 10 real
        // seconds.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Runs up to 200 ms of main-looper time so callbacks posted by worker threads are run.
            // The 20 ms sleep then gives those threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return true;
    }

    private static String errorText(ActivityBill activity) {
        TextView error = activity.findViewById(R.id.error_message);
        return error.getText().toString();
    }

    @Test
    public void purchaseScreenReportsEachStepAndShowsThatTheStoreIsUnavailable() throws Exception {
        String json = order(ORDER_ID);
        // The same JSON is both stored on the application and passed as the intent extra.
        app.setServerName(json);
        controller = Robolectric.buildActivity(ActivityBill.class,
                new Intent(app, ActivityBill.class).putExtra(ActivityBill.orderKey, json)).setup();
        ActivityBill activity = controller.get();

        // Formatting with an empty argument yields only the fixed start of the message; the shown
        // text has a detail after it, hence startsWith.
        String prefix = activity.getString(R.string.connect_google_error, "");
        assertTrue("store message shown", await(() -> errorText(activity).startsWith(prefix), 10000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.payment_failed).getVisibility());
        // Blocks on the stub's monitor until step 14 is logged. The next line then requires that
        // steps 6, 9, 12 and 14 were all reported.
        assertTrue(payServer.awaitStep(14, 5000));
        assertTrue(payServer.stepNumbers().containsAll(java.util.Arrays.asList(6, 9, 12, 14)));
        // At least one VipCheck request reached the stub while the screen was working.
        assertTrue(payServer.probes > 0);
        assertNotNull("order kept for recovery", app.getClientOrder(PRODUCT));

        // The test feeds a purchase to the purchases-updated listener: without a store it is not consumed.
        BillingManager billing = ReflectionHelpers.getField(activity, "billingManager");
        // An unacknowledged purchase with purchaseState 0 and a placeholder signature, built from
        // the JSON form that Purchase parses.
        Purchase purchase = new Purchase(new JSONObject().put("orderId", "GPA.1").put("productId", PRODUCT)
                .put("purchaseTime", 1700000000000L).put("purchaseToken", "token-GPA.1")
                .put("purchaseState", 0).put("acknowledged", false).toString(), "sig");
        // Response code 0 is the billing library's OK code, so the listener takes the purchase as
        // successful.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(purchase));
        assertTrue(payServer.awaitStep(22, 5000));
        assertTrue(payServer.awaitStep(27, 5000));
        // No order reached the stub, and the client order is still held under its product id.
        assertTrue(payServer.orders.isEmpty());
        assertNotNull(app.getClientOrder(PRODUCT));
    }

    @Test
    public void purchaseScreenResubmitsAnOrderTheServerHadNotTaken() throws Exception {
        // Stores a paid order as a server failure before the screen starts. The screen below is
        // built without an order extra and relies on the server name set on the application.
        app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", paidOrder("GPA.7"));
        app.setServerName(order(ORDER_ID));
        controller = Robolectric.buildActivity(ActivityBill.class).setup();
        ActivityBill activity = controller.get();

        TextView loading = activity.findViewById(R.id.describe_msg);
        String done = "VIP month " + activity.getString(R.string.purchase_successful);
        // "VIP month" is the title passed to paidOrder; the text matches once the resubmitted
        // order is reported as a success.
        assertTrue(await(() -> done.contentEquals(loading.getText()), 10000));
        assertTrue(payServer.orders.containsKey("GPA.7"));
        // The failure record is removed once the stub accepts the order.
        assertNull(app.getFailureOrder("KEY_SERVER_FAILURE_ORDER"));
        assertTrue(payServer.awaitStep(28, 5000));
    }

    @Test
    public void recoveryThreadReportsAStoredOrderOnce() throws Exception {
        app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", paidOrder("GPA.9"));
        assertTrue(app.hasFailureOrders());
        app.startAbnormalOrderThread(); // as ActivityMain.onResume does when failure orders are kept
        // Read by reflection so the test can join the thread that this call just replaced.
        Thread recovery = ReflectionHelpers.getField(app, "abnormalOrderThread");
        recovery.join(10000);

        assertTrue(payServer.orders.containsKey("GPA.9"));
        assertNull(app.getFailureOrder("KEY_SERVER_FAILURE_ORDER"));
        assertFalse(app.hasFailureOrders());
        // The success dialog is started through the main looper, so the looper must run before the
        // intent can be read.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogToast.class.getName(), dialog.getComponent().getClassName());
        // The dialog text is add_vip_success formatted with "VIP", the last argument of paidOrder.
        assertEquals(app.getString(R.string.add_vip_success, "VIP"), dialog.getStringExtra(DialogToast.contentKey));
    }
}
