/*
 * Runs a TCP server on port 12027 that answers a device identity query. The outer thread accepts
 * connections in a blocking loop and hands each socket to a new ClientReadThread. Each client
 * thread reads frames made of an 8-byte header (command int, payload length int) followed by the
 * payload. For command 0x0001 it replies with command 0x0002, whose payload is a JSON object
 * holding serial_number and imei from DeviceInfoUtil. A read error or end of stream closes that
 * connection, while shutdown stops the accept loop.
 */
package app.control;

import android.util.Log;

import app.command.ByteBufferPool;
import app.command.ByteConverter;

import app.service.NetworkConfig;

import app.util.DeviceInfoUtil;

import com.lornevan.tcg.root.MaApplication;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class TcpServerThread extends Thread {
    /**
     * These are compile-time constants, which is what lets them serve as case labels in
     * ClientReadThread.run.
     */
    private final int cmdSerialNumberRequest = 0x0001;
    private final int cmdSerialNumberResponse = 0x0002;

    private boolean stopped = false;
    private ServerSocketChannel serverChannel;

    private MaApplication app;
    /**
     * Monitor guarding serverChannel while closeServerChannel closes it.
     */
    final private byte[] lock = new byte[] { 0 };

    public TcpServerThread(MaApplication app) {
        this.app = app;
    }

    /**
     * The field is nulled in finally, so a second call finds nothing to close even if the first
     * close failed.
     */
    private void closeServerChannel() {
        synchronized (lock) {
            if (serverChannel != null) {
                try {
                    serverChannel.close();
                    Log.i("Thread_TCP_12027_Server", "close serverSocketChannel.");
                } catch (IOException e) {
                    Log.e("Thread_TCP_12027_Server", "close serverSocketChannel:", e);
                } finally {
                    serverChannel = null;
                }
            }
        }
    }

    /**
     * Setting stopped covers a loop that is between accepts. Closing the channel makes a pending
     * accept throw, and run catches that before logging its exit.
     */
    public void shutdown() {
        Log.i("Thread_TCP_12027_Server", "exit()");
        stopped = true;
        closeServerChannel();
        interrupt();
    }

    @Override
    public void run() {
        Log.i("Thread_TCP_12027_Server", "run");
        try {
            serverChannel = ServerSocketChannel.open();
            // InetSocketAddress with only a port binds every local interface. A failed bind is
            // logged, and run ends without accepting.
            serverChannel.socket().bind(new InetSocketAddress(12027));
            SocketChannel socketChannel;
            while (!stopped) {
                // accept blocks, so stopped is checked only between connections. Client threads
                // are started and not kept, so shutdown does not reach them.
                socketChannel = serverChannel.accept();
                Log.i("Thread_TCP_12027_Server", "new socket: " + socketChannel + ".");
                ClientReadThread r = new ClientReadThread(socketChannel);
                r.start();
            }
        } catch (Exception e) {
            Log.e("Thread_TCP_12027_Server", "", e);
        }
        Log.i("Thread_TCP_12027_Server", "run out");
    }

    /**
     * payload stays null when the header gives a length of zero or less.
     */
    private class Request {
        int command;
        String payload;
    }

    class ClientReadThread extends Thread {
        /**
         * The header is two ints: the command, then the payload length.
         */
        int headerLength = 8; // int, int
        private boolean stopped;
        private final byte[] writeLock = { 0 };
        private SocketChannel channel;

        public ClientReadThread(SocketChannel channel) {
            this.channel = channel;
        }

        /**
         * Reads an entire message from the channel.
         *
         * @return The request to process.
         */
        private Request readMessage(SocketChannel socketChannel) throws IOException {
            // A pooled buffer is used for the header, with its limit set to the header size so the
            // read takes exactly 8 bytes and leaves the payload in the socket.
            ByteBuffer byteBuffer = ByteBufferPool.getInstance().obtain();
            Request r;
            int length;
            try {
                byteBuffer.limit(headerLength);
                int count = 0;
                while (count < headerLength) {
                    int c = socketChannel.read(byteBuffer);
                    count += c;
                    // read returns -1 at end of stream; on an empty header this drives count to -1
                    // and raises EOFException.
                    if (count < 0) {
                        throw new EOFException("Header length less than zero.");
                    }
                }
                byteBuffer.flip();
                r = new Request();
                r.command = byteBuffer.getInt();
                // Decode the length of data
                length = byteBuffer.getInt();
            } finally {
                // The buffer goes back to the pool before the length checks, because command and
                // length have already been copied out of it.
                ByteBufferPool.getInstance().release(byteBuffer);
            }
            // Lengths above 10240 bytes end the connection with an IOException and the body is not
            // read.
            if (length > 1024 * 10) {
                throw new IOException("Data length is too large: " + length);
            }
            if (length > 0) {
                // Read data
                if (length <= 1024) {
                    // Bodies up to 1024 bytes are read into one pooled buffer limited to exactly
                    // that many bytes. This needs a pooled capacity of at least 1024, because
                    // limit cannot exceed capacity.
                    byteBuffer = ByteBufferPool.getInstance().obtain();
                    try {
                        byteBuffer.limit(length);
                        int count = 0;
                        while (count < length) {
                            int c = socketChannel.read(byteBuffer);
                            count += c;
                            if (count < 0) {
                                throw new EOFException("Read data length of less than zero.");
                            }
                        }
                        byteBuffer.flip();
                        byte[] payloadBytes = new byte[byteBuffer.remaining()];
                        byteBuffer.get(payloadBytes);
                        // Decoded with the platform default charset, while sendResponse encodes
                        // with UTF-8.
                        r.payload = new String(payloadBytes);
                    } finally {
                        ByteBufferPool.getInstance().release(byteBuffer);
                    }
                } else {
                    Log.w("Thread_TCP_12027_Server", "## Data is too large: " + length);
                    ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
                    byteBuffer = ByteBufferPool.getInstance().obtain();
                    try {
                        int count = 0;
                        while (count < length) {
                            byteBuffer.clear();
                            // Each pass clears the buffer and limits it to the smaller of its
                            // capacity and the bytes still missing, so the last read never takes
                            // bytes of the next frame. With a 4096-byte buffer, a length of 5000
                            // is read as 4096 bytes, then 904.
                            byteBuffer.limit(Math.min(byteBuffer.capacity(), length - count));
                            int c = socketChannel.read(byteBuffer);
                            // Unlike the header loop, end of stream is checked on each read result
                            // before it is added to count.
                            if (c < 0) {
                                throw new EOFException("Read data length of less than zero.");
                            }
                            count += c;
                            byteBuffer.flip();
                            byte[] chunk = new byte[byteBuffer.remaining()];
                            byteBuffer.get(chunk);
                            payloadStream.write(chunk, 0, chunk.length);
                        }
                    } finally {
                        ByteBufferPool.getInstance().release(byteBuffer);
                    }
                    r.payload = new String(payloadStream.toByteArray());
                }
            }

            return r;
        }

        /**
         * Writes until the buffer is drained and returns the byte count, under writeLock so
         * concurrent replies cannot interleave. A zero-byte write means the socket can take
         * nothing now, so the thread waits up to timeout milliseconds for writability. failures
         * counts timeouts in a row, and any progress resets it. Trace: timeouts at attempts 1 and
         * 2 are recorded, and a third consecutive timeout throws.
         */
        private int writeBuffer(SocketChannel socketChannel, ByteBuffer buffer, long timeout) throws IOException {

            synchronized (writeLock) {
                SelectionKey selectionKey = null;
                Selector selector = null;
                int failures = 0;
                int count = 0;
                try {
                    while (buffer.hasRemaining()) {
                        int c = socketChannel.write(buffer);
                        int attempts = failures + 1;
                        if (c < 0) {
                            throw new EOFException();
                        }
                        count += c;
                        if (c == 0) {
                            if (selector == null) {
                                selector = Selector.open();
                            }

                            selectionKey = socketChannel.register(selector, SelectionKey.OP_WRITE);
                            if (selector.select(timeout) == 0) {
                                if (attempts > 2) {
                                    throw new IOException("Client disconnected");
                                }
                                failures = attempts;
                            }
                        } else {
                            failures = 0;
                        }
                    }

                    return count;
                } finally {
                    // Cancelling the key and then calling selectNow flushes the cancelled
                    // registration before the selector closes.
                    if (selectionKey != null) {
                        selectionKey.cancel();
                    }

                    if (selector != null) {
                        selector.selectNow();
                        selector.close();
                    }
                }
            }
        }

        /**
         * Synchronized and repeatable: stopped ends the run loop, and the nulled channel makes a
         * second call do nothing.
         */
        public synchronized void close() {
            stopped = true;
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    channel = null;
                }
            }
        }

        /**
         * Frames the reply like a request: command, the UTF-8 byte length of the payload, then the
         * bytes, so "é" counts as 2. The pooled buffer is returned even when the write fails, and
         * write errors propagate to the caller.
         */
        public void sendResponse(int command, String payload) throws IOException {
            // Send MSG back
            ByteBuffer byteBuffer = null;
            byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(ByteConverter.intToBytes(command));
            stream.write(ByteConverter.intToBytes(payloadBytes.length));
            stream.write(payloadBytes);
            try {
                byteBuffer = ByteBufferPool.getInstance().wrapBytes(stream.toByteArray());
                writeBuffer(channel, byteBuffer, 1000);
            } finally {
                ByteBufferPool.getInstance().release(byteBuffer);
            }
        }

        @Override
        public void run() {

            try {
                // An exception from readMessage, such as end of stream or an oversized length,
                // leaves this loop and closes the connection.
                while (!stopped && !isInterrupted()) {
                    Request request = readMessage(channel);
                    if (NetworkConfig.running) {
                        Log.i("Thread_TCP_12027_Server", "command " + request.command);
                    }

                    switch (request.command) {
                        case cmdSerialNumberRequest:
                            // Errors while building or sending the reply are caught here, so one
                            // failed request does not end the connection.
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("serial_number", DeviceInfoUtil.getAdbSerialNumber(app));
                                jsonObject.put("imei", DeviceInfoUtil.getSerialNumber(app));
                                if (NetworkConfig.running) {
                                    Log.i("Thread_TCP_12027_Server", jsonObject.toString());
                                }
                                // Send MSG back
                                sendResponse(cmdSerialNumberResponse, jsonObject.toString());
                            } catch (Exception e) {
                                Log.e("Thread_TCP_12027_Server", "PROTOCOL_DEVICE_SERIAL_NUMBER_REQUEST:", e);
                            }
                            break;
                        // Unknown commands are logged and get no reply, and the connection stays
                        // open.
                        default:
                            Log.e("Thread_TCP_12027_Server", "###unknown command " + request.command);
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e("Thread_TCP_12027_Server", "read thread", e);
            }

            close();
            Log.i("Thread_TCP_12027_Server", "ReadThread exit.");
        }
    }
}
