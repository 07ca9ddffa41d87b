/*
 * Runs the phone side of a desktop control link: it accepts framed command packets, acts on the
 * device, and sends framed replies back. ServerThread listens on port 12010 and gives each
 * accepted channel its own ClientHandler, which reads packets with PacketReader and passes them to
 * handleCommand. handleCommand switches on the command code and queues replies through
 * sendJsonMessage or enqueueCommand into the bounded sendQueue; SendThread drains that queue and
 * writes each packet with sendCommand, to the socket recorded in socketChannel or, when none is
 * set, to SharedMemoryBuffer. startServices probes which local ports are already bound and picks
 * between listening itself, a forwarding client, a monitor of another local server and the
 * shared-memory transmit threads. VIP state is kept in SharedState by handleVipParams and
 * checkVipStatus, IllegalAccountThread acts on it later, and UI work is posted to a main-looper
 * Handler.
 */
package app.control;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lornevan.tcg.R;
import com.lornevan.tcg.USBService;
import com.lornevan.tcg.activity.ActivityMain;
import com.lornevan.tcg.activity.BaseActivity;
import com.lornevan.tcg.activity.PermissionEmptyActivity;
import com.lornevan.tcg.ap.activity.ScreenBrightnessTransformActivity;
import com.lornevan.tcg.ap.service.DaemonService;
import com.lornevan.tcg.ap.service.FloatingButtonService;
import com.lornevan.tcg.googlebill.ui.ActivityBill;
import com.lornevan.tcg.root.MaApplication;

import app.billing.StepSendThread;
import app.order.PurchaseOrder;
import bluetooth.BluetoothHelper;
import app.command.ByteBufferPool;
import app.command.ByteConverter;
import app.command.CommandSender;
import app.command.SharedState;
import app.command.TransmitUtil;
import app.net.SocketCloser;
import app.output.OutputSink;
import app.overlay.FloatWindowManager;
import app.projection.H264ScreenSender;
import app.projection.ProjectionJpg;
import app.projection.ProjectionServerConnection;
import app.service.NetworkConfig;
import app.util.CipherUtil;
import app.util.DeviceInfoUtil;
import app.util.HttpUtil;
import app.util.KernelInfo;
import app.util.NetworkUtils;
import app.util.ProcessChecker;
import app.util.ScreenShot;
import app.util.ServiceUtils;
import app.util.StorageUtils;
import app.util.UsageStatsHelper;
import app.util.VolumeAndBrightnessController;
import protocol.message.ExtendedMessage;
import protocol.message.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlSocketServer implements OutputSink {
    private MaApplication application;
    private Context context;
    private Handler handler;
    /**
     * Created and started in the constructor. handleCommand hands pointer packets (1077, 1079,
     * 1157, 1155, 1159) to it, and for the first three it re-fetches and restarts the channel if
     * the field turns out null.
     */
    private MouseLocationChannel mouseChannel;
    /**
     * Holds at most 520 outgoing packets. enqueueCommand blocks the producing thread while the
     * queue is full, and SendThread takes the packets off one at a time, so replies leave in the
     * order they were queued.
     */
    private BlockingQueue sendQueue = new ArrayBlockingQueue<>(520);
    /**
     * Set by startForwardThread when another process already holds port 12024; once it has died it
     * is replaced, not reused.
     */
    private ForwardControlClient forwardThread;
    /**
     * Talks to a separate local server found on port 12022. isConnected, closeControlConnection
     * and several commands check both its socket and its connected flag before using it.
     */
    private MobileServerMonitor monitorThread;
    private IllegalAccountThread illegalAccountThread;
    /**
     * Shared-memory path. It is started and stopped together with screenDataThread, and
     * sendCommand uses SharedMemoryBuffer only while this thread exists and is not stopped.
     */
    private TransmitControlThread transmitThread;
    private TransmitScreenDataThread screenDataThread;
    /**
     * startServices holds it for its whole probe-and-start sequence, so two concurrent calls
     * cannot both find port 12010 free and each start a ServerThread.
     */
    private final byte[] portLock = {0}; // 用于保证同时只有一个端口绑定
    private SendThread sendThread;
    /**
     * Created once by getInstance; every later call returns the same object.
     */
    private static ControlSocketServer instance = null;
    private ServerThread serverThread;
    /**
     * The channel that replies are written to. handleCommand overwrites it with the socket of each
     * incoming packet, except for commands 1111, 1077 and 1113. closeMainSocket clears it, after
     * which sendCommand falls back to shared memory or fails.
     */
    private SocketChannel socketChannel;
    final byte[] socketLock = {0};//主控socket的同步锁
    /**
     * Per-select wait used by write. Because write gives up on the third consecutive empty select,
     * a stalled client is dropped after roughly three seconds.
     */
    private long selectTimeout = 1000;//ms

    final int protocolVersion = 1;
    /**
     * A time budget in milliseconds for the shared-memory retry loop in sendCommand. Each failed
     * attempt sleeps 3 ms and adds 3, so the 334th consecutive failure (errorTimes 1002) throws.
     */
    int maxErrorTimes = 1000;//接口函数报错允许的最大次数
    int errorTimes = 0;

    /**
     * Read once at construction. When false, sendCommand never tries SharedMemoryBuffer, and a
     * missing socket always ends in an IOException.
     */
    boolean shareFileModel = ProjectionServerConnection.isHuaweiRestricted();//使用共享内存传输

    /**
     * Guards creating, replacing and interrupting illegalAccountThread, so this class starts at
     * most one such thread at a time.
     */
    private final byte[] threadLock = {0}; // used to synchronise thread creation/modification

    /**
     * Probes a port by binding a ServerSocket to it on all local addresses and closing it at once.
     * A bind failure means some socket already listens there, whether another process or this
     * app's own ServerThread. The answer can be stale by the time the caller acts on it.
     * startServices, sendToMonitor and the 1113 handler read "not available" as the sign that a
     * peer server is running.
     */
    public static boolean isPortAvailable(int port) {
        ServerSocket ss = null;
        try {
            ss = new ServerSocket(port);
            ss.close();

        } catch (IOException ignored) {
            return false;
        } finally {
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Writes every remaining byte of data and returns the total written. When a write makes no
     * progress, it waits on a Selector for OP_WRITE for selectTimeoutMs; any write that makes
     * progress resets the wait count. Three timed-out waits in a row end the call with an
     * IOException. Example with the 1000 ms timeout: three empty selects back to back, about 3 s,
     * throw "Client disconnected".
     */
    private int write(SocketChannel out, ByteBuffer data, long selectTimeoutMs) throws IOException {
        Selector selector = null;
        SelectionKey key = null;
        try {
            int count = 0;
            int c = 0;
            int idle = 0;
            while (data.hasRemaining()) {
                c = out.write(data);
                // A negative return is treated as a closed stream and raised as EOFException, so
                // the loop does not spin forever.
                if (c < 0) {
                    // Output stream is closed, parent should detect with next read
                    throw new EOFException();
                } else if (c == 0) {
                    // Need to wait for space
                    if (selector == null) {
                        selector = Selector.open();
                    }
                    // Registering again with the same selector returns the existing key with its
                    // interest set refreshed, so each call holds only one key.
                    key = out.register(selector, SelectionKey.OP_WRITE);

                    int selectCount = selector.select(selectTimeoutMs);
                    // idle counts consecutive timeouts. After the first and second, writing is
                    // tried again; on the third, idle reaches 3 and the call aborts.
                    if (selectCount == 0) {
                        // Abort after more than two selects that timed out without a write.
                        idle++;
                        if (idle > 2) {
                            // Timeout
                            throw new IOException("Client disconnected");
                        }
                    }
                } else {
                    idle = 0;
                }
                count += c;
            }
            return count;
        } finally {
            // The key is cancelled and selectNow is run before close, so the cancelled
            // registration is flushed before the selector is released. This runs on both the
            // normal and the exception path.
            if (key != null) {
                key.cancel();
            }
            if (selector != null) {
                // Clean up selector
                selector.selectNow();
                selector.close();
            }
        }
    }

    /**
     * Accept loop for port 12010. Each pass of the outer loop opens and binds a fresh
     * ServerSocketChannel and accepts until the channel is closed or the thread is stopped. Any
     * failure closes the channel and, unless stopServer was called, the loop retries after 1.5 s.
     */
    class ServerThread extends Thread {
        private boolean stopped = false;
        private ServerSocketChannel serverSocketChannel;

        /**
         * The field is nulled in finally even if close throws. That is what ends the inner accept
         * loop and makes isBound report false.
         */
        public void closeServerSocket() {
            if (serverSocketChannel != null) {
                try {
                    Log.e(TAG, "serverSocketChannel close.");
                    serverSocketChannel.close();
                } catch (IOException e) {
                    if (e.getMessage() != null) {
                        Log.e(TAG, "Socket close:", e);
                    } else {
                        Log.e(TAG, "Socket close return null Exception.");
                    }
                } finally {
                    serverSocketChannel = null;
                }
            }
        }


        /**
         * Order matters. The flag is set first so the outer loop does not rebind; closing the
         * channel makes a blocked accept fail at once; and the interrupt cuts short the 1.5 s
         * retry sleep.
         */
        public void stopServer() {
            this.stopped = true;
            closeServerSocket();
            this.interrupt();
        }

        public boolean isBound() {
            // Reads the field once, so a concurrent closeServerSocket cannot null it between the
            // null check and the socket() call.
            ServerSocketChannel server = serverSocketChannel;
            return server != null && server.socket().isBound();
        }


        public ServerThread() {
        }

        @Override
        public void run() {
            Log.i(TAG, "start creating socket server[12010].");
            SocketChannel socket = null;
            while (!stopped) {
                try {
                    // Binding fails when another socket already holds 12010. That lands in the
                    // catch below and is retried on the next pass.
                    serverSocketChannel = ServerSocketChannel.open();
                    serverSocketChannel.socket().bind(new InetSocketAddress(12010));
                    ServerSocketChannel server;
                    // The local copy keeps a concurrent close from turning accept into a
                    // NullPointerException; a null field ends the loop instead.
                    while ((server = serverSocketChannel) != null && !stopped) {
                        // blocking call, waits until a client connects
                        socket = server.accept();
                        Log.i(TAG, "new connection coming socket[" + socket + "].");
                        ClientHandler cmdClientHandler = new ClientHandler(socket);
                        Thread thread = new Thread(cmdClientHandler);
                        thread.start();
                    }
                    // socket still refers to the most recently accepted channel, so leaving the
                    // accept loop also closes that connection and ends the ClientHandler reading
                    // it.
                    if (socket != null) {
                        try {
                            socket.close();
                            socket = null;
                        } catch (IOException e) {

                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Control socket server[12010] :", e);
                    closeServerSocket();
                    if (!stopped) {
                        Log.i(TAG, "Create apk Control socket server[12010]:" + e);
                        // Only a failure whose message contains "(Permission denied)" is shown to
                        // the user; other failures are only logged and retried.
                        if (e.getLocalizedMessage() != null &&
                                e.getLocalizedMessage().contains("(Permission denied)")) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    showToast(application.getString(R.string.text_system_error));
                                }
                            });
                        }
                    }
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                            socket = null;
                        } catch (IOException e) {

                        }
                    }
                }
                // server socket was closed (e.g., by stop). recreate connection with delay(1.5s)
                if (!stopped) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    Log.w(TAG, "re-create [12010] socket.");
                }
            }

            // Reached once the stop flag is set; closing again covers a channel that was opened
            // after stopServer's own close.
            closeServerSocket();
            Log.i(TAG, "Server socket[12010] exit.");
        }
    }

    /**
     * A Toast needs a thread with a Looper, so the call is posted to the main looper and may be
     * made from any thread.
     */
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(application, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /*
     * 获取VIP信息
     * */
    private void checkVipStatus() {
        // Asks the server stored in SharedState (the address in the tag, the request body in the
        // label) for the VIP state and records the outcome with SharedState.setMode. The mode is
        // -1 when no response arrived, 2 when the decrypted "is_svip" is 1 or 2, 1 for every other
        // answer, and -2 when the reply cannot be parsed. The call blocks for up to three 3 s
        // pauses plus the request timeouts; its caller here, handleVipParams, runs it on a
        // background task.
        String url = SharedState.getTag();// 地址
        String parameter = SharedState.getLabel();
        String result = null;
        // Up to three tries, each after a 3 s pause. The first posts the label as a form and later
        // ones as JSON, each with a 10 s timeout. The loop ends early on an interrupt, on a
        // non-empty reply, or when isConnected reports that the desktop link is gone.
        for (int i = 0; i < 3; i++) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                break;
            }

            try {
                if (i == 0) {
                    result = HttpUtil.postForm(url, parameter, 10 * 1000);
                } else {
                    result = HttpUtil.postJson(url, parameter, 10 * 1000);
                }
                // An empty reply keeps the loop going. If the last try also returns "", result is
                // not null, so it reaches the JSON parser below and ends as -2.
                if ((result != null) && (result.isEmpty() == false)) {
                    break;
                }
            } catch (Exception e) {
                if (NetworkConfig.running) {
                    Log.d(TAG, "checkVipStatus: ", e);
                }
            }
            if (!isConnected()) {
                break;
            }
        }
        if (result == null) {
            SharedState.setMode(-1);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            boolean isCancel = false;
            // A non-blank "message" field wins over everything else: status and result are not
            // read, and the mode becomes 1.
            if (jsonObject.has("message")) {
                String msg = jsonObject.getString("message");
                if (!msg.trim().isEmpty()) {
                    isCancel = true;
                }
            }
            if (!isCancel) {
                // A missing "status", "result", "s" or "is_svip" throws JSONException, which the
                // outer catch turns into -2.
                int status = jsonObject.getInt("status");
                if (status == 0) {
                    JSONObject objResult = jsonObject.getJSONObject("result");
                    String result_s = objResult.getString("s");
                    String s;
                    try {
                        // Only a GeneralSecurityException from decryption gives 1 here. An "s"
                        // that decrypts to text that is not JSON falls through to the outer catch
                        // and gives -2.
                        s = CipherUtil.decrypt(result_s);
                    } catch (GeneralSecurityException e) {
                        SharedState.setMode(1); // an "s" that cannot be decrypted counts as not VIP
                        return;
                    }
                    JSONObject objS = new JSONObject(s);
                    int is_svip = objS.getInt("is_svip");
                    // Example: is_svip 2 gives mode 2; is_svip 0 or 3 gives mode 1.
                    if (is_svip == 1 || is_svip == 2) {
                        SharedState.setMode(2); //双端Vip
                    } else {
                        SharedState.setMode(1); //移动端非Vip
                    }
                } else {
                    Log.w(TAG, "checkVipStatus: return status " + status);
                    SharedState.setMode(1); //移动端非Vip
                }
            } else {
                SharedState.setMode(1); //移动端非Vip
            }
        } catch (Exception e) {
            SharedState.setMode(-2); //VIP解析出错
            Log.e(TAG, "checkVipStatus:", e);
        }
    }

    /**
     * Private, so getInstance is the only way to build one. The mouse channel is started here, so
     * pointer packets can be queued as soon as the first command arrives; the network threads wait
     * until startServices is called.
     */
    private ControlSocketServer(MaApplication application) {
        super();

        this.application = application;
        this.context = application.getApplicationContext();
        mouseChannel = MouseLocationChannel.getInstance(context);//创建鼠标数据管道
        mouseChannel.start();

        initHandler();
    }

    private void initHandler() {
        // Main-looper handler for work that touches the UI. Message 2 sends a prepared projection
        // reply, 5 refreshes the main page, and 6 and 7 bring ActivityBill to the front in two
        // steps.
        this.handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 2: // reply to a projection connection request
                        // The JSON was built by the 1025 handler, and this sends it as command
                        // 1026, 100 ms after that request was handled.
                        String jsonStr = msg.getData().getString("json_data");
                        sendJsonMessage(1026, jsonStr);

                        break;
                    case 5: // refresh the main page
                        ActivityMain.notifyInterfaceChanged(context, true);

                        break;
                    case LAUNCH_GOOGLE_PAY_ACTIVITY:
                        // If ActivityBill is already running, nothing is launched. Otherwise the
                        // activity is started by a shell "am start" command posted to a background
                        // task, so the command runs off the main thread.
                        if (!ActivityBill.isRunning()) {
                            Log.i(TAG, "use command start Google Pay activity.");
                            MaApplication.postTask(new Runnable() {
                                public void run() {
                                    try {
                                        MaApplication.sendCommand(3,
                                                25,
                                                false,
                                                3000,
                                                "am start -n " + application.getPackageId() + "/"
                                                        + application.getPackageId() + ".googlebill.ui.ActivityBill");
                                    } catch (Exception e) {
                                        Log.e("ActivityEmptyForSkip", "launchEmptyActivity:", e);
                                    }
                                }
                            });
                        } else {
                            Log.i(TAG, "ActivityBill on top.");
                        }
                        break;
                    case CHANGE_TO_GOOGLE_PAY_ACTIVITY:
                        // First step of the switch: the running flag is cleared and the activity
                        // is started with an ordinary intent. One second later, message 7 checks
                        // again and falls back to the shell launch only if
                        // ActivityBill.isRunning() is still false.
                        ActivityBill.setRunning(false);
                        Intent intent = new Intent(context, ActivityBill.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        handler.sendEmptyMessageDelayed(LAUNCH_GOOGLE_PAY_ACTIVITY, 1000);
                        break;
                }
            }
        };
    }


    /**
     * Message codes for the two billing-activity steps handled above; 6 is sent by the 1129
     * handler and itself schedules 7.
     */
    private static final int LAUNCH_GOOGLE_PAY_ACTIVITY = 7;
    private static final int CHANGE_TO_GOOGLE_PAY_ACTIVITY = 6;

    private static final String TAG = "ControlSocketOnJava";



    /**
     * Single consumer of sendQueue. It is a daemon thread, so it does not keep the process alive.
     * A packet whose send throws is logged and dropped, and the loop goes on with the next one.
     */
    protected class SendThread extends Thread {
        private boolean stopped = false;

        SendThread(String threadName) {
            super();
            this.setName(threadName);
            this.setDaemon(true);
        }

        public void run() {
            Log.i(TAG, " Begin to send msg to mobile.");
            while (!stopped && sendQueue != null) {
                try {
                    // take blocks while the queue is empty, so the thread idles without polling.
                    ProtocolMessage cmdPacket = (ProtocolMessage) sendQueue.take();
                    sendCommand(cmdPacket);//阻塞式发送数据包
                } catch (Exception e) {
                    Log.e(TAG, "sendMsg:", e);
                }
            }
            Log.w(TAG, " The thread of sending msg has been exited. ");
        }
    }

    /**
     * Frames a JSON reply the way parseJson unframes a request. The text is URL-encoded as UTF-8,
     * prefixed with its byte length from ByteConverter.intToBytes, and queued with the given
     * command and 0 in the second field. Example: {"a":1} encodes to %7B%22a%22%3A1%7D, 17 bytes,
     * so the payload is the length prefix plus those 17 bytes. Any failure, including an interrupt
     * while the queue is full, is logged and the reply is lost. Being synchronized, a blocked put
     * also holds back other callers.
     */
    private synchronized void sendJsonMessage(int command, String json) {
        try {
            ProtocolMessage msg = null;
            String encoded = URLEncoder.encode(json, "UTF-8");
            ByteArrayOutputStream bos = null;
            byte[] buf = encoded.getBytes();

            bos = new ByteArrayOutputStream();
            bos.write(ByteConverter.intToBytes(buf.length));
            bos.write(buf);
            msg = new ProtocolMessage(command, 0, bos.toByteArray());

            enqueueCommand(msg);
        } catch (Exception e) {
            Log.e(TAG, "send msg[" + command + "] " + json, e);
        }
    }

    /**
     * Creates a new monitor thread only when none exists, the last one has ended, or it carries an
     * interrupt. While a healthy one runs, the call does nothing, so callers may invoke it freely.
     */
    public void startMonitorThread() {
        if (monitorThread == null || !monitorThread.isAlive()
                || monitorThread.isInterrupted()) {
            Log.i(TAG, "start monitor process.");

            monitorThread = new MobileServerMonitor(application);
            monitorThread.start();
        }
    }

    /**
     * Same start rule as startMonitorThread, for the forwarding client used when port 12024 is
     * already bound.
     */
    public void startForwardThread() {
        if (forwardThread == null || !forwardThread.isAlive()
                || forwardThread.isInterrupted()) {
            Log.i(TAG, "start forward msg.");
            forwardThread = new ForwardControlClient(application);
            forwardThread.start();
        }
    }

    /**
     * Same rule again. A finished ServerThread is replaced by a new instance, because a Thread can
     * run only once.
     */
    private void startServerThread() {
        if (serverThread == null || !serverThread.isAlive()
                || serverThread.isInterrupted()) {
            serverThread = new ServerThread();
            serverThread.start();
        }
    }

    /**
     * Only a bound server is stopped: the current reply socket is closed first, then the accept
     * loop. An unbound ServerThread that is still retrying is left running, and the field is kept.
     */
    private void stopServerThread() {
        if (null != serverThread && serverThread.isBound()) {
            Log.i(TAG, "stop Server socket.");
            closeMainSocket();
            serverThread.stopServer();
            serverThread = null;
        } else {
            Log.i(TAG, "Server socket is not bound when try to stop it.");
        }
    }

    /**
     * The field is cleared after shutdown, so startForwardThread builds a fresh client next time.
     */
    public void stopForwardThread() {
        if (forwardThread != null) {
            forwardThread.shutdown();
            forwardThread = null;
        }
    }

    /**
     * The interrupt cuts IllegalAccountThread's 10 s waits short. An interrupt during the first
     * wait means nothing is sent; one during the second means the connection stays open.
     */
    private void stopIllegalAccountThread() {
        synchronized (threadLock) {
            if (illegalAccountThread != null) {
                illegalAccountThread.interrupt(); // 中断第一个线程
                illegalAccountThread = null;
            }
        }
    }

    public MobileServerMonitor getMonitorThread() {
        return monitorThread;
    }


    /**
     * Connected means either the monitor path is up (its socket connected and its connected flag
     * set) or the direct path is up (ServerThread bound and the reply socket connected). Example:
     * a monitor socket that is up with its flag false, and no bound server, gives false.
     */
    public boolean isConnected() {

        if (monitorThread == null || !monitorThread.isSocketConnected()
                || !monitorThread.isConnectedFlag()) {

            if (serverThread == null || !serverThread.isBound() ||
                    getSocketChannel() == null || !getSocketChannel().isConnected()) {
                return false;
            }
        }

        return true;
    }

    /**
     * put blocks while all 520 slots are taken, so a stalled SendThread stalls every producer. The
     * full-queue warning is logged only while NetworkConfig.running is set.
     */
    public void enqueueCommand(ProtocolMessage msg) throws InterruptedException {
        if (NetworkConfig.running) {
            if (sendQueue.remainingCapacity() == 0) {
                Log.w(TAG, "*sendBlockingQueue.remainingCapacity() " +
                        sendQueue.remainingCapacity() + ", msg " + msg.getCommand());
            }
        }
        sendQueue.put(msg);
    }

    /**
     * Passes msg to the monitor thread. On a send failure, or when there is no monitor thread, it
     * restarts the monitor if something listens on 12022. It still reports the failure to the
     * caller, so this message itself is not retried.
     */
    public void sendToMonitor(ProtocolMessage msg) {
        if (monitorThread != null) {
            try {
                monitorThread.sendPacket(msg);
            } catch (Exception e) {
                if (!isPortAvailable(12022)) {
                    startMonitorThread();
                }
                throw e;
            }
        } else {
            if (!isPortAvailable(12022)) {
                startMonitorThread();
            }
            throw new NullPointerException("threadCommunicationWithMobileServer is null.");
        }
    }

    public void setSocketChannel(SocketChannel socketChannel) {
        this.socketChannel = socketChannel;
    }

    //静单例模式
    public static ControlSocketServer getInstance(MaApplication application) {
        if (instance == null) {
            synchronized (ControlSocketServer.class) {
                if (instance == null) {
                    instance = new ControlSocketServer(application);
                }
            }
        }
        return instance;
    }

    /**
     * Reverse of sendJsonMessage: reads a length-framed string from the payload, URL-decodes it as
     * UTF-8 and parses it. Any failure is logged and yields null. Handlers that use the result
     * without a check then throw NullPointerException, which ClientHandler logs before reading the
     * next packet.
     */
    private JSONObject parseJson(ProtocolMessage message) {
        JSONObject jsonObject = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(message.getPayload());
            String encoded = KernelInfo.readFramedString(bis);
            String json = URLDecoder.decode(encoded, "utf-8");

            jsonObject = new JSONObject(json);
            bis.close();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return jsonObject;
    }

    /**
     * A new thread is started only if none is alive. A request that arrives while one is running
     * is dropped, together with its cmdCode and flag.
     */
    private void startIllegalAccountThread(int cmdCode, boolean checkLocalVipInfo) {
        synchronized (threadLock) {

            // start read thread if not already running
            if (illegalAccountThread == null || !illegalAccountThread.isAlive()) {
                illegalAccountThread = new IllegalAccountThread(cmdCode, checkLocalVipInfo);
                illegalAccountThread.start();
            }
        }
    }

    /*
     *   handle Command data packet
     * */
    public void handleCommand(final SocketChannel socket, ProtocolMessage message) throws
            UnsupportedEncodingException, InterruptedException, JSONException {

        // Dispatches one request by command code. Many requests are answered by queuing a JSON
        // reply through sendJsonMessage, usually under the next code up (1029 gets 1030); some
        // pass work to other components and send nothing. Exceptions not caught inside a case
        // propagate to ClientHandler, which logs them and keeps the connection.
        int command = message.getCommand();
        if (NetworkConfig.running && 1077 != command) {
            Log.i(TAG, "handler cmd " + command);
        }
        // Every request except 1111, 1077 and 1113 makes its socket the reply channel, so replies
        // go to whichever connection last sent such a request. Example: if connection A sends 1029
        // and connection B then sends 1077, the 1030 reply still goes to A.
        if (null != socket && 1111 != command && 1077 != command && 1113 != command) {
            setSocketChannel(socket);
        }

        switch (command) {
            case 320: {
                // Runs asynchronously, so this reader thread goes on at once.
                handleVipParams(message);
                break;
            }
            case 1000: {
                String text = new String(message.getPayload(), "utf-8");
                Log.e(TAG, "*Miss string command: " + text);
                break;
            }
            case 1013:
            case 1075:
            case 1131: {
                // nothing to do
                break;
            }
            case 1015: {
                // The value comes from the packet header's sub-reserved field, not from the
                // payload.
                int oritentation = message.getSubReserved();
                application.setProductId(oritentation);
                Log.i(TAG, "product id " + oritentation);
                break;
            }
            case 1025: { // projection connection request
                // parseJson returns null on bad input, and in that case no reply is sent.
                JSONObject jsonObject = parseJson(message);
                if (jsonObject != null) {
                    try {
                        Log.i(TAG, "Projection attribute[CONNECTION_REQUEST]: " + jsonObject.toString());
                        // The computer connects to the projection data port (12003) after this reply.
                        ProjectionServerConnection.getInstance(application).startServer();
                        // The request object is extended with codec support and device fields and
                        // sent back as 1026 by handler message 2 after 100 ms. Brand and model
                        // come from splitting the DeviceInfoUtil model string at "-". A string
                        // with no "-" makes index 1 throw ArrayIndexOutOfBoundsException, which
                        // this catch does not cover.
                        boolean supportH265 = DeviceInfoUtil.isCodecSupported("video/hevc");
                        jsonObject.put("supportProjection", true);
                        jsonObject.put("supportH265", supportH265);
                        String deviceModel = DeviceInfoUtil.getDeviceModel(context);
                        jsonObject.put("brand", deviceModel.split("-")[0]);
                        jsonObject.put("model", deviceModel.split("-")[1]);
                        Message msg = new Message();
                        msg.what = 2;
                        msg.getData().putString("json_data", jsonObject.toString());
                        handler.sendMessageDelayed(msg, 100);
                    } catch (JSONException e) {
                        Log.e(TAG, "handle projection connection", e);
                    }
                }
                break;
            }
            case 1027: { // change screen attribute
                // Encode types 1 and 2 go to H264ScreenSender with that codec type, and type 3
                // goes to ProjectionJpg; any other value is treated as 1. When the type differs
                // from the current one and a client is connected, the sender is primed with the
                // request and a pending restart before switchEncodeType. Otherwise the running
                // encoder only takes the new attributes.
                JSONObject jsonObject = parseJson(message);
                try {
                    jsonObject = parseJson(message);
                    int encode_type = jsonObject.getInt("encodeType");
                    Log.i(TAG, "Projection attribute[" + "CHANGE_SCRREN_ATTRIBUTE" + "]: " + jsonObject.toString());
                    if (encode_type != 1 && encode_type != 2 && encode_type != 3) {
                        encode_type = 1;
                    }
                    ProjectionServerConnection projection = ProjectionServerConnection.getInstance(application);
                    // Example: with type 1 running and a client connected, a request for 3 takes
                    // the switch branch, while a request for 1 takes the attribute branch below.
                    if (encode_type != projection.getEncodeType() && projection.isClientConnected()) {
                        if (encode_type == 1 || encode_type == 2) {
                            H264ScreenSender sender = H264ScreenSender.getInstance(application);
                            sender.setCodecType(encode_type);
                            sender.setRequestParams(jsonObject);
                            sender.setPendingRestart(true);
                        } else if (encode_type == 3) {
                            ProjectionJpg.getInstance(application).setInitJson(jsonObject);
                            ProjectionJpg.getInstance(application).setRestartProjection(true);

                        }
                        projection.setProjectionEnabled(true, encode_type);
                        projection.switchEncodeType(encode_type);
                        Log.i(TAG, "Projection switch encode type " + encode_type + " complete.");
                    } else {
                        projection.setProjectionEnabled(true, encode_type);
                        if (encode_type == 3) {
                            ProjectionJpg.getInstance(application).requestAttribute
                                    (jsonObject.getInt("quality"), jsonObject.getInt("resolution"), true);
                        } else {
                            H264ScreenSender sender = H264ScreenSender.getInstance(application);
                            sender.setCodecType(encode_type);
                            // resolution, quality, iFrameInter, qualityRate, bitrateMode, fps and
                            // bitrate must all be present. A missing one throws JSONException, and
                            // changeAttribute is not called.
                            sender.changeAttribute(jsonObject.getInt("resolution"), jsonObject.getInt("quality"),
                                    jsonObject.getInt("iFrameInter"), jsonObject.getInt("qualityRate"),
                                    jsonObject.getInt("bitrateMode"), jsonObject.getInt("fps"),
                                    jsonObject.getInt("bitrate"), true, true);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "", e);
                }
                Log.i(TAG, "Projection attribute["
                        + "CHANGE_SCRREN_ATTRIBUTE"
                        + "] completed: " + jsonObject.toString());
                break;
            }
            case 1029: {
                try {
                    // Reads brightness and all volume levels, stores the current values in
                    // preferences with a synchronous commit, and replies 1030 with both current
                    // and maximum values. support_auto_brightness is written as true whatever the
                    // device.
                    JSONObject jsonObject = new JSONObject();
                    VolumeAndBrightnessController controller = new VolumeAndBrightnessController((AudioManager) context.getSystemService(Context.AUDIO_SERVICE), context);
                    boolean autoBrightness = controller.isAutoScreenBrightness();
                    int brightness = controller.getScreenBrightness(context);
                    int ringVolume = controller.getRingVolume();
                    int mediaVolume = controller.getMusicVolume();
                    int notificationVolume = controller.getNotificationVolume();
                    int alarmVolume = controller.getAlarmVolume();
                    int systemVolume = controller.getSystemVolume();
                    SharedPreferences.Editor editor = application.getPrefsEditor();
                    editor.putBoolean("support_auto_brightness", true);
                    editor.putBoolean("auto_brightness", autoBrightness);
                    editor.putInt("value_brightness", brightness);
                    editor.putInt("volume_ring", ringVolume);
                    editor.putInt("volume_media", mediaVolume);
                    editor.putInt("volume_notification", notificationVolume);
                    editor.putInt("volume_alarm", alarmVolume);
                    editor.putInt("volume_system", systemVolume);
                    editor.commit();
                    jsonObject.put("auto_brightness", autoBrightness);
                    jsonObject.put("value_brightness", brightness);
                    jsonObject.put("volume_ring", ringVolume);
                    jsonObject.put("volume_max_ring", controller.getRingMaxVolume());
                    jsonObject.put("volume_voice_call", controller.getVoiceVolume());
                    jsonObject.put("volume_max_voice_call", controller.getVoiceMaxVolume());
                    jsonObject.put("volume_media", mediaVolume);
                    jsonObject.put("volume_max_media", controller.getMusicMaxVolume());
                    jsonObject.put("volume_notification", notificationVolume);
                    jsonObject.put("volume_max_notification", controller.getNotificationMaxVolume());
                    jsonObject.put("volume_alarm", alarmVolume);
                    jsonObject.put("volume_max_alarm", controller.getAlarmMaxVolume());
                    jsonObject.put("volume_system", systemVolume);
                    jsonObject.put("volume_max_system", controller.getSystemMaxVolume());
                    sendJsonMessage(1030, jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "PROTOCOL_GET_BRIGHTNESS_AND_VOLUME_REQUEST", e);
                }
                break;
            }
            case 1031: {  //得到 音量最大值
                try {
                    // Replies 1032 with the maxima only; nothing is stored.
                    JSONObject jsonObject = new JSONObject();
                    VolumeAndBrightnessController controller = new VolumeAndBrightnessController((AudioManager) context.getSystemService(Context.AUDIO_SERVICE), context);
                    jsonObject.put("volume_max_ring", controller.getRingMaxVolume());
                    jsonObject.put("volume_max_voice_call", controller.getVoiceMaxVolume());
                    jsonObject.put("volume_max_media", controller.getMusicMaxVolume());
                    jsonObject.put("volume_max_notification", controller.getNotificationMaxVolume());
                    jsonObject.put("volume_max_alarm", controller.getAlarmMaxVolume());
                    jsonObject.put("volume_max_system", controller.getSystemMaxVolume());
                    sendJsonMessage(1032, jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "PROTOCOL_GET_MAX_VOLUMES_REQUEST", e);
                }
                break;
            }
            case 1033: { //得到设备像素
                // Replies 1034 with the screen size reported by DeviceInfoUtil.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("width", DeviceInfoUtil.getScreenWidth(context));
                    jsonObject.put("height", DeviceInfoUtil.getScreenHeight(context));
                    Log.i(TAG, "width*height : " + DeviceInfoUtil.getScreenWidth(context) + "*" + DeviceInfoUtil.getScreenHeight(context));
                    sendJsonMessage(1034, jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "PROTOCOL_GET_METRICS_REQUEST", e);
                }
                break;
            }
            case 1035: {
                // The auto flag is applied before the level. ScreenBrightnessTransformActivity is
                // then started with the same value, and the request itself is echoed back as 1036.
                try {
                    JSONObject jsonObject = parseJson(message);
                    VolumeAndBrightnessController.setAutoScreenBrightness(context, jsonObject.getBoolean("autoBrightness"));
                    VolumeAndBrightnessController.setScreenBrightness(context, jsonObject.getInt("value"));
                    Intent intent = new Intent(application, ScreenBrightnessTransformActivity.class);
                    intent.putExtra("brightness", jsonObject.getInt("value"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    sendJsonMessage(1036, jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "PROTOCOL_SET_BRIGHTNESS_REQUEST", e);
                }
                break;
            }
            case 1037: {
                // 1037 through 1047 share one shape: read "volume", set one stream through
                // VolumeAndBrightnessController, and echo the request under the next code up. The
                // value is not checked here against the maximum that is logged.
                try {
                    JSONObject jsonObject = parseJson(message);
                    int volume = jsonObject.getInt("volume");
                    VolumeAndBrightnessController controller = new VolumeAndBrightnessController((AudioManager) context.getSystemService(Context.AUDIO_SERVICE), context);
                    Log.i(TAG, "set ring previous value:" + volume);
                    Log.i(TAG, "max ring value:" + controller.getRingMaxVolume());
                    controller.setRingVolume(volume);
                    sendJsonMessage(1038, jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "PROTOCOL_SET_RING_VOLUMES_REQUEST", e);
                }
                break;
            }
            case 1039: {
                try {
                    JSONObject jsonObject = parseJson(message);
                    int volume = jsonObject.getInt("volume");
                    VolumeAndBrightnessController controller = new VolumeAndBrightnessController((AudioManager) context.getSystemService(Context.AUDIO_SERVICE), context);
                    Log.i(TAG, "set voice-call previous value:" + volume);
                    Log.i(TAG, "max voice-call value:" + controller.getVoiceMaxVolume());
                    controller.setVoiceVolume(volume);
                    sendJsonMessage(1040, jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "PROTOCOL_SET_VOICE_CALL_VOLUME_REQUEST", e);
                }
                break;
            }
            case 1041: {
                try {
                    JSONObject jsonObject = parseJson(message);
                    int volume = jsonObject.getInt("volume");
                    VolumeAndBrightnessController controller = new VolumeAndBrightnessController((AudioManager) context.getSystemService(Context.AUDIO_SERVICE), context);
                    Log.i(TAG, "set notification previous value:" + volume);
                    Log.i(TAG, "max notification value:" + controller.getNotificationMaxVolume());
                    controller.setNotificationVolume(volume);
                    sendJsonMessage(1042, jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "PROTOCOL_SET_NOTIFICATION_VOLUME_REQUEST", e);
                }
                break;
            }
            case 1043: {
                try {
                    JSONObject jsonObject = parseJson(message);
                    int volume = jsonObject.getInt("volume");
                    VolumeAndBrightnessController controller = new VolumeAndBrightnessController((AudioManager) context.getSystemService(Context.AUDIO_SERVICE), context);
                    Log.i(TAG, "set media previous value:" + volume);
                    Log.i(TAG, "max media value:" + controller.getMusicMaxVolume());
                    controller.setMusicVolume(volume);
                    sendJsonMessage(1044, jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "PROTOCOL_SET_MEDIA_VOLUME_REQUEST", e);
                }
                break;
            }
            case 1045: {
                try {
                    JSONObject jsonObject = parseJson(message);
                    int volume = jsonObject.getInt("volume");
                    VolumeAndBrightnessController controller = new VolumeAndBrightnessController((AudioManager) context.getSystemService(Context.AUDIO_SERVICE), context);
                    Log.i(TAG, "set alarm previous value:" + volume);
                    Log.i(TAG, "max alarm value:" + controller.getAlarmMaxVolume());
                    controller.setAlarmVolume(volume);
                    sendJsonMessage(1046, jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "PROTOCOL_SET_ALARM_VOLUME_REQUEST", e);
                }
                break;
            }
            case 1047: {
                try {
                    JSONObject jsonObject = parseJson(message);
                    int volume = jsonObject.getInt("volume");
                    VolumeAndBrightnessController controller = new VolumeAndBrightnessController((AudioManager) context.getSystemService(Context.AUDIO_SERVICE), context);
                    Log.i(TAG, "set system previous value:" + volume);
                    controller.setSystemVolume(volume);
                    sendJsonMessage(1048, jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "PROTOCOL_SET_SYSTEM_VOLUME_REQUEST", e);
                }
                break;
            }
            case 1053: { // projection start request
                // Prepares and starts projection. The encode type is normalised as in 1027, the
                // matching sender gets the request, and other screens of this app are told to
                // finish by a broadcast limited to this package. The request is echoed back as
                // 1052. Projection type 2 is used for encode type 3 and 3 otherwise.
                JSONObject jsonObject = null;
                try {
                    jsonObject = parseJson(message);
                    int encodeType = jsonObject.getInt("encodeType");
                    Log.i(TAG, "Projection attribute[START_REQUEST]: " + jsonObject.toString());
                    Log.i(TAG, "client version " + application.getClientVersion() + ", connect model " + application.getConnectedMode());
                    if (encodeType != 1 && encodeType != 2 && encodeType != 3) {
                        encodeType = 1;
                    }
                    ProjectionServerConnection.getInstance(application).setProjectionEnabled(true, encodeType);
                    if (encodeType == 3) {
                        ProjectionJpg.getInstance(application).setInitJson(jsonObject);
                    } else {
                        H264ScreenSender sender = H264ScreenSender.getInstance(application);
                        sender.setCodecType(encodeType);
                        sender.setRequestParams(jsonObject);
                    }
                    Intent finishIntent = new Intent("broadcast.msg.finish");
                    finishIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(finishIntent);
                    sendJsonMessage(1052, jsonObject.toString());
                    final int projectionType;
                    if (encodeType == 3) {
                        projectionType = 2;
                    } else {
                        projectionType = 3;
                    }
                    // Without a stored projection intent, permission is requested through
                    // PermissionEmptyActivity on the main thread after 600 ms; otherwise
                    // projection starts at once. markStarted runs in both cases.
                    if (ProjectionServerConnection.getInstance(application).getProjectionIntent() == null) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                PermissionEmptyActivity.requestProjectionPermission(application, projectionType);
                            }
                        }, 600);
                    } else {
                        ProjectionServerConnection.getInstance(application).startProjection(projectionType);
                    }
                    ProjectionServerConnection.getInstance(application).markStarted();
                } catch (JSONException e) {
                    Log.e(TAG, "hand START_REQUEST:", e);
                }
                Log.i(TAG, "Projection attribute[START_REQUEST] completed: " + jsonObject.toString());
                break;
            }
            case 1055: {  //去请求应用程序活动
                try {
                    JSONObject jsonObject = parseJson(message);
                    String pkgName = jsonObject.getString("package_name");
                    Log.i(TAG, "will lunch packname:" + pkgName);
                    launchApp(context, pkgName);//启动Apk
                    // The request is echoed back under the same code, 1055, after launchApp
                    // returns.
                    sendJsonMessage(1055, jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "PROTOCOL_SET_SYSTEM_VOLUME_REQUEST", e);
                }
                break;
            }
            case 1061: { //设备连接信息模块
                // Records the desktop's name, the optional serial and the connection mode. It then
                // refreshes the main page twice, at once and again after 3 s through handler
                // message 5, and sends the screen-wake listener broadcast within this package.
                try {
                    JSONObject jsonObject = parseJson(message);
                    String name = jsonObject.getString("connected_device_name");
                    int model = jsonObject.getInt("connected_mode");
                    StringBuilder builder = new StringBuilder();
                    SharedPreferences.Editor editor = application.getPrefsEditor();
                    editor.putString("connected_device_name", name);
                    editor.commit();
                    if (jsonObject.has("connected_serial")) {
                        String serial = jsonObject.getString("connected_serial");
                        DeviceInfoUtil.saveAdbSerialNumber(application, serial);
                        builder.append("device name=").append(name).append(", ");
                        builder.append("connection model=").append(model);
                        builder.append(", serial number=").append(serial);
                    } else {
                        builder.append("device name=").append(name).append(", ");
                        builder.append("connection model=").append(model);
                    }
                    Log.i(TAG, builder.toString());
                    application.setConnectedMode(model);  //设备连接模式
                    ActivityMain.notifyInterfaceChanged(context, true);
                    //将主页面视图更新
                    handler.sendEmptyMessageDelayed(5, 3000);
                    Intent intent = new Intent("BROADCAST_ACTION_OPEN_LISTEN_SCREEN_WAKE");
                    intent.setPackage(application.getPackageName());
                    application.sendBroadcast(intent);
                } catch (JSONException e) {
                    Log.e(TAG, "PROTOCOL_CONNECTED_DEVICE_INFO_REQUEST", e);
                }
                break;
            }
            case 1063: {
                try {
                    // From SDK 33 on, the rotation is read through MaApplication.appContext
                    // instead of the application context.
                    Context appContext = application.getApplicationContext();
                    if (Build.VERSION.SDK_INT >= 33) {
                        appContext = MaApplication.appContext;
                    }
                    int rotation = MaApplication.getRotation(appContext);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("rotation", (rotation));
                    sendJsonMessage(1064, jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "PROTOCOL_ROTATION_REQUEST", e);
                }
                break;
            }
            case 1067: { //前台程序
                // Finds the foreground package through usage stats, falling back to the most
                // recently used one. A name containing "." is answered as 1068 at once. Otherwise,
                // if the monitor is connected, the request is passed on to it as command 127 and
                // the method returns without replying. Only when that is not possible does 1068
                // carry "NULL" in both fields.
                JSONObject jsonObject = null;
                if (UsageStatsHelper.hasUsageStatsPermission(context)) {
                    String packageName = UsageStatsHelper.getForegroundPackage(context);
                    if (packageName == null) {
                        packageName = UsageStatsHelper.getMostRecentPackageName(context);
                    }
                    if (packageName != null) {
                        jsonObject = CommandSender.getInstance(context, application).getPackageAppInfo(packageName);
                    }
                    if (NetworkConfig.running) {
                        Log.i(TAG, "get foreground package name: " + jsonObject);
                    }
                }
                try {
                    String response;
                    if (jsonObject != null && jsonObject.getString(CommandSender.keyPackageName).contains(".")) {
                        response = jsonObject.toString();
                    } else {
                        try {
                            if (monitorThread != null && monitorThread.isSocketConnected()) {
                                monitorThread.sendPacket(new ProtocolMessage(127, 0, null));
                                return;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "gat package name from mobile server:", e);
                        }

                        if (NetworkConfig.running) {
                            Log.w(TAG, "failed to get foreground package name: " + jsonObject);
                        }
                        JSONObject unknownApp = new JSONObject();
                        unknownApp.put(CommandSender.keyPackageName, "NULL");
                        unknownApp.put(CommandSender.keyAppName, "NULL");
                        response = unknownApp.toString();
                    }
                    sendJsonMessage(1068, response);
                } catch (Exception e) {
                    Log.e(TAG, "PROTOCOL_GET_RUNNING_APP_PACKAGENAME_REQUEST", e);
                }

                break;
            }
            case 1069: {
                JSONObject jsonObject = new JSONObject();
                // The permission is sent as the string "true" or "false", not as a JSON boolean.
                jsonObject.put("usage_state_permission", (UsageStatsHelper.hasUsageStatsPermission(context)) ? "true" : "false");
                try {
                    sendJsonMessage(1070, jsonObject.toString());
                } catch (Exception e) {
                    Log.e(TAG, "PROTOCOL_ROTATION_REQUEST", e);
                }
                break;
            }
            case 1071: {
                SharedPreferences p = application.getPrefs();
                // No reply is sent until a 1127 request has stored a VID_PID.
                String vid_pid = p.getString("VID_PID", null);
                if (vid_pid != null) {
                    Log.i(TAG, "Send VID:PID[" + vid_pid + "]");
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("VID_PID", vid_pid);
                        sendJsonMessage(1072, jsonObject.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "PROTOCOL_VENDOR_PRODUCT_ID_REPLY", e);
                    }
                }

                break;
            }
            case 1077:
            case 1079:
            case 1157: {
                try {
                    // If the channel field is null, the NullPointerException is used to rebuild
                    // the channel through getInstance, start it and queue the packet once more.
                    // 1155 and 1159 below get no such recovery.
                    mouseChannel.enqueue(message);//将数据包加入消息队列中
                } catch (NullPointerException e) {
                    Log.i(TAG, "deviceMouseLocationChannel:", e);
                    mouseChannel = MouseLocationChannel.getInstance(context);
                    mouseChannel.start();
                    mouseChannel.enqueue(message);
                }

                break;
            }
            case 1081: {
                Log.i(TAG, "check floating permission: " +
                        FloatWindowManager.canDrawOverlay(context) + ".");
                // The floating button service is started only when overlays are allowed and, on
                // devices matched by DeviceInfoUtil's vendor check, the matching
                // request-permission preference is also true. Otherwise overlay permission is
                // requested. The restore broadcast is sent either way, and 1163 repeats the same
                // steps.
                if (FloatWindowManager.canDrawOverlay(context) &&
                        (!DeviceInfoUtil.isVivo(application) || application.getPrefs().getBoolean("vivo_request_floating_permission", false))) {
                    if (!ServiceUtils.isServiceRunning(application, "com.lornevan.tcg.ap.service.FloatingButtonService")) {
                        ServiceUtils.startFloatingButtonService(application);
                    }
                } else {
                    FloatWindowManager.requestMouseFloatPermission(application, 1);
                }
                Intent restoreIntent = new Intent("broadcast.action.restore.variable");
                restoreIntent.setPackage(context.getPackageName());
                context.sendBroadcast(restoreIntent);

                break;
            }
            case 1083: {
                JSONObject jsonObject = parseJson(message);
                Log.i(TAG, "floating mouse calibration model: " + jsonObject.toString());

                Intent floatingMouseIntent = new Intent("broadcast.action.calibration.model");
                floatingMouseIntent.setPackage(context.getPackageName());
                floatingMouseIntent.putExtra("model", jsonObject.getInt("model"));
                context.sendBroadcast(floatingMouseIntent);

                break;
            }
            case 1085: {
                JSONObject jsonObject = parseJson(message);
                SharedPreferences.Editor editor = application.getPrefsEditor();
                // The kernel string reported by the client is stored under the "kernel"
                // preference; no reply is sent.
                editor.putString("kernel", jsonObject.getString("kernel"));
                editor.commit();

                break;
            }
            case 1089: { // client version
                JSONObject jsonObject = parseJson(message);
                application.setClientVersion(jsonObject.getString("client_version"));

                Log.i(TAG, "client version: " + jsonObject.getString("client_version"));
                break;
            }
            case 1091: {
                JSONObject jsonObject = parseJson(message);
                Intent intent = new Intent("sigma.ime.text");
                if (jsonObject.has("inputString")) {
                    // A "%" not followed by two hex digits is first rewritten to "%25", so
                    // URLDecoder does not reject it. Example: "50% off" becomes "50%25 off" and
                    // decodes back to "50% off", while "%41" is left alone and decodes to "A".
                    // "inputType" is required even when no text is sent.
                    String inputString = URLDecoder.decode(jsonObject.getString("inputString").
                            replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "utf-8");
                    intent.putExtra("ime.key", inputString);
                }
                intent.putExtra("type", jsonObject.getInt("inputType"));
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                break;
            }
            case 1093: {
                Log.i(TAG, "SigmaIME show status: " + application.isKeyboardShown());
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("is_show", application.isKeyboardShown());
                    sendJsonMessage(1094, jsonObj.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "", e);
                }

                break;
            }
            case 1095: {
                JSONObject jsonObject = parseJson(message);
                // The reply always reports result true; it does not reflect whether the switch
                // took effect.
                USBService.switchInputMethod(application, context, jsonObject.getBoolean("status"));
                jsonObject.put("result", true);
                sendJsonMessage(1096, jsonObject.toString());
                break;
            }
            case 1097: {
                JSONObject jsonObject = parseJson(message);
                // The first argument is the negated "statue" value. The second is "statue" itself,
                // except in connected modes 7 and 8, where it is always false. Example: statue
                // true gives (false, true) in mode 3 and (false, false) in mode 7.
                if (application.getConnectedMode() != 8 &&
                        application.getConnectedMode() != 7) {
                    CommandSender.getInstance(context, application).updateWakeLock(!jsonObject.getBoolean("statue"), (jsonObject.getBoolean("statue")));
                } else {
                    CommandSender.getInstance(context, application).updateWakeLock(!jsonObject.getBoolean("statue"), false);
                }
                jsonObject.put("result", true);
                sendJsonMessage(1098, jsonObject.toString());
                break;
            }
            case 1099: {
                JSONObject jsonObject = parseJson(message);
                // Applies the "lowest" setting to the display controller and then to the
                // application. The 1100 reply reports true on success and false if either step
                // throws.
                try {
                    CommandSender.getInstance(context, application).getDisplayController()
                            .setLowest(application, jsonObject.getBoolean("lowest"));
                    application.setLowest(jsonObject.getBoolean("lowest"));
                    jsonObject.put("result", true);
                    sendJsonMessage(1100, jsonObject.toString());
                } catch (Exception e) {
                    Log.e(TAG, "lowest", e);
                    jsonObject.put("result", false);
                    sendJsonMessage(1100, jsonObject.toString());
                }
                break;
            }
            case 1101: { // set device alias
                // Reply 1102 is sent whether or not an "alias" field was present, with result
                // false when it was missing.
                JSONObject jsonObject = parseJson(message);
                try {
                    String deviceAlias = jsonObject.getString("alias");
                    SharedPreferences.Editor editor = application.getPrefsEditor();
                    editor.putString("device_alias", deviceAlias);
                    editor.commit();
                    jsonObject.put("result", true);
                } catch (JSONException e) {
                    Log.e(TAG, "", e);
                    jsonObject.put("result", false);
                }
                sendJsonMessage(1102, jsonObject.toString());
                break;
            }
            case 1103: { // get device alias
                JSONObject jsonObject = new JSONObject();
                SharedPreferences p = application.getPrefs();
                // An alias that was never set is returned as an empty string.
                String deviceAlias = p.getString("device_alias", "");
                jsonObject.put("alias", deviceAlias);
                sendJsonMessage(1104, jsonObject.toString());
                break;
            }
            case 1105: { // device info
                JSONObject jsonObject = new JSONObject();
                String manufacturer = Build.MANUFACTURER;
                // Empty or missing build strings are replaced with fixed placeholder text, so the
                // reply always carries a non-empty manufacturer, brand and model.
                if (manufacturer == null || manufacturer.equals("")) {
                    manufacturer = "NUll_MANUFACTURE";
                }
                jsonObject.put("manufacturer", manufacturer);
                String brand = Build.BRAND;
                if (brand == null || brand.equals("")) {
                    brand = "NUll_BRAND";
                }
                jsonObject.put("brand", brand);
                String model = Build.MODEL;
                if (model == null || model.equals("")) {
                    model = "NUll_MODEL";
                }
                jsonObject.put("model", model);
                jsonObject.put("kernel_version", KernelInfo.getKernelVersion(application));
                jsonObject.put("sdk_version", Build.VERSION.SDK_INT);
                jsonObject.put("product_name", Build.PRODUCT);
                String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                jsonObject.put("storage_path", externalPath);
                jsonObject.put("dpi", DeviceInfoUtil.getDensityDpi(context));
                jsonObject.put("is_tablet", DeviceInfoUtil.isTablet(context));
                jsonObject.put("cpu_architecture", DeviceInfoUtil.getCpuAbi());
                jsonObject.put("cpu_model", DeviceInfoUtil.getSocInfo());
                sendJsonMessage(1106, jsonObject.toString());
                break;
            }
            case 1107: { // floating mouse status
                JSONObject jsonObject = new JSONObject();
                // Same rule as the 1081 gate, computed as a flag. Without overlay permission it is
                // false. With permission, devices matched by the vendor check also need the
                // preference, and all others give true.
                boolean mouseLocationStatus = false;
                if (!FloatWindowManager.canDrawOverlay(context)) {
                    mouseLocationStatus = false;
                } else {
                    if (DeviceInfoUtil.isVivo(application)) {
                        if (application.getPrefs().getBoolean("vivo_request_floating_permission", false)) {
                            mouseLocationStatus = true;
                        } else {
                            mouseLocationStatus = false;
                        }
                    } else {
                        mouseLocationStatus = true;
                    }
                }
                jsonObject.put("mouse_location_permission", (mouseLocationStatus));
                jsonObject.put("mouse_show", FloatingButtonService.isShown());
                if (NetworkConfig.running) {
                    Log.i(TAG, "MOUSE_STATUS: " + jsonObject.toString());
                }
                sendJsonMessage(1108, jsonObject.toString());
                break;
            }
            case 1109: {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("imei", DeviceInfoUtil.getSerialNumber(context));
                sendJsonMessage(1110, jsonObject.toString());
                break;
            }
            case 1111: {
                // Closes the requesting connection itself. Because 1111 never becomes the reply
                // channel, replies keep going to the last recorded socket unless that socket is
                // this one. ClientHandler's next read on this socket then fails and the handler
                // exits.
                if (socket != null) new SocketCloser(socket.socket()).close();
                break;
            }
            case 1113: {
                // Moves control to the monitor path. The projection server and this app's listener
                // are shut down (which also closes the reply socket) and the monitor is started.
                // Then the forwarder takes over if 12024 is bound, or the transmit threads do
                // under ProjectionServerConnection's restriction check.
                ProjectionServerConnection.getInstance(application).stopServer();
                stopServerThread();
                startMonitorThread();
                if (!isPortAvailable(12024)) {
                    Log.i(TAG, "Port(12024) has bound.");
                    startForwardThread();
                } else if (ProjectionServerConnection.isHuaweiRestricted()) {
                    startTransmitThread();
                }
                if (!isPortAvailable(12022)) {
                    MaApplication.postTask(new Runnable() {
                        public void run() {
                            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                            // Waits for a monitor thread in 20 ms steps for at most 16 rounds
                            // (about 320 ms), then sends the screen's interactive state once.
                            // Setting repeat_count to -1 ends the wait as soon as one is found; if
                            // none appears, only the log line runs.
                            int repeat_count = 15;
                            while (repeat_count >= 0) {

                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                repeat_count--;

                                if (getMonitorThread() != null) {
                                    try {
                                        getMonitorThread().setInteractive(pm.isScreenOn());
                                    } catch (Exception e) {
                                        Log.e(TAG, "send screen interactive state:", e);
                                    }
                                    repeat_count = -1;
                                }
                            }

                            Log.i(TAG, "send screen interactive state: " + pm.isScreenOn());
                        }
                    });
                }
                break;
            }
            case 1117: {
                // The empty 1118 reply is queued directly, with no JSON body.
                enqueueCommand(new ProtocolMessage(1118, 0, null));
                break;
            }
            case 1119: {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("imei", DeviceInfoUtil.getSerialNumber(context));
                String tempBrand = DeviceInfoUtil.getDeviceModel(context);
                // Same "-" split as the 1025 handler. Here nothing catches the exception in this
                // case, so it reaches ClientHandler.
                jsonObject.put("brand", tempBrand.split("-")[0]);
                jsonObject.put("model", tempBrand.split("-")[1]);
                jsonObject.put("SDK", Build.VERSION.SDK_INT);
                jsonObject.put("apk_version", application.getVersionName());
                jsonObject.put("system_version", DeviceInfoUtil.getOsVersion(context));
                sendJsonMessage(1120, jsonObject.toString());
                break;
            }
            case 1121: {
                JSONObject jsonObject = new JSONObject();
                // isMobileAgentRunning can block this reader thread for up to 3 s, and no other
                // packet from this connection is read meanwhile.
                jsonObject.put("run", (isMobileAgentRunning()));
                sendJsonMessage(1122, jsonObject.toString());
                break;
            }
            case 1123: {
                JSONObject jsonObject = parseJson(message);
                Log.i(TAG, "screenPowerMode:" + jsonObject);
                // With a connected monitor, the request is forwarded as command 111 and this
                // method sends nothing itself; otherwise it answers 1124 with result false.
                if (getMonitorThread() != null && getMonitorThread().isSocketConnected()) {
                    try {
                        getMonitorThread().sendMessage(111, 0, jsonObject.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "Monitor Process send msg:", e);
                    }
                } else {
                    jsonObject.put("result", false);
                    sendJsonMessage(1124, jsonObject.toString());
                }
                break;
            }
            case 1125: {
                BluetoothHelper helper = BluetoothHelper.getInstance(application);
                String name = helper.getConnectedDeviceName();
                try {
                    int status = 0;
                    // Status is 1 only when the connected Bluetooth device's name equals
                    // BluetoothHelper.deviceName; a null name gives 0.
                    if (name != null && name.equals(BluetoothHelper.deviceName)) {
                        status = 1;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("connect_status", status);
                    sendJsonMessage(1126, jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "send bluetooth status:", e);
                }
                break;
            }
            case 1127: {
                try {
                    JSONObject jsonObject = parseJson(message);
                    SharedPreferences.Editor editor = application.getPrefsEditor();
                    editor.putString("VID_PID", jsonObject.getString("VID_PID"));
                    editor.commit();
                    Log.i(TAG, "save VID_PID: " + jsonObject.getString("VID_PID"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 1129: {
                try {
                    JSONObject jsonSend = parseJson(message);
                    // Handles the billing request in three parts. First, the whole request is
                    // stored as the server name. Second, ActivityBill is brought forward through
                    // handler messages 6 and 7, after closing a running copy: up to 500 ms for the
                    // broadcast, and 500 ms more if it is still running. Third, a 1130 reply with
                    // replay 0 is queued before the order fields are read. The step report goes to
                    // StepSendThread, using the address with the test host when "env" is 1.
                    application.setServerName(jsonSend.toString());
                    long time = 0;
                    boolean isRunning = ActivityBill.isRunning();
                    if (isRunning) {
                        Intent intent = new Intent("BROADCAST_ACTION_FINISH_ACTIVITY");
                        intent.setPackage(application.getPackageName());
                        application.sendBroadcast(intent);
                        time = 500;
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            long t;
                            if (ActivityBill.isRunning()) {
                                BaseActivity.finishActivityByName("ActivityBill");
                                t = 500;
                            } else {
                                t = 0;
                            }
                            handler.sendEmptyMessageDelayed(CHANGE_TO_GOOGLE_PAY_ACTIVITY, t);
                        }
                    }, time);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("replay", 0);
                        sendJsonMessage(1130, jsonObject.toString());
                    } catch (Exception e) {

                    }

                    // A missing uid, order_id or env stops here, with the reply already queued and
                    // the activity switch already scheduled.
                    long uid = jsonSend.getLong("uid");
                    String orderID = jsonSend.getString("order_id");

                    PurchaseOrder purchaseOrder = new PurchaseOrder(uid, orderID, 1, "receive order from client", 4,
                            this.context.getString(R.string.step_4) + "(" + application.getConnectModeName() + ")");
                    int env = jsonSend.getInt("env");
                    String url;
                    if (env == 1) {
                        url = "https://test-global.vendor.example/google.googleUnitl/payStatus";
                    } else {
                        url = "https://global.vendor.example/google.googleUnitl/payStatus";
                    }
                    StepSendThread.enqueueStep(purchaseOrder, url);
                } catch (Exception e) {
                    Log.e(TAG, "PROTOCOL_PURCHASE_REQUEST:", e);
                }
                break;
            }
            case 1133: {
                try {
                    JSONObject object = parseJson(message);
                    // Stores the switch value in the application; any value is answered as 1134
                    // with result 0.
                    int mode = object.getInt("switch");
                    Log.i(TAG, "clipboard switch " + mode);
                    application.setMode(mode);
                    if (mode == 0) {
                        object.put("result", 0);
                        sendJsonMessage(1134, object.toString());
                    } else {
                        object.put("result", 0);
                        sendJsonMessage(1134, object.toString());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "PROTOCOL_CLIPBOARD_SWITCH_REQUEST:", e);
                }
                break;
            }
            case 1135: {
                try {
                    JSONObject object = new JSONObject();
                    String text = USBService.getClipboardText(context);
                    object.put("type_content", 2);
                    object.put("content", text);
                    sendJsonMessage(1136, object.toString());
                } catch (Exception e) {
                    Log.e(TAG, "PROTOCOL_CLIPBOARD_CONTENT_REQUEST:", e);
                }
                break;
            }
            case 1137: {
                try {
                    JSONObject object = parseJson(message);
                    String path = object.getString("file_path");
                    // Only the last "/"-separated segment of the sent path is kept and joined to
                    // the public Downloads directory. For example, "C:/files/a.jpg" is scanned as
                    // <Downloads>/a.jpg. Reply 1138 reports 0 once the scan call returns.
                    String[] split = path.split("/");
                    String fileName = split[split.length - 1];
                    String pathName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                    StringBuilder trannsfer = new StringBuilder();
                    trannsfer.append(pathName).append(File.separator).append(fileName);
                    Log.i(TAG, "file_path: " + trannsfer.toString());
                    TransmitUtil.getInstance(application).scanMediaFile(context, trannsfer.toString());
                    object.put("result", 0);
                    sendJsonMessage(1138, object.toString());
                } catch (Exception e) {
                    Log.e(TAG, "PROTOCOL_FILE_TRANSFER_COMPLETED_REQUEST:", e);
                }
                break;
            }
            case 1141: {
                try {
                    JSONObject object = new JSONObject();
                    object.put("result", 0);

                    sendJsonMessage(1142, object.toString());
                } catch (Exception e) {
                    Log.e(TAG, "PROTOCOL_LAUNCH_APK_ACTIVITY_REQUEST:", e);
                }
                break;
            }
            case 1143: {
                try {
                    JSONObject object = parseJson(message);
                    String hostName = object.getString("host_name");
                    application.setIpAddress(hostName);
                    BluetoothHelper helper = BluetoothHelper.getInstance(application);
                    String name = helper.getConnectedDeviceName();
                    int status = 0;
                    if (name != null && name.equals(hostName)) {
                        status = 1;
                    }
                    JSONObject reply = new JSONObject();
                    reply.put("connect_status", status);
                    sendJsonMessage(1144, reply.toString());
                } catch (Exception e) {
                    Log.e(TAG, "PROTOCOL_LAUNCH_APK_ACTIVITY_REQUEST:", e);
                }
                break;
            }
            case 1145: {
                try {
                    JSONObject object = parseJson(message);
                    String clientIp = object.getString("mobile_ip");
                    // Answers only when one of the phone's own addresses equals "mobile_ip". Each
                    // matching interface entry produces its own 1146 reply, and no match produces
                    // none.
                    List ipAddress = NetworkUtils.getAllIpAddresses();
                    if (ipAddress != null) {
                        for (Map ipInfo : (List<Map>) ipAddress) {
                            String ip = (String) ipInfo.get("ip_address");
                            if (ip.equals(clientIp)) {
                                object.put("network_name", ipInfo.get("name"));
                                object.put("mobile_model", android.os.Build.MODEL.toUpperCase());
                                object.put("apk_version", application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName);
                                object.put("ip_address", clientIp);
                                object.put("serial_number", DeviceInfoUtil.getAdbSerialNumber(context));
                                object.put("imei", DeviceInfoUtil.getSerialNumber(context));
                                object.put("update_time", System.currentTimeMillis());
                                sendJsonMessage(1146, object.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "PROTOCOL_HDMI_CONNECT_MODE_REQUEST:", e);
                }
                break;
            }
            case 1149: {
                try {
                    // The capture reports back through outputData, since this object is passed in
                    // as its OutputSink.
                    ScreenShot screenShot = new ScreenShot(application, message, this);
                    screenShot.startCapture();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 1151: {
                try {
                    // Starts InputMethodActivity through a shell "am start" command; failures are
                    // only logged, and no reply is sent.
                    MaApplication.sendCommand(3, 24, false, 3000,
                            "am start -n " + application.getPackageId() + "/"
                                    + application.getPackageId() + ".ap.activity.InputMethodActivity");
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
                break;
            }
            case 1153: {
                try {
                    JSONObject object = new JSONObject();
                    object.put("path", StorageUtils.getStoragePath(context));

                    sendJsonMessage(1154, object.toString());
                } catch (Exception e) {
                    Log.e(TAG, "PROTOCOL_LAUNCH_APK_ACTIVITY_REQUEST:", e);
                }
                break;
            }
            case 1155:
            case 1159: {
                // Unlike 1077, 1079 and 1157, a null channel here is not rebuilt.
                mouseChannel.enqueue(message);
                break;
            }
            case 1161: {
                JSONObject jsonObject = parseJson(message);
                // permission_status is added only when permission_target is 1; the request is
                // echoed back under the next code up either way.
                if (jsonObject.getInt("permission_target") == 1) {
                    jsonObject.put("permission_status", FloatWindowManager.canDrawOverlay(context));
                }
                sendJsonMessage(message.getCommand() + 1, jsonObject.toString());
                break;
            }
            case 1163: {
                // Only target 1 is acted on, and no reply is sent for any target.
                if (parseJson(message).getInt("permission_target") != 1) {
                    break;
                }
                if (FloatWindowManager.canDrawOverlay(context) &&
                        (!DeviceInfoUtil.isVivo(application) || application.getPrefs().getBoolean("vivo_request_floating_permission", false))) {
                    if (!ServiceUtils.isServiceRunning(application, "com.lornevan.tcg.ap.service.FloatingButtonService")) {
                        ServiceUtils.startFloatingButtonService(application);
                    }
                } else {
                    FloatWindowManager.requestMouseFloatPermission(application, 1);
                }
                Intent restoreIntent = new Intent("broadcast.action.restore.variable");
                restoreIntent.setPackage(context.getPackageName());
                context.sendBroadcast(restoreIntent);
                break;
            }
            case 1169: {
                checkCalibrationStatus();
                break;
            }
            case 1171: {
                // The reply's second field is 1 when the requested package name contains this
                // app's package id and -1 otherwise. Since the test is contains, a longer name
                // that includes the id also counts.
                ProtocolMessage reply = parseJson(message).getString("package_name").contains(application.getPackageId())
                        ? new ProtocolMessage(command + 1, 1, null)
                        : new ProtocolMessage(command + 1, -1, null);
                enqueueCommand(reply);
                break;
            }
            default: {
                Log.e(TAG, "Unknown command: " + command);
            }
        }
    }

    /**
     * Checks the monitor socket only. Unlike isConnected, it ignores the monitor's connected flag
     * and the direct server path.
     */
    public boolean isMonitorConnected() {
        return monitorThread != null && monitorThread.isSocketConnected();
    }

    /**
     * Delayed action for an account whose VIP state does not match. With checkVip set, it first
     * waits 10 s and goes on only if the SharedState mode is then 1; without it, it goes on at
     * once. It then queues delayCode with -1 in the second field, waits another 10 s, and closes
     * the control connection only if the mode is still 1. Example: started with 321 and no check,
     * a mode that becomes 2 within those 10 s keeps the link open.
     */
    class IllegalAccountThread extends Thread {
        /**
         * delayCode is the command queued back to the client; checkVip selects the initial 10 s
         * wait and mode check.
         */
        int delayCode;
        boolean checkVip;

        public IllegalAccountThread(int cmdCode, boolean checkLocalVipInfo) {
            delayCode = cmdCode;
            checkVip = checkLocalVipInfo;
        }

        public void run() {
            boolean ret = false;
            if (checkVip) {
                try {
                    Thread.sleep(10 * 1000);
                    if (NetworkConfig.running) {
                        Log.i(TAG, "get mobile Vip status after 10 second: " + SharedState.getMode());
                    }
                    if (SharedState.getMode() == 1) {
                        ret = true;
                    }

                } catch (InterruptedException e) {
                    ret = false;
                }
            } else {
                ret = true;
            }

            if (ret) {
                try {
                    Log.i(TAG, "### send Illegal Account.");
                    enqueueCommand(new ProtocolMessage(delayCode, -1, null));
                } catch (Exception e) {
                    Log.e(TAG, "Illegal Account(1):", e);
                }

                try {
                    Thread.sleep(10 * 1000);
                    ret = false;
                    if (SharedState.getMode() == 1) {
                        ret = true;
                    }
                    if (ret) {
                        Log.i(TAG, "# Illegal Account and close connection.");
                        closeControlConnection();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Illegal Account(2):", e);
                }
            }
        }
    }

    /**
     * Per-connection reader. It loops on PacketReader until a read fails and runs each packet
     * through handleCommand on this same thread, so a slow command delays the next packet from
     * this client. Errors from a handler are logged and do not end the loop.
     */
    class ClientHandler implements Runnable {
        /**
         * Captured at construction so the address can still be logged after the socket field is
         * nulled.
         */
        private String clientAddress;
        private SocketChannel socket;
        private boolean stopped;

        public ClientHandler(SocketChannel socket) {
            this.socket = socket;
            this.clientAddress = socket.toString();
        }

        public void run() {
            ProtocolMessage cmdPacket;

            while ((socket != null) && !stopped) {
                try {
                    if (NetworkConfig.running) Log.i(TAG, "read msg...");
                    cmdPacket = PacketReader.readPacket(TAG, socket);
                } catch (Exception e) {
                    Log.e(TAG, "read java socket message", e);
                    break;
                }

                try {
                    handleCommand(socket, cmdPacket);

                } catch (Exception e) {
                    Log.e(TAG, "handle msg(" + cmdPacket + "):", e);

                }
            }

            try {
                if (socket != null) {
                    Log.i(TAG, "close socket: " + clientAddress + ".");
                    socket.close();
                    socket = null;
                }
            } catch (IOException e) {

            }

            // Once the socket is closed, if the mode is 7 or 8 and no live reply channel is left,
            // the mode is reset to 0 and the main page refreshed, unless something still listens
            // on 12022.
            if ((application.getConnectedMode() == 7
                    || application.getConnectedMode() == 8)
                    && (getSocketChannel() == null || !getSocketChannel().isConnected())) {
                boolean proStatus = !isPortAvailable(12022);
                Log.i(TAG, "Process Of Share Msg Run status: " + proStatus);
                if (!proStatus) {

                    application.setConnectedMode(0);//修改成默认状态
                    ActivityMain.notifyInterfaceChanged(context, false);

                }
            }
            Log.i(TAG, "current connection model " + application.getConnectedMode() +
                    ", socketChannel connection state " + getSocketChannel());
            // Pending permission requests are dropped only when no live reply channel remains; the
            // illegal-account thread is stopped on every disconnect.
            if (getSocketChannel() == null || !getSocketChannel().isConnected()) {
                PermissionEmptyActivity.clearRequestList();
            }
            stopIllegalAccountThread();
        }
    }

    /**
     * Wraps a capture result as an ExtendedMessage 1150 that carries the request's reserved value,
     * then queues it like any other reply. A null data array fails in the log call and is only
     * logged.
     */
    @Override
    public void outputData(ProtocolMessage req, byte[] data) {
        try {
            ExtendedMessage reply = new ExtendedMessage(1150, 0, data);
            reply.setReserved(req.getReserved());

            Log.i(TAG, "outputData " + data.length);
            enqueueCommand(reply);
        } catch (Exception e) {
            Log.e(TAG, "outputData:", e);
        }

    }

    /**
     * Prefers the monitor path when its socket is connected and flagged, and runs
     * closeControlSocket on a background task, off the calling thread. Otherwise the direct reply
     * socket is closed if the server is bound; with neither, the attempt is only logged.
     */
    public void closeControlConnection() {
        Log.i(TAG, "close control connection.");
        if (monitorThread != null && monitorThread.isSocketConnected()
                && monitorThread.isConnectedFlag()) {
            MaApplication.postTask(new Runnable() {
                public void run() {
                    try {
                        monitorThread.closeControlSocket();
                    } catch (IOException e) {
                        Log.e(TAG, "close Mobile Server control socket", e);
                    }
                }
            });
        } else if (serverThread != null && serverThread.isBound()) {
            closeMainSocket();
        } else {
            Log.e(TAG, "close control connection failed!");
        }
    }

    private void closeMainSocket() {
        // The field is cleared in finally, so even a failed close leaves no reply channel, and
        // later sends take the shared-memory path or fail.
        synchronized (socketLock) {
            if (getSocketChannel() != null) {
                try {

                    Log.e(TAG, "close main socket.");
                    getSocketChannel().close();

                } catch (IOException e) {
                    if (e.getMessage() != null) {
                        Log.e(TAG, "Socket close:", e);
                    } else {
                        Log.e(TAG, "Socket close return null Exception.");
                    }
                } finally {
                    setSocketChannel(null);
                }
            } else {
                Log.w(TAG, "there is not connection socket when execute closing socket method.");
            }
        }
    }

    public SocketChannel getSocketChannel() {
        return this.socketChannel;
    }

    //启动Apk
    public void launchApp(Context context, String packageName) {
        // The status bar is collapsed before anything else, even when the package name turns out
        // empty.
        DaemonService.closeStatusBar(context);
        if (!TextUtils.isEmpty(packageName)) {
            if ("recent".equals(packageName)) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // For "recent", up to 21 recent tasks are fetched and the first, the newest, is
                // dropped. The next task whose package contains neither "home" nor "launcher" is
                // launched. If every entry matches, the last one checked is used. With an empty
                // list the name stays "recent", which has no launch intent, so the case is only
                // logged.
                List<ActivityManager.RecentTaskInfo> recentTasks = activityManager.getRecentTasks(21, 0);
                if (!recentTasks.isEmpty()) {
                    recentTasks.remove(0);
                }
                for (ActivityManager.RecentTaskInfo recentTaskInfo : recentTasks) {
                    packageName = recentTaskInfo.baseIntent.getComponent().getPackageName();
                    Log.i(TAG, "recent pkg:" + packageName);
                    if (packageName.indexOf("home") < 0 && packageName.indexOf("launcher") < 0) {
                        break;
                    }
                }

                Log.i(TAG, "recent app package name:" + packageName);
                String msg;
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        msg = "startApk->e:" + e;
                        Log.e(TAG, msg);
                    }
                } else {
                    msg = "not find recent app package name !";
                    Log.e(TAG, msg);
                }

            } else if (packageName.equals("tc.message.packagename")) {
                // A fixed name opens the messaging content URI with ACTION_MAIN instead of a
                // package launch intent.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setData(Uri.parse("content://mms-sms/"));
                context.startActivity(intent);
            } else {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                // A package with no launch intent is skipped without a log line.
                if (null != intent) {
                    try {
                        Log.i(TAG, "start package name:" + packageName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "start package name:" + packageName, e);
                    }
                }
            }
        } else {
            Log.w(TAG, "Package name is null");
        }
    }

    /**
     * Decides how this app reaches the desktop client, under portLock. The monitor is started
     * whenever 12022 is bound. If 12010 is free, this app listens itself, after stopping the
     * transmit and forward threads and releasing shared memory. Otherwise a bound 12024 selects
     * the forwarder; failing that, under the restriction check with 12022 bound, the transmit
     * threads start if shared memory is mapped. SendThread is ensured in every case.
     */
    public void startServices() {
        synchronized (portLock) {
            // The probe binds 12010 for a moment, so it runs before ServerThread binds the port;
            // once this app's own server is up, the port reads as unavailable.
            boolean mainPort = isPortAvailable(12010);
            Log.i(TAG, "Port(12010) available: " + mainPort);

            boolean transmitPort = !isPortAvailable(12022);
            if (transmitPort) {
                startMonitorThread();
            }

            if (mainPort) {
                stopTransmitThread();
                stopForwardThread();
                SharedMemoryBuffer.releaseAll();
                startServerThread();
            } else if (!isPortAvailable(12024)) {
                Log.i(TAG, "Port(12024) has bound.");
                startForwardThread();
            } else {
                if (ProjectionServerConnection.isHuaweiRestricted() && transmitPort) {
                    Log.i(TAG, "Port(12022) has bound.");
                    if (SharedMemoryBuffer.getInstance().isMapped()) {
                        startTransmitThread();
                    } else {
                        Log.e(TAG, "### Transmitter initialize context failed!");
                    }
                } else if (transmitPort) {
                    Log.i(TAG, "### use Share File Model: false");

                } else {
                    Log.e(TAG, "### Mobile Server is not running.");
                }
            }

            if (sendThread == null || !sendThread.isAlive()
                    || sendThread.isInterrupted()) {
                sendThread = new SendThread("sendMsgThread");
                sendThread.start();
            }
        }
    }

    /**
     * The control and screen-data threads are created as a pair, gated on transmitThread alone.
     */
    public void startTransmitThread() {
        if (transmitThread == null || transmitThread.isStopped()) {
            Log.i(TAG, "start transmit msg.");
            transmitThread = new TransmitControlThread(this);
            transmitThread.start();
            screenDataThread = new TransmitScreenDataThread(ProjectionServerConnection.getInstance(application));
            screenDataThread.start();
        }
    }

    /**
     * Stops both threads of the pair. screenDataThread is expected whenever transmitThread is set,
     * because startTransmitThread creates them together.
     */
    public void stopTransmitThread() {
        if (transmitThread != null) {
            Log.i(TAG, "stop transmit msg. " + transmitThread);
            transmitThread.shutdown();
            transmitThread = null;
            screenDataThread.requestExit();
            screenDataThread = null;
        }
    }

    // Starts the illegal-account check when the mobile side has no VIP, otherwise stops it.
    private void checkCalibrationStatus() {

        // Runs off the reader thread. With no VIP address or body stored yet (no 320 handled), it
        // does nothing. Mode 1 starts the check with reply code 1170 and the 10 s wait; any other
        // mode stops a running check.
        MaApplication.postTask(new Runnable() {
            public void run() {
                String url = SharedState.getTag();// 地址
                String parameter = SharedState.getLabel();
                int connectM = application.getConnectedMode();
                if (null == url || null == parameter) {
                    Log.i(TAG, "### calibrationStatus(): VIP information is null! "
                            + "connectModel is " + connectM + ".");
                    return;
                }
                if (SharedState.getMode() == 1) {
                    startIllegalAccountThread(1170, true);
                } else {
                    stopIllegalAccountThread();
                }
            }
        });
    }

    /**
     * Parses the VIP parameters on a background task, then runs checkVipStatus on the same task.
     * The payload holds a total length (skipped), then the URL length and bytes, then the body
     * length and bytes, each length read as an int. Example: URL "ab" and body "{}" arrive as
     * total, 2, 'a', 'b', 2, '{', '}'. A true "state" in the body sets level 2, and false sets
     * level 1.
     */
    private void handleVipParams(final ProtocolMessage msg) {
        MaApplication.postTask(new Runnable() {
            public void run() {
                ByteBuffer data = null;
                try {
                    msg.getSubReserved();
                    data = ByteBufferPool.getInstance().wrapBytes(msg.getPayload());
                    // skip the total length
                    data.getInt();
                    int urlLen = data.getInt();
                    byte[] buff = new byte[urlLen];
                    data.get(buff);
                    String url = new String(buff);

                    int parameterLen = data.getInt();
                    buff = new byte[parameterLen];
                    data.get(buff);
                    String parameter = new String(buff);

                    JSONObject jsonObject = new JSONObject(parameter);
                    boolean isTrialVip = jsonObject.getBoolean("state");

                    if (isTrialVip) {
                        SharedState.setLevel(2);
                    } else {
                        SharedState.setLevel(1);
                    }
                    SharedState.setTag(url);
                    SharedState.setLabel(parameter);
                } catch (Exception e) {
                    // Any parse failure sets level -1 and mode 1 and returns before the HTTP
                    // check; the borrowed buffer is still released in finally.
                    Log.i(TAG, "analysis VIP parameter:", e);
                    SharedState.setLevel(-1);
                    SharedState.setMode(1);
                    return;
                } finally {
                    ByteBufferPool.getInstance().release(data);
                }

                checkVipStatus();
                // A mismatch, with the body claiming trial VIP (level 2) while the server answered
                // mode 1, starts the check with code 321 and no initial wait.
                if (SharedState.getMode() == 1 &&
                        SharedState.getLevel() == 2) {//非法输入
                    Log.i(TAG, "### Illegal Account: mobile VIP status " + SharedState.getMode()
                            + ", PC Client VIP status " + SharedState.getLevel());
                    startIllegalAccountThread(321, false);
                }
            }
        });
    }

    /**
     * Reports whether the mobile agent responds. From SDK 23 it resets the shared FlagHolder,
     * posts a "pwd" shell command, and waits on the holder's monitor for up to 3 s. The answer is
     * whatever the flag holds after the wait, and the holder is then removed. Below SDK 23,
     * ProcessChecker decides directly.
     */
    private boolean isMobileAgentRunning() {
        boolean launching = false;
        if (Build.VERSION.SDK_INT >= 23) {
            if (application.getFlagHolder() == null) {
                application.setFlagHolder(new MaApplication.FlagHolder());
            } else {
                application.getFlagHolder().setFlag(false);
            }

            MaApplication.postTask(new Runnable() {
                public void run() {
                    try {
                        MaApplication.sendCommand(1, 4, false, 3000, "pwd");
                    } catch (Exception e) {
                        Log.e(TAG, "isMobileAgentRunning", e);
                    }
                }
            });

            try {
                synchronized (application.getFlagHolder()) {
                    Log.i(TAG, "Wait check MA lunching state...");
                    // wait releases the holder's lock, so another thread can set the flag and
                    // notify. If no notify comes, the call returns after 3000 ms with the flag as
                    // it stood.
                    application.getFlagHolder().wait(3000);

                    Log.i(TAG, "Wait out of check MA lunching state :"
                            + application.getFlagHolder().getFlag());
                    launching = application.getFlagHolder().getFlag();
                    application.setFlagHolder(null);
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "", e);
            }
        } else {
            try {
                launching = ProcessChecker.isAgentRunning(context, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return launching;
    }

    // Sends a command packet to the client, through shared memory when no socket is connected.
    private int sendCommand(ProtocolMessage cmdPacket) throws IOException, InterruptedException {
        // Returns -1 after a shared-memory write and the byte count after a socket write; throws
        // when neither path can be used.
        int c = 0;
        // A local copy, so a concurrent stopTransmitThread cannot null the field between the
        // checks.
        TransmitControlThread transmit = transmitThread;
        // Shared memory is used only when there is no reply socket, shareFileModel is set and the
        // transmit thread is alive; otherwise a connected socket is used.
        if (getSocketChannel() == null && shareFileModel && transmit != null && !transmit.isStopped()) {
            // Reset for each packet, so the retry budget applies per packet.
            errorTimes = 0;
            while (true) {
                // A false return means the write did not go through; it is retried every 3 ms
                // until the maxErrorTimes budget runs out.
                if (SharedMemoryBuffer.getInstance().writeControl2(cmdPacket.toBytes(), false)) {
                    if (NetworkConfig.running) {
                        Log.i(TAG, "send command to Control 1: " + cmdPacket.getCommand());
                    }
                    c = -1;
                    break;
                } else {
                    Thread.sleep(3);
                    errorTimes += 3;

                    if (errorTimes > maxErrorTimes) {//循环尝试发送过后,不成功
                        throw new IOException("*miss command: " + cmdPacket.getCommand()
                                + ", errorTimes " + errorTimes);
                    }
                }
            }
        } else if (getSocketChannel() != null && getSocketChannel().isConnected()) {
            ByteBuffer data = null;
            try {
                data = cmdPacket.toBuffer();
                c = write(getSocketChannel(), data, selectTimeout);
            } catch (Exception e) {
                throw e;
            } finally {
                // The buffer from toBuffer is handed back in finally, on success and on failure.
                cmdPacket.recycleBuffer(data);
            }
        } else {
            // With neither path available the packet fails; SendThread logs the exception and the
            // packet is lost.
            throw new IOException("*command[" + cmdPacket.getCommand()
                    + "] can not be send, socket is null!");
        }

        if (NetworkConfig.running) {
            Log.i(TAG, "socketChannel[" + getSocketChannel() + "] send command[" + cmdPacket.getCommand() + "] " + c + ", shareFileModel " + shareFileModel);
        }
        return c;
    }
}
