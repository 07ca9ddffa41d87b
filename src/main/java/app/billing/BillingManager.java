/*
 * Wraps a billing client for one activity and turns its results into calls on a
 * BillingEventListener. startConnection must run first: it builds the client once, with this
 * object as purchase-update listener, and sets the connected flag when setup returns 0. Each
 * public request then goes through executeServiceRequest, which starts a new thread for the work
 * or reports onServiceUnavailable when there is no client or no connection. Results arrive later
 * through the library's async callbacks. destroy ends a ready client and clears the flag.
 */
package app.billing;

import android.app.Activity;
import android.util.Log;

import app.service.NetworkConfig;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import app.listener.BillingEventListener;

public class BillingManager implements PurchasesUpdatedListener {
    final private String tag= "BillingManager";
    /**
     * Built once by startConnection and set to null only by destroy; every request checks it
     * through executeServiceRequest.
     */
    private BillingClient billingClient;
    private Activity activity;
    /**
     * Written by the setup and disconnect callbacks and by destroy, read by callers on other
     * threads; it is the only connection check requests use.
     */
    private boolean connected;
    /**
     * Used without a null check in every path, so the constructor needs a non-null listener.
     */
    private BillingEventListener listener;

    public BillingManager(Activity activity, BillingEventListener listener) {
        this.activity= activity;
        this.listener= listener;
    }

    /**
     * Each accepted request runs on a fresh thread; a refused one produces only
     * onServiceUnavailable, with "mBillingClient is null!" when no client exists and a
     * not-connected message otherwise.
     */
    private void executeServiceRequest(Runnable runnable) {
        if( null!= billingClient && isServiceConnected()) {
            new Thread(runnable).start();
        }
        else{
            Log.e(tag,"executeServiceRequest: mBillingClient "+billingClient
                    +", isServiceConnected() "+isServiceConnected());
            listener.onServiceUnavailable( ( null== billingClient)?"mBillingClient is null!":
                    "Google Play Server is not Connected!" );
        }
    }

    /**
     * Goes through executeServiceRequest again, so the connection is re-checked and a new thread
     * started even when called from a product-details callback.
     */
    private void launchBillingFlow(final ProductDetails productDetails, final List productDetailParamsList){
        executeServiceRequest(new Runnable(){
            @Override
            public void run() {
                // The params list is the one quickPurchase built for a single ProductDetails; the
                // listener gets that same list back with the launch result.
                BillingFlowParams purchaseParams =
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailParamsList)
                                .build();

                // The returned result only says whether the flow opened; the purchase outcome
                // arrives later in onPurchasesUpdated.
                BillingResult response=
                        billingClient.launchBillingFlow(activity, purchaseParams);

                listener.onBillingFlowLaunched(productDetails, productDetailParamsList, response);
            }
        });
    }

    /**
     * Exactly one listener callback fires per update. Success needs getResponseCode() to be 0 and a non-null
     * list. A value of 1 goes to cancel. Everything else, including 0 with a null list, goes to
     * onPurchaseFailed.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if( 0== billingResult.getResponseCode() && null!= purchases ){
            listener.onPurchaseSucceeded(purchases);
        }
        else if( 1== billingResult.getResponseCode() ){
            listener.onPurchaseCanceled();
        }
        else{
            listener.onPurchaseFailed(billingResult, purchases);
        }
    }

    /**
     * The outcome goes to onConsumeFinished with the token the library reports back in its
     * callback.
     */
    public void consumePurchase(final String purchaseToken, final String productType) {
        executeServiceRequest(new Runnable(){
            @Override
            public void run() {
                Log.i(tag, "consumeAsync purchaseToken: "+purchaseToken);

                ConsumeParams consumeParams= ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener(){

                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        listener.onConsumeFinished(purchaseToken, billingResult);
                    }
                });
            }
        });
    }

    /**
     * Synchronized so two callers cannot both end the same client. Only a ready client is ended
     * and dropped; the connected flag is cleared in every case, so later requests are refused with
     * onServiceUnavailable.
     */
    public synchronized void destroy() {
        if( null!=billingClient && billingClient.isReady() ){
            Log.i(tag, "destroying the manager.");
            billingClient.endConnection();
            billingClient= null;
        }
        setServiceConnected(false);
    }

    public boolean isServiceConnected() {
        return connected;
    }

    /**
     * Keeps purchases whose isAcknowledged() is false, whatever their getPurchaseState() is. A failed query, a null list and
     * an empty list all end in onAbnormalOrdersQueried(null). An empty list means every returned
     * purchase had isAcknowledged() true.
     */
    public void queryUnacknowledgedPurchases(final String productType) {

        executeServiceRequest(new Runnable(){
            @Override
            public void run() {
                // The result arrives on a library callback, so onAbnormalOrdersQueried is called
                // off the request thread.
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), new PurchasesResponseListener(){

                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                        // A null result and a non-zero code are both logged and fall through to
                        // the single null callback at the end.
                        if( null!= billingResult && 0== billingResult.getResponseCode() ) {
                            if( null!= list && !list.isEmpty() ){
                                List unacknowledgedList= new ArrayList();
                                for (Purchase purchase: (List<Purchase>)list) {
                                    if( purchase.isAcknowledged() ){
                                        continue;
                                    }
                                    unacknowledgedList.add(purchase);
                                }
                                // The return keeps the null callback below from firing after a
                                // list was delivered. Example: two purchases, one acknowledged,
                                // give a one-item list.
                                listener.onAbnormalOrdersQueried(unacknowledgedList);
                                return;
                            }
                        }
                        else {
                            Log.e(tag, "query abnormal order: "+
                                    ((null == billingResult) ? "billingResult is null!" :
                                            "responseCode "+ billingResult.getResponseCode() ));
                        }

                        listener.onAbnormalOrdersQueried(null);
                    }
                });
            }
        });
    }

    /**
     * Unlike queryUnacknowledgedPurchases, this keeps only purchases with getPurchaseState() equal to 1 and isAcknowledged()
     * false. A failed query goes to onQueryPurchasesFailed, while an empty result goes to
     * onPurchasesQueried(null).
     */
    public void queryPurchases(final String productType) {
        Log.i(tag, "query purchases: productType "+ productType);
        executeServiceRequest(new Runnable(){
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), new PurchasesResponseListener(){

                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                        // A null result or non-zero code reports onQueryPurchasesFailed and stops,
                        // so this method, unlike queryUnacknowledgedPurchases, tells a failed
                        // query apart from an empty one.
                        if( null== billingResult || 0!= billingResult.getResponseCode() ) {
                            String reason= (null== list)?"purchasesResult is null!"
                                            :"responseCode "+ billingResult.getResponseCode();

                            Log.e(tag, "query purchases productType("+productType+"): "+reason );
                            listener.onQueryPurchasesFailed(reason);
                            return;
                        }

                        if( null== list || list.isEmpty() ){
                            listener.onPurchasesQueried(null);
                        }
                        else{
                            List unacknowledgedPurchaseList= new ArrayList();
                            for (Purchase purchase: (List<Purchase>)list) {
                                // getPurchaseState() 1 is PURCHASED in the billing library, so
                                // pending purchases are left out with acknowledged ones. Example:
                                // one purchased-unacknowledged and one pending purchase give a
                                // one-item list; if neither matches, the list is empty rather than
                                // null.
                                if( 1== purchase.getPurchaseState()
                                        &&!purchase.isAcknowledged() ){
                                    unacknowledgedPurchaseList.add(purchase);
                                }
                            }
                            listener.onPurchasesQueried(unacknowledgedPurchaseList);
                        }
                    }
                });
            }
        });
    }

    /**
     * Queries details for one product and launches a separate billing flow, with a one-item params
     * list, for each detail returned. If getResponseCode() is not 0 or no details come back,
     * onProductDetailsFailed receives getResponseCode() and getDebugMessage() of the result.
     */
    public void quickPurchase(final String productId, final String productType) {
        Log.i(tag, "quickness purchase: productId "+ productId+
                ", type "+ productType);

        executeServiceRequest(new Runnable(){
            @Override
            public void run() {
                List productList= new ArrayList();
                // The query names exactly this one product id and type.
                productList.add(  QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(productType)
                                .build()
                );

                QueryProductDetailsParams queryParams =
                        QueryProductDetailsParams.newBuilder().setProductList(productList).build();

                billingClient.queryProductDetailsAsync(queryParams,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                      QueryProductDetailsResult productDetailsResult) {
                                // 0 is the library's OK code; the details list is read only on
                                // success.
                                if( 0== billingResult.getResponseCode() ){
                                    List productDetailsList=
                                            productDetailsResult.getProductDetailsList();

                                    if( !productDetailsList.isEmpty() ){
                                        Log.i(tag, "productDetailsList.size(): "+ productDetailsList.size());
                                        for(ProductDetails item: (List<ProductDetails>)productDetailsList){
                                            // Each detail is logged only while
                                            // NetworkConfig.running is true.
                                            if(NetworkConfig.running){
                                                Log.i(tag, item.toString());
                                            }

                                            // A new list per detail, so each billing flow carries
                                            // exactly one product.
                                            List productDetailParamsList= new ArrayList();
                                            BillingFlowParams.ProductDetailsParams productDetailsParams =
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(item)
                                                            .build();
                                            productDetailParamsList.add(productDetailsParams);
                                            launchBillingFlow(item, productDetailParamsList);
                                        }
                                        // The return skips the failure call once flows were
                                        // started; success with an empty list falls through to
                                        // onProductDetailsFailed with code 0.
                                        return;
                                    }
                                }
                                listener.onProductDetailsFailed( billingResult.getResponseCode(), billingResult.getDebugMessage() );
                            }
                        }
                );
            }
        });
    }

    /**
     * Also called by startConnection's callbacks and by destroy.
     */
    public void setServiceConnected(boolean connected){
         this.connected= connected;
    }

    /**
     * Does nothing while a client exists, so repeated calls do not open a second connection;
     * requests made before onServiceConnected arrives are refused.
     */
    public void startConnection(){
        if( null== billingClient ){
            // Registers this object as the purchase-update listener, so launched flows report back
            // through onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .enablePendingPurchases( PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build()
                    ).setListener(this)
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // A failed setup calls onSetupFailed and leaves the flag false, so requests
                    // stay refused.
                    if (billingResult.getResponseCode() != 0) {
                        listener.onSetupFailed(billingResult);
                    } else {
                        setServiceConnected(true);
                        listener.onServiceConnected();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // The flag is cleared after the listener is told; the client itself is kept,
                    // and startConnection does not rebuild it while it is non-null.
                    listener.onServiceDisconnected();
                    setServiceConnected(false);
                }
            });
        }
    }
}
