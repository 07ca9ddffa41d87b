package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lornevan.tcg.root.MaApplication;

/**
 * Follows the Bluetooth connections (ACL connect / disconnect broadcasts).
 * deviceName is the name of the device that connected last; getConnectedDeviceName() is the
 * device connected now, or null.
 */
public class BluetoothHelper {
    private static final String TAG = "BluetoothHelper";
    private static BluetoothHelper instance;
    public static String deviceName;

    private final MaApplication application;
    private volatile String connectedDeviceName;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String name = null;
            try {
                name = device == null ? null : device.getName();
            } catch (SecurityException e) {
                Log.e(TAG, "no BLUETOOTH_CONNECT permission", e);
            }
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                connectedDeviceName = name;
                deviceName = name;
                Log.i(TAG, "connected: " + name);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                if (name == null || name.equals(connectedDeviceName)) {
                    connectedDeviceName = null;
                }
                Log.i(TAG, "disconnected: " + name);
            }
        }
    };

    private BluetoothHelper(MaApplication application) {
        this.application = application;
    }

    public static synchronized BluetoothHelper getInstance(MaApplication application) {
        if (instance == null) {
            instance = new BluetoothHelper(application);
        }
        return instance;
    }

    public String getConnectedDeviceName() {
        return connectedDeviceName;
    }

    public synchronized void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        application.registerReceiver(receiver, filter);
        registered = true;
    }

    public synchronized void unregister() {
        if (!registered) {
            return;
        }
        try {
            application.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unregister", e);
        }
        registered = false;
    }
}
