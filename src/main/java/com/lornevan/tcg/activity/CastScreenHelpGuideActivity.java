/*
 * Finds cast targets over a USB-shared network and over Wi-Fi, lists them, and sends a connect
 * request to the one the user taps. DeviceSearchThread sends UDP discovery probes on a fixed
 * period. UdpListenerThread receives the JSON replies and adds new ones to foundDevices, a list
 * guarded by lock. NetworkStatusReceiver drops devices when USB power or Wi-Fi goes away, and
 * every view change goes through messageHandler on the main thread. onCreate must build the views
 * before initReceiverAndHandler. onResume starts the listener and a fresh search, and onPause
 * stops the listener.
 */
package com.lornevan.tcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.dialog.DialogActivityErrorMsgForQRCode;
import com.lornevan.tcg.root.MaApplication;

import app.projection.ProjectionServerConnection;
import app.control.ControlSocketServer;
import app.command.ByteBufferPool;
import app.util.ShellExecutor;
import app.util.WifiHelper;
import app.util.KernelInfo;
import app.util.DeviceInfoUtil;
import app.util.NetworkUtils;

import dialogs.NetworkSettingsDialog;
import dialogs.UsbShareDialog;
import adapter.DeviceListAdapter;
import model.DiscoveredDevice;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CastScreenHelpGuideActivity extends BaseActivity implements View.OnClickListener {

    ImageView backButton = null;
    LinearLayout scanButton = null;
    LinearLayout usbScreen = null;
    LinearLayout wlanScreen = null;
    LinearLayout scanScreen = null;
    LinearLayout bottomIpPanel = null;
    TextView ipAddressText = null;
    WebView progressWebView = null;
    /**
     * Set by the connect thread when it begins sending and read by the listener thread. It is
     * cleared on a failed send or when a fresh search (what 2, arg1 1) runs, so a successful send
     * leaves it set until the next search.
     */
    boolean connectingDevice = false;

    LinearLayout noDeviceView = null;
    LinearLayout searchDeviceView = null;
    LinearLayout deviceListContainer = null;
    ListView deviceListView = null;
    TextView searchDescriptionText = null;

    private UdpListenerThread broadcastListener;

    /**
     * Raw list of DiscoveredDevice. It stays null until addDevice creates it on the first new
     * reply, and every method that adds, removes or scans it does so under lock.
     */
    List foundDevices = null;
    /**
     * Kept in step with the device list container by setListViewVisible. The listener thread reads
     * it to decide whether a known device's repeated reply should bring the list back.
     */
    boolean listViewVisible = false;
    /**
     * True from onPause until onStart or onResume. While it is set, the search thread sends no
     * probes and the receiver stops pruning devices.
     */
    boolean activityPaused = false;
    /**
     * Set once the USB network dialog has been shown and never cleared, so the dialog appears at
     * most once per activity instance.
     */
    boolean dialogShown = false;
    NetworkStatusReceiver statusReceiver;
    Handler messageHandler;
    private DeviceSearchThread deviceSearcher;
    private DeviceListAdapter deviceAdapter;

    /**
     * Monitor object only: each access to foundDevices in hasDevice, removeDevices, addDevice and
     * hasUsbSharingDevice synchronizes on it, because the listener thread adds while the main
     * thread removes.
     */
    byte[] lock = {0};

    private String computeBroadcastAddress(String ipAddress, String netMask){
        String[] iparr = ipAddress.split("\\.");
        String[] mskarr = netMask.split("\\.");
        StringBuffer sbf;
        //将IP和子网掩码取反的结果进行或运算
        for(int i=0;i<iparr.length;i++){
            int tempip = Integer.parseInt(iparr[i]);
            int tempmsk = Integer.parseInt(mskarr[i]);
            // Because ~tempmsk sets all 24 high bits, the stored value is negative. For example,
            // 192|~255 is -64 and 129|~0 is -1, so the low byte has to be cut out afterwards.
            iparr[i] = String.valueOf(tempip | (~tempmsk));
        }

        sbf = new StringBuffer();
        //将网络地址中每一位十进制数字转换成8位二进制数字，不足8位，在左边补0，如果大于8位，取后八位
        //并将每一位8位二进制数字，通过“.”拼接起来
        for(int i = 0; i < iparr.length; i++) {
            // toBinary8 keeps only the low 8 bits of a negative value. -64 becomes "11000000" and
            // -1 becomes "11111111".
            String binarytemp = toBinary8(Integer.parseInt(iparr[i]));
            sbf.append(binarytemp);
            if(i != iparr.length - 1) {
                sbf.append(".");
            }

        }
        return binaryIpToDecimal(sbf.toString());//将二进制Ip地址转换成十进制Ip地址

    }

    /**
     * Returns the broadcast of the first IPv4 address on the interface that has one. It returns an
     * empty string when none matches, and getUsbBroadcastAddress treats that as no address.
     */
    private String getBroadcastAddress(NetworkInterface ni){
        List<InterfaceAddress> addrList = ni.getInterfaceAddresses();
        if (addrList == null) return "";

        for (InterfaceAddress interfaceAddress : addrList){
            if (interfaceAddress.getBroadcast() == null) continue;
            if (!WifiHelper.isIpv4Address(interfaceAddress.getAddress().getHostAddress())) continue;

            return interfaceAddress.getBroadcast().getHostAddress();
        }

        return "";
    }

    /**
     * Returns null when no source gives an address, and sendUsbDiscovery then skips both USB
     * probes. The Java interface list is tried first. The shell is run only if no interface name
     * containing "rndis" has a broadcast, so this may start a process on every search cycle.
     */
    private String getUsbBroadcastAddress(){

        String usbBroadcast = null;

        List<Map<String, String>> addressList = getLocalIpAddresses();
        if (addressList != null && addressList.size() > 0){
            for (Map<String, String> addResult : addressList){
                // The first rndis entry with a non-empty broadcast wins, and the loop stops there.
                if (addResult.get("name").contains("rndis")){
                    if (!addResult.get("broadcast_address").equals("")){
                        usbBroadcast = addResult.get("broadcast_address");
                        break;
                    }
                }
            }
        }
        // fall back to the shell tools when no rndis interface was found
        if (usbBroadcast == null){
            // A failed or empty netcfg run leaves lines empty, and that is the only case that
            // falls through to ifconfig.
            ShellExecutor.CommandResult retResult = ShellExecutor.execute("netcfg");
            String ip = "";
            String mask = "0";
            if(retResult.lines.length > 0){
                for (int i = 0; i < retResult.lines.length; i++) {
                    String tmp = retResult.lines[i];
                    // Only lines holding both "rndis" and "192" are parsed. The loop does not
                    // break, so when several lines match, the last one sets usbBroadcast.
                    if (tmp != null && tmp.contains("rndis") && retResult.lines[i].contains("192")) {
                        String ipAndMaskStr = retResult.lines[i].replace(" ",",");
                        if (ipAndMaskStr.contains("/")) {
                            int slash = ipAndMaskStr.indexOf("/");
                            String tmpStr = ipAndMaskStr.substring(slash+1,ipAndMaskStr.length());
                            int cmma = tmpStr.indexOf(",");
                            mask = tmpStr.substring(0,cmma);
                        }
                        int start = ipAndMaskStr.indexOf("192");
                        int end = ipAndMaskStr.indexOf("/");
                        ip = ipAndMaskStr.substring(start,end);
                        // The prefix length goes to KernelInfo.prefixToNetmask, and only a
                        // non-null result is used as the mask for computeBroadcastAddress. A null
                        // result leaves this line unused.
                        String result = KernelInfo.prefixToNetmask(Integer.parseInt(mask));
                        if (result!=null) {
                            usbBroadcast = computeBroadcastAddress(ip, result);
                        }
                    }

                }
            } else {
                // Used only when netcfg printed nothing. It parses the first rndis block, where 10
                // and 6 are the lengths of "inet addr:" and "Bcast:". The block ends at the blank
                // line before the next interface and has no "inet addr:" until it has an IPv4 address.
                retResult = ShellExecutor.execute("ifconfig");
                final String ret = retResult.successMsg;
                if (ret != null && ret.contains("rndis")){
                    String tmpStr = ret.substring(ret.indexOf("rndis"), ret.length());
                    if (tmpStr.contains("\n\n")) tmpStr = tmpStr.substring(0, tmpStr.indexOf("\n\n"));
                    if (tmpStr.contains("inet addr:")) {
                        ip = tmpStr.substring(tmpStr.indexOf("inet addr:")+10, tmpStr.indexOf("Bcast")).trim();
                        usbBroadcast = tmpStr.substring(tmpStr.indexOf("Bcast:")+6, tmpStr.indexOf("Mask")).trim();
                    }
                }
            }

        }


        return usbBroadcast;
    }

    /**
     * Registers the receiver and starts the search thread before the handler exists. This is safe
     * because the receiver is dispatched on the main thread only after onCreate returns, and the
     * search thread only sends packets without posting to messageHandler.
     */
    private void initReceiverAndHandler() {
        statusReceiver = new NetworkStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        if (Build.VERSION.SDK_INT >= 26){
            registerReceiver(statusReceiver, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(statusReceiver, intentFilter);
        }
        // Runs once per activity instance; the thread is stopped only in onDestroy and idles while
        // activityPaused is set.
        startDeviceSearch();
        // what: 1 show "no device", 2 search (arg1 1) or connect (arg1 2), 3 show device list, 4 search timeout
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(logTag, "handle msg what: " + msg.what);
                switch (msg.what) {
                    case 4:
                        // Shows "no device" only when no reply arrived before the 20 s timeout. A
                        // device found in time leaves the list on screen.
                        if (foundDevices == null || foundDevices.size() == 0) {
                            messageHandler.sendEmptyMessage(1);
                        }
                        break;
                    case 1:
                        noDeviceView.setVisibility(View.VISIBLE);
                        searchDeviceView.setVisibility(View.GONE);
                        deviceListContainer.setVisibility(View.GONE);
                        setListViewVisible(false);
                        break;
                    case 3:
                        // An empty list still passes when an adapter exists, so the list is
                        // refreshed to empty and then falls back to message 1. An empty list
                        // without an adapter only logs a warning.
                        if (foundDevices != null && (foundDevices.size() > 0 || deviceAdapter != null)){
                            noDeviceView.setVisibility(View.GONE);
                            searchDeviceView.setVisibility(View.GONE);
                            deviceListContainer.setVisibility(View.VISIBLE);
                            setListViewVisible(true);
                            if (deviceAdapter != null){
                                Log.i(logTag, "refresh list");
                                deviceAdapter.updateDevices(foundDevices);
                                deviceAdapter.notifyDataSetChanged();
                                if (foundDevices.size() == 0){
                                    messageHandler.sendEmptyMessage(1);
                                }
                            } else {
                                // The first display builds the adapter and the click listener.
                                // Later displays only push foundDevices into the existing adapter.
                                deviceAdapter = new DeviceListAdapter(CastScreenHelpGuideActivity.this, foundDevices);
                                deviceListView.setAdapter(deviceAdapter);
                                deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView adapterView, View view, int pos, long l) {
                                        int mobileState = MaApplication.getMobileState();
                                        ProjectionServerConnection psc = ProjectionServerConnection.getInstance(app);
                                        boolean isProjectionConnected = (null == psc) ? false : psc.isClientConnected();
                                        // A connect request is sent only when the mobile state is
                                        // neither 3 nor 2 and no control or projection client is
                                        // connected. Otherwise the tap only shows a centered
                                        // toast.
                                        if (3 != mobileState && 2 != mobileState &&  !ControlSocketServer.getInstance(app).isConnected() && !isProjectionConnected) {
                                            // pos is taken to index foundDevices directly, so the
                                            // adapter order is taken to match the list.
                                            DiscoveredDevice device = (DiscoveredDevice) foundDevices.get(pos);
                                            Message msg = new Message();
                                            msg.what = 2;
                                            msg.arg1 = 2;
                                            Bundle bndl = new Bundle();
                                            bndl.putString("name", device.getName());
                                            bndl.putString("ip_address", device.getIpAddress());
                                            bndl.putInt("from", device.getFrom());
                                            bndl.putBoolean("vip", device.isVip());
                                            msg.setData(bndl);
                                            messageHandler.sendMessage(msg);
                                        }else{// busy: show a hint instead of connecting
                                            View hintView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_toast_usb_share_network, null);
                                            Toast toast = new Toast(getApplicationContext());
                                            toast.setView(hintView);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });
                            }
                            // The USB network dialog is offered the first time a displayed list
                            // holds a device whose from value is 2.
                            if (!dialogShown && hasUsbSharingDevice()) {
                                dialogShown = true;
                                showNetworkDialog();
                            }
                        } else {
                            Log.w(logTag, "invalid handler flag of HANDLER_FLAG_SHOW_DEVICE_LIST, not device be found.");
                        }

                        break;
                    case 2:
                        if (msg.arg1 == 1) {
                            // arg1 1 starts a fresh search: an unanswered connect request and every
                            // found device are dropped before the searching view and the timeout are shown.
                            connectingDevice = false;
                            if (foundDevices != null && foundDevices.size() > 0) {
                                // clean all devices.
                                removeDevices(-1);
                                if (deviceAdapter != null) {
                                    Log.i(logTag, "clean list view.");
                                    deviceAdapter.updateDevices(foundDevices);
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        noDeviceView.setVisibility(View.GONE);
                        searchDeviceView.setVisibility(View.VISIBLE);
                        deviceListContainer.setVisibility(View.GONE);
                        setListViewVisible(false);
                        // arg1 2 connects to the device described in the message data, and arg1 1
                        // starts searching. Both first switch to the searching view.
                        switch (msg.arg1) {
                            case 2:
                                boolean vip = msg.getData().getBoolean("vip");
                                // A device whose vip flag is false gets no request. Instead, the
                                // error dialog activity is opened with error code 15, which is
                                // also the request code.
                                if (!vip){
                                    Intent intent = new Intent(getBaseContext(), DialogActivityErrorMsgForQRCode.class);
                                    intent.putExtra("error_code", 15);
                                    startActivityForResult(intent, 15);
                                } else {
                                    final String deviceName = msg.getData().getString("name");
                                    final String ipAddress = msg.getData().getString("ip_address");
                                    final int from = msg.getData().getInt("from");
                                    searchDescriptionText.setText(getText(R.string.connecting_device) + "\"" + deviceName + "\"");
                                    Thread connectThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Stays true after a successful send and is reset
                                                // on failure or when a fresh search starts. Until then
                                                // the listener ignores all incoming broadcasts.
                                                connectingDevice = true;
                                                JSONObject connectJson = new JSONObject();
                                                connectJson.put("product_name", "TC Games");
                                                connectJson.put("type_connection", from);
                                                connectJson.put("apk_version", app.getVersionName());
                                                connectJson.put("imei",
                                                        DeviceInfoUtil.getSerialNumber(getApplicationContext()));
                                                connectJson.put("serial_number",
                                                        DeviceInfoUtil.getAdbSerialNumber(app));
                                                connectJson.put("device_name", DeviceInfoUtil.getDeviceModel(getApplicationContext()));

                                                // The connect JSON goes as one datagram to the
                                                // device's own address on port 12011. ipAddress is
                                                // resolved here on the worker thread, not on the
                                                // main thread.
                                                InetAddress dstAddr = InetAddress.getByName(ipAddress);
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                baos.write((connectJson.toString()).getBytes());
                                                DatagramPacket packet = new DatagramPacket(baos.toByteArray(),
                                                        baos.size(), dstAddr, 12011);
                                                // Each request uses a new unbound socket, which is
                                                // closed whether or not the send succeeds.
                                                DatagramSocket sendSocket = new DatagramSocket();
                                                try {
                                                    sendSocket.send(packet);
                                                    Log.i(logTag, "connect client(" + ipAddress + "):"
                                                            + connectJson.toString());
                                                } catch (Exception e) {
                                                    Log.e(logTag, "connect client(" + ipAddress + "):", e);
                                                    connectingDevice = false;
                                                } finally {
                                                    sendSocket.close();
                                                }

                                            } catch (Exception e) {
                                                Log.e(logTag, "connect client(" + ipAddress + "):", e);
                                                connectingDevice = false;
                                            }
                                        }
                                    });
                                    connectThread.start();
                                }
                                break;
                            case 1:
                                searchDescriptionText.setText(R.string.search_device);
                                // Schedules the 20 s timeout. onPause removes any that are still
                                // pending.
                                messageHandler.sendEmptyMessageDelayed(4, 20000);
                                break;
                        }
                        break;

                }
                Log.i(logTag, "handle msg(what "+msg.what+") over.");
            }
        };

    }

    /**
     * A device is identified by both its address and its connection type, so one host that replies
     * over USB and over Wi-Fi appears twice.
     */
    private boolean hasDevice(String ipAddress, int typeConnection) {
        boolean exist = false;
        synchronized (lock) {
            if (foundDevices != null) {
                for (Object item : foundDevices) {
                    DiscoveredDevice device = (DiscoveredDevice) item;
                    if (device.getIpAddress().equals(ipAddress)
                            && device.getFrom() == typeConnection) {
                        exist = true;
                        break;
                    }
                }
            }
        }
        return exist;
    }

    private void startBroadcastListener() {
        // A new listener is created only when none is running, so repeated onResume calls never
        // bind port 12017 twice from this activity.
        if (broadcastListener == null || broadcastListener.isInterrupted() || !broadcastListener.isAlive()){
            broadcastListener = new UdpListenerThread();
            broadcastListener.setDaemon(true);
            broadcastListener.start();
        }
    }

    private void startDeviceSearch() {
        // Creates the search thread only when no live one exists.
        if (deviceSearcher == null || deviceSearcher.isInterrupted() || !deviceSearcher.isAlive()){
            deviceSearcher = new DeviceSearchThread();
            deviceSearcher.setDaemon(true);
            deviceSearcher.start();
        }
    }

    /**
     * Joins the ip_address value of every entry with commas. Two entries "a" and "b" give "a,b"
     * after the text_ip_set prefix. The panel is hidden when NetworkUtils returns null or an empty
     * list.
     */
    private void refreshIpAddress() {

        List<Map<String, String>> addressList = NetworkUtils.getAllIpAddresses();
        if (addressList != null && addressList.size() > 0){
            bottomIpPanel.setVisibility(View.VISIBLE);
            String ipSet = null;
            for (Map<String, String > addresMap : addressList){
                if (ipSet == null) {
                    ipSet = addresMap.get("ip_address");
                } else {
                    ipSet = ipSet + "," + addresMap.get("ip_address");
                }
            }
            ipAddressText.setText(getString(R.string.text_ip_set) + ipSet);
        } else {
            bottomIpPanel.setVisibility(View.GONE);
        }
    }

    /**
     * 移除对应networkType连接方式的设备
     *@param networkType -1表示全部 1:wifi ap 2:USB
     *@return 移除的设备数
     */
    private int removeDevices(int networkType) {
        // Removes through the iterator under lock, so the listener thread cannot add an entry in
        // the middle of the pass. Callers use the returned count to decide whether the list needs
        // redrawing.
        int result = 0;
        synchronized (lock) {
            if (foundDevices != null){
                Iterator<DiscoveredDevice> iterator = foundDevices.iterator();
                while (iterator.hasNext()){
                    DiscoveredDevice discoveredDevice = iterator.next();
                    if ((-1 == networkType) || (discoveredDevice.getFrom() == networkType)){
                        iterator.remove();
                        result += 1;
                    }
                }
            }
        }
        return result;
    }

    private void showNetworkDialog() {
        new NetworkSettingsDialog(this, app).show();
    }

    private void stopBroadcastListener() {
        if (broadcastListener != null){
            // Dropping the reference lets startBroadcastListener create a fresh thread on the next
            // onResume.
            broadcastListener.requestStop();
            broadcastListener = null;
        }
    }
    private void stopDeviceSearch() {
        if (deviceSearcher != null){
            deviceSearcher.requestStop();
            deviceSearcher = null;
        }
    }

    /**
     * Sums each bit times 2 to the power of its position from the right. "11000000" gives 128 + 64
     * = 192.
     */
    private int binaryIpToInt(String binaryIp){
        int ip  = 0;
        int lentemp = binaryIp.length();
        for (int i = 0; i < binaryIp.length(); i++) {
            String temp = String.valueOf(binaryIp.charAt(i));
            lentemp--;
            ip = ip + (int) Math.pow(2, lentemp) * Integer.parseInt(temp);
        }
        return ip;
    }
    /**
     * Converts each dotted group with binaryIpToInt, joins the groups with dots, and deletes the
     * trailing dot. The input is expected to contain at least one group.
     */
    private String binaryIpToDecimal(String ip){
        String[] ipArray = ip.split("\\.");
        StringBuffer sbf = new StringBuffer();

        for(int i = 0; i < ipArray.length; i++){
            sbf.append(binaryIpToInt(ipArray[i]));
            sbf.append(".");
        }
        sbf.deleteCharAt(sbf.length()-1);

        return sbf.toString();
    }
    /**
     * Pads a non-negative value to 8 digits on the left. For example, 5 becomes "00000101". A
     * negative value has a 32-digit binary string, so lengthtemp is -24, the loop is skipped, and
     * digits 24 to 31 are kept.
     */
    private String toBinary8(int number){
        String temp = Integer.toBinaryString(number);
        int lengthtemp=8-temp.length();
        for(int i=0;i<lengthtemp;i++){
            temp="0"+temp;
        }
        if (lengthtemp < 0){
            temp = temp.substring(24,32);
        }
        return temp;
    }

    /**
     * Adds without checking for duplicates. The listener calls hasDevice first.
     */
    private void addDevice(DiscoveredDevice device){
        synchronized (lock) {
            if (foundDevices == null){
                foundDevices = new ArrayList();
            }
            foundDevices.add(device);
        }
    }

    /**
     * Connection type 2 is USB, following the removeDevices javadoc.
     */
    private boolean hasUsbSharingDevice() {
        boolean exist = false;
        synchronized (lock) {
            if (foundDevices != null) {
                for (Object item : foundDevices) {
                    DiscoveredDevice device = (DiscoveredDevice) item;
                    // 2: USB
                    if (device.getFrom() == 2) {
                        exist = true;
                        break;
                    }
                }
            }
        }
        return exist;
    }

    /**
     * Returns one map per non-loopback IPv4 address, with keys name, ip_address and
     * broadcast_address. It returns null when the platform gives no interface list or throws
     * before the list exists.
     */
    public List getLocalIpAddresses() {

        List<Map<String, String>> addressList = null;
        try {
            Enumeration<NetworkInterface> n = NetworkInterface.getNetworkInterfaces();
            if ( n != null ){
                List<NetworkInterface> interfaceList = Collections
                        .list(n);
                addressList = new ArrayList<Map<String, String>>();
                for (NetworkInterface netInterface : interfaceList) {
                    Enumeration<InetAddress> interAddresses = netInterface.getInetAddresses();
                    List<InetAddress> inetAddressList = Collections
                            .list(interAddresses);
                    for (InetAddress inetAddress : inetAddressList) {
                        if (!inetAddress.isLoopbackAddress() && WifiHelper.isIpv4Address(inetAddress.getHostAddress())) {
                            Map<String, String> result = new HashMap<String, String>();
                            result.put("name", netInterface.getName());
                            result.put("ip_address", inetAddress.getHostAddress());
                            result.put("broadcast_address", getBroadcastAddress(netInterface));
                            // Interfaces whose name contains rmnet_data are skipped before they
                            // are added or logged.
                            if (netInterface.getName().contains("rmnet_data")) {
                                continue;
                            } else if (netInterface.getName().contains("eth")){
                                // Entries from interfaces named eth go to the front. Each later
                                // eth entry is inserted ahead of the earlier ones.
                                addressList.add(0, result);
                            } else {
                                addressList.add(result);
                            }
                            Log.i(logTag," ip Name: "+netInterface.getName()+", ip address: " + inetAddress.getHostAddress());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "getAllIpAddress", e);
        }
        return addressList;
    }

    /**
     * Each cycle sleeps 5 s, sends the USB probes, sleeps 50 ms and then sends the Wi-Fi probe.
     * This gives roughly one round every 5.05 s plus send time.
     */
    private class DeviceSearchThread extends Thread {

        boolean stopRequested = false;

        public void requestStop(){
            stopRequested = true;
            // The interrupt cuts a sleep short. The caught InterruptedException returns control to
            // the loop test, which sees stopRequested and exits.
            interrupt();
        }

        @Override
        public void run() {
            Log.i(logTag, "Thread of Search Device run.");
            while (!stopRequested){
                try {
                    Thread.sleep(5000);
                    // While paused, the thread keeps looping but sends nothing.
                    if (!activityPaused) {
                        sendUsbDiscovery();
                    }
                    Thread.sleep(50);
                    if (!activityPaused) {
                        sendWifiBroadcast();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i(logTag, "Thread of Search Device exit.");
        }
    }

    /**
     * Runs on the main thread. It prunes devices by connection type when their link goes down, and
     * it refreshes the IP panel on Wi-Fi changes.
     */
    private class NetworkStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ProjectionServerConnection ps = ProjectionServerConnection
                    .getInstance(app);
            boolean isProjectionConnected = (null == ps) ? false : ps
                    .isClientConnected();
            Log.i(logTag, "MyBroadcastReceiver receive action: "+ intent.getAction()
                    +", activityOnPause "+activityPaused
                    +", isProjectionConnected "+isProjectionConnected);

            //USB网络断开，同步删除所有USB连接的设备
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                if (!activityPaused) {
                    //加上条件plugged=0保证usb必须是断开状态
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,0);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                    Log.i(logTag, "plugged:" + plugged + ", status:" + status);

                    // When EXTRA_PLUGGED is 0, all USB devices (type 2) are dropped. The list is
                    // redrawn only if at least one was removed.
                    if (plugged == 0 && removeDevices(2) > 0){
                        messageHandler.sendEmptyMessage(3);
                    }
                }
            } else if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
                if (!activityPaused) {
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                    // Wi-Fi disabled drops every type 1 device. Other Wi-Fi states leave the list
                    // as it is.
                    if (wifiState == WifiManager.WIFI_STATE_DISABLED && removeDevices(1) > 0) {
                        messageHandler.sendEmptyMessage(3);
                    }
                }
            }
            // This runs even while paused, so the IP panel is current when the activity comes
            // back.
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    || intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                refreshIpAddress();
            }
        }
    }

    /**
     * Receives discovery replies as JSON and turns each new (address, type_connection) pair into a
     * list entry and a redraw.
     */
    private class UdpListenerThread extends Thread {
        DatagramSocket socket;
        boolean stopRequested = false;

        /**
         * Synchronized with the bind block in run, so the socket is either closed here or closed
         * right after binding. Closing it makes a blocked receive throw, and the outer catch ends
         * the thread.
         */
        public synchronized void requestStop(){
            if (socket != null){
                socket.close();
                socket = null;
            }
            stopRequested = true;
            interrupt();
        }
        @Override
        public void run() {
            Log.i(logTag, "Thread of listen udp-Broadcast run.");
            try {
                InetAddress local = InetAddress.getByName("0.0.0.0");
                // Binds 12017 on all local addresses. Only one listener can hold the port, which
                // is why the thread is stopped in onPause and recreated in onResume. A stop
                // requested before the bind closes the socket right after it.
                synchronized (this) {
                    socket = new DatagramSocket(12017, local);
                    if (stopRequested) socket.close();
                }

                // One 1024-byte buffer is reused for every datagram. A longer datagram is cut to
                // this size, and the JSON parse then fails.
                byte[] data = new byte[1024];
                DatagramPacket packet = new DatagramPacket(data,
                        data.length);
                // A stop requested before the bind leaves a closed socket, so the first receive
                // throws and the loop never handles data.
                while (!stopRequested) {
                    socket.receive(packet);
                    // A reply missing type_connection, vip or name, or one that is not JSON,
                    // throws here. Only that datagram is dropped; the loop keeps listening.
                    try {
                        String message = new String(packet.getData(), 0,
                                packet.getLength());
                        JSONObject jsonObject = new JSONObject(message);
                        Log.i(logTag, "The message[" + message
                                + "] from ["+packet.getAddress().getHostAddress()+"]: "
                                + jsonObject.toString());
                        boolean deviceInList = hasDevice(
                                packet.getAddress().getHostAddress(),
                                jsonObject.getInt("type_connection"));
                        Log.i(logTag, "connectingDevice "+ connectingDevice
                                + ", isDeviceInList "+deviceInList
                                + ", listViewVisible: " + isListViewVisible());
                        // While a connect request is pending, every reply is ignored. A reply from
                        // a device already in the list only redraws the list when the list is
                        // hidden, for example after the timeout showed "no device".
                        if (connectingDevice || deviceInList){
                            if (!connectingDevice && !isListViewVisible()) {
                                messageHandler.sendEmptyMessage(3);
                            }
                            continue;
                        }
                        // The device's address is taken from the packet sender, not from the JSON
                        // body.
                        DiscoveredDevice device = new DiscoveredDevice(
                                jsonObject.getBoolean("vip"),
                                jsonObject.getString("name"),
                                packet.getAddress().getHostAddress(),
                                jsonObject.getInt("type_connection"));
                        addDevice(device);
                        messageHandler.sendEmptyMessage(3);
                    } catch (Exception e) {
                        Log.e(logTag, "handle broadcast data:" , e);
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "init broadcast server:" , e);
            }
            Log.i(logTag, "Thread of listen udp-Broadcast exit.");
        }
    }

    @Override
    public void onConnectSuccess() {
        super.onConnectSuccess();
        if (STATE_RESUMED == getLifecycleState()){
            Log.i(logTag, "skip to ActivityMain");
            Intent intent = new Intent(this.getApplicationContext(),
                    ActivityMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Looks up every view that messageHandler later toggles. It must run before
     * initReceiverAndHandler, and it leaves the screen in the searching state.
     */
    public void initViews() {
        TextView titleText = findViewById(R.id.helpGuidTitleText);
        titleText.setText(R.string.connect_help_projection_title);

        backButton = findViewById(R.id.helpGuidBackBtn);
        scanButton = findViewById(R.id.helpGuidScanBtn);
        usbScreen = findViewById(R.id.usb_screen);
        wlanScreen = findViewById(R.id.wlan_screen);
        scanScreen = findViewById(R.id.scan_screen);

        bottomIpPanel = findViewById(R.id.bottom_ip_part);
        ipAddressText = findViewById(R.id.ip_address);

        backButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        usbScreen.setOnClickListener(this);
        wlanScreen.setOnClickListener(this);
        scanScreen.setOnClickListener(this);

        wlanScreen.setVisibility(View.GONE);

        noDeviceView = findViewById(R.id.no_device);
        searchDeviceView = findViewById(R.id.search_device);
        deviceListContainer = findViewById(R.id.list_device);
        deviceListView = findViewById(R.id.list_view);
        searchDescriptionText = findViewById(R.id.search_description);

        noDeviceView.setOnClickListener(this);
        progressWebView = findViewById(R.id.progress);
        // The loading animation is shown by a WebView that loads an asset GIF inside inline HTML.
        progressWebView.loadDataWithBaseURL(null, "<HTML><body bgcolor='#FFFFFF'><div align=center><IMG width='100%' src='file:///android_asset/screening_loading.gif'/></div></body></html>", "text/html", "UTF-8", null);


        noDeviceView.setVisibility(View.GONE);
        searchDeviceView.setVisibility(View.VISIBLE);
        deviceListContainer.setVisibility(View.GONE);
        setListViewVisible(false);

        refreshIpAddress();

    }

    public boolean isListViewVisible() {
        return listViewVisible;
    }

    /**
     * Sends two probes to the USB broadcast address: a JSON body to port 12011 and a
     * binary-prefixed text body to port 12018. Each probe has its own try block, so a failure in
     * one does not stop the other.
     */
    public void sendUsbDiscovery() {
        String tempBroadcastAddr = getUsbBroadcastAddress();
        if (tempBroadcastAddr != null) {
            // JSON discovery request
            ByteBuffer msg = null;
            try {
                JSONObject json = new JSONObject();
                json.put("discover_device", 2);
                byte[] data = json.toString().getBytes();
                int len = data.length;
                // The pooled buffer is returned in finally whether or not the send succeeded.
                msg = ByteBufferPool.getInstance().obtain();
                msg.put(data);
                msg.flip();
                // array() returns the whole backing array of the pooled buffer. Only the first len
                // bytes are sent, so the packet length, not the array length, sets the size.
                data = msg.array();
                InetAddress addr = InetAddress.getByName(tempBroadcastAddr);
                DatagramSocket socket = new DatagramSocket();
                try {
                    socket.send(new DatagramPacket(data, len, addr, 12011));
                } finally {
                    socket.close();
                }
                Log.i(logTag, "send Usb Sharing Network(" + addr.getHostName() + ") broadcast: "  + json.toString());
            } catch (Exception e) {
                Log.e(logTag, "send Usb Shariang Network", e);
            } finally {
                if (msg != null) ByteBufferPool.getInstance().release(msg);
            }

            // plain-text discovery request
            try {
                String udpMessage = "RDP REQ\nNAME=xxx\nIP=1.1.1.1\n";
                // The text is 28 bytes: 8 for the first line, 9 for the second and 11 for the
                // third. With the int in front, len is 32.
                int len = udpMessage.getBytes().length + 4;//4 bytes for the leading int
                msg = ByteBufferPool.getInstance().obtain();
                // The int 2 is written in the buffer's byte order, ahead of the text.
                msg.putInt(2);
                msg.put(udpMessage.getBytes());
                msg.flip();
                byte[] data = msg.array();
                InetAddress addr = InetAddress.getByName(tempBroadcastAddr);
                DatagramSocket socket = new DatagramSocket();
                try {
                    socket.send(new DatagramPacket(data, len, addr, 12018));
                } finally {
                    socket.close();
                }
            } catch (Exception e) {
                Log.e(logTag, "send Usb Sharing Network", e);
            } finally {
                if (msg != null) ByteBufferPool.getInstance().release(msg);
            }

        } else {
            Log.i(logTag, "Not found Usb Sharing Network IP address.");
        }
    }

    /**
     * Sends a JSON probe to port 12011 only when Wi-Fi is enabled or the AP state is 13. In any
     * other state, nothing is sent.
     */
    public void sendWifiBroadcast() {
        try {
            WifiHelper wlanHelper = WifiHelper.getInstance(getApplicationContext());
            String wlanBroadcastAddr = null;
            InetAddress wlanAddr = null;
            if (wlanHelper.isWifiEnabled()) {
                // the system property "tcg.cast.broadcast" sets where the Wi-Fi probe goes
                wlanBroadcastAddr = System.getProperty("tcg.cast.broadcast", "255.255.255.255");
                wlanAddr = InetAddress.getByName(wlanBroadcastAddr);
            } else if (wlanHelper.getApState() == 13) {
                wlanBroadcastAddr = "192.168.43.255";
                wlanAddr = InetAddress.getByName(wlanBroadcastAddr);
            }

            if (wlanAddr != null) {
                JSONObject json = new JSONObject();
                json.put("discover_device", 1);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write((json.toString()).getBytes());
                DatagramPacket packetForWifi = new DatagramPacket(baos.toByteArray(),
                        baos.size(), wlanAddr, 12011);
                DatagramSocket sendSocketForWifi = new DatagramSocket();
                try {
                    sendSocketForWifi.send(packetForWifi);
                } finally {
                    sendSocketForWifi.close();
                }
                Log.i(logTag, "send wifi(" + wlanAddr.getHostName() + ") broadcast: "
                        + json.toString());
            }
        } catch (Exception e) {
            Log.e(logTag, "send Wifi Broadcast:", e);
        }
    }

    public void setListViewVisible(boolean visible) {
        Log.i(logTag, "setListViewVisible: " + visible);
        listViewVisible = visible;
    }

    /**
     * The back button calls onBackPressed and then finish. The scan button and the scan panel both
     * open the scanner. Tapping the no-device view restarts the search in the same way onResume
     * does.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.helpGuidBackBtn:
                onBackPressed();
                finish();
                break;
            case R.id.helpGuidScanBtn:
            case R.id.scan_screen:
                openCaptureScanner(true);
                break;
            case R.id.no_device:{
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = 1;
                messageHandler.sendMessage(msg);
                break;
            }

            case R.id.usb_screen:
                new UsbShareDialog(this).show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTag = "CastScreenHelpGuideActivity";
        setNoTitleContentView(R.layout.activity_cast_screen);
        initViews();
        initReceiverAndHandler();
    }
    @Override
    protected void onLanguageChanged() {

    }

    @Override
    protected void onDestroy() {
        // Stops the search thread and unregisters the receiver registered in onCreate. The
        // listener has already been stopped by onPause.
        super.onDestroy();
        setListViewVisible(false);
        stopDeviceSearch();
        unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onPause() {
        // Removing the pending timeout keeps "no device" from showing after the user returns.
        // Stopping the listener frees port 12017.
        super.onPause();
        activityPaused = true;
        messageHandler.removeMessages(4);
        stopBroadcastListener();
    }

    @Override
    protected void onResume() {
        // The listener is started before the paused flag is cleared. After a 1 s delay a fresh
        // search clears the list, shows the searching view and schedules a new 20 s timeout.
        super.onResume();
        startBroadcastListener();
        activityPaused = false;
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = 1;
        messageHandler.sendMessageDelayed(msg, 1000);
    }

    @Override
    protected void onStart() {
        // Clears the paused flag as well, so probes resume as soon as the activity becomes
        // visible.
        super.onStart();
        activityPaused = false;
    }
}
