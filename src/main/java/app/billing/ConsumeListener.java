/*
 * Handles the consume result for one recovered purchase in AbnormalOrderThread's pending-order
 * path, reaching that thread through outer.outer.outer. A failed consume queues a step record
 * through StepSendThread and wakes the waiting thread here; a successful one hands the order to
 * ServerReportRunnable on a new thread, which wakes it when its report ends.
 */
package app.billing;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.lornevan.tcg.R;

import app.order.ClientOrder;
import app.order.PurchaseOrder;

class ConsumeListener implements ConsumeResponseListener {
    final PurchaseQueryListener outer;
    final ClientOrder order;

    ConsumeListener(PurchaseQueryListener outer, ClientOrder order){
        this.outer= outer;
        this.order= order;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // Any non-zero code counts as a failed consume.
        if( 0!= billingResult.getResponseCode() ){
            try{
                PurchaseOrder purchaseOrder = new PurchaseOrder(order.getPrimaryKey(), order.getOrderId(),
                        1, "onConsumeResponse: Code "+
                        billingResult.getResponseCode()+", token "+ purchaseToken+
                        ", tmp "+ ((null== order)?"null":order.toString()),
                        25, outer.outer.outer.app.getString(R.string.step_25) + ", handle pending order.");

                String url= ( 1== order.getServerType() )?
                        "https://test-global.payserver.example/google.googleUnitl/payStatus":
                        "https://global.payserver.example/google.googleUnitl/payStatus";
                // The step is only queued; this callback does not wait for it to be sent.
                StepSendThread.enqueueStep(purchaseOrder, url);

            }
            catch(Exception e){
                Log.e(outer.outer.outer.tag, "add step:", e);
            }

            synchronized( outer.outer.outer.waitLock ) {
                outer.outer.outer.waitLock[0] = 0;
                outer.outer.outer.waitLock.notify();
            }
        }
        else{
            // The report runs on its own thread, so the HTTP post stays off the billing callback
            // thread.
            new Thread(new ServerReportRunnable(this)).start();
        }
    }
}
