/*
 * Posts one form body to a url on a daemon thread and hands the body and response to a callback.
 * It also owns the static ReentrantLock that AbnormalOrderThread holds for its whole run and
 * checks with isLocked before starting.
 */
package app.billing;

import android.util.Log;

import app.util.HttpUtil;

import java.util.concurrent.locks.ReentrantLock;

import app.listener.OrderCallback;
import app.listener.PaymentListener;

public class ConnectServerThread extends Thread {
    final private String tag= "ThreadConnectTCGServer";
    private String url;
    private String body;
    private PaymentListener resultCallback;
    private OrderCallback fallbackCallback;
    private static ReentrantLock LOCK= new ReentrantLock();

    public ConnectServerThread(String url, String jsonString){
        this.url= url;
        body= jsonString;
        setDaemon(true);
    }

    public static ReentrantLock getLock(){
       return LOCK;
    }

    public static boolean isLocked(){
        return LOCK.isLocked();
    }

    public void executeWithCallback(PaymentListener callback) {
        this.resultCallback= callback;
        start();
    }

    @Override
    public void run() {
        Log.i(tag,"parameter: "+ body);

        String result= null;

        // At most two tries; a post that returns, even with null, ends the loop, and result stays
        // null only when both tries throw.
        for(int i= 0; i< 2; i++){
            try {
                result= HttpUtil.postForm(url, body, 30000);
                break;
            }
            catch(Exception e){
                Log.e(tag,"httpsPost:", e);
            }
        }

        // executeWithCallback sets resultCallback before start, so it takes precedence over
        // fallbackCallback.
        if( null!= resultCallback ){
            resultCallback.addOrderResult(body, result);
        }
        else if( null!= fallbackCallback ){
            fallbackCallback.addErrorMessageResult(body, result);
        }

        Log.i(tag,"exit");
    }
}
