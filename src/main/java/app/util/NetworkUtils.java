/*
 * Reads local network state: the device's non-loopback addresses accepted by
 * WifiHelper.isIpv4Address, with their interface names and broadcast addresses, and whether an
 * active network exists. Each address becomes a map that callers read by the keys "name",
 * "broadcast_address" and "ip_address". The broadcast address is "" for loopback interfaces and
 * for interfaces that report none.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NetworkUtils {
    /**
     * Returns null when the interface list cannot be obtained or is null. An exception partway
     * through returns the entries added so far.
     */
    public static List getAllIpAddresses() {
        List addr_list = null;
        try {
            Enumeration<NetworkInterface> intf_enum = NetworkInterface.getNetworkInterfaces();
            if (intf_enum != null) {
                ArrayList<NetworkInterface> intfList = Collections.list(intf_enum);
                addr_list = new ArrayList();
                for (NetworkInterface intf : intfList) {
                    String broadcastAddress = "";
                    if (!intf.isLoopback()) {
                        // Take the first broadcast address of the interface
                        for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {
                            InetAddress ba = interfaceAddress.getBroadcast();
                            if (ba != null) {
                                broadcastAddress = ba.toString().substring(1);
                                break;
                            }
                        }
                    }
                    for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
                        if (!inetAddress.isLoopbackAddress() && WifiHelper.isIpv4Address(inetAddress.getHostAddress())) {
                            Map map = new HashMap();
                            map.put("name", intf.getName());
                            map.put("broadcast_address", broadcastAddress);
                            map.put("ip_address", inetAddress.getHostAddress());
                            // Mobile data and USB interfaces are skipped; ethernet goes first
                            if (!intf.getName().contains("rmnet_data") && !intf.getName().contains("usbnet")) {
                                if (intf.getName().contains("eth")) {
                                    // Inserting at 0 also reverses the order among ethernet
                                    // interfaces: wlan0, eth0, eth1 found in that order end up as
                                    // eth1, eth0, wlan0.
                                    addr_list.add(0, map);
                                } else {
                                    addr_list.add(map);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("NetworkUtils", "getAllIpAddress", ex);
        }
        return addr_list;
    }

    /**
     * A null context or connectivity service gives false. Below API 29 the active NetworkInfo's
     * isAvailable decides. From API 29 on, there must be an active network whose capabilities
     * include one of four transport types.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                if (Build.VERSION.SDK_INT < 29) {
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo != null) {
                        return activeNetworkInfo.isAvailable();
                    }
                } else {
                    Network network = connectivityManager.getActiveNetwork();
                    if (network != null) {
                        NetworkCapabilities nwc = connectivityManager.getNetworkCapabilities(network);
                        if (nwc != null && (nwc.hasTransport(0) || nwc.hasTransport(1) || nwc.hasTransport(3) || nwc.hasTransport(4))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
