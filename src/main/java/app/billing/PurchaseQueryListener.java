package app.billing;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import app.order.ClientOrder;

import java.util.List;

/**
 * Consumes the first purchase that has a stored client order under the first entry of c(), with
 * d() equal to 1 and h() false. No other purchase is consumed.
 */
class PurchaseQueryListener implements PurchasesResponseListener {
    final PendingOrderListener outer;

    PurchaseQueryListener(PendingOrderListener outer){
        this.outer= outer;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
        if( 0== billingResult.c()
            && !list.isEmpty() ){

            for (Purchase purchase: (List<Purchase>)list) {
                Log.i(outer.outer.tag, "purchase: " + purchase.b());

                // Purchases with no stored client order under this key are skipped.
                ClientOrder tmp = outer.outer.app.getClientOrder(
                        (String) purchase.c().get(0));

                if(null!=tmp) {
                    if (1 == purchase.d()
                            && !purchase.h()) {

                        // Set before consumeAsync so the check after the loop leaves waitLock at
                        // 1; the consume chain wakes the thread instead.
                        outer.outer.purchaseFound = true;
                        ClientOrder clientOrder = new ClientOrder(tmp.getUserId(),tmp.getOrderKey(),
                                tmp.getTradeNo(), tmp.getAmount(), tmp.getCurrency(), 1,
                                "PURCHASED",purchase.a(),
                                (String) purchase.c().get(0), purchase.e(),
                                purchase.f(), tmp.getServerType(), "",
                                "", purchase.d(), "", "");

                        ConsumeParams consumeParams = ConsumeParams
                                .newBuilder()
                                .setPurchaseToken(purchase.f())
                                .build();

                        outer.outer.billingClient.consumeAsync(consumeParams,
                                new ConsumeListener(this, clientOrder));

                        // At most one purchase is consumed per run.
                        break;
                    }
                }
            }

            if( !outer.outer.purchaseFound){
                synchronized( outer.outer.waitLock ){
                    outer.outer.waitLock[0]= 0;
                    outer.outer.waitLock.notify();
                }
            }
        }
        else if( 0== billingResult.c() ){
            outer.outer.app.clearFailureOrders();
            Log.i(outer.outer.tag, "clear orders.");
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
