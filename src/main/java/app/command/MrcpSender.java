package app.command;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.lornevan.tcg.activity.ActivityMain;
import com.lornevan.tcg.root.MaApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import app.service.NetworkConfig;
import app.util.DeviceInfoUtil;

/**
 * Sends MRCP packets to the mobile agent over NetworkConfig.socket (UDP, agent port 12009).
 * Header: magic "RCMS" (4), version (2), sequence (2), body length (4), then the body:
 * command (4), reserved (4) and the data.
 */
public class MrcpSender {

    private static final String TAG = "MrcpSender";

    private static final int agentPort = 12009;

    /** Sequence of the last packet received from the agent; replies carry it back. */
    public static short sequence = 0;

    /**
     * The parts are written one after the other as the data; dataLen is their total length.
     */
    public static void sendCommand(int cmd, int reserved, int dataLen, byte[]... parts) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream(dataLen);
        for (byte[] part : parts) {
            if (part != null) {
                data.write(part);
            }
        }
        sendPacket(cmd, reserved, data.toByteArray(), dataLen, NetworkConfig.broadcastAddress, agentPort);
    }

    /**
     * Shell command for the agent (reply 134 with reserved = tag): data is the wait time, the
     * command length and the command text.
     */
    public static void sendPacket(int cmd, int tag, String command, int waitMs) throws IOException {
        byte[] text = command.getBytes("UTF-8");
        sendCommand(cmd, tag, 8 + text.length, ByteConverter.intToBytes(waitMs),
                ByteConverter.intToBytes(text.length), text);
    }

    public static void sendPacket(int cmd, int reserved, byte[] data, int len, InetAddress address, int port) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(20 + len);
        out.write(NetworkConfig.magicBytes);
        out.write(NetworkConfig.versionBytes);
        out.write(ByteConverter.shortToBytes(sequence));
        out.write(ByteConverter.intToBytes(8 + len));
        out.write(ByteConverter.intToBytes(cmd));
        out.write(ByteConverter.intToBytes(reserved));
        if (data != null && len > 0) {
            out.write(data, 0, len);
        }
        byte[] packet = out.toByteArray();
        NetworkConfig.socket.send(new DatagramPacket(packet, packet.length, address, port));
    }

    /**
     * Flag file "screenlock" in the app data directory: 1 while the screen is watched during a
     * connection, 0 otherwise.
     */
    public static void writeScreenLockFlag(boolean locked) {
        try {
            FileOutputStream out = new FileOutputStream(NetworkConfig.appDataDir + "/screenlock");
            out.write(locked ? '1' : '0');
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "writeScreenLockFlag:", e);
        }
    }

    public static void releaseKeyguard() {
        writeScreenLockFlag(false);
    }

    /** Reply 160 to 159: reserved = 1 if the screen is on. */
    public static void sendDeviceState(Context context) throws IOException {
        sendCommand(160, DeviceInfoUtil.isEnabled(context) ? 1 : 0, 0);
    }

    /** Reply 166 to 165: reserved = 1 if the app's input method is the current one. */
    public static void sendKeyboardStatus(Context context) throws IOException {
        String current = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        sendCommand(166, MaApplication.sigmaImeName != null && MaApplication.sigmaImeName.equals(current) ? 1 : 0, 0);
    }

    /** 242 from the agent: the connection model changed, refresh the main screen. */
    public static void handleModelChange(Context context) {
        Log.i(TAG, "model change");
        ActivityMain.notifyInterfaceChanged(context, false);
    }
}
