package app.control;

import android.util.Log;

import app.projection.ProjectionServerConnection;

import protocol.message.ProtocolMessage;

/**
 * Polls the data_1 shared-memory region every 20 ms, parses each frame with PacketReader and
 * passes the resulting ProtocolMessage to the listener if one is set.
 */
public class TransmitScreenDataThread extends Thread {
    private final String tag = "TransmitScreenDataMsg";
    private boolean stopped = false;
    private ProjectionServerConnection listener;

    public TransmitScreenDataThread(ProjectionServerConnection listener) {
        this.listener = listener;
    }

    public void requestExit() {
        Log.i(tag, "exit()");
        stopped = true;
        interrupt();
    }

    @Override
    public void run() {
        Log.i(tag, "run.");
        // Adds 20 per empty poll and resets on data, so the idle message is logged after 121 empty
        // polls in a row (2420 > 2400).
        int errorTimes = 0;
        while (!stopped) {
            try {
                byte[] data = SharedMemoryBuffer.getInstance().readData1Message();
                if (data != null) {
                    // Parse or handler failures are caught here so that one bad frame does not
                    // stop polling.
                    try {
                        ProtocolMessage message = PacketReader.parsePacket(tag, data);
                        if (listener != null) {
                            listener.handleProtocolMessage(message);
                        }
                    } catch (Exception e) {
                        Log.e(tag, "handleMsg:", e);
                    }
                    errorTimes = 0;
                } else {
                    errorTimes += 20;
                    if (errorTimes > 2400) {
                        Log.i(tag, "*read Data 1 null. errorTimes " + errorTimes + ".");
                        errorTimes = 0;
                    }
                }
                sleep(20);
            } catch (Exception e) {
                // Any other exception, including the interrupt that requestExit sends during
                // sleep, ends the thread.
                Log.e(tag, "", e);
                break;
            }
        }
        Log.i(tag, "exit.");
    }
}
