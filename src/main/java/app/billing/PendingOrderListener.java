/*
 * Receives the billing connection result for AbnormalOrderThread's pending-order search. A
 * successful setup queries in-app purchases and passes them to PurchaseQueryListener; a failed
 * setup, a disconnect, or an exception from the query clears waitLock and notifies so the thread
 * stops waiting.
 */
package app.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;

class PendingOrderListener implements BillingClientStateListener {
    final AbnormalOrderThread outer;

    PendingOrderListener(AbnormalOrderThread outer){
        this.outer= outer;
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.i(outer.tag,"onBillingServiceDisconnected()");
        synchronized (outer.waitLock) {
            outer.waitLock[0] = 0;
            outer.waitLock.notify();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.i(outer.tag,"onBillingSetupFinished: "+ billingResult.getResponseCode());

        if (0!= billingResult.getResponseCode() ) {
            synchronized (outer.waitLock) {
                outer.waitLock[0] = 0;
                outer.waitLock.notify();
            }
        } else {
            try {
                // "inapp" limits the search to one-time products, matching the
                // enableOneTimeProducts setting on the client.
                outer.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                        new PurchaseQueryListener(this));
            } catch (Exception e) {
                Log.e(outer.tag,"pendingOrder:", e);

                synchronized (outer.waitLock) {
                    outer.waitLock[0] = 0;
                    outer.waitLock.notify();
                }
            }
        }
    }
}
