package app.util;

import android.content.Context;
import android.os.Environment;

public abstract class StorageUtils {
    public static String getStoragePath(Context context){
        String storagePath =  Environment.getExternalStorageDirectory().getAbsolutePath();
        if(storagePath == null){
            return "/sdcard";
        } else {
            return storagePath;
        }
    }
}
