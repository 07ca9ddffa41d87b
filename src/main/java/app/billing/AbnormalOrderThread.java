/*
 * Recovers purchases whose server report did not complete, on its own thread. It exits at once if
 * the shared lock from ConnectServerThread is held or there is no network; otherwise it holds that
 * lock and either re-posts the order saved under KEY_SERVER_FAILURE_ORDER or, when none is saved,
 * connects a billing client and hands off to PendingOrderListener, PurchaseQueryListener,
 * ConsumeListener and ServerReportRunnable. Those callbacks reach back into billingClient,
 * purchaseFound, app and waitLock, and end by setting waitLock[0] to 0 and notifying. run waits up
 * to 45 seconds for that, then releases the lock and ends the billing connection.
 */
package app.billing;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.util.HttpUtil;
import app.util.NetworkUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.dialog.DialogToast;
import com.lornevan.tcg.root.MaApplication;

import app.order.ClientOrder;

import java.util.List;

import org.json.JSONObject;

/**
 * The class processes those orders unacknowledged payment.
 * */
public class AbnormalOrderThread extends Thread{
    final String tag= "ThreadHandleAbnormalOrder";
    MaApplication app;
    BillingClient billingClient;
    /**
     * Set to true by PurchaseQueryListener once it starts a consume; while false after its loop,
     * that listener wakes run itself because no consume callback will come.
     */
    boolean purchaseFound= false;
    /**
     * One-element flag and monitor shared with the listener chain: 1 means a billing callback is
     * still due, 0 means run may stop waiting; each change is followed by notify on this array.
     */
    byte[] waitLock= { 0 };

    public AbnormalOrderThread(MaApplication app){
        this.app= app;
    }

    /**
     * Posts to the main looper after 100 ms and starts DialogToast with FLAG_ACTIVITY_NEW_TASK,
     * which a start from the application context needs; it is called from worker threads such as
     * ServerReportRunnable.
     */
    final void showDialog(final String contentKey){

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(app.getApplicationContext(), DialogToast.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(DialogToast.contentKey, contentKey);
                app.startActivity(intent);

            }
        }, 100);
    }

    @Override
    public void run() {
        Log.i(tag,"run().");

        if( ConnectServerThread.isLocked() || !NetworkUtils.isNetworkAvailable(app) ){
            Log.i(tag,"exit.");
            return;
        }

        try{
            // Held until after the wait below; the unlock is in this same run on the same thread,
            // as a ReentrantLock requires.
            ConnectServerThread.getLock().lock();
        }catch(Exception e){
            Log.e(tag,"lock():",e);
            return;
        }

        ClientOrder clientOrder;
        // A saved order here was already consumed but its server report failed, so it is only
        // re-posted, not consumed again.
        clientOrder= app.getFailureOrder( "KEY_SERVER_FAILURE_ORDER" );
        if( null!= clientOrder ){//feedback.

            try {
                Log.i(tag, "handle abnormal order: "+ clientOrder.toString());

                // Server type 1 selects the first of the two endpoints; any other value selects
                // the second.
                String url = ( 1== clientOrder.getServerType() )?
                        "https://test-global.payserver.example/google.googleUnitl/payStatus":
                        "https://global.payserver.example/google.googleUnitl/payStatus";

                // A null response leaves the stored order in place for a later run; 30000 is the
                // timeout passed to postForm.
                String response= HttpUtil.postForm(url, clientOrder.toString(), 30000);
                if( null!=response ){
                    Log.i(tag, "server response: "+ response );

                    JSONObject jsonObject2 = new JSONObject(response);

                    // Status 0 and CLIENT_ORDER_DUP_ORDER_ERROR both clear the stored order, but only
                    // status 0 shows the dialog. Any other status keeps the order for a later run.
                    if (0 == jsonObject2.getInt("status")) {
                        app.removeFailureOrder("KEY_SERVER_FAILURE_ORDER");

                        showDialog( app.getString(R.string.add_vip_success, clientOrder.getProductName()) );

                    }
                    else if( jsonObject2.getInt("status") == ClientOrder.CLIENT_ORDER_DUP_ORDER_ERROR ){
                        app.removeFailureOrder("KEY_SERVER_FAILURE_ORDER");
                    }
                }
            }
            catch(Exception e){
                Log.e(tag, "feedback:",e);
            }
        }
        else {//try to find a pending order.

            try {
                // Set before the connection starts so a callback that finishes before run reaches
                // the wait leaves 0 and the wait is skipped.
                waitLock[0]= 1;
                billingClient = BillingClient.newBuilder(app)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                        )
                        .setListener(new PurchasesUpdatedListener() {
                            @Override
                            public void onPurchasesUpdated(BillingResult billingResult,
                                                           List purchases) {

                            }
                        })
                        .build();

                billingClient.startConnection(new PendingOrderListener(this));
            } catch (Exception e) {
                Log.e(tag, "hand pending order:", e);

                // Setup threw before any callback could fire, so the flag is cleared here to keep
                // run from waiting.
                synchronized (waitLock) {
                    waitLock[0] = 0;
                    waitLock.notify();
                }
            }
        }

        synchronized (waitLock) {
            // The failure-order branch never sets 1, so it passes straight through; otherwise the
            // wait ends on notify or after 45000 ms.
            if( 1== waitLock[0] ){
                try {
                    waitLock.wait(45000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        try{
            // Exceptions from unlock are swallowed so the billing connection below is still ended.
            ConnectServerThread.getLock().unlock();
        }catch(Exception e){
        }

        // Only the pending-order branch builds a client, so this check covers the feedback branch.
        if( null!= billingClient ){
            try{
                billingClient.endConnection();
            }catch(Exception e){

            }
            billingClient= null;
        }

        Log.i(tag,"exit.");
    }
}
