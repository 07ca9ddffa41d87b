package app.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Wraps WifiManager. The connection info is read once and kept until refresh().
 */
public class WifiHelper {

    private static final String TAG = "WifiHelper";

    private static WifiHelper instance;

    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

    private final WifiManager wifiManager;
    private WifiInfo connectionInfo;

    private WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectionInfo = wifiManager.getConnectionInfo();
    }

    public static synchronized WifiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WifiHelper(context);
        }
        return instance;
    }

    public void refresh() {
        connectionInfo = wifiManager.getConnectionInfo();
    }

    public WifiInfo getConnectionInfo() {
        return connectionInfo;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /** MAC of the access point the phone is connected to, or null. */
    public String getBssid() {
        return connectionInfo == null ? null : connectionInfo.getBSSID();
    }

    /** True while the phone is associated with an access point. */
    public boolean isConnected() {
        return connectionInfo != null && connectionInfo.getNetworkId() != -1;
    }

    public String getSsid() {
        return connectionInfo == null ? null : connectionInfo.getSSID();
    }

    public int getIpAddressInt() {
        return connectionInfo == null ? 0 : connectionInfo.getIpAddress();
    }

    /** Reassociates with the current network and reads the connection info again. */
    public void renewIpAddress() {
        wifiManager.reassociate();
        refresh();
    }

    /** WifiManager's hidden getWifiApState (13 = enabled); -1 if it cannot be read. */
    public int getApState() {
        try {
            return (Integer) wifiManager.getClass().getMethod("getWifiApState").invoke(wifiManager);
        } catch (Exception e) {
            Log.e(TAG, "getApState:", e);
            return -1;
        }
    }

    /** IPv4 address of the hotspot interface, or null when there is none. */
    public String getApIpAddress() {
        NetworkInterface ni = getApInterface();
        if (ni == null) {
            return null;
        }
        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
            if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                return address.getHostAddress();
            }
        }
        return null;
    }

    /** Hardware address of the hotspot interface as aa:bb:.., or null. */
    public String getHotspotMacAddress() {
        try {
            NetworkInterface ni = getApInterface();
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "getHotspotMacAddress:", e);
            return null;
        }
    }

    private NetworkInterface getApInterface() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = ni.getName();
                if (ni.isUp() && (name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("wlan"))) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return ni;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getApInterface:", e);
        }
        return null;
    }

    /** Little-endian int from WifiInfo.getIpAddress to dotted text. */
    public String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    public static boolean isIpv4Address(String address) {
        return address != null && IPV4_PATTERN.matcher(address).matches();
    }
}
