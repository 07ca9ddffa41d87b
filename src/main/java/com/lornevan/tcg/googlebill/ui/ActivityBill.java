/*
 * Runs one Google Play in-app purchase for an order handed over by the app, from startup checks to
 * recording the result on the pay server. onCreate validates the order and the network, then a
 * background thread probes the pay server and posts the result to a main-looper handler. That
 * handler waits for the shared ConnectServerThread lock and calls startConnection, which either
 * resends a stored server-failure order or starts BillingManager. From there the billingListener
 * callbacks chain: unfinished purchases are consumed first, otherwise a new purchase is launched,
 * and each consumed purchase is posted through ConnectServerThread, whose reply arrives in
 * addOrderResult. Most stages queue a numbered step through StepSendThread and report errors with
 * request 1130, while a static running flag lets only one instance run the flow at a time.
 */
package com.lornevan.tcg.googlebill.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;
import com.lornevan.tcg.root.MaApplication;

import app.billing.BillingManager;
import app.billing.ConnectServerThread;
import app.billing.StepSendThread;
import app.util.HttpUtil;
import app.util.NetworkUtils;

import com.lornevan.tcg.root.AppConfig;

import app.order.ClientOrder;
import app.order.PurchaseOrder;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.listener.BillingEventListener;
import app.listener.OrderCallback;
import app.listener.PaymentListener;

/**
 * Serves as its own click listener for the close button and as the OrderCallback that
 * ConnectServerThread reports to through addOrderResult and addErrorMessageResult; BillingManager
 * events go to the separate billingListener field instead.
 */
public class ActivityBill extends BaseActivity implements View.OnClickListener, PaymentListener, OrderCallback {

    private final String logTag = "ActivityBill";
    /**
     * Shared by every instance; it is true from a successful onCreate until onDestroy of that same
     * instance, and onCreate reads and sets it under startLock so that two launches cannot both
     * pass the check.
     */
    private static boolean running;
    public static String orderKey = "KEY_ORDER";
    /**
     * Raw JSON text of the order, read from app.getServerName() in onCreate and parsed into
     * clientOrder.
     */
    private String orderData;
    /**
     * The order being paid; most callbacks read its primary key, order id and server type for step
     * records, and onBillingFlowLaunched adds the Play product details to it.
     */
    private ClientOrder clientOrder;
    LinearLayout connectingLayout;
    LinearLayout loadingLayout;
    LinearLayout failedLayout;
    ImageView loadingImage;
    TextView errorText;
    TextView closeButton;
    /**
     * Main-looper handler created by initHandler and set to null in onDestroy, which turns
     * showMessage and showError into no-ops and ends both the probe thread's retry loop and the
     * lock polling.
     */
    Handler handler;
    /**
     * What codes for the handler: 1 shows a progress text, 2 shows an error, 3 carries the server
     * probe result, and 4 retries taking the ConnectServerThread lock every 200 ms.
     */
    final int msgLoading = 1;
    final int msgError = 2;
    final int msgServerCheck = 3;
    final int msgAcquireLock = 4;
    /**
     * Created only in startConnection when no stored server-failure order exists; the
     * billingListener callbacks and launchPurchase all dereference it.
     */
    private BillingManager billingManager;
    /**
     * Background probe started at the end of onCreate; onDestroy interrupts it and clears the
     * reference.
     */
    Thread checkThread;
    /**
     * Orders built from Play purchases that await consumption or the server reply, keyed by order
     * id strings; startConnection creates it afresh and findOrderByToken searches its values by
     * purchase token.
     */
    private Map orderMap;
    /**
     * Static monitor for the check-and-set of running in onCreate; the one-byte array serves only
     * as a lock object.
     */
    private static final byte[] startLock = new byte[]{0};
    /**
     * Marks an instance that finished itself because another was already running, so its onDestroy
     * leaves the running flag and the closing step record to the first instance.
     */
    private boolean repeatStart = false;
    private static class ConsumeLock{}
    /**
     * Static, so the consume-success block in onConsumeFinished is serialized across all
     * instances, not just within one.
     */
    private static ConsumeLock consumeLock = new ConsumeLock();
    /**
     * Set once startConnection has taken the ConnectServerThread lock; onDestroy unlocks only when
     * it is true, so an instance that never reached startConnection does not release a lock it did
     * not take.
     */
    boolean lockHeld = false;

    @Override
    public void onClick(View v) {
        // Only the close button inside the connecting layout is registered with this listener.
        if (v.getId() == R.id.btn_close){
            finish();
        }
    }

    @Override
    protected void onLanguageChanged() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check and the set happen in one synchronized block, so of two near-simultaneous
        // launches exactly one proceeds; the other marks itself repeatStart and finishes before
        // touching the layout.
        synchronized (startLock) {
            if (isRunning()) {
                Log.e(logTag, "repeat start!");
                repeatStart = true;
                finish();
                return;
            }
            setRunning(true);
        }
        // Only the connecting layout is visible at start; the handler later switches between the
        // loading and failed layouts.
        setFullScreenContentView(R.layout.activity_bill);
        // Touching outside does not close the screen until onPurchaseSucceeded turns this on for a
        // pending, unspecified or unknown purchase state.
        this.setFinishOnTouchOutside(false);
        connectingLayout = findViewById(R.id.connecting_google_server);
        loadingLayout = findViewById(R.id.loading);
        failedLayout = findViewById(R.id.payment_failed);
        loadingImage = findViewById(R.id.img_loading);
        // The error text and the close button are looked up inside connectingLayout, not in the
        // whole window.
        errorText = connectingLayout.findViewById(R.id.error_message);
        closeButton = connectingLayout.findViewById(R.id.btn_close);

        connectingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        failedLayout.setVisibility(View.GONE);

        closeButton.setOnClickListener(this);
        // The handler must exist before showMessage runs, because showMessage drops its text while
        // handler is null.
        initHandler();
        showMessage(getString(R.string.loading_payment));
        try {
            // The order JSON comes from the application object; a null result skips parsing and
            // falls into the lost-order branch below.
            orderData = app.getServerName();
            Log.i(logTag, "orderData: " + orderData);
            if (orderData != null) {
                // Bad JSON makes ClientOrder throw JSONException, which is caught below and also
                // leaves clientOrder null.
                clientOrder = new ClientOrder(orderData);
                try {
                    // Step records share one pattern: a PurchaseOrder with primary key, order id,
                    // a status code, a text, the step number and a localized tip, queued to the
                    // payStatus address chosen by server type 1 or any other value. A queuing
                    // failure is only logged, so the payment flow continues.
                    StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), 1, "start bill activity(" + this + ") success", 6, getString(R.string.step_6)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
                }catch (Exception e){
                    Log.e(logTag, "add step:", e);
                }
            }
        }catch (JSONException e){
            Log.e(logTag, "orderData:", e);
        }
        // With no usable order, an empty JSON object is parsed so that sendErrorToServer still has
        // an order to attach code -1 to; the step record then uses primary key -1 and an empty
        // order id.
        if (clientOrder == null){
            try {
                showError("Purchase information lost!");
                JSONObject jsonObject = new JSONObject();
                clientOrder = new ClientOrder(jsonObject.toString());
                sendErrorToServer(clientOrder, -1, "Purchase information lost!");
            }catch (JSONException e){
                Log.e(logTag, "ClientPurchaseInfo:", e);
                return;
            }
            try {
                StepSendThread.enqueueStep(new PurchaseOrder(-1, "", -1, "order information lost", 7, getString(R.string.step_7)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
            // No billing work starts without an order, and the screen stays on the error.
            return;
        }
        //check order id
        if(clientOrder.getOrderId().length()!=24){
            // Any order id whose length is not exactly 24 characters is rejected with code -14; a
            // 23-character id, for example, stops here before any network access.
            showError(getString(R.string.order_id_error, clientOrder.getOrderId()));
            sendErrorToServer(clientOrder, -14, getString(R.string.order_id_error, clientOrder.getOrderId()));
            try {
                StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), -14, "error order id", 8, getString(R.string.step_8)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
            return;
        }
        //check network
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())){
            // Without a network the flow stops with code -2 before the order is saved or the
            // server is probed.
            showError(getString(R.string.text_gamecenter_nointernet));
            sendErrorToServer(clientOrder, -2, getString(R.string.text_gamecenter_nointernet));
            return;
        }
        // Saved on the application object; the billing callbacks look local orders up with
        // app.getClientOrder by product id, and addOrderResult removes them by product id.
        app.saveClientOrder(clientOrder);
        // Probes the pay server off the main thread and hands the result to the handler as
        // msgServerCheck; the views are touched only through the handler.
        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String msg = null;
                // At most two attempts are made: a failure decrements count and a success breaks
                // out. Example: the first call throws, count goes from 2 to 1, the second call
                // returns text and the loop ends with msg set. The loop also stops once onDestroy
                // has cleared handler.
                int count = 2;
                while (count > 0 && handler != null) {
                    try {
                        msg = HttpUtil.postForm(clientOrder.getServerType() == 1 ? "https://test-pay.service.example/api.VipCheck" : "https://pay.service.example/api.VipCheck", null, 30000);
                        break;
                    }catch (Exception e){
                        Log.e(logTag, "ServerAccessibility:", e);
                    }
                    count-=1;
                }
                Log.i(logTag, "check tg-server connection: " + msg);
                Message message = new Message();
                message.what = msgServerCheck;
                boolean serverAccessibility;
                // The server counts as reachable when the response text contains the word status;
                // null after both attempts, or any other text, counts as unreachable.
                if (msg != null && msg.contains("status")){
                    serverAccessibility = true;
                    message.getData().putBoolean("server_accessibility", true);

                }else {
                    serverAccessibility = false;
                    message.getData().putBoolean("server_accessibility", false);
                }
                try {
                    StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), 1, "check server connection: " + msg, 9, getString(R.string.step_9, "" + serverAccessibility)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
                }catch (Exception e){
                    Log.e(logTag, "add step:", e);
                }
                // Checked again because the activity may have been destroyed during the up to two
                // blocking requests.
                if (handler != null) {
                    handler.sendMessage(message);
                }
            }
        });
        checkThread.start();
    }

    /**
     * Called on the main thread from the handler, only after the ConnectServerThread lock was seen
     * free.
     */
    private void startConnection(){
        try {
            // The lock stays held for the rest of this activity's life and is released in
            // onDestroy, guarded by lockHeld, which is set right after taking it.
            ConnectServerThread.getLock().lock();
            lockHeld = true;
            // A new map on each call, so orders from an earlier call are dropped.
            orderMap = new HashMap();
            // An order whose server recording failed earlier is stored under the server-failure
            // key; when one is present it is resent first, and no new purchase starts in this
            // call.
            ClientOrder abnormalPurchase = app.getFailureOrder("KEY_SERVER_FAILURE_ORDER");
            if (abnormalPurchase != null) {
                //处理异常订单
                Log.i(logTag, "abnormal order: " + abnormalPurchase.toString());
                try {
                    StepSendThread.enqueueStep(new PurchaseOrder(abnormalPurchase.getPrimaryKey(), abnormalPurchase.getOrderId(), 1, "handle abnormal order: " + abnormalPurchase.toString(), 10, getString(R.string.step_10)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
                }catch (Exception e){
                    Log.e(logTag, "add step:", e);
                }
                // Keyed by Google order id, the same key that onConsumeFinished re-puts under and
                // that addOrderResult removes failure records by.
                orderMap.put(abnormalPurchase.getGoogleOrderId(), abnormalPurchase);
                showToast(getString(R.string.processing_exception_orders));
                try {
                    StepSendThread.enqueueStep(new PurchaseOrder(abnormalPurchase.getPrimaryKey(), abnormalPurchase.getOrderId(), 1, "add abnormal order into our server", 11, getString(R.string.step_11)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
                }catch (Exception e){
                    Log.e(logTag, "add step:", e);
                }
                // The resend goes to the address for the abnormal order's own server type, while
                // the step records above use the current order's; the server's reply comes back
                // through addOrderResult.
                ConnectServerThread task = new ConnectServerThread(abnormalPurchase.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus", abnormalPurchase.toString());
                task.executeWithCallback(this);
                // Returns without creating billingManager, so none of the billing callbacks run in
                // this branch.
                return;
            }
            try {
                StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), 1, "start connect google service", 12, getString(R.string.step_12)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
            // From here on, progress arrives as calls on billingListener.
            billingManager = new BillingManager(this, billingListener);
            billingManager.startConnection();
        }catch (Exception e){
            // Any exception in this method, the lock call included, is shown as an error carrying
            // its message.
            Log.e(logTag, "initComp:", e);
            showError(e.getMessage());
        }
    }

    private void initHandler() {
        // Bound to the main looper so that background work such as the probe thread can update
        // views through it.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(logTag, "message: what " + msg.what + ", msg " + msg.getData().getString("msg", "null"));
                switch (msg.what) {
                    case msgLoading: {
                        // Showing the loading layout also hides the failed one, so a later
                        // progress text replaces an error on screen.
                        loadingLayout.setVisibility(View.VISIBLE);
                        failedLayout.setVisibility(View.GONE);
                        TextView describeTxt = loadingLayout.findViewById(R.id.describe_msg);
                        describeTxt.setText(msg.getData().getString("msg"));
                        // The animated loading image is loaded through Glide only for the initial
                        // loading text; any other progress text hides the image.
                        if (msg.getData().getString("msg").equals(getString(R.string.loading_payment))){
                            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                            Glide.with( getApplicationContext()).load( R.drawable.loading) .apply( options ).into( loadingImage );
                        }else {
                            loadingImage.setVisibility(View.GONE);
                        }
                    }
                    break;
                    case msgError: {
                        // Only the first error is displayed: while the failed layout is visible,
                        // later errors are dropped until a progress message hides it again.
                        if (failedLayout.getVisibility() == View.GONE) {
                            loadingLayout.setVisibility(View.GONE);
                            failedLayout.setVisibility(View.VISIBLE);
                            errorText.setText(msg.getData().getString("msg"));
                        }
                    }
                    break;
                    case msgServerCheck:{
                        // A missing flag defaults to true, so only an explicit false from the
                        // probe shows the connection failure.
                        if (!msg.getData().getBoolean("server_accessibility", true)){
                            showError(getString(R.string.connect_tcg_server_failed, getString(R.string.app_name_tg)));
                            return;
                        }
                        // While the ConnectServerThread lock is held, the handler retries every
                        // 200 ms through msgAcquireLock instead of waiting on the main thread.
                        if (ConnectServerThread.isLocked() && handler != null) {
                            handler.sendEmptyMessageDelayed(msgAcquireLock, 200);
                            return;
                        }
                        startConnection();
                    }
                    break;
                    case msgAcquireLock:{
                        Log.i(logTag, "HANDLER_MSG_ACQUIRES_LOCK");
                        if (ConnectServerThread.isLocked() && handler != null) {
                            handler.sendEmptyMessageDelayed(msgAcquireLock, 200);
                            return;
                        }
                        // A destroyed activity stops polling here without calling startConnection.
                        if (handler == null) {
                            return;
                        }
                        startConnection();
                    }
                    break;
                    default:
                        break;
                }
            }
        };
    }
    /**
     * Reads the shared flag; onCreate reads it under startLock.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Changes the order in place: the error code and encoded message stay on the ClientOrder
     * passed in, which is often clientOrder itself.
     */
    private void sendErrorToServer(final ClientOrder order, int errorCode, String message){
        if (order == null){
            Log.e(logTag, "failed to send error message, clientPurchaseInfo is null.");
            return;
        }
        try {
            order.setErrorCode(errorCode);
            // URLEncoder turns spaces into plus signs, and replacing each plus with %20 gives
            // percent-encoded spaces, so "No network" becomes "No%20network"; a literal plus in
            // the text was already encoded as %2B and is unaffected.
            order.setErrorMessage(URLEncoder.encode(message, "UTF-8").replaceAll("\\+", "%20"));
            // Request 1130 goes through the pay socket server as a posted task when one exists, and
            // otherwise through app.sendMessage.
            if (app.getPaySocketServer() != null) {
                MaApplication.postTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            app.getPaySocketServer().sendEncoded(1130, 0, order.toString());
                        } catch (Exception e) {
                            Log.e(logTag, "send error message:", e);
                        }
                    }
                });
            } else {
                app.sendMessage(1130, order.toString());
            }
        }catch (Exception e){
            Log.e(logTag, "send error message:", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the payment screen at any stage of the flow; other keys keep the default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The window is hidden while paused and shown again in onResume.
        setVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setVisible(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Written under startLock in onCreate but without it in onDestroy.
     */
    public static void setRunning(boolean running) {
        ActivityBill.running = running;
    }


    /**
     * Maps a billing response code to its name, used only in the onBillingFlowLaunched text. Any code not
     * listed maps to UNKNOWN_CODE.
     */
    private String responseCodeName(int code){
        String msg;
        switch (code){
            case 0:msg="OK";break;
            case 7:msg="ITEM_ALREADY_OWNED";break;
            case 8:msg="ITEM_NOT_OWNED";break;
            case 4:msg="ITEM_UNAVAILABLE";break;
            case 3:msg="BILLING_UNAVAILABLE";break;
            case -1:msg="SERVICE_DISCONNECTED";break;
            case 5:msg="DEVELOPER_ERROR";break;
            case 6:msg="ERROR";break;
            case -2:msg="FEATURE_NOT_SUPPORTED";break;
            case -3:msg="SERVICE_TIMEOUT";break;
            case 2:msg="SERVICE_UNAVAILABLE";break;
            case 1:msg="USER_CANCELED";break;
            default:msg="UNKNOWN_CODE";
        }
        return msg;
    }

    /**
     * Linear search over the values of orderMap for the first order whose purchase token equals
     * the given one; it returns null when nothing matches, including when the map is empty. Keys
     * play no part, so orders stored under any key are found.
     */
    private ClientOrder findOrderByToken(String purchaseToken) {
        ClientOrder ret = null;
        Iterator iterator = orderMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            ClientOrder tmp = (ClientOrder) entry.getValue();
            if (tmp.getPurchaseToken().equals(purchaseToken)) {
                ret = tmp;
                break;
            }
        }
        return ret;
    }
    /**
     * All BillingManager events land here; each handler reads the activity's clientOrder, orderMap
     * and billingManager.
     */
    BillingEventListener billingListener = new BillingEventListener() {
        @Override
        public void onAbnormalOrdersQueried(List<Purchase> purchases) {
            /**
             * 处理异常订单
             */
            boolean pay = true;
            Log.i(logTag, "onAbnormalOrderResponse()");
            // pay starts true and only a purchased entry clears it, so an empty or null list, or
            // one holding only pending purchases, still launches the new purchase. Example: one
            // purchase in state 2 is reported with code -10 and the purchase still starts, while
            // one in state 1 stops it.
            if (purchases != null && purchases.size() > 0) {
                pay = true;
                for (Purchase purchase : purchases) {
                    Log.i(logTag, "Abnormal order(purchase state " + purchase.getPurchaseState() + "): " + purchase.toString());
                    // orderId here holds the purchase's first product id, which is the key local
                    // orders are looked up by.
                    String orderId = purchase.getProducts().get(0);
                    ClientOrder tmpOrder = app.getClientOrder(orderId);
                    // State 1 is a completed purchase and 2 a pending one, as in
                    // Purchase.PurchaseState; any other state only gets the step record below.
                    switch (purchase.getPurchaseState()) {
                        case 1:
                            ClientOrder consumeOrder;
                            if (tmpOrder != null) {
                                //本地有订单
                                consumeOrder = new ClientOrder(tmpOrder.getPrimaryKey(), tmpOrder.getProductId(), tmpOrder.getOrderId(), tmpOrder.getUserId(), tmpOrder.getUserName(), 1, "PURCHASED", purchase.getOrderId(), orderId, purchase.getPurchaseTime(), purchase.getPurchaseToken(), tmpOrder.getServerType(), "", "", purchase.getPurchaseState(), "", "");
                                // Stored so that onConsumeFinished can find this order again by
                                // its purchase token through findOrderByToken.
                                orderMap.put(purchase.getOrderId(), consumeOrder);
                                showMessage(getString(R.string.consume_async));
                                // The second argument is null; the consumption result comes back
                                // through onConsumeFinished.
                                billingManager.consumePurchase(purchase.getPurchaseToken(), null);
                            } else {
                                //本地没有订单
                                showError(getString(R.string.abnormal_order, purchase.getOrderId()));
                                // Without a local order only the Google fields are known, so the
                                // record carries zeros and blanks plus the current order's server
                                // type, and nothing is consumed.
                                consumeOrder = new ClientOrder(0, "0", "", "", "", 1, "onAbnormalOrderResponse", purchase.getOrderId(), orderId, purchase.getPurchaseTime(), purchase.getPurchaseToken(), clientOrder.getServerType(), "", "", purchase.getPurchaseState(), "", "");
                                sendErrorToServer(consumeOrder, -10, getString(R.string.abnormal_order, purchase.getOrderId()));
                            }
                            // Set for both branches of state 1, so a completed purchase with or
                            // without a local order keeps the new purchase from starting.
                            pay = false;
                            break;
                        case 2:
                            // Pending purchases are reported with error code -10 and are neither
                            // consumed nor stored in orderMap.
                            ClientOrder pendingOrder = new ClientOrder(0, "0", "", "", "", 3, "onAbnormalOrderResponse", purchase.getOrderId(), orderId, purchase.getPurchaseTime(), purchase.getPurchaseToken(), clientOrder.getServerType(), "", "", purchase.getPurchaseState(), "", "");
                            sendErrorToServer(pendingOrder, -10, getString(R.string.order_check_pending, purchase.getOrderId()));
                            break;
                        default:
                            break;
                    }
                    //记录步骤
                    try {
                        String msg = "onAbnormalOrderResponse: " + purchase.toString() + ", clientOrder: " + (tmpOrder == null ? "null" : tmpOrder.toString());
                        String markTip = getString(R.string.step_30, (purchase.getPurchaseState() + ", " + purchase.getOrderId()));
                        // Step 30 is queued for every purchase in the list, whatever its state,
                        // with primary key 0 and order id "0".
                        StepSendThread.enqueueStep(new PurchaseOrder(0, "0", -10, msg, 30, markTip), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
                    }catch (Exception e){
                        Log.e(logTag, "add step:", e);
                    }
                }
            }
            if (pay) {
                launchPurchase(clientOrder.getProductId());
            }
        }

        @Override
        public void onSetupFailed(BillingResult billingResult) {
            // A setup failure ends the flow with code -5; nothing in this class retries the
            // connection.
            Log.e(logTag, "onBillingClientSetupFailure: ResponseCode " + billingResult.getResponseCode() + ", message " + billingResult.getDebugMessage());
            showError(getString(R.string.connect_google_error, "responseCode " + billingResult.getResponseCode() + ", message " + billingResult.getDebugMessage()));
            sendErrorToServer(clientOrder, -5, getString(R.string.connect_google_error, "responseCode " + billingResult.getResponseCode() + ", message " + billingResult.getDebugMessage()));
            try {
                StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), -5, "failed to connect to Google Play service", 14, getString(R.string.step_14)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
        }

        @Override
        public void onServiceConnected() {
            Log.i(logTag, "onBillingClientSetupFinished()");
            try {
                StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), 1, "google billing client setup finished", 13, getString(R.string.step_13)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
            // A successful connection first looks for unfinished in-app purchases;
            // onPurchasesQueried launches the purchase itself only when there are none.
            billingManager.queryUnacknowledgedPurchases("inapp");
        }

        @Override
        public void onServiceDisconnected() {
            Log.i(logTag, "onBillingServiceDisconnected()");
            // The manager is destroyed on disconnect and not reconnected here; the user sees the
            // error and code -13 is reported.
            billingManager.destroy();
            showError(getString(R.string.play_server_disconnected));
            sendErrorToServer(clientOrder, -13, getString(R.string.play_server_disconnected));
            try {
                StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), -13, "onBillingServiceDisconnected()", 15, getString(R.string.step_15)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
        }

        @Override
        public void onConsumeFinished(String token, BillingResult billingResult) {
            Log.i(logTag, "onConsumeResponse: ResponseCode " + billingResult.getResponseCode() + ", purchaseToken " + token);
            // The callback carries only the token, so the order is found by purchase token among
            // the values of orderMap.
            ClientOrder tmpClientOrder = findOrderByToken(token);
            if (tmpClientOrder != null) {
                // Response code 0 is OK, the same mapping responseCodeName uses.
                if (billingResult.getResponseCode() == 0) {
                    //消耗成功
                    showMessage(getString(R.string.enter_database));
                    // Under the static consumeLock the order is marked success with code 0, stored
                    // under its Google order id and posted to the pay server; the server's answer
                    // arrives in addOrderResult.
                    synchronized (consumeLock) {
                        tmpClientOrder.setErrorCode(0);
                        tmpClientOrder.setErrorMessage("success");
                        orderMap.put(tmpClientOrder.getGoogleOrderId(), tmpClientOrder);
                        ConnectServerThread task = new ConnectServerThread(tmpClientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus", tmpClientOrder.toString());
                        task.executeWithCallback(ActivityBill.this);
                        try {
                            StepSendThread.enqueueStep(new PurchaseOrder(tmpClientOrder.getPrimaryKey(), tmpClientOrder.getOrderId(), 1, "onConsumeResponse OK", 24, getString(R.string.step_24)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
                        }catch (Exception e){
                            Log.e(logTag, "add step:", e);
                        }
                    }
                } else {
                    //消耗失败
                    ClientOrder postOrder = (ClientOrder) orderMap.remove(tmpClientOrder.getGoogleOrderId());
                    postOrder.setFailureType(ClientOrder.FAILURE_TYPE_CONSUME);
                    postOrder.setServerStatus(billingResult.getResponseCode());
                    postOrder.setServerMessage(billingResult.getDebugMessage());
                    app.recordFailureOrder(postOrder.getProductId(), postOrder);
                    showError(getString(R.string.consume_failure, billingResult.getResponseCode() + ", message " + billingResult.getDebugMessage()));
                    sendErrorToServer(postOrder, -8, getString(R.string.consume_failure, billingResult.getResponseCode() + ", message " + billingResult.getDebugMessage()));
                    try {
                        StepSendThread.enqueueStep(new PurchaseOrder(tmpClientOrder.getPrimaryKey(), tmpClientOrder.getOrderId(), 1, "onConsumeResponse: Code " + billingResult.getResponseCode() + ", token " + token + ", tmp " + tmpClientOrder.toString(), 25, getString(R.string.step_25)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
                    }catch (Exception e){
                        Log.e(logTag, "add step:", e);
                    }

                }
            } else {
                //订单无效
                showError("Error purchase token: " + token);
                try {
                    // An unmatched token is reported with code -11, using an order that holds only
                    // that token.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("google_purchase_token", token);
                    ClientOrder errorPurchase = new ClientOrder(jsonObject.toString());
                    sendErrorToServer(errorPurchase, -11, "Error purchase token: " + token);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                try {
                    StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), -11, "Error purchase token: " + token, 26, getString(R.string.step_26)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
                }catch (Exception e){
                    Log.e(logTag, "add step:", e);
                }
            }
        }

        @Override
        public void onServiceUnavailable(String msg) {
            Log.i(logTag, "onProcessError: " + msg);
            // Reported with code -9, the same code launchPurchase uses when the service is not
            // connected.
            showError("onProcessError: " + msg);
            sendErrorToServer(clientOrder, -9, "onProcessError: " + msg);
            try {
                StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), 1, "onProcessError: " + msg, 27, getString(R.string.step_27)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
        }

        @Override
        public void onPurchasesQueried(List<Purchase> purchases) {
            /**
             * 订单簿中是否有待完成的订单回调
             */
            boolean pay = false;
            // Any unfinished purchase blocks the new purchase in this round: pay stays false, and
            // each purchase is either consumed when a local order matches its first product or
            // reported with -10. Only an empty or null list launches the purchase.
            if (purchases != null && purchases.size() > 0) {
                Log.i(logTag, "onPurchaseUnAcknowledgedResponse: " + purchases.size());
                for (Purchase purchase : purchases) {
                    Log.i(logTag, "UnAcknowledged: " + purchase.toString());
                    ClientOrder tmpOrder = app.getClientOrder(purchase.getProducts().get(0));
                    if (tmpOrder != null) {
                        // The rebuilt order keeps the local order's ids and user but takes the
                        // Google order id, product, time, token and state from the purchase; the
                        // product description, price, title and name stay empty.
                        ClientOrder consumeOrder = new ClientOrder(tmpOrder.getPrimaryKey(), tmpOrder.getProductId(), tmpOrder.getOrderId(), tmpOrder.getUserId(), tmpOrder.getUserName(), 1, "PURCHASED", purchase.getOrderId(), purchase.getProducts().get(0), purchase.getPurchaseTime(), purchase.getPurchaseToken(), tmpOrder.getServerType(), "", "", purchase.getPurchaseState(), "", "");
                        orderMap.put(purchase.getOrderId(), consumeOrder);
                        billingManager.consumePurchase(purchase.getPurchaseToken(), null);
                    } else {
                        showError("Abnormal order: " + purchase.getOrderId());
                        // Purchases with no local order are reported with primary key -1 and
                        // server type -1 and are not consumed.
                        ClientOrder abnormalOrder = new ClientOrder(-1, "", "", "", "", -10, "UnAcknow", purchase.getOrderId(), purchase.getProducts().get(0), purchase.getPurchaseTime(), purchase.getPurchaseToken(), -1, "", "", purchase.getPurchaseState(), "", "");
                        sendErrorToServer(abnormalOrder, -10, "Abnormal order: " + purchase.getOrderId());
                    }
                    try {
                        StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), 1, "UnAcknowledged: " + purchase.toString(), 23, getString(R.string.step_23)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
                    }catch (Exception e){
                        Log.e(logTag, "add step:", e);
                    }
                }
            } else {
                pay = true;
                try {
                    StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), 1, "onPurchaseUnAcknowledgedResponse(): return null", 23, getString(R.string.step_23)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
                }catch (Exception e){
                    Log.e(logTag, "add step:", e);
                }
            }
            if (pay) {
                // Guards the launch, since the product id comes from clientOrder.
                if (clientOrder != null) {
                    launchPurchase(clientOrder.getProductId());
                }
            }
        }

        @Override
        public void onPurchaseCanceled() {
            Log.e(logTag, "onPurchasesCancel()");
            // Cancellation by the user ends the flow with code -3.
            showError(getString(R.string.purchase_cancel));
            sendErrorToServer(clientOrder, -3, getString(R.string.purchase_cancel));
            try {
                StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), -3, "onPurchasesCancel()", 17, getString(R.string.step_17)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
        }

        @Override
        public void onPurchaseFailed(BillingResult billingResult, List<Purchase> purchases) {
            Log.e(logTag, "onPurchasesFailure: " + billingResult.getResponseCode() + ", message " + billingResult.getDebugMessage());
            try {
                StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), -6, "onPurchasesFailure: " + billingResult.getResponseCode() + ", message " + billingResult.getDebugMessage(), 19, getString(R.string.step_19, ("onPurchasesFailure: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage()))), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
            // Code 7 is ITEM_ALREADY_OWNED and is not shown as an error here; the owned in-app
            // purchases are queried again through billingManager instead. Every other code shows
            // the failure and reports -6, with a null debug text replaced by an empty string.
            if (billingResult.getResponseCode() != 7) {
                String msg = billingResult.getDebugMessage();
                msg = msg == null ? "" : msg;
                showError(getString(R.string.purchase_failure, billingResult.getResponseCode(), msg));
                sendErrorToServer(clientOrder, -6, getString(R.string.purchase_failure, billingResult.getResponseCode(), msg));
            } else {
                billingManager.queryPurchases("inapp");
            }
        }

        @Override
        public void onProductDetailsFailed(int type, String msg) {
            Log.e(logTag, "onPurchasesQueryProductDetailFailure: " + type + ", message " + msg);
            // A failed product detail query ends the flow with code -4, with a null message shown
            // as empty.
            showError(getString(R.string.purchase_query_failed, type, msg == null ? "" : msg));
            sendErrorToServer(clientOrder, -4, getString(R.string.purchase_query_failed, type, msg == null ? "" : msg));
            try {
                StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), -4, "onPurchasesQueryProductDetailFailure: " + type + ", message " + msg, 18, getString(R.string.step_18)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
        }

        @Override
        public void onQueryPurchasesFailed(String msg) {
            Log.e(logTag, "onPurchasesQueryUnAcknowledgedFailure: " + msg);
            // Here the step is queued before the error is shown and reported with code -7.
            try {
                StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), -7, "onPurchasesQueryUnAcknowledgedFailure: " + msg, 20, getString(R.string.step_20)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
            showError(getString(R.string.query_unAcknowledged_purchase_failed, msg == null ? "" : msg));
            sendErrorToServer(clientOrder, -7, getString(R.string.query_unAcknowledged_purchase_failed, msg == null ? "" : msg));
        }

        @Override
        public void onPurchaseSucceeded(List<Purchase> purchases) {
            Log.i(logTag, "onPurchasesUpdated() " + purchases.size());
            // Each purchase is handled on its own; only state 1 goes on to consumption, and every
            // other state is recorded on the application under the product id and reported.
            for (Purchase purchase : purchases) {
                String purchaseState = "PURCHASED";
                // Product description, price, title and name come from clientOrder, which
                // onBillingFlowLaunched fills in on success. If that call failed, the fields hold whatever
                // clientOrder had before.
                ClientOrder updatePurchase = new ClientOrder(clientOrder.getPrimaryKey(), clientOrder.getProductId(), clientOrder.getOrderId(), clientOrder.getUserId(), clientOrder.getUserName(), 1, "PURCHASED", purchase.getOrderId(), purchase.getProducts().get(0), purchase.getPurchaseTime(), purchase.getPurchaseToken(), clientOrder.getServerType(), clientOrder.getProductDescription(), clientOrder.getProductPrice(), purchase.getPurchaseState(), clientOrder.getProductTitle(), clientOrder.getProductName());
                Log.i(logTag, "Purchase detail: " + purchase.toString());
                switch (purchase.getPurchaseState()) {
                    case 1:
                        //支付成功
                        orderMap.put(purchase.getOrderId(), updatePurchase);
                        showMessage(getString(R.string.consume_async));
                        billingManager.consumePurchase(purchase.getPurchaseToken(), null);
                        break;
                    case 2:
                        //支付中...
                        purchaseState = "PENDING";
                        app.recordFailureOrder(updatePurchase.getProductId(), updatePurchase);
                        // Pending and other unfinished states let the user dismiss the screen by
                        // touching outside, which onCreate had turned off.
                        setFinishOnTouchOutside(true);
                        // Pending is reported with code 3, the unspecified state with 0 and
                        // unknown states with -16.
                        sendErrorToServer(updatePurchase, 3, getString(R.string.order_pending));
                        showMessage(getString(R.string.order_pending));
                        break;
                    case 0:
                        //支付失败
                        purchaseState = "onPurchasesUpdated: Purchase.PurchaseState.UNSPECIFIED_STATE";
                        app.recordFailureOrder(updatePurchase.getProductId(), updatePurchase);
                        sendErrorToServer(updatePurchase, 0, purchaseState);
                        showMessage(purchaseState);
                        setFinishOnTouchOutside(true);
                        break;
                    default:
                        //不知道什么情况
                        purchaseState = "onPurchasesUpdated: UNKNOWN_STATE " + purchase.getPurchaseState();
                        sendErrorToServer(updatePurchase, -16, purchaseState);
                        app.recordFailureOrder(updatePurchase.getProductId(), updatePurchase);
                        showMessage("onPurchasesUpdated: UNKNOWN_STATE " + purchase.getPurchaseState());
                        setFinishOnTouchOutside(true);
                        break;
                }
                try {
                    // purchaseState carries the state text into the step 22 tip; for a pending
                    // purchase the tip gets "PENDING, " followed by Play's order id.
                    StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), 1, "onPurchasesUpdated: " + purchase.toString(), 22, getString(R.string.step_22, (purchaseState + ", " + purchase.getOrderId()))), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
                }catch (Exception e){
                    Log.e(logTag, "add step:", e);
                }
            }
        }

        @Override
        public void onBillingFlowLaunched(ProductDetails productDetails, List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList, BillingResult billingResult) {
            int responseCode;
            // Example: a null debug message with code 1 gives "onPurchasing(USER_CANCELED)", and a
            // code not listed in responseCodeName ends in "(UNKNOWN_CODE)".
            String debugText = billingResult.getDebugMessage() == null ? "onPurchasing" : billingResult.getDebugMessage();
            debugText += ("(" + responseCodeName(billingResult.getResponseCode()) + ")");
            // Only the first entry of the parameter list is used, and only for the step text.
            BillingFlowParams.ProductDetailsParams productDetailsParams = productDetailsParamsList.get(0);
            // A non-zero code is reported as -15. On success, the product details are copied into
            // clientOrder for the orders built later in onPurchaseSucceeded.
            if (billingResult.getResponseCode() != 0){
                responseCode = -15;
                showError(getString(R.string.purchase_failure, billingResult.getResponseCode(), debugText));
                sendErrorToServer(clientOrder, responseCode, getString(R.string.purchase_failure, billingResult.getResponseCode(), debugText));
            } else {
                responseCode = 1;
                clientOrder.setProductDescription(productDetails.getDescription());
                clientOrder.setProductTitle(productDetails.getTitle());
                // getOneTimePurchaseOfferDetails describes one-time products, matching the "inapp"
                // type that launchPurchase passes to quickPurchase.
                clientOrder.setProductPrice(productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                clientOrder.setProductName(productDetails.getName());
            }
            try {
                // The step's status is 1 on success and -15 otherwise, while the tip keeps Play's
                // raw response code.
                StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), responseCode, "onPurchasing: " + productDetailsParams.toString(), 21, getString(R.string.step_21, billingResult.getResponseCode(), debugText)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
        }
    };

    /**
     * Can be called from any thread because the handler runs on the main looper; after onDestroy
     * the text is dropped silently.
     */
    private void showMessage(String msg) {
        if (handler!= null) {
            Message m = new Message();
            m.what = msgLoading;
            m.getData().putString("msg", msg);
            handler.sendMessage(m);
        }
    }

    /**
     * Same as showMessage but for errors, and it logs the text when the handler is gone;
     * synchronized locks on this activity instance.
     */
    private synchronized void showError(String msg) {
        if (handler != null) {
            Message m = new Message();
            m.what = msgError;
            m.getData().putString("msg", msg);
            handler.sendMessage(m);
        } else {
            Log.e(logTag, "mHandler is null, errorMsg " + msg);
        }
    }

    /**
     * Starts the Play purchase flow for productId as an inapp product when the billing service is
     * connected, with results arriving as calls on billingListener; otherwise it shows the error,
     * reports code -9 and queues step 27.
     */
    public void launchPurchase(String productId) {
        if (billingManager.isServiceConnected()) {
            try {
                StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), 1, "pay: " + productId, 16, getString(R.string.step_16)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
            billingManager.quickPurchase(productId, "inapp");
        } else {
            showError("onProcessError: Billing service is not connected");
            sendErrorToServer(clientOrder, -9, "billingManager: service is not connected");
            try {
                StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), 1, "pay: " + productId, 27, "billingManager: service is not connected"), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
        }
    }

    /**
     * Posts to a fresh main-looper handler so background callbacks can show it; the toast is long
     * and centred on screen.
     */
    private void showToast(String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the instance that owns the running flag clears it and queues step 29; a
        // repeat-start instance skips both. Without an order, the step uses primary key 0 and a
        // fixed address.
        if (!repeatStart){
            setRunning(false);
            try {
                if (clientOrder != null) {
                    StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), 2, "Activity(" + this + ") onDestroy()", 29, getString(R.string.step_29)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
                } else {
                    StepSendThread.enqueueStep(new PurchaseOrder(0, "0", 2, "Activity(" + this + ") onDestroy()", 29, getString(R.string.step_29)), "https://pay.service.example/google.googleUnitl/payStatus");
                }
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
        }
        // Clearing handler before anything else stops the probe loop, the lock polling and further
        // screen messages.
        handler = null;
        // Only an instance that took the lock in startConnection releases it; an unlock error is
        // only logged.
        if (lockHeld) {
            try {
                ConnectServerThread.getLock().unlock();
            }catch (Exception e){
                Log.e(logTag, "unlock:", e);
            }
        }
        if (checkThread != null){
            // The probe thread is interrupted and dropped; if its request still finishes, the null
            // handler keeps it from posting a result.
            checkThread.interrupt();
            checkThread = null;
        }
        if (billingManager != null) {
            // Also runs after onServiceDisconnected has already destroyed the manager.
            billingManager.destroy();
        }
    }

    @Override
    public void addErrorMessageResult(String parameter, String clientResponse) {
        Log.i(logTag, "addErrorMessageResult: parameter " + parameter + ", client Response " + clientResponse);
    }

    @Override
    public void addOrderResult(String parameter, String clientResponse) {
        try {
            if (AppConfig.DEBUG) {
                Log.i(logTag, "parameter---> " + parameter);
                Log.i(logTag, "client Response---> " + clientResponse);
            }
            try {
                StepSendThread.enqueueStep(new PurchaseOrder(clientOrder.getPrimaryKey(), clientOrder.getOrderId(), 2, "addOrderResult(" + parameter + "): " + clientResponse, 28, getString(R.string.step_28)), clientOrder.getServerType() == 1 ? "https://test-pay.service.example/google.googleUnitl/payStatus" : "https://pay.service.example/google.googleUnitl/payStatus");
            }catch (Exception e){
                Log.e(logTag, "add step:", e);
            }
            // parameter is parsed back into a ClientOrder, and the entries cleared below are keyed
            // by its product id.
            ClientOrder tmp = new ClientOrder(parameter);
            // A null reply counts as a server failure with CLIENT_ORDER_SERVER_UNKNOWN, and an
            // unparsable reply is stored without a status. Both, like any status other than 0 or
            // the duplicate-order code, are kept under the server-failure key, so the next
            // startConnection resends them before any new purchase.
            if (clientResponse != null) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(clientResponse);
                }catch (JSONException e){
                    app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", tmp);
                    Log.e(logTag, "addOrderResult:", e);
                    showError("addOrderResult: " + e.getMessage());
                    return;
                }
                // A reply without a status field throws here and reaches the outer catch, which
                // shows the error but stores no failure record.
                int status = jsonObject.getInt("status");
                // Status 0 and the duplicate-order status both end the order: the local order, its
                // failure record and the server-failure record are removed. With status 0, a
                // product titled Gems shows "Gems " followed by the success text.
                if (status == 0) {
                    app.removeClientOrder(tmp.getProductId());
                    app.removeFailureOrder(tmp.getProductId());
                    app.removeFailureOrder("KEY_SERVER_FAILURE_ORDER");
                    showMessage(tmp.getProductTitle() + " " + getString(R.string.purchase_successful));
                }else if (status == ClientOrder.CLIENT_ORDER_DUP_ORDER_ERROR){
                    //重复下单
                    app.removeClientOrder(tmp.getProductId());
                    app.removeFailureOrder(tmp.getProductId());
                    app.removeFailureOrder("KEY_SERVER_FAILURE_ORDER");
                    showMessage("duplicate data: " + tmp.getGoogleOrderId());
                }else {
                    // Any other status keeps the server's status and message on the order, and
                    // code -12 is reported with both.
                    tmp.setFailureType(ClientOrder.FAILURE_TYPE_SERVER);
                    tmp.setServerStatus(jsonObject.getInt("status"));
                    tmp.setServerMessage(jsonObject.getString("message"));
                    app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", tmp);
                    showError(getString(R.string.Failed_to_enter_database_2, jsonObject.getInt("status"), tmp.getServerMessage()));
                    sendErrorToServer(tmp, -12, getString(R.string.Failed_to_enter_database_2, jsonObject.getInt("status"), tmp.getServerMessage()));
                }
            } else {
                // Same handling as an unknown status, but with an empty server message and the
                // generic database failure text.
                tmp.setFailureType(ClientOrder.FAILURE_TYPE_SERVER);
                tmp.setServerStatus(ClientOrder.CLIENT_ORDER_SERVER_UNKNOWN);
                tmp.setServerMessage("");
                app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", tmp);
                showError(getString(R.string.Failed_to_enter_database));
                sendErrorToServer(tmp, -12, getString(R.string.Failed_to_enter_database));
            }
        }catch (Exception e){
            Log.e(logTag, "addOrderResult:", e);
            showError("addOrderResult: " + e.getMessage());
        }
    }
}
