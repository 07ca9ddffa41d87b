/*
 * A singleton with one worker thread that takes messages from a bounded queue and passes each one
 * to the current sink in arrival order. enqueue never blocks: once 200 messages are waiting, new
 * ones are dropped. start() builds a fresh queue and a fresh worker. stop() interrupts the worker
 * and discards whatever is still queued. setSink can swap the handler at any time, and the worker
 * reads it again for each message.
 */
package app.control;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import protocol.message.ProtocolMessage;
import protocol.message.MessageHandler;

/**
 * Hands the mouse / hot-key packets (1077, 1079, 1155, 1157, 1159) in order to the overlay's sink,
 * on its own thread. Packets arriving while there is no sink are dropped.
 */
public class MouseLocationChannel {
    private static final String TAG = "MouseLocationChannel";
    private static final int CAPACITY = 200;
    private static MouseLocationChannel instance;

    private LinkedBlockingQueue<ProtocolMessage> queue;
    private Thread worker;
    private volatile MessageHandler sink;

    private MouseLocationChannel() {
    }

    public static synchronized MouseLocationChannel getInstance(Context context) {
        if (instance == null) {
            instance = new MouseLocationChannel();
        }
        return instance;
    }

    public void setSink(MessageHandler sink) {
        this.sink = sink;
    }

    /** Starts the channel if it isn't running. */
    public synchronized void start() {
        // This makes start() idempotent: while a worker is alive, a second call leaves both the
        // queue and the thread as they are.
        if (worker != null && worker.isAlive()) {
            return;
        }
        // The worker uses this local reference, so a worker from before a stop and restart keeps
        // draining only its own queue.
        final LinkedBlockingQueue<ProtocolMessage> q = new LinkedBlockingQueue<>(CAPACITY);
        queue = q;
        worker = new Thread("MouseLocationChannel") {
            @Override
            public void run() {
                Log.i(TAG, "run.");
                while (!isInterrupted()) {
                    ProtocolMessage msg;
                    try {
                        msg = q.take();
                    } catch (InterruptedException e) {
                        // An interrupt from stop() while the worker is waiting in take() ends the
                        // thread.
                        break;
                    }
                    // The sink is read once per message. A message taken while there is no sink is
                    // discarded, not kept for later.
                    MessageHandler handler = sink;
                    if (handler == null) {
                        continue;
                    }
                    try {
                        handler.handle(msg);
                    } catch (Exception e) {
                        Log.e(TAG, "handle " + msg, e);
                    }
                }
                Log.i(TAG, "exit.");
            }
        };
        worker.start();
    }

    /** Throws NullPointerException once the channel is stopped. */
    public void enqueue(ProtocolMessage msg) {
        // offer returns false instead of waiting when the queue is full, so the producer never
        // stalls.
        if (!queue.offer(msg)) {
            Log.w(TAG, "queue full, drop " + msg.getCommand());
        }
    }

    public synchronized void stop() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        if (queue != null) {
            // Messages still in the queue are discarded and never reach the sink.
            queue.clear();
            queue = null;
        }
    }
}
