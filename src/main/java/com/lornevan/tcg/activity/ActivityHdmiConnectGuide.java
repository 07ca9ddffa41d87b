/*
 * Shows the HDMI connection guide and keeps a list of this device's IP addresses current while the
 * screen is in front. onResume starts a projection.HdmiConnectionChecker and a main-thread
 * handler. The handler rereads the addresses at once and then every 3000 ms, and onPause stops
 * both. Address rows are rebuilt only when a poll differs from the previous one, and are cleared
 * when a poll finds none. When onConnectSuccess arrives while the screen is resumed, it opens
 * ActivityMain and finishes.
 */
package com.lornevan.tcg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevan.tcg.R;

import app.util.NetworkUtils;

import java.util.List;
import java.util.Map;

public class ActivityHdmiConnectGuide extends BaseActivity {
    private ImageView backButton;
    private LinearLayout scanButton;
    private projection.HdmiConnectionChecker connectionChecker;
    /**
     * Raw list of maps with "name" and "ip_address" entries from the last poll; it is null until
     * the first poll and is compared against each new poll.
     */
    List ipAddresses;
    private Handler pollHandler;
    private final int pollMessage = 1;

    private LinearLayout hdmiGuide1;
    private LinearLayout hdmiGuide2;
    private LinearLayout ipAddressContainer;

    private void startPolling() {
        // A new handler is made on each resume, and it reschedules itself, so one initial message
        // keeps polling running until stopPolling.
        pollHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == pollMessage) {
                    synchronized (ActivityHdmiConnectGuide.class) {
                        // Checked under the same class lock as stopPolling, so a message delivered
                        // after stopPolling has nulled the field neither refreshes nor
                        // reschedules.
                        if (pollHandler != null) {
                            refreshIpList();
                            pollHandler.sendEmptyMessageDelayed(pollMessage, 3000);
                        }
                    }
                }
            }
        };
    }

    private void stopPolling() {
        synchronized (ActivityHdmiConnectGuide.class) {
            if (pollHandler != null) {
                pollHandler.removeMessages(pollMessage);
                pollHandler = null;
            }
        }
    }

    @Override
    public void onConnectSuccess() {
        super.onConnectSuccess();
        // check the conditions for changing UI.
        if (STATE_RESUMED == getLifecycleState()) {
            Log.i(logTag, "skip to ActivityMain");
            final Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.hdmi_connect_help_guide_layout);
        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onLanguageChanged() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each resume creates a new checker and handler, so both are shut down here and no work
        // runs while the screen is not in front.
        connectionChecker.stopRunning();
        stopPolling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        connectionChecker = new projection.HdmiConnectionChecker(this);
        connectionChecker.start();
        startPolling();
        // startPolling must run first because it creates pollHandler; this first message refreshes
        // at once instead of after 3000 ms.
        pollHandler.sendEmptyMessage(pollMessage);
    }

    public void bindViews() {
        backButton = findViewById(R.id.helpGuidBackBtn);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(ActivityHdmiConnectGuide.this, ActivityMain.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        });

        TextView titleText = findViewById(R.id.helpGuidTitleText);
        titleText.setText(R.string.hdmi_connect_help_title);
        scanButton = findViewById(R.id.helpGuidScanBtn);
        scanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openCaptureScanner(false);
            }
        });

        hdmiGuide1 = findViewById(R.id.hdmi_guide_1);
        hdmiGuide2 = findViewById(R.id.hdmi_guide_2);
        hdmiGuide1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getApplicationContext(),
                        ActivityHDMISelect.class);
                startActivity(intent);
            }
        });

        ipAddressContainer = findViewById(R.id.ip_address_container);
    }

    boolean ipListChanged(List oldIpList, List newIpList) {
        boolean changed = true;
        if (oldIpList == null || newIpList == null) return changed;
        if (oldIpList.size() != newIpList.size()) return changed;
        if (oldIpList.size() == 0) return changed;
        for (int i = 0; i < newIpList.size(); i++) {
            final Map<String, String> newEntry = (Map<String, String>)newIpList.get(i);
            if (!containsIp(oldIpList, newEntry.get("ip_address"))) return changed;
        }
        return false;
    }

    boolean containsIp(List ipList, String ipAddress) {
        for (Map<String, String> entry: (List<Map<String, String> >)ipList) {
            if (entry.get("ip_address").equals(ipAddress)) return true;
        }
        return false;
    }

    void refreshIpList() {
        boolean changed;
        List newIpList = NetworkUtils.getAllIpAddresses();
        changed = ipListChanged(ipAddresses, newIpList);
        ipAddresses = newIpList;
        // A null or empty poll always clears the rows. A non-empty poll rebuilds them only when
        // ipListChanged reported a change, and otherwise returns before invalidate.
        if (ipAddresses != null && !ipAddresses.isEmpty()) {
            if (!changed) return;
            ipAddressContainer.removeAllViews();
            for (Map<String, String> entry: (List<Map<String, String> >)ipAddresses) {
                ipAddressContainer.addView(createIpItemView(entry));
            }
        }
        else {
            ipAddressContainer.removeAllViews();
        }
        ipAddressContainer.invalidate();
    }

    View createIpItemView(Map ipAddrEntry) {
        final String ifName = (String)ipAddrEntry.get("name");
        final String ipAddress = (String)ipAddrEntry.get("ip_address");
        // Inflated without a parent; refreshIpList adds the view to the container.
        View view = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.layout_ip_address_item, null);
        // Interface names containing "eth", such as "eth0", get the cable label; any other name,
        // such as "wlan0", gets the Wi-Fi label.
        if (ifName.contains("eth")) {
            ((TextView) (view.findViewById(R.id.title))).setText(R.string.cable);
        }
        else {
            ((TextView) (view.findViewById(R.id.title))).setText(R.string.wifi);
        }
        ((TextView) (view.findViewById(R.id.ip_address))).setText(ipAddress);
        return view;
    }
}
