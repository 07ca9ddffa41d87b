package app.listener;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Outcomes of BillingManager, one callback each. They may arrive on billing or worker threads.
 */
public interface BillingEventListener {

    /** A request was made while no client existed or setup had not succeeded. */
    void onServiceUnavailable(String reason);

    /** launchBillingFlow returned; productDetails is the product the flow was launched for. */
    void onBillingFlowLaunched(ProductDetails productDetails,
                               List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList,
                               BillingResult billingResult);

    void onPurchaseSucceeded(List<Purchase> purchases);

    void onPurchaseCanceled();

    void onPurchaseFailed(BillingResult billingResult, List<Purchase> purchases);

    void onConsumeFinished(String purchaseToken, BillingResult billingResult);

    /** All unacknowledged purchases, any state; null when there are none or the query failed. */
    void onAbnormalOrdersQueried(List<Purchase> purchases);

    /** Unacknowledged purchases in state PURCHASED; null when there are none. */
    void onPurchasesQueried(List<Purchase> purchases);

    void onQueryPurchasesFailed(String reason);

    void onProductDetailsFailed(int responseCode, String debugMessage);

    void onSetupFailed(BillingResult billingResult);

    void onServiceConnected();

    void onServiceDisconnected();
}
