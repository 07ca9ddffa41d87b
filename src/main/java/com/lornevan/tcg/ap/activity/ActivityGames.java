/*
 * Hosts a web game page bundled in the app assets inside a WebView, and turns downloads started
 * from that page into APK downloads through the system DownloadManager. When the page starts a
 * download, DownloadStartListener looks up the URL in the static downloadUrls map. An unknown URL,
 * or one whose earlier download has finished, opens GameApkDownloadDialog, and its confirm button
 * calls startDownload, which enqueues the request and records the id's URL and target path in two
 * static maps under the same key. DownloadCompleteReceiver is registered in onCreate and
 * unregistered in onDestroy; it reads the path back to launch the package installer. onResume and
 * the refresh button switch between the WebView and an error page based on network state.
 */
package com.lornevan.tcg.ap.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.core.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityGames extends BaseActivity {

    WebView webView;
    /**
     * Loaded on create and on refresh; it is served from the app's assets, so the page itself
     * needs no network.
     */
    final String homeUrl = "file:///android_asset/www/dist/index.html";
    private WebSettings webSettings;
    private LinearLayout errorPage;
    private LinearLayout refreshLayout;
    private ImageView refreshIcon;
    /**
     * Guards the one-time WebView setup in onCreate; the refresh button reloads homeUrl only once
     * that setup has run.
     */
    boolean settingsInitialized;
    /**
     * Written by onCreate and by onPageFinished; while true, the back key skips WebView history
     * and gets the default handling.
     */
    private boolean atHomePage;
    /**
     * Static, so entries outlive this activity instance and are shared by all instances; keys are
     * DownloadManager ids, the same keys used in downloadPaths.
     */
    private static HashMap<Long, String> downloadUrls = new HashMap<>();
    /**
     * Absolute file path that each enqueued download is written to; the receiver reads it to find
     * the APK to install.
     */
    private static HashMap<Long, String> downloadPaths = new HashMap<>();

    @Override
    protected void onLanguageChanged() {
    }
    /**
     * Counts non-overlapping matches by calling find until it fails, so "a/index/index" with regex
     * "index" gives 2; the pattern is compiled again on every call.
     */
    public static int countMatches(String text, String regex) {
        int count = 0;

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(text);

        while (m.find()) {
            count++;
        }
        return count;
    }

    /**
     * Linear search of downloadUrls by value that returns the first id whose URL equals url, or -1
     * when none does; with duplicate URLs, HashMap iteration order decides which id wins.
     */
    private Long findDownloadId(String url){
        for (Long id : downloadUrls.keySet()){
            if (downloadUrls.get(id).equals(url)){
                return id;
            }
        }
        return -1L;
    }

    /**
     * Enqueues url as a public Downloads file named game_ plus the current time in milliseconds
     * plus .apk, whatever name the server sends. It then stores the returned id with both its URL
     * and its path, so that findDownloadId and the receiver can match it later.
     */
    @SuppressLint("NewApi")
    private void startDownload(String url, String contentDisposition, String mimeType){
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverMetered(true);
        request.setMimeType(mimeType);
        request.addRequestHeader("User-Agent", "Chrome Mozilla/5.0");
        request.setVisibleInDownloadsUi(true);
        request.setAllowedOverRoaming(true);
        // Both mobile and Wi-Fi are allowed, together with metered and roaming use above; the
        // dialog warns about mobile data before this runs.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        String fileName = "game_" + System.currentTimeMillis() + ".apk";
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,fileName);
        DownloadManager downloadManager= (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = downloadManager.enqueue(request);
        // The path is built from the same public Downloads directory and fileName given to the
        // request, so it points where DownloadManager writes the file.
        downloadPaths.put(downloadId, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+ File.separator + fileName);
        downloadUrls.put(downloadId, url);
        logDownloadPaths();
    }

    /**
     * Removes from both maps every id whose status is not pending, running or paused, which covers
     * finished, failed and ids the manager no longer knows. The ids are collected first and
     * removed afterwards, because removing while iterating keySet would throw
     * ConcurrentModificationException.
     */
    private void removeCompletedDownloads(HashMap<Long, String> downloadUrls){
        if(downloadUrls.size()>0){
            ArrayList<Long> completed = new ArrayList<>();
            for (Long id:downloadUrls.keySet()){
                if (!isDownloadInProgress(id)){
                    completed.add(id);
                }
            }
            if (completed.size()>0){
                for (Long id:completed){
                    downloadUrls.remove(id);
                    downloadPaths.remove(id);
                }
            }
        }
    }

    /**
     * Handles DownloadManager broadcasts: a completed download whose id was recorded and whose
     * file exists opens the package installer, and the other action in the filter shows a waiting
     * toast.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){

                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Ids not recorded by startDownload have no path here, so they fall through
                // without an install.
                String downloadPath = ActivityGames.downloadPaths.get(downloadId);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
                String type = downloadManager.getMimeTypeForDownloadedFile(downloadId);

                if (isEmpty(type)) {
                }
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                if (downloadPath != null){
                    File file = new File(downloadPath);
                    if (file.exists()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//由于没有在Activity环境下启动Activity,设置下面的标签
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri contentUri = FileProvider.getUriForFile(context, "com.lornevan.tcg", file);
                            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 授权临时权限
                            installIntent.setDataAndType(contentUri,
                                    "application/vnd.android.package-archive");
                            context.startActivity(installIntent);
                        } else {
                            Uri uri = Uri.parse("file://" + downloadPath);
                            if (uri != null) {
                                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                installIntent.setDataAndType(uri,
                                        "application/vnd.android.package-archive");
                                context.startActivity(installIntent);
                            }
                        }
                    }
                }
            } else {
                // Reached for ACTION_NOTIFICATION_CLICKED, the only other action in the filter.
                Toast.makeText(context, getString(R.string.text_game_download_waiting), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decides what a page download does. A URL that was never enqueued, or whose earlier download
     * is no longer in progress, opens the confirmation dialog; one that is still pending, running
     * or paused only shows a toast. In the finished case the stale entries are cleared, so
     * confirming enqueues a fresh id for the URL.
     */
    private class DownloadStartListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            Long downloadId = findDownloadId(url);
            // downloadId is a boxed Long; comparing it with the int -1 unboxes it, so this
            // compares values rather than references.
            if (downloadId==-1){
                GameApkDownloadDialog downloadDialog = new GameApkDownloadDialog(ActivityGames.this, url, contentDisposition, mimetype);
                downloadDialog.show();
                // Called after show, because show triggers the dialog's onCreate, which binds
                // warnText; called earlier, warnText would still be null.
                downloadDialog.updateWarningVisibility();
            }else if(isDownloadInProgress(downloadId)){
                Toast.makeText(ActivityGames.this, getResources().getString(R.string.text_game_download_started), Toast.LENGTH_SHORT).show();
            }else{
                GameApkDownloadDialog downloadDialog = new GameApkDownloadDialog(ActivityGames.this, url, contentDisposition, mimetype);
                downloadDialog.show();
                downloadDialog.updateWarningVisibility();
                removeCompletedDownloads(downloadUrls);
            }
        }
    }

    private DownloadCompleteReceiver receiver;

    /**
     * Runs once per onCreate; onDestroy unregisters this same instance.
     */
    private void registerDownloadReceiver(){
        receiver = new DownloadCompleteReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(receiver,intentFilter);
    }

    /**
     * Logs every recorded id and path at info level after each enqueue.
     */
    private void logDownloadPaths(){
        for (Long id: downloadPaths.keySet()){
            Log.i("ActivityGames", "downloadPath--"+id+":"+downloadPaths.get(id));
        }
    }

    /**
     * Queries DownloadManager for this one id and returns true only for pending, running or
     * paused. Failed, successful, any other status, or an empty cursor for an unknown id all give
     * false. The cursor is closed before returning.
     */
    @SuppressLint("NewApi")
    public boolean isDownloadInProgress(Long id) {
        boolean inProgress = false;
        DownloadManager downloadManager= (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor != null && cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_PAUSED:
                    inProgress = true;
                    break;
                case DownloadManager.STATUS_FAILED:
                case DownloadManager.STATUS_SUCCESSFUL:
                    inProgress = false;
                    break;
                default:
                    break;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return inProgress;
    }

    /**
     * Binds the views, wires the refresh button, configures the WebView once and loads homeUrl,
     * then registers the download receiver. atHomePage is set after loadUrl returns because
     * loading is asynchronous, and onPageFinished overwrites it later.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.games_layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        webView = findViewById(R.id.webView);
        errorPage = findViewById(R.id.webview_error_page);
        refreshLayout = findViewById(R.id.webview_refresh);
        refreshIcon = findViewById(R.id.webview_refresh_iv);
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //start rotating the refresh icon
                Animation rotation = AnimationUtils.loadAnimation(ActivityGames.this, R.anim.rotate);
                rotation.setInterpolator(new LinearInterpolator());
                if (rotation!=null){
                    refreshIcon.startAnimation(rotation);
                }
                // Reloads only when a network is available; otherwise the error page stays up and
                // only the icon spins.
                if (isNetworkAvailable(ActivityGames.this)) {
                    webView.setVisibility(View.VISIBLE);
                    errorPage.setVisibility(View.GONE);
                    if(settingsInitialized) {
                        webView.loadUrl(homeUrl);
                    }
                }
            }
        });
        // The download listener, clients and JavaScript interface are attached before the first
        // loadUrl, so the first page already uses them.
        if (!settingsInitialized) {
            settingsInitialized = true;
            webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true); //设置WebView属性,运行执行js脚本
            // LOAD_CACHE_ELSE_NETWORK serves cached copies even when they are stale and goes to
            // the network only on a cache miss.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//设置WebView使用缓存
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//设置JS可以直接打开窗口，如window.open()
            // getDir creates the private directory if it does not exist yet.
            String cacheDir = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
            webSettings.setAppCachePath(cacheDir);//设置应用缓存目录
            webSettings.setAllowFileAccess(true);
            webSettings.setAppCacheEnabled(true);//启用应用缓存
            webSettings.setUseWideViewPort(false);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setDomStorageEnabled(true);//启用DOM存储

            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);

            String userAgent= "User-Agent,Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.140 Safari/537.36";
            webSettings.setUserAgentString(userAgent);
            webView.setDownloadListener(new DownloadStartListener());
            // Exposes this activity to page JavaScript as window.webViewSetting; on API 17 and
            // later, only methods annotated with @JavascriptInterface are callable.
            webView.addJavascriptInterface(this, "webViewSetting");
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Home is detected when "index" occurs at least twice in the URL; for example,
                    // ".../index.html#/index" gives 2 and sets true, while a single occurrence
                    // gives false.
                    int count = countMatches(url, "index");
                    if (count > 1) {
                        atHomePage = true;
                    }else{
                        atHomePage = false;
                    }
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link, external ones included, loads inside this WebView instead of
                    // another app; returning true tells the WebView the load was handled here.
                    view.loadUrl(url);
                    return true;
                }
            });
            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    //webview加载进度变化
                }
            });
            webView.loadUrl(homeUrl);
        }else{
            webView.loadUrl(homeUrl);
        }
        atHomePage = true;
        registerDownloadReceiver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history only when not at home and history exists; otherwise
        // the default key handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (!atHomePage) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, which clears the flag again.
        PauseController.setPaused(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Network state is checked on every resume, so the error page appears whenever the
        // activity returns without a connection; the page is not reloaded here.
        if (!isNetworkAvailable(this)) {
            webView.setVisibility(View.GONE);
            errorPage.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            errorPage.setVisibility(View.GONE);
        }
        PauseController.setPaused(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receiver is assigned in onCreate, so it is set whenever onCreate has completed.
        unregisterReceiver(receiver);
    }

    /**
     * Confirmation dialog for one download. It keeps the URL and metadata from the listener,
     * cannot be dismissed by touching outside, and enqueues only on confirm, calling the
     * activity's startDownload directly as an inner class.
     */
    public class GameApkDownloadDialog extends Dialog implements View.OnClickListener{

        private Context context;
        private String url;
        private String contentDisposition;
        private String mimeType;
        private Button confirmButton;
        private Button cancelButton;
        private TextView warnText;

        public GameApkDownloadDialog(Context context, String url, String contentDisposition, String mimeType) {
            super(context, R.style.MyDialog);
            this.context = context;
            this.url = url;
            this.contentDisposition = contentDisposition;
            this.mimeType = mimeType;
        }

        private void bindViews() {
            confirmButton = findViewById(R.id.game_apk_download_confirm);
            confirmButton.setOnClickListener(this);
            cancelButton = findViewById(R.id.game_apk_download_cancel);
            cancelButton.setOnClickListener(this);
            warnText = findViewById(R.id.apk_download_warn);
        }

        /**
         * Shows the mobile-data warning only when a network is available and the active one is
         * mobile type; Wi-Fi or no network hides it. It needs bindViews to have run.
         */
        public void updateWarningVisibility(){
            if(isNetworkAvailable(context)){
                if(isMobileConnected(context)){
                    warnText.setVisibility(View.VISIBLE);
                }else{
                    warnText.setVisibility(View.GONE);
                }
            }else{
                warnText.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_game_apk_download);
            setCanceledOnTouchOutside(false);
            bindViews();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.game_apk_download_confirm:
                    // After dismiss the dialog keeps no download state, so the activity's maps are
                    // the only record of this download.
                    startDownload(url, contentDisposition, mimeType);
                    Toast.makeText(context, getResources().getString(R.string.text_game_download_start), Toast.LENGTH_SHORT).show();
                    dismiss();
                    break;

                case R.id.game_apk_download_cancel:
                    dismiss();
                    break;
            }
        }
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise it returns
     * isAvailable of the active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        if(context!=null){
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

    /**
     * Only TYPE_MOBILE counts; Wi-Fi, Ethernet or no active network return false.
     */
    public static boolean isMobileConnected(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo!=null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * True for null or for zero length.
     */
    public static boolean isEmpty(CharSequence str) {
        return (str == null || str.length() == 0);
    }
}
