/*
 * Sends PurchaseOrder step records to a server one at a time from a single background thread.
 * enqueueStep creates and starts that thread on demand and puts each record in its queue; run
 * takes records in order and posts each, and stopThread interrupts it and drops what is still
 * queued.
 */
package app.billing;

import android.util.Log;

import app.util.HttpUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import app.order.PurchaseOrder;

/**
 * This class send PurchasedOrder object to server in background.
 */
public class StepSendThread extends Thread {
    final private String tag= "ThreadSendStep";
    private BlockingQueue queue;
    String url;
    private boolean stopped= false;
    private static StepSendThread instance;
    private static byte[] LOCK= { 0 };

    public static void enqueueStep(PurchaseOrder purchaseOrder, String url){
        synchronized (LOCK){
            // A missing, dead or interrupted instance is replaced; url is fixed when the thread is
            // made, so later calls with another url still post to the first one while it lives.
            if( null== instance || instance.isInterrupted() || !instance.isAlive() ) {
                instance= new StepSendThread(url);

                // The queue is set before start, so run never sees null; capacity is 50.
                instance.queue= new ArrayBlockingQueue<PurchaseOrder>(50);

                try{
                    instance.start();
                }catch(Exception e){
                    Log.e(instance.tag, "start:", e);
                }
            }

            try{
                // offer does not block: with 50 records waiting it returns false and the record is
                // dropped.
                instance.queue.offer(purchaseOrder);
            }catch(Exception e){
                Log.e(instance.tag, "add queue:", e);
            }
        }
    }

    public static void stopThread(){
        synchronized (LOCK)
        {
            try{
                if( null!= instance ) {
                    instance.setStopped(true);
                    instance.interrupt();
                    instance.queue.clear();
                    instance= null;
                }
            }
            catch(Exception e){
                Log.e("","exit step thread:", e);
            }
        }
    }

    public StepSendThread(String url){
        this.url= url;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    @Override
    public void run() {
       // take blocks until a record arrives; a failed post is logged and the loop moves to the
       // next record.
       while( !isStopped() && null!= queue ){
           try{
               PurchaseOrder purchaseOrder= (PurchaseOrder)queue.take();
               HttpUtil.postForm(url, purchaseOrder.toString(), 30000);
           }
           catch(Exception e){
               Log.e(tag, "",e);
               // Interruption from stopThread ends the loop at once.
               if( e instanceof InterruptedException ){
                   break;
               }
           }
       }

       Log.i(tag,"exit");
    }
}
