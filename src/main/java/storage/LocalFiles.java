package storage;

import android.util.Log;

import java.io.File;

public class LocalFiles {

    private static final String TAG = "LocalFiles";

    /**
     * Deletes a file, or a directory with everything in it. Returns false if anything is left.
     */
    public static boolean delete(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        if (!file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        boolean deleted = file.delete();
        if (!deleted) {
            Log.e(TAG, "delete failed: " + file);
        }
        return deleted;
    }
}
