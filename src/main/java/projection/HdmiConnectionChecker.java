package projection;

import android.content.Context;
import android.util.Log;

import com.lornevan.tcg.activity.ActivityMain;
import com.lornevan.tcg.root.MaApplication;

/**
 * Connection checker of the HDMI connect guide. While the guide is shown it polls the connection
 * state every second; once the PC has connected it sends the connect-success broadcast, so the
 * guide moves on to the main screen, and stops.
 */
public class HdmiConnectionChecker extends Thread {
    private static final String TAG = "HdmiConnectionChecker";
    private final Context context;
    private boolean running = true;

    public HdmiConnectionChecker(Context context) {
        this.context = context.getApplicationContext();
        setName("hdmi_connection_check");
        setDaemon(true);
    }

    public void stopRunning() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        Log.i(TAG, "HDMI connection check start.");
        while (running) {
            // 2: PC connected, 3: PC connected and screen on
            if (MaApplication.getMobileState() >= 2) {
                Log.i(TAG, "PC connected, state " + MaApplication.getMobileState());
                ActivityMain.notifyInterfaceChanged(context, true);
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
        Log.i(TAG, "HDMI connection check exit.");
    }
}
