package app.command;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.lornevan.tcg.root.MaApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports to the PC and publishes files received from it.
 */
public class TransmitUtil {
    private static final String TAG = "TransmitUtil";
    /** Agent message carrying the default input method; the code is not known from the tree. */
    private static final int CMD_DEFAULT_INPUT_METHOD = 236;
    private static TransmitUtil instance;
    private final Context context;

    private TransmitUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TransmitUtil getInstance(Context context) {
        if (instance == null) {
            instance = new TransmitUtil(context);
        }
        return instance;
    }

    /** Adds a file (e.g. one pushed to Downloads) to the media store. */
    public void scanMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        Log.i(TAG, "scanned " + scannedPath + " -> " + uri);
                    }
                });
    }

    /** Tells the PC which input method was the default before ours was set. */
    public void sendDefaultInputMethod(String inputMethodId) {
        try {
            JSONObject json = new JSONObject();
            json.put("inputmethod_id", inputMethodId);
            byte[] data = json.toString().getBytes();
            CommandSender.getInstance(context, (MaApplication) context).sendDataAsync(CMD_DEFAULT_INPUT_METHOD, data.length, data);
        } catch (JSONException e) {
            Log.e(TAG, "sendDefaultInputMethod", e);
        }
    }
}
