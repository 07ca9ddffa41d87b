package app.billing;

import android.util.Log;

import app.util.HttpUtil;

import com.lornevan.tcg.R;

import app.order.ClientOrder;

import org.json.JSONObject;

/**
 * Reports a consumed purchase to the server. Status 0 or CLIENT_ORDER_DUP_ORDER_ERROR removes both the
 * client order and the failure order under the order key. Any other status, no response, or a
 * failed post or unreadable response records the order under KEY_SERVER_FAILURE_ORDER for the next
 * AbnormalOrderThread run.
 */
class ServerReportRunnable implements Runnable {
    final ConsumeListener outer;

    ServerReportRunnable(ConsumeListener outer){
        this.outer= outer;
    }

    @Override
    public void run() {
        try {
                // Set before toString(), so both the posted body and any recorded failure order
                // carry pay state 0 and "success".
                outer.order.setErrorCode(0);
                outer.order.setErrorMessage("success");

                String url= ( 1== outer.order.getServerType() )?
                        "https://test-global.payserver.example/google.googleUnitl/payStatus":
                        "https://global.payserver.example/google.googleUnitl/payStatus";

                String response= HttpUtil.postForm(url,
                        outer.order.toString(),
                        30000);

                if( null!=response){
                    Log.i(outer.outer.outer.outer.tag, "server response: "+ response );

                    JSONObject jsonObject2 = new JSONObject(response);

                    if (0 == jsonObject2.getInt("status")
                            || ClientOrder.CLIENT_ORDER_DUP_ORDER_ERROR == jsonObject2.getInt("status") ) {
                        //Remove client order.
                        outer.outer.outer.outer.app.removeClientOrder(outer.order.getProductId());

                        //Remove failure order.
                        String jsonString= outer.outer.outer.outer.app.removeFailureOrder(outer.order.getProductId());

                        // The name comes from the removed failure order when one exists. It falls
                        // back to getProductTitle() when that name is missing or empty.
                        String productName= null;
                        if( null!= jsonString ) {
                            Log.i(outer.outer.outer.outer.tag, "recode order: " + jsonString);
                            ClientOrder clientOrder = new ClientOrder(jsonString);
                            productName = clientOrder.getProductName();
                        }

                        if( null== productName || productName.isEmpty() ){
                            productName= outer.order.getProductTitle();
                        }

                        // Only status 0 shows the dialog; CLIENT_ORDER_DUP_ORDER_ERROR clears the orders
                        // without one.
                        if( 0 == jsonObject2.getInt("status") ) {
                            outer.outer.outer.outer.showDialog(
                                    outer.outer.outer.outer.app.getString(R.string.add_vip_success, productName) );
                        }
                    }
                    else {
                        outer.order.setFailureType(ClientOrder.FAILURE_TYPE_SERVER);
                        outer.order.setServerStatus( jsonObject2.getInt("status"));
                        outer.order.setServerMessage( jsonObject2.getString("message") );

                        outer.outer.outer.outer.app.recordFailureOrder(
                                "KEY_SERVER_FAILURE_ORDER", outer.order );
                        Log.e(outer.outer.outer.outer.tag, "Failed to enter order: "+
                                jsonObject2.getInt("status")+", message "+ jsonObject2.getString("message") );
                    }
                }
                else{
                    //Fail to connect server.
                    outer.order.setFailureType(ClientOrder.FAILURE_TYPE_SERVER);
                    // CLIENT_ORDER_SERVER_UNKNOWN marks a null response rather than a status sent by the
                    // server.
                    outer.order.setServerStatus( ClientOrder.CLIENT_ORDER_SERVER_UNKNOWN);
                    outer.order.setServerMessage( "" );

                    outer.outer.outer.outer.app.recordFailureOrder(
                            "KEY_SERVER_FAILURE_ORDER", outer.order );
                    Log.e(outer.outer.outer.outer.tag, "Failed to enter order.");
                }
        }
        catch(Exception e){
            Log.e(outer.outer.outer.outer.tag, "feedback:",e);
            //No usable response: keep the consumed order for the next run, as when the server is not reached.
            outer.order.setFailureType(ClientOrder.FAILURE_TYPE_SERVER);
            outer.order.setServerStatus( ClientOrder.CLIENT_ORDER_SERVER_UNKNOWN);
            outer.order.setServerMessage( "" );
            outer.outer.outer.outer.app.recordFailureOrder( "KEY_SERVER_FAILURE_ORDER", outer.order );
        }

        //Wake the waiting thread.
        synchronized( outer.outer.outer.outer.waitLock ){
            // Reached after any Exception in the try block as well, so a failed report does not
            // leave the thread waiting the full 45000 ms.
            outer.outer.outer.outer.waitLock[0]= 0;
            outer.outer.outer.outer.waitLock.notify();
        }
    }
}
