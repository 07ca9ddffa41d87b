/*
 * Starts game downloads through the system DownloadManager and keeps the id it returns for each
 * URL. startDownload builds a request saved to the public Downloads directory and records the id.
 * getDownloadInfo looks that id up by URL, and isDownloading asks DownloadManager for the current
 * status of an id. The two map methods are synchronized on this instance; isDownloading only
 * queries the system service.
 */
package com.lornevan.tcg.h;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Game downloads from the games page, handed to the system DownloadManager and remembered by URL.
 */
public class GameDownloadManager {
    private static final String TAG = "GameDownloadManager";

    private final Map<String, DownloadInfo> downloads = new HashMap<String, DownloadInfo>();

    public synchronized void startDownload(Context context, String url, String mimeType,
                                           String contentDisposition, String title) {
        // Guessed from the URL, the Content-Disposition header and the MIME type; it names the
        // saved file and is the fallback title.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        request.setTitle(title == null || title.isEmpty() ? fileName : title);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(request);
        Log.i(TAG, "download " + id + ": " + url);
        // Starting the same URL again replaces the stored id, so only the latest download is
        // found.
        downloads.put(url, new DownloadInfo(id));
    }

    public synchronized DownloadInfo getDownloadInfo(String url) {
        // Null when no download was started for this URL.
        return downloads.get(url);
    }

    /** True while the download is pending, running or paused. */
    public boolean isDownloading(Context context, long id) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        // A null cursor or an empty one, as for an unknown or removed id, counts as not
        // downloading.
        if (cursor == null) {
            return false;
        }
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            return status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PAUSED;
        } finally {
            // Closed in finally, so the cursor is released on every return path.
            cursor.close();
        }
    }
}
