package app.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class KernelInfo {
    private static final String TAG = "KernelInfo";

    /** Reads a big-endian int length n, then n bytes as a string. */
    public static String readFramedString(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        byte[] data = new byte[dis.readInt()];
        dis.readFully(data);
        return new String(data, "UTF-8");
    }

    public static String getKernelVersion(Context context) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/version"));
            String line = reader.readLine();
            if (line != null) {
                return line;
            }
        } catch (IOException e) {
            Log.e(TAG, "read /proc/version", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return System.getProperty("os.version");
    }

    /** 24 -> "255.255.255.0" */
    public static String prefixToNetmask(int prefix) {
        if (prefix < 0 || prefix > 32) {
            return null;
        }
        int mask = prefix == 0 ? 0 : 0xFFFFFFFF << (32 - prefix);
        return ((mask >>> 24) & 0xFF) + "." + ((mask >>> 16) & 0xFF) + "." + ((mask >>> 8) & 0xFF) + "." + (mask & 0xFF);
    }
}
