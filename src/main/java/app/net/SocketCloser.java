package app.net;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;

/**
 * Closes a client socket: shuts down both directions so the peer sees the end of stream, then closes it.
 */
public class SocketCloser {
    private static final String TAG = "SocketCloser";
    private final Socket socket;

    public SocketCloser(Socket socket) {
        this.socket = socket;
    }

    public void close() {
        try {
            if (!socket.isClosed()) {
                socket.shutdownInput();
                socket.shutdownOutput();
            }
        } catch (IOException e) {
            Log.w(TAG, "shutdown: " + e);
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close", e);
        }
    }
}
