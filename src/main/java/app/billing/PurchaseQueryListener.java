/*
 * Filters the in-app purchases found for AbnormalOrderThread and starts at most one consume, whose
 * ConsumeListener then wakes the thread. Every path that starts no consume clears waitLock and
 * notifies here, including a successful but empty query, which also clears all stored failure
 * orders.
 */
package app.billing;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import app.order.ClientOrder;

import java.util.List;

/**
 * Consumes the first purchase that has a stored client order under the first entry of
 * getProducts(), with getPurchaseState() equal to 1 and isAcknowledged() false. No other purchase is consumed.
 */
class PurchaseQueryListener implements PurchasesResponseListener {
    final PendingOrderListener outer;

    PurchaseQueryListener(PendingOrderListener outer){
        this.outer= outer;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
        // Only a successful, non-empty result enters the loop.
        if( 0== billingResult.getResponseCode()
            && !list.isEmpty() ){

            for (Purchase purchase: (List<Purchase>)list) {
                Log.i(outer.outer.tag, "purchase: " + purchase.getOriginalJson());

                // Stored client orders are looked up by product id, so a purchase with no order
                // saved here is skipped.
                ClientOrder tmp = outer.outer.app.getClientOrder(
                        (String) purchase.getProducts().get(0));

                if(null!=tmp) {
                    if (1 == purchase.getPurchaseState()
                            && !purchase.isAcknowledged()) {

                        outer.outer.purchaseFound = true;
                        // Keeps the stored order's key, ids, user fields and server type, and
                        // takes order id, product, time, token and state from the purchase.
                        ClientOrder clientOrder = new ClientOrder(tmp.getPrimaryKey(),tmp.getProductId(),
                                tmp.getOrderId(), tmp.getUserId(), tmp.getUserName(), 1,
                                "PURCHASED",purchase.getOrderId(),
                                (String) purchase.getProducts().get(0), purchase.getPurchaseTime(),
                                purchase.getPurchaseToken(), tmp.getServerType(), "",
                                "", purchase.getPurchaseState(), "", "");

                        ConsumeParams consumeParams = ConsumeParams
                                .newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                        outer.outer.billingClient.consumeAsync(consumeParams,
                                new ConsumeListener(this, clientOrder));

                        // Stops after the first consume, so only one consume callback can wake the
                        // thread.
                        break;
                    }
                }
            }

            // No purchase matched, so no consume callback will come and the wait is released here.
            if( !outer.outer.purchaseFound){
                synchronized( outer.outer.waitLock ){
                    outer.outer.waitLock[0]= 0;
                    outer.outer.waitLock.notify();
                }
            }
        }
        else if( 0== billingResult.getResponseCode() ){
            // With no purchases at all, every saved failure order is dropped.
            outer.outer.app.clearFailureOrders();
            Log.i(outer.outer.tag, "clear orders.");
            synchronized( outer.outer.waitLock ){
                outer.outer.waitLock[0]= 0;
                outer.outer.waitLock.notify();
            }
        }
        else{
            Log.i(outer.outer.tag, "not find purchases list.");
            synchronized( outer.outer.waitLock ){
                outer.outer.waitLock[0]= 0;
                outer.outer.waitLock.notify();
            }
        }
    }
}
