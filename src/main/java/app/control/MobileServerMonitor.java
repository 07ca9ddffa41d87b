/*
 * A thread that connects to the mobile server over loopback TCP, sends a JSON handshake, and then
 * reads packets in a loop, passing each one to ControlSocketServer.handleCommand. Other threads
 * write to the same channel through sendPacket, and writeLock serializes their writes. The static
 * current field lets send() reach the running instance without holding a reference to it.
 * closeControlSocket sets exiting and closes the channel; that stops the connect retries and makes
 * the blocked read fail, which ends run().
 */
package app.control;

import android.util.Log;

import com.lornevan.tcg.root.MaApplication;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import app.command.ByteConverter;
import protocol.message.ProtocolMessage;

/**
 * Client of the mobile server (TCP 127.0.0.1:12022). It sends the product id handshake, then hands
 * the packets the server sends to ControlSocketServer.handleCommand, and carries the phone's
 * messages to it (screen state, power mode, shell commands).
 */
public class MobileServerMonitor extends Thread {
    private static final String TAG = "MobileServerMonitor";
    private static final int PORT = 12022;
    /** shell command, as to the agent: int waitMs, int length, command text; sub = socket type */
    private static final int CMD_SHELL = 133;
    /**
     * This is set when run() starts. It is cleared on exit only while it still points to this
     * monitor, so a newer monitor's reference is not wiped out by an older one that is finishing.
     */
    private static MobileServerMonitor current;

    private final MaApplication application;
    /**
     * A zero-length array used only as a lock, so that whole packets from different threads never
     * interleave on the socket.
     */
    private final byte[] writeLock = new byte[0];
    /**
     * Each method reads this field once into a local variable, so a concurrent closeControlSocket
     * that sets it to null cannot cause a NullPointerException halfway through.
     */
    private volatile SocketChannel channel;
    private volatile boolean connectedFlag;
    /**
     * When true, this stops both the connection retries and the read loop in run().
     */
    private volatile boolean exiting;

    public MobileServerMonitor(MaApplication application) {
        super("MobileServerMonitor");
        this.application = application;
    }

    public boolean isSocketConnected() {
        SocketChannel c = channel;
        return c != null && c.isConnected();
    }

    /** The handshake with the mobile server has been sent on the current connection. */
    public boolean isConnectedFlag() {
        return connectedFlag;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked IOException pass through unchanged. Callers write
        // "throw sneakyThrow(e)" so the compiler treats the call as a throw.
        throw (T) thrown;
    }

    public void sendPacket(ProtocolMessage msg) {
        SocketChannel c = channel;
        if (c == null) {
            // Callers get this unchecked exception before connecting or after closing. Write
            // failures reach them as the original IOException, also undeclared.
            throw new IllegalStateException("mobile server is not connected.");
        }
        synchronized (writeLock) {
            ByteBuffer buffer = null;
            try {
                buffer = msg.toBuffer();
                // SocketChannel.write may write only part of the buffer, so the loop repeats until
                // the buffer is empty.
                while (buffer.hasRemaining()) {
                    c.write(buffer);
                }
            } catch (IOException e) {
                throw sneakyThrow(e);
            } finally {
                // This runs even when the write fails, so the buffer goes back to the message. The
                // buffer is still null if toBuffer itself threw.
                msg.recycleBuffer(buffer);
            }
        }
    }

    /** Sends text as the framed, URL-encoded payload the control channel uses. */
    public void sendMessage(int command, int subCmd, String text) {
        try {
            // The payload is a 4-byte length followed by the URL-encoded text; for example, "a b"
            // becomes "a+b", sent as the length 3 and then those three bytes.
            byte[] utf8Text = URLEncoder.encode(text, "UTF-8").getBytes();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(ByteConverter.intToBytes(utf8Text.length));
            baos.write(utf8Text);
            sendPacket(new ProtocolMessage(command, subCmd, baos.toByteArray()));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** Screen on (1058) / off (1060), as sent to the PC. */
    public void setInteractive(boolean interactive) {
        sendPacket(new ProtocolMessage(interactive ? 1058 : 1060, 0, null));
    }

    public void sendCommand(int socketType, boolean backTrace, long waitTime, String command) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        byte[] text = command.getBytes("UTF-8");
        // The wait time is cast from long to int. DataOutputStream writes each int as four
        // big-endian bytes.
        out.writeInt((int) waitTime);
        out.writeInt(text.length);
        out.write(text);
        out.flush();
        sendPacket(new ProtocolMessage(CMD_SHELL, socketType, baos.toByteArray()));
        if (backTrace) {
            Log.i(TAG, "shell command sent: " + command + ", wait " + waitTime);
        }
    }

    /** Sends text (1000) to the mobile server of the running monitor, off the caller's thread. */
    public static void send(final String text) {
        // This reads the static field once, so the check and the send use the same monitor even if
        // current changes in between.
        final MobileServerMonitor monitor = current;
        if (monitor == null || !monitor.isSocketConnected()) {
            Log.w(TAG, "mobile server not connected, drop: " + text);
            return;
        }
        // Each call starts its own thread so the caller never blocks on the socket. Calls made
        // close together have no fixed order on the wire.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    monitor.sendPacket(new ProtocolMessage(1000, 0, text.getBytes("UTF-8")));
                } catch (Exception e) {
                    Log.e(TAG, "send " + text, e);
                }
            }
        }).start();
    }

    public void closeControlSocket() throws IOException {
        // Exiting is set before the channel is closed so that run() sees it as soon as the blocked
        // read fails and does not treat the close as something else.
        exiting = true;
        connectedFlag = false;
        SocketChannel c = channel;
        channel = null;
        if (c != null) {
            c.close();
        }
    }

    @Override
    public void run() {
        Log.i(TAG, "run.");
        current = this;
        SocketChannel c = null;
        // This makes up to 40 attempts with a 50 ms sleep after each failure, about 2 s in all. An
        // interrupt ends the retries with c still null.
        for (int i = 0; i < 40 && !exiting; i++) {
            try {
                c = SocketChannel.open(new InetSocketAddress("127.0.0.1", PORT));
                break;
            } catch (IOException e) {
                c = null;
            }
            try {
                sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (c == null) {
            Log.e(TAG, "failed connect server port(" + PORT + ")");
            return;
        }
        // The channel is published before the handshake because sendMessage reaches it through
        // sendPacket.
        channel = c;
        try {
            JSONObject json = new JSONObject();
            json.put("product_id", 17);
            // The handshake is command 0 carrying {"product_id":17}. connectedFlag becomes true
            // only if this send succeeds, but the read loop starts either way.
            sendMessage(0, 0, json.toString());
            connectedFlag = true;
        } catch (Exception e) {
            Log.e(TAG, "write product id:", e);
        }

        ControlSocketServer controller = ControlSocketServer.getInstance(application);
        // The loop ends when exiting is set, when closeControlSocket nulls the channel, or when a
        // read fails or reaches the end of the stream.
        while (!exiting && channel != null && channel.isConnected()) {
            ProtocolMessage msg;
            try {
                msg = PacketReader.readPacket(TAG, c);
            } catch (Exception e) {
                Log.i(TAG, "read msg:", e);
                break;
            }
            try {
                // A failure while handling one packet is logged and the loop continues, so one bad
                // packet does not drop the connection.
                controller.handleCommand(null, msg);
            } catch (Exception e) {
                Log.i(TAG, "handle msg(" + msg + "):", e);
            }
        }
        connectedFlag = false;
        channel = null;
        try {
            c.close();
        } catch (IOException ignored) {
        }
        if (current == this) {
            current = null;
        }
        Log.i(TAG, "exit.");
    }
}
