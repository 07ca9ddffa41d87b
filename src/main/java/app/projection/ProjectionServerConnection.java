/*
 * Runs a TCP server that streams this device's screen to one connected client at a time, using
 * either an H.264/H.265 sender or a JPG sender. SocketServerThread accepts a connection and checks
 * a 20-byte handshake. It then hands the socket to a ClientSocketThread, which starts streaming
 * once a MediaProjection token exists and then reads framed commands until the socket fails. A
 * remote transport can take the place of the local socket through setRemoteConnected and
 * handleProtocolMessage. The orientation poller and the configuration receiver forward rotation
 * changes to whichever sender is active. The stop paths release the senders, stop the token and
 * reset the encode type to 0.
 */
package app.projection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import app.control.ControlSocketServer;
import app.util.DeviceInfoUtil;

import com.lornevan.tcg.root.MaApplication;
import com.lornevan.tcg.service.ServiceProjection;

import protocol.message.ProtocolMessage;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Process-wide singleton holding the projection token, the sockets and the listener threads; the
 * accept thread, the client thread, the orientation thread and the main-looper handler all read
 * and write its fields.
 */
public class ProjectionServerConnection {
    private MaApplication application;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private Intent projectionIntent;
    private int resultCode;
    private int requestCode;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    static private ProjectionServerConnection instance = null;
    MediaProjection.Callback projectionCallback;
    VirtualDisplay virtualDisplay;
    private OrientationThread orientationThread;
    private ConfigurationReceiver configReceiver;
    private ServerSocket serverSocket = null;
    private SocketServerThread socketServerThread;
    private Socket tmpClientSocket;
    private Socket clientSocket = null;
    private ClientSocketThread clientThread;
    /**
     * Written by the accept thread after a successful handshake and read by the main-looper
     * handler one second after each accept; a false value at that point closes the pending socket.
     */
    boolean verificationPass = false;
    /**
     * When true, isClientConnected and switchEncodeType treat the session as connected even with
     * no local client socket.
     */
    boolean remoteConnected = false;
    private boolean unusedFlag = false;
    /**
     * Static lock shared by closeTmpClientSocket, the handshake's final check and the handler's
     * timeout check, so that closing the pending socket and marking it verified cannot interleave.
     */
    private static byte[] socketLock = { 0 };
    /**
     * Encode type 3 selects ProjectionJpg, while types 1 and 2 both select H264ScreenSender;
     * command ids 116, 117 and 288 are compared with the first four payload bytes of incoming
     * packets.
     */
    private final int encodeTypeJpg = 3;
    private final int CMD_HANDSHAKE = 116;
    private final int CMD_OPTION_REQUEST = 117;
    private final int CMD_KEYFRAME_REQUEST = 288;
    final byte[] stopLock = { 0 };
    /**
     * Last rotation value seen by checkScreenOrientation, so that only a change triggers a message
     * to the sender.
     */
    public int lastOrientation = 0;

    private byte[] threadLock = { 0 };
    private boolean projectionEnabled = false;
    private boolean readyFlag = false;
    /**
     * 0 means no projection; setProjectionEnabled(false, 0) puts it back to 0 on every disconnect
     * path.
     */
    private int mEncodeType = 0;
    private byte[] switchLock = { 0 };
    private final byte[] orientationLock = { 0 };
    final byte[] callbackLock = { 0 };

    /**
     * Runs on the main looper so that the toast for message 1 can be shown from the background
     * accept thread; message 3 is the one-second handshake timeout.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by initServerSocket when binding port 12003 fails.
                case 1:
                    if (application != null) {
                        Toast.makeText(application, "bind server of Projection failed!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Log.e("ProjectionServerConnection", " activity is null!");
                    return;
                case 3:
                    // Checked under socketLock, where the handshake marks the connection as passed.
                    synchronized (socketLock) {
                        Log.i("ProjectionServerConnection", "check verificationPass status: " + verificationPass);
                        if (!verificationPass) {
                            Log.e("ProjectionServerConnection", "illegal connection request and close it.");
                            closeTmpClientSocket();
                            return;
                        }
                    }
                    return;
            }
        }
    };

    /**
     * Daemon thread that polls the rotation every 3 seconds; together with ConfigurationReceiver
     * it is the second source of orientation updates.
     */
    private class OrientationThread extends Thread {
        private boolean stopped = false;

        OrientationThread(String name) {
            setName(name);
            setDaemon(true);
        }

        /**
         * The interrupt wakes the 3-second sleep at once, and the loop then exits through the
         * InterruptedException branch.
         */
        void requestStop() {
            this.stopped = true;
            interrupt();
        }

        boolean isStopped() {
            return this.stopped;
        }

        public void run() {
            Log.i("ProjectionServerConnection", "Run thread of listening screen orientation change.");
            // The loop also ends when application becomes null, because checkScreenOrientation
            // needs a context.
            while (!isStopped() && application != null) {
                checkScreenOrientation();

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // Set on every exit path, so startListeners sees a stopped thread and creates a fresh
            // one next time.
            this.stopped = true;
            Log.w("ProjectionServerConnection", "Thread of listen screen orientation change exit.");
        }
    }

    /**
     * Called from both the poller and the broadcast receiver, so orientationLock serialises the
     * compare-and-update of lastOrientation. A changed rotation is sent as message what=1 with
     * arg1 set to the new value, and only while a client is connected. Types 1 and 2 go to
     * H264ScreenSender and type 3 to ProjectionJpg; any other type sends nothing.
     */
    private void checkScreenOrientation() {
        int currentOrientation ;
        synchronized (orientationLock) {
            // On TIRAMISU and later the rotation is read through the static appContext rather than
            // through the stored application.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                currentOrientation = MaApplication.getRotation(MaApplication.appContext);
            }else{
                currentOrientation = MaApplication.getRotation(application.getApplicationContext());
            }
            if (currentOrientation != lastOrientation) {
                if ((clientSocket != null && clientSocket.isConnected()) || isRemoteConnected()) {
                    if (mEncodeType == 1 || mEncodeType == 2) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = currentOrientation;
                        H264ScreenSender.getInstance(application).sendHandlerMessage(msg);
                    } else if (mEncodeType == encodeTypeJpg) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = currentOrientation;
                        ProjectionJpg.getInstance(application).sendHandlerMessage(msg);
                    }
                }
            }
            // Updated even when no client is connected, so a rotation made while disconnected is
            // not reported later as a change.
            lastOrientation = currentOrientation;
        }
    }

    private ProjectionServerConnection() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; any non-null argument
     * replaces the stored application, and null keeps the previous one.
     */
    public static synchronized ProjectionServerConnection getInstance(MaApplication m) {
        if (instance == null) {
            instance = new ProjectionServerConnection();
        }
        if (m != null)
            instance.setApplication(m);
        return instance;
    }

    /**
     * Type 2 only changes the log text ("265"); types 1 and 2 follow the same path through
     * H264ScreenSender.
     */
    private void startH264Projection(Socket clientSocket) {
        int type = getEncodeType();
        Log.i("ProjectionServerConnection", new StringBuilder().append("start projection with ").append((type == 2) ? "265" : "264").append("type.").toString());

        H264ScreenSender projectionH264 = H264ScreenSender.getInstance(application);
        try {
            // The socket is attached first. If attaching it throws, the sender's socket is reset
            // to null and the method returns before any capture state is configured.
            projectionH264.setSocketClient(clientSocket);
        } catch (IOException e) {
            Log.e("ProjectionServerConnection", "ProjectionH264 set socket:", e);
            try {
                projectionH264.setSocketClient(null);
            } catch (IOException ignored) {
            }
            return;
        }
        // The sender receives this session, then the manager and the token, then the stored
        // request code, result code and intent, and only then is capture started.
        projectionH264.setProjectionSession(this);
        projectionH264.initData(true);

        projectionH264.setProjectionManager(projectionManager);
        projectionH264.setMediaProjection(mediaProjection);

        projectionH264.onActivityResult(getRequestCode(), getResultCode(), getProjectionIntent());
        projectionH264.startScreenCapture();
    }

    /**
     * Mirrors startH264Projection for ProjectionJpg: the socket is attached first, and a failure
     * resets it to null and returns without starting.
     */
    private void startJpgProjection(Socket clientSocket) {
        Log.i("ProjectionServerConnection", "start projection with JPG type.");
        ProjectionJpg projectionJpg = ProjectionJpg.getInstance(application);
        try {
            projectionJpg.setSocket(clientSocket);
        } catch (IOException e) {
            Log.w("ProjectionServerConnection", "ProjectionJPG set socket:", e);
            try {
                projectionJpg.setSocket(null);
            } catch (IOException ignored) {
            }
            return;
        }
        projectionJpg.setConnection(this);
        projectionJpg.setProjectionManager(projectionManager);
        projectionJpg.setProjection(mediaProjection);
        projectionJpg.initData();
        projectionJpg.onActivityResult(getRequestCode(), getResultCode(), getProjectionIntent());
        projectionJpg.startProjection();
    }

    /**
     * Serialised by switchLock, because the client thread, onActivityResult, startProjection and
     * handleProtocolMessage can all call it. It stops the sender of the other family and starts
     * the requested one only if that sender reports released, so a repeated call for the running
     * type only logs. Callers pass mEncodeType, so the stored type decides which sender runs.
     */
    public void switchEncodeType(int encodeType) {
        synchronized (this.switchLock) {
            Log.i("ProjectionServerConnection", String.valueOf(new StringBuilder().append("ready switch projection encode type to ").append(encodeType).append(", mIntent[").append(this.projectionIntent).append("], socketClient[").append(this.clientSocket).append("], isRemoteProjectionConnected ").append(isRemoteConnected()).append(".")));
            // Read as: no permission intent, or neither a local socket nor a remote connection.
            // Either case returns without touching the senders or the listeners.
            if (this.projectionIntent == null || clientSocket == null && !isRemoteConnected()) {
                return;
            }
            // The H.264 sender is released before the JPG one starts, so the two never run at the
            // same time.
            if (encodeType == encodeTypeJpg) {
                if (!H264ScreenSender.getInstance(this.application).isReleased())
                    H264ScreenSender.getInstance(this.application).release(true);
                if (ProjectionJpg.getInstance(this.application).isReleased()) {
                    startJpgProjection(clientSocket);
                } else {
                    Log.i("ProjectionServerConnection", String.valueOf(new StringBuilder().append("Projection of encode type ").append(encodeType).append(" is running.")));
                }
            } else {
                // releaseResourcesWait(true) is called before starting H.264, which is the
                // counterpart of the release on the JPG branch.
                if (!ProjectionJpg.getInstance(this.application).isReleased())
                    ProjectionJpg.getInstance(this.application).releaseResourcesWait(true);
                if (H264ScreenSender.getInstance(this.application).isReleased()) {
                    startH264Projection(clientSocket);
                } else {
                    Log.i("ProjectionServerConnection", String.valueOf(new StringBuilder().append("Projection of encode type ").append(encodeType).append(" is running.")));
                }
            }

            // Runs after every successful pass, including the "already running" case;
            // startListeners itself skips work that is already in place.
            startListeners();
            Log.i("ProjectionServerConnection", String.valueOf(new StringBuilder().append("switch projection encode type to ").append(encodeType).append(", mIntent[").append(this.projectionIntent).append("] completed.")));
        }
    }

    /**
     * Under threadLock it starts a new orientation thread only if none is alive and running, and
     * registers the configuration receiver once. A registration failure is logged and leaves
     * configReceiver set, so no retry is made later.
     */
    private void startListeners() {
        synchronized (this.threadLock) {
            // A finished or stopped thread cannot be restarted, so a new Thread object is created
            // in its place.
            if (this.orientationThread == null || !this.orientationThread.isAlive() || this.orientationThread.isStopped()) {
                this.orientationThread = new OrientationThread("screen_orientation_listen");
                this.orientationThread.start();
            }

            // From API O onward, registerReceiver is called with the RECEIVER_EXPORTED flag; older
            // releases use the two-argument overload.
            if (this.application != null && this.configReceiver == null)
                try {
                    this.configReceiver = new ConfigurationReceiver();
                    IntentFilter intentFilter = new IntentFilter("android.intent.action.CONFIGURATION_CHANGED");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        application.getApplicationContext().registerReceiver(configReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                    } else {
                        application.getApplicationContext().registerReceiver(configReceiver, intentFilter);
                    }
                } catch (Exception e) {
                    Log.e("ProjectionServerConnection", "register myBroadcastReceiver:", e);
                }
        }
    }

    /**
     * Returns true only when SDK_INT is above 28, the upper-cased manufacturer string contains the
     * tested token, and DeviceInfoUtil.isHarmonyOs() is false; startServer uses it to decide
     * whether to skip starting the server.
     */
    public static boolean isHuaweiRestricted() {
        String manufacturer = ("" + Build.MANUFACTURER).toUpperCase();

        if (Build.MANUFACTURER == null) {
            manufacturer = "NUll_MANUFACTURE";
        }

        return Build.VERSION.SDK_INT > 28
                && manufacturer.contains("HUAWEI")
                && DeviceInfoUtil.isHarmonyOs() == false;
    }

    public void startServer() {
        Log.i("ProjectionServerConnection", "start accepting connection");
        // When the device check is true and both ports 12022 and 12003 are already taken, only a
        // log line is written and no accept thread starts; otherwise at most one live accept
        // thread is kept.
        if (isHuaweiRestricted() && !ControlSocketServer.isPortAvailable(12022)
                && !ControlSocketServer.isPortAvailable(12003)) {
            String msg = "share file model";
            Log.i("ProjectionServerConnection", msg);
        } else if (this.socketServerThread == null || !this.socketServerThread.isAlive() || this.socketServerThread.isStopped()) {
            this.socketServerThread = new SocketServerThread("projection_socket_server");
            this.socketServerThread.start();
        } else {
            String msg = "Projection socket server thread has run.";
            Log.i("ProjectionServerConnection", msg);
        }
        Log.i("ProjectionServerConnection", "start accepting connection completed.");
    }

    /**
     * Called at the start of SocketServerThread.run. It returns false only when binding fails, in
     * which case the accept loop never runs.
     */
    private boolean initServerSocket() {
        try {
            // A fresh bind on 12003 returns immediately; an existing open server socket falls
            // through to drop any connected client instead.
            if (this.serverSocket == null || this.serverSocket.isClosed()) {
                Log.i("ProjectionServerConnection", "init Server.");
                this.serverSocket = new ServerSocket(12003);
                return true;
            }
            // Reusing an already bound server means the previous client is disconnected here, so
            // the next accept starts a clean session.
            if (this.clientSocket != null && this.clientSocket.isConnected()) {
                Log.i("ProjectionServerConnection", "close old client connection!");
                try {
                    this.clientSocket.close();
                } catch (Exception e) {
                }
                this.clientSocket = null;
            }
            Log.i("ProjectionServerConnection", "projection server not need initialization.");
            return true;
        } catch (IOException e) {
            Log.e("ProjectionServerConnection", "bind Server of Projection failed:", e);
            // Message 1 makes the main-looper handler show the bind-failure toast, or log when no
            // application is set.
            this.messageHandler.sendEmptyMessage(1);
            return false;
        }
    }

    /**
     * Result of the screen-capture permission request: it stores the codes and the intent, then
     * asks the system MediaProjectionManager for a token. Streaming starts at once only if a
     * client is already connected; otherwise the token waits for ClientSocketThread.run or the
     * handshake command to use it.
     */
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ProjectionServerConnection", "onActivityResult(): requestCode " + requestCode + ", resultCode " + resultCode + ", Intent " + data);
        //申请录屏权限完成
        application.setProjectionRequestRunning(false);
        setRequestCode(requestCode);
        setResultCode(resultCode);
        setProjectionIntent(data);
        setProjectionManager((MediaProjectionManager) application.getSystemService(Context.MEDIA_PROJECTION_SERVICE));
        // getMediaProjection is called once per grant; the token is held in mediaProjection until
        // stopMediaProjection clears it.
        setMediaProjection(getProjectionManager().getMediaProjection(resultCode, data));

        // Types 1, 2 and 3 start streaming; 0, the value after any disconnect, only logs the
        // unknown-type error.
        if (isClientConnected()) {
            Log.i("ProjectionServerConnection", "Projection encode type " + getEncodeType() + ".");
            int type = getEncodeType();
            if (type == 1 || type == 2 || type == 3) {
                switchEncodeType(mEncodeType);
            } else {
                Log.e("ProjectionServerConnection", "unknown projection encode type!");
            }
        } else {
            Log.i("ProjectionServerConnection", "Client socket does not connection!");
        }
    }

    /**
     * First half of a two-step start: it stores the result code and the intent and obtains the
     * token, but leaves the request code and streaming to startProjection.
     */
    public void initMediaProjection(Context context, int resultCode, Intent data) {
        setResultCode(resultCode);
        setProjectionIntent(data);
        setProjectionManager((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE));
        setMediaProjection(getProjectionManager().getMediaProjection(resultCode, this.projectionIntent));
    }

    // Starts projection with the token already granted; getMediaProjection is not called again.
    public void startProjection(int requestCode) {
        setRequestCode(requestCode);
        if (isClientConnected()) {
            int type = getEncodeType();
            if (type == 1 || type == 2 || type == 3) {
                switchEncodeType(mEncodeType);
            } else {
                Log.e("ProjectionServerConnection", "unknown projection encode type!");
            }
        } else {
            Log.i("ProjectionServerConnection", "Client socket does not connection!");
        }
    }

    public void markStarted() {
        this.readyFlag = true;
    }

    /**
     * The local socket counts only while it is connected, not closed and its input is not shut
     * down; otherwise the remote flag decides.
     */
    public boolean isClientConnected() {
        boolean result = (this.clientSocket != null && this.clientSocket.isConnected() && (!this.clientSocket.isClosed()) && (!this.clientSocket.isInputShutdown()));
        return result || isRemoteConnected();
    }

    /**
     * Big-endian signed 16-bit read of the first two bytes: {0x01, 0x02} gives 258 and {0xFF,
     * 0xFF} gives -1.
     */
    public static short readShort(byte[] data) {
        return (short) ((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
    }

    /**
     * Big-endian encoding, most significant byte first: 258 gives {0, 0, 1, 2}.
     */
    public byte[] intToBytes(int num) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) (num & 0xFF);
        bytes[2] = (byte) ((num >> 8) & 0xFF);
        bytes[1] = (byte) ((num >> 16) & 0xFF);
        bytes[0] = (byte) ((num >> 24) & 0xFF);
        return bytes;
    }

    /**
     * Big-endian 8-byte encoding: 1 gives seven zero bytes followed by 1.
     */
    public byte[] longToBytes(long num) {
        byte[] bytes = new byte[8];
        bytes[7] = (byte) (num & 0xFF);
        bytes[6] = (byte) ((num >> 8) & 0xFF);
        bytes[5] = (byte) ((num >> 16) & 0xFF);
        bytes[4] = (byte) ((num >> 24) & 0xFF);
        bytes[3] = (byte) ((num >> 32) & 0xFF);
        bytes[2] = (byte) ((num >> 40) & 0xFF);
        bytes[1] = (byte) ((num >> 48) & 0xFF);
        bytes[0] = (byte) ((num >> 56) & 0xFF);
        return bytes;
    }

    /**
     * Inverse of intToBytes: {0, 0, 1, 2} gives 258, and a first byte of 0x80 or higher gives a
     * negative int.
     */
    public int bytesToInt(byte[] bytes) {
        int num = (bytes[3] & 0xFF) | (bytes[2] & 0xFF) << 8 | (bytes[1] & 0xFF) << 16 | (bytes[0] & 0xFF) << 24;
        return num;
    }

    /**
     * Owns one verified client connection. run starts streaming if a token is ready and then
     * blocks in readProtocol; every exit path stops the projection token and resets the encode
     * type.
     */
    private class ClientSocketThread extends Thread {
        private boolean stopped = false;
        private Socket socket;
        private BufferedOutputStream outputStream;
        private DataInputStream inputStream;

        /**
         * If the streams cannot be obtained they stay null, and the first read in readProtocol
         * then throws; run's catch handles that by closing and releasing the sender.
         */
        public ClientSocketThread(Socket socket) {
            this.socket = socket;
            try {
                this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());
                this.inputStream = new DataInputStream(this.socket.getInputStream());
            } catch (Exception e) {
                Log.e("ProjectionServerConnection", "client socket:", e);
            }
        }

        /**
         * Synchronized with itself only; after it runs, getSocket returns null and the thread's
         * streams are gone.
         */
        public synchronized void closeSocket() {
            try {
                if (this.socket != null) {
                    Log.i("ProjectionServerConnection", "close client socket[" + this.socket + "] connection.");
                    this.socket.close();
                }
            } catch (Exception localException) {
            }
            this.outputStream = null;
            this.inputStream = null;
            this.socket = null;
        }

        /**
         * Closing the socket is what unblocks a read waiting inside readProtocol. That read then
         * throws, and run handles it through its catch and finally.
         */
        public void shutdown() {
            this.stopped = true;
            closeSocket();
            interrupt();
        }

        public Socket getSocket() {
            return this.socket;
        }

        /**
         * The catch releases only the sender that matches the current encode type. The finally
         * runs in every case and clears the token, so a new client needs a fresh permission grant
         * before streaming again.
         */
        public void run() {
            try {
                // With no token yet, streaming starts later through onActivityResult or
                // startProjection, which both check isClientConnected.
                if (mediaProjection != null && projectionIntent != null) {
                    int type = getEncodeType();
                    if (type == 1 || type == 2 || type == 3) {
                        switchEncodeType(mEncodeType);
                    } else {
                        Log.e("ProjectionServerConnection", "unknown projection encode type! when Client socket coming.");
                    }
                }

                readProtocol();
            } catch (Exception e) {
                Log.e("ProjectionServerConnection", "Thread of socket client(encode type " + getEncodeType() + "):", e);
                // Releasing the sender here must happen before the finally resets the encode type
                // to 0, because after that reset neither sender would be chosen.
                closeSocket();
                int type = getEncodeType();
                if (type == 1 || type == 2) {
                    H264ScreenSender.getInstance(application).releaseAll();
                } else if (type == encodeTypeJpg) {
                    ProjectionJpg.getInstance(application).releaseAll();
                }
            } finally {
                stopMediaProjection();
                setProjectionEnabled(false, 0);
            }
            //断开连接发送广播
            if (application.getConnectedMode() == 8 || application.getConnectedMode() == 7) {
                // The broadcast is sent only for connected modes 7 and 8 and is limited to this
                // app's own package.
                Intent intent = new Intent("broadcast.action.remove.mouse");
                intent.setPackage(application.getPackageName());
                application.sendBroadcast(intent);
            }

            Log.i("ProjectionServerConnection", "Thread of client socket exit.");
        }

        /**
         * Reads frames until stopped: a 12-byte header whose bytes 8 to 11 give the big-endian
         * payload length, and then that many payload bytes. The payload starts with a 4-byte
         * command id and a 4-byte response code. End of stream in either read, or an out-of-range
         * length, throws IOException.
         */
        public void readProtocol() throws IOException {
            String msg = "start read client input-stream protocol.";
            Log.i("ProjectionServerConnection", msg);
            while (!this.stopped) {
                // read may return fewer bytes than asked for, so the loop keeps advancing the
                // offset until all 12 header bytes have arrived.
                byte[] header = new byte[12];
                int len = 0;
                do {
                    int readlen = this.inputStream.read(header, len, 12 - len);
                    if (readlen < 0) {
                        throw new IOException("Protocol header read error");
                    }
                    len += readlen;
                }
                while (len < 12);

                // Example: header bytes 8 to 11 of 00 00 00 10 give pckLen 16.
                byte[] temp = new byte[4];
                temp[0] = header[8];
                temp[1] = header[9];
                temp[2] = header[10];
                temp[3] = header[11];
                int pckLen = ProjectionServerConnection.this.bytesToInt(temp);
                // No packet on this socket is larger than the frame buffers (52 + 3,264,000 bytes).
                if (pckLen < 0 || pckLen > 3264052) {
                    throw new IOException("Protocol data length error");
                }

                // A pckLen of 0 skips the read loop entirely, and the arraycopy below then throws
                // on the empty buffer, which ends the thread through run's catch.
                byte[] dataBuffer = new byte[pckLen];
                len = 0;
                do {
                    int readlen = this.inputStream.read(dataBuffer, len, pckLen - len);
                    if (readlen < 0) {
                        throw new IOException("Protocol data read error");
                    }
                    len += readlen;
                }
                while (len < pckLen);

                // Payloads shorter than 8 bytes make these copies throw an
                // IndexOutOfBoundsException, which run's catch handles like a socket error.
                temp = new byte[4];
                System.arraycopy(dataBuffer, 0, temp, 0, 4);
                int cmdId = ProjectionServerConnection.this.bytesToInt(temp);

                temp = new byte[4];
                System.arraycopy(dataBuffer, 4, temp, 0, 4);
                int errno = ProjectionServerConnection.this.bytesToInt(temp);

                Log.i("ProjectionServerConnection", String.valueOf(new StringBuilder().append(this.socket).append(": command ").append(cmdId).append(", responseCode ").append(errno)));
                // Each command is handled inline on this thread; a slow handler therefore delays
                // the reading of the next frame.
                switch (cmdId) {
                    case CMD_OPTION_REQUEST:
                        Log.i("ProjectionServerConnection", "Handle InputStream message MRCP_CMD_OPTION_REQUEST, EncodeType " + getEncodeType());
                        Message optionMessage = new Message();
                        byte[] optionBytes = new byte[2];
                        // The option code is the big-endian short at payload offset 12. Code 1
                        // maps to handler message 5 and code 2 to message 4; any other code leaves
                        // what at 0 but is still sent.
                        System.arraycopy(dataBuffer, 12, optionBytes, 0, 2);
                        short _optionCode = ProjectionServerConnection.readShort(optionBytes);
                        Log.i("ProjectionServerConnection", "option code " + _optionCode + ", EncodeType " + getEncodeType());
                        int type = getEncodeType();
                        if (type == 1 || type == 2) {
                            if (_optionCode == 1) {
                                optionMessage.what = 5;
                            } else if (_optionCode == 2) {
                                optionMessage.what = 4;
                            }
                            H264ScreenSender.getInstance(application).sendHandlerMessage(optionMessage);
                        } else if (type == encodeTypeJpg) {
                            if (_optionCode == 1) {
                                optionMessage.what = 5;
                            } else if (_optionCode == 2) {
                                optionMessage.what = 4;
                            }
                            ProjectionJpg.getInstance(application).sendHandlerMessage(optionMessage);
                        }
                        break;
                    // Command 105 is read and logged above, and nothing else is done with it.
                    case 105:
                        // accepted without any action
                        break;
                    case CMD_KEYFRAME_REQUEST:
                        Log.i("ProjectionServerConnection", "Handle InputStream message MRCP_CMD_KEYFRAME_REQUEST, EncodeType " + getEncodeType());
                        Message keyFrameMessage = new Message();
                        // Key-frame requests are forwarded only for types 1 and 2 as message 108;
                        // in JPG mode they are dropped.
                        if (getEncodeType() == 1 || getEncodeType() == 2) {
                            keyFrameMessage.what = 108;
                            H264ScreenSender.getInstance(application).sendHandlerMessage(keyFrameMessage);
                        }
                        break;
                    // Unknown commands are logged and skipped, so the stream stays usable after
                    // them.
                    default:
                        msg = "unknown InputStream message: " + cmdId + ".";
                        Log.i("ProjectionServerConnection", msg);
                        break;
                }
            }
            // Reached only when stopped was set and the current frame finished. A shutdown during
            // a read ends by exception instead and never gets here.
            this.stopped = true;
            Log.i("ProjectionServerConnection", "read client input-stream protocol exit.");
        }
    }

    /**
     * Registered by startListeners for CONFIGURATION_CHANGED; it gives an immediate orientation
     * check in addition to the 3-second poll.
     */
    private class ConfigurationReceiver extends BroadcastReceiver {
        public ConfigurationReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Log.i("ProjectionServerConnection", "public receiver: " + action);
                // A null action would throw here; only the configuration action is registered, so
                // the filter normally supplies it.
                if (action.equals("android.intent.action.CONFIGURATION_CHANGED")) {
                    ProjectionServerConnection.this.checkScreenOrientation();
                }
            }
        }
    }

    /**
     * Accept loop for port 12003. Each accepted socket must pass the handshake before it replaces
     * the current client, and a failed handshake closes only that pending socket and goes back to
     * accept.
     */
    private class SocketServerThread extends Thread {
        private boolean stopped = false;

        public SocketServerThread(String name) {
            setName(name);
            setDaemon(true);
        }

        public void requestStop() {
            this.stopped = true;
            interrupt();
        }

        public boolean isStopped() {
            return this.stopped;
        }

        /**
         * If binding fails, run returns without setting stopped, yet the thread is no longer
         * alive, so startServer still creates a new one.
         */
        public void run() {
            if (initServerSocket()) {
                // requestStop alone does not unblock accept(); stopServer also closes the server
                // socket, which makes accept throw and ends the loop through the IOException
                // branch.
                while ((!isStopped()) && ProjectionServerConnection.this.serverSocket != null) {
                    try {
                        // tmpClientSocket holds the connection while it is pending, so the
                        // main-thread timeout and closeTmpClientSocket can reach it.
                        tmpClientSocket = serverSocket.accept();
                        Log.i("ProjectionServerConnection", String.valueOf(new StringBuilder().append("*new client socket[").append(tmpClientSocket).append("] arrived.")));

                        try {
                            // Only one timeout is pending at a time: a new connection cancels the
                            // timer of the previous one and starts its own one-second window.
                            ProjectionServerConnection.this.messageHandler.removeMessages(3);
                            ProjectionServerConnection.this.messageHandler.sendEmptyMessageDelayed(3, 1000L);

                            // Reset before reading, so that the timeout sees false until this
                            // connection finishes the handshake.
                            ProjectionServerConnection.this.verificationPass = false;
                            BufferedOutputStream ous = new BufferedOutputStream(ProjectionServerConnection.this.tmpClientSocket.getOutputStream());
                            DataInputStream ins = new DataInputStream(ProjectionServerConnection.this.tmpClientSocket.getInputStream());


                            // Reads exactly 20 bytes. A failed read closes the pending socket,
                            // which sets tmpClientSocket to null and ends the loop; a timeout
                            // close makes the blocked read fail the same way.
                            int synLength = 0;
                            byte[] syn = new byte[20];
                            do {
                                int readlen = ins.read(syn, synLength, 20 - synLength);
                                if (readlen <= 0) {
                                    Log.e("ProjectionServerConnection", "Handshake failed 1");
                                    ProjectionServerConnection.this.closeTmpClientSocket();
                                } else
                                    synLength += readlen;
                            } while ((synLength < 20) && (tmpClientSocket != null));
                            // The continue goes back to accept() without starting a client thread.
                            if (tmpClientSocket == null)
                                continue;

                            // The first occurrence of "EXRS SYN" must start at character 4 of the
                            // decoded 20 bytes; anywhere else, or absent, rejects the connection.
                            String recv = new String(syn, "UTF-8");
                            if (recv.indexOf("EXRS SYN") != 4) {
                                Log.e("ProjectionServerConnection", "Handshake Receive \"EXRS SYN\" failed recv == " + recv + "readlen == " + synLength);
                                ProjectionServerConnection.this.closeTmpClientSocket();
                            }

                            if (tmpClientSocket == null)
                                continue;

                            // The reply is the received 20 bytes with bytes 9 to 11 overwritten,
                            // written back in full.
                            syn[9] = 65;
                            syn[10] = 67;
                            syn[11] = 75;
                            ous.write(syn, 0, 20);
                            ous.flush();

                            // The final 20 bytes are only read to completion; their content is not
                            // checked.
                            int ackLength = 0;
                            byte[] ack = new byte[20];
                            do {
                                int readlen = ins.read(ack, ackLength, 20 - ackLength);
                                if (readlen <= 0) {
                                    Log.e("ProjectionServerConnection", "Handshake failed 2");
                                    ProjectionServerConnection.this.closeTmpClientSocket();
                                } else
                                    ackLength += readlen;
                            } while ((ackLength < 20) && (tmpClientSocket != null));

                        } catch (Exception e) {
                            // Any exception during the handshake, including the one raised when
                            // the timeout closes the socket under a read, drops only this pending
                            // connection.
                            Log.e("ProjectionServerConnection", "Handshake:", e);
                            ProjectionServerConnection.this.closeTmpClientSocket();
                            continue;
                        }
                        synchronized (socketLock) {
                            // Checked under socketLock because the one-second timeout may have
                            // closed the socket just after the ack arrived; in that case the
                            // connection is abandoned.
                            if (tmpClientSocket == null)
                                continue;
                            // Once this is true, the pending timeout message only logs and leaves
                            // the socket open.
                            ProjectionServerConnection.this.verificationPass = true;
                        }

                        Log.i("ProjectionServerConnection", "Handshake success. mediaProjection:" + mediaProjection + ", EncodeType:" + getEncodeType() + ".");
                        // The old client thread's exit path stops the current projection token, so
                        // a session taken over by a new client starts streaming only once a token
                        // is present again.
                        if (ProjectionServerConnection.this.clientThread != null && ProjectionServerConnection.this.clientThread.isAlive()) {
                            Log.i("ProjectionServerConnection", "Stop old client-thread.");
                            ProjectionServerConnection.this.clientThread.shutdown();
                            ProjectionServerConnection.this.clientThread = null;
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }
                        }
                        // tmpClientSocket keeps pointing at the same socket; the next accept
                        // overwrites it.
                        clientSocket = tmpClientSocket;
                        clientThread = ProjectionServerConnection.this.new ClientSocketThread(clientSocket);
                        clientThread.setDaemon(true);
                        clientThread.setName("Client_Socket");
                        clientThread.start();
                    } catch (IOException e) {
                        Log.e("ProjectionServerConnection", "sock connection error:", e);
                        // Any accept failure, including the server socket being closed by
                        // stopServer, ends the loop instead of retrying.
                        break;
                    }
                }
                // Marks the thread stopped, so the next startServer creates a new accept thread.
                this.stopped = true;
                Log.i("ProjectionServerConnection", "Thread of Server socket listener exit!");
            }
        }
    }

    public MaApplication getApplication() {
        return this.application;
    }

    public MediaProjectionManager getProjectionManager() {
        return this.projectionManager;
    }

    public Intent getProjectionIntent() {
        return this.projectionIntent;
    }

    public int getRequestCode() {
        return this.requestCode;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public int getEncodeType() {
        return this.mEncodeType;
    }

    public MediaProjection getMediaProjection() {
        return this.mediaProjection;
    }

    public boolean isProjectionEnabled() {
        return this.projectionEnabled;
    }

    public void setApplication(MaApplication application) {
        this.application = application;
    }

    public void setProjectionIntent(Intent paramIntent) {
        this.projectionIntent = paramIntent;
    }

    public void setMediaProjection(MediaProjection paramMediaProjection) {
        this.mediaProjection = paramMediaProjection;
    }

    public void setResultCode(int paramInt) {
        this.resultCode = paramInt;
    }

    public void setRequestCode(int paramInt) {
        this.requestCode = paramInt;
    }

    /**
     * The encode type is replaced on every call; all disconnect paths call this with (false, 0),
     * which makes later switch attempts log the unknown-type error until a real type is set again.
     */
    public void setProjectionEnabled(boolean enable, int encodeType) {
        this.projectionEnabled = enable;
        Log.i("ProjectionServerConnection", String.valueOf(new StringBuilder().append("projectionEnable ").append(enable).append(", new encode type ").append(encodeType).append(", old encode type ").append(this.mEncodeType).append(".")));
        setEncodeType(encodeType);
    }

    public void setEncodeType(int encodeType) {
        this.mEncodeType = encodeType;
    }

    public void setProjectionManager(MediaProjectionManager mediaProjectionManager) {
        this.projectionManager = mediaProjectionManager;
    }

    public void setClientSocket(Socket client) {
        this.clientSocket = client;
    }

    /**
     * The callback is unregistered only when a projection is passed; the virtual display is
     * released in either case, so the next createVirtualDisplay builds a new one.
     */
    public void releaseVirtualDisplay(MediaProjection mediaProjection) {
        synchronized (callbackLock) {
            if (mediaProjection != null && this.projectionCallback != null) {
                mediaProjection.unregisterCallback(this.projectionCallback);
                this.projectionCallback = null;
            }
            if (this.virtualDisplay != null) {
                Log.i("ProjectionServerConnection", "release virtualDisplay: " + this.virtualDisplay + ".");
                this.virtualDisplay.release();
                this.virtualDisplay = null;
            }
        }
    }

    /**
     * Keeps at most one VirtualDisplay and one MediaProjection.Callback under callbackLock. When
     * the display already exists, name, callback and handler are ignored and only the size,
     * density and surface change.
     */
    public VirtualDisplay createVirtualDisplay(MediaProjection mediaProjection, String name, int width, int height, int density, Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        synchronized (callbackLock) {
            // The callback is registered once, before the first display is created, and stays
            // registered until releaseVirtualDisplay removes it.
            if (this.projectionCallback == null) {
                this.projectionCallback = new MediaProjection.Callback() {
                    public void onStop() {
                        Log.i("ProjectionServerConnection", "MediaProjection onStop()");
                    }
                };
                mediaProjection.registerCallback(this.projectionCallback, null);
            }
            if (this.virtualDisplay == null) {
                this.virtualDisplay = mediaProjection.createVirtualDisplay(name, width, height, density, 16, surface, callback, handler);
            } else {
                // Example: a rotation from 1080x2340 to 2340x1080 reuses the same display,
                // resized, with the new encoder surface attached.
                this.virtualDisplay.resize(width, height, density);
                this.virtualDisplay.setSurface(surface);
            }
            return this.virtualDisplay;
        }
    }

    /**
     * Guarded by stopLock because the client thread, setRemoteConnected and stopServer can all
     * reach it. Without a token it does nothing, including not stopping ServiceProjection.
     */
    public void stopMediaProjection() {
        synchronized (this.stopLock) {
            if (getMediaProjection() != null) {
                Log.i("ProjectionServerConnection", "release MediaProjection");
                try {
                    getMediaProjection().stop();
                } catch (Throwable e) {
                    Log.e("ProjectionServerConnection", "stop mediaProjection:", e);
                }
                // The intent, result code, token and manager are all cleared, so switchEncodeType
                // returns early until a new permission grant arrives.
                setProjectionIntent(null);
                setResultCode(0);
                setMediaProjection(null);
                setProjectionManager(null);
                application.stopService(new Intent(application, ServiceProjection.class));
            }
        }
    }

    /**
     * Shuts down in a fixed order: the accept loop, then the client thread and both sockets, then
     * the projection token and the listeners. Closing the server socket is what makes a blocked
     * accept() return.
     */
    public void stopServer() {
        Log.w("ProjectionServerConnection", "stop server.");
        if (this.socketServerThread != null) {
            Log.w("ProjectionServerConnection", "stop threadSocketServer.");
            this.socketServerThread.requestStop();
            this.socketServerThread = null;
        }
        if (this.clientThread != null) {
            Log.w("ProjectionServerConnection", "Close old Client Socket[" + this.clientThread.getSocket() + "]");
            this.clientThread.shutdown();
            this.clientThread = null;
        }
        try {
            if (this.clientSocket != null)
                this.clientSocket.close();
        } catch (Exception localException) {
        }
        try {
            if (this.serverSocket != null)
                this.serverSocket.close();
        } catch (Exception localException) {
        }
        // Runs after the client thread was shut down; that thread's own exit also calls
        // stopMediaProjection, and stopLock plus the null check stop it from being stopped twice.
        stopMediaProjection();
        stopListeners();
        this.serverSocket = null;
        this.clientSocket = null;
    }

    /**
     * Safe to call repeatedly: the thread reference and the receiver are cleared even when
     * unregistering throws.
     */
    public void stopListeners() {
        synchronized (this.threadLock) {
            if (this.orientationThread != null) {
                this.orientationThread.requestStop();
            }
            this.orientationThread = null;
            try {
                if ((this.application != null) && (this.configReceiver != null))
                    this.application.getApplicationContext().unregisterReceiver(this.configReceiver);
            } catch (Exception e) {
                Log.e("ProjectionServerConnection", "unregister myBroadcastReceiver", e);
            } finally {
                this.configReceiver = null;
            }
        }
    }

    /**
     * Closing under socketLock also fails any read blocked on this socket in the accept thread,
     * which is how the one-second timeout interrupts a stalled handshake.
     */
    private void closeTmpClientSocket() {
        synchronized (socketLock) {
            try {
                if (this.tmpClientSocket != null) {
                    Log.i("ProjectionServerConnection", String.valueOf(new StringBuilder().append("close socketClientTmp[").append(this.tmpClientSocket).append("] connection.")));
                    this.tmpClientSocket.close();
                }
            } catch (Exception localException) {
            }
            this.tmpClientSocket = null;
        }
    }


    // Aligns both sides to multiples of 8 and scales down to maxWidth when the width reaches it.
    public static Size alignedSize(int width, int height, int maxWidth) {
        // Masking with ~7 rounds each side down to a multiple of 8, and a maxWidth of 1080 is
        // widened to 1088. Example: 1080x2340 with maxWidth 1080 gives 1080x2336, then
        // 2336*1088/1080 = 2353, plus 4 is 2357, and rounding down to a multiple of 8 gives
        // 1088x2352. A 720-wide input with maxWidth 1080 keeps its aligned size.
        int alignedWidth = width & ~7;
        int alignedHeight = height & ~7;
        int alignedMaxWidth = maxWidth & ~7;
        if (alignedWidth >= alignedMaxWidth) {
            if (alignedMaxWidth == 1080) {
                alignedMaxWidth = 1088;
            }
            // The +4 before masking keeps the rounding in the height from always falling downward,
            // in the example above 2353 becomes 2352.
            alignedHeight = ((((alignedHeight * alignedMaxWidth) / alignedWidth) + 4) & ~7);
            alignedWidth = alignedMaxWidth;
        }
        return new Size(alignedWidth, alignedHeight);
    }
    /**
     * Handles the same commands as readProtocol for frames that arrive over the remote transport,
     * with the payload already split off. Command 116 here plays the role of the local handshake
     * and starts streaming if a token exists.
     */
    public void handleProtocolMessage(ProtocolMessage protocolMessage) {
        int cmdId = protocolMessage.getCommand();
        String msg;
        switch (cmdId) {
            case CMD_OPTION_REQUEST: {
                msg = "Handle InputStream message MRCP_CMD_OPTION_REQUEST, EncodeType " + getEncodeType();
                Log.i("ProjectionServerConnection", "Transmit data> " + msg);
                Message optionMessage = new Message();
                byte[] optionBytes = new byte[2];
                //先取2位
                System.arraycopy(protocolMessage.getPayload(), 4, optionBytes, 0, 2);

                // The option code sits at payload offset 4, and not at 12 as in the socket path.
                // Codes 1 and 2 map to messages 5 and 4 as before; other codes send what 0.
                short _optionCode = ProjectionServerConnection.readShort(optionBytes);
                msg = "option code " + _optionCode + ", EncodeType " + getEncodeType();
                Log.i("ProjectionServerConnection", "Transmit data> " + msg);
                int type = getEncodeType();
                if (type == 1 || type == 2) {
                    if (_optionCode == 1) {
                        optionMessage.what = 5;
                    } else if (_optionCode == 2) {
                        optionMessage.what = 4;
                    }
                    H264ScreenSender.getInstance(application).sendHandlerMessage(optionMessage);
                } else if (type == encodeTypeJpg) {
                    if (_optionCode == 1) {
                        optionMessage.what = 5;
                    } else if (_optionCode == 2) {
                        optionMessage.what = 4;
                    }
                    ProjectionJpg.getInstance(application).sendHandlerMessage(optionMessage);
                }
                break;
            }
            // Streaming starts only when both the token and the intent are present; otherwise it
            // starts later through onActivityResult or startProjection, because isClientConnected
            // counts the remote flag.
            case CMD_HANDSHAKE: {
                msg = "Handshake success. mediaProjection:" + mediaProjection + ", EncodeType:" + getEncodeType() + ".";
                Log.i("ProjectionServerConnection", "Transmit data> " + msg);
                if (mediaProjection != null && projectionIntent != null) {
                    int type = getEncodeType();
                    if (type == 1 || type == 2 || type == 3) {
                        switchEncodeType(mEncodeType);
                    } else {
                        Log.e("ProjectionServerConnection", "unknown projection encode type! when Client socket coming.");
                    }
                }
                break;
            }
            // As in readProtocol, the key-frame message 108 goes only to the H.264 sender.
            case CMD_KEYFRAME_REQUEST: {
                msg = "Handle InputStream message MRCP_CMD_KEYFRAME_REQUEST, EncodeType " + getEncodeType();
                Log.i("ProjectionServerConnection", "Transmit data> " + msg);
                Message keyFrameMessage = new Message();
                int type = getEncodeType();
                if (type == 1 || type == 2) {
                    keyFrameMessage.what = 108;
                    H264ScreenSender.getInstance(application).sendHandlerMessage(keyFrameMessage);
                }
                break;
            }
            default:
                msg = "unknown message: " + protocolMessage.getCommand() + ".";
                Log.i("ProjectionServerConnection", msg);
                break;
        }
    }

    /**
     * Set by the remote transport through setRemoteConnected; it is never cleared by the local
     * socket paths.
     */
    public boolean isRemoteConnected() {
        return this.remoteConnected;
    }

    /**
     * Setting the flag to false tears down like a local disconnect: the matching sender is
     * released, the token is stopped and the encode type goes back to 0. Setting it to true only
     * sets the flag.
     */
    public void setRemoteConnected(boolean remoteConnected) {
        this.remoteConnected = remoteConnected;
        if(!remoteConnected){
            Log.i("ProjectionServerConnection", "remote socket client close. encode type "+getEncodeType()+".");
            int type = getEncodeType();
            // Release is chosen from the type before setProjectionEnabled zeroes it, just as in
            // ClientSocketThread.run.
            if (type == 1 || type == 2) {
                H264ScreenSender.getInstance(application).releaseAll();
            } else if (type == encodeTypeJpg) {
                ProjectionJpg.getInstance(application).releaseAll();
            }
            stopMediaProjection();
            setProjectionEnabled(false, 0);
        }
    }
}
