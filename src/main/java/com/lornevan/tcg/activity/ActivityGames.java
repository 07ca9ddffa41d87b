/*
 * Shows a bundled web page in a WebView that is built on demand, and turns downloads started from
 * that page into a confirmation dialog that hands the URL to the application's download manager.
 * onCreate binds the views and picks the page URL by locale. Each onResume checks connectivity and
 * either loads or resumes the web view, or pauses it and shows an error page whose refresh button
 * retries. pauseWebView and loadWebView share the webView, webViewPaused and container child
 * count. The download listener saves the URL and MIME type in fields so that a later permission
 * grant in onRequestPermissionsResult can start the same download.
 */
package com.lornevan.tcg.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.core.content.ContextCompat;

import com.lornevan.tcg.R;
import com.lornevan.tcg.h.DownloadInfo;
import app.util.LocaleUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityGames extends BaseActivity implements View.OnClickListener {

    LinearLayout backButton;
    private WebView webView;
    private LinearLayout webViewContainer;
    private LinearLayout errorPage;
    private LinearLayout refreshButton;
    private ImageView refreshIcon;
    private String url;
    /**
     * initUrlAndViews picks one of these two: the page with lang=en for non-Chinese locales, the
     * plain page otherwise.
     */
    private final String localUrlEn = "file:///android_asset/www/dist/index.html?lang=en";
    private final String localUrl = "file:///android_asset/www/dist/index.html";
    private final String remoteUrlEn = "http://203.0.113.10:8099/CenterIndex?international=true&language=en&apk=true";
    private final String remoteUrlZh = "http://203.0.113.10:8099/CenterIndex?international=true&language=zh&apk=true";
    private final String globalUrlEn = "http://center.example:8022/CenterIndex?international=true&language=en&apk=true";
    private final String globalUrlZh = "http://center.example:8022/CenterIndex?international=true&language=zh&apk=true";
    /**
     * Set true just before a first load. onPageFinished resets it from the finished URL, and while
     * it is true the back key leaves the screen instead of stepping back through web history.
     */
    private boolean loading;
    /**
     * Written by DownloadStartListener together with mimeType, and read back in
     * onRequestPermissionsResult once storage permission is granted.
     */
    String downloadUrl;
    String contentDisposition;
    String mimeType;
    /**
     * Set only on the pre-API-29 path of pauseWebView; loadWebView checks it to resume instead of
     * rebuilding, then clears it.
     */
    boolean webViewPaused = false;

    /**
     * On API 29 and up the view is removed and destroyed, so the container is left empty and the
     * next loadWebView builds a new one. Below 29 the view stays attached and is only paused, to
     * be resumed and reloaded later.
     */
    private void pauseWebView() {
        if (Build.VERSION.SDK_INT >= 29 && webView != null) {
            Log.i(logTag, "remove web view");
            try {
                webViewContainer.removeView(webView);
                webView.clearCache(true);
                webView.clearHistory();
                webView.destroy();
            } catch (Exception e) {
                Log.w(logTag, "remove web view:", e);
            }
            // Nulled even when teardown threw, so onDestroy and onKeyDown never touch a destroyed
            // view.
            webView = null;
        } else {
            if (webView != null) {
                webView.onPause();
                webView.pauseTimers();
                webViewPaused = true;
            }
        }
    }

    @SuppressLint("JavascriptInterface")
    private void loadWebView() {
        // Only add the web view one time
        if (webViewContainer.getChildCount() > 0) {
            // A view that is already attached and active is left alone; only a paused one is
            // resumed, and it reloads url rather than keeping its old page.
            if (webView != null && webViewPaused) {
                webView.onResume();
                webView.resumeTimers();
                webView.loadUrl(url);
                webViewPaused = false;
            }
            return;
        }

        webView = new WebView(ActivityGames.this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        webViewContainer.addView(webView);

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        // Cached content is used whenever present, even if stale; the network is used only on a
        // cache miss.
        webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSetting.setAllowFileAccess(true);
        webSetting.setUseWideViewPort(false);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSetting.setLoadWithOverviewMode(true);

        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(false);

        // The whole string, including its leading text, replaces the default user agent.
        webSetting.setUserAgentString("User-Agent,Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.140 Safari/537.36");

        webView.setDownloadListener(new DownloadStartListener());
        // Page scripts can reach this activity through the JavaScript name webViewSetting.
        webView.addJavascriptInterface(this, "webViewSetting");

        // KITKAT is API 19: hardware layer from there up, software layer below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ActivityGames.this.loading = (countMatches(url, "index") > 1);
                super.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        // Set before the load starts, so a back press during the first load exits the screen.
        loading = true;
        webView.loadUrl(url);
        Log.i(logTag, "Add web view and child count " + webViewContainer.getChildCount() + ", load url \"" + url + "\".");
    }

    /**
     * Counts non-overlapping matches, so "aaa" with "aa" gives 1. A null text throws.
     */
    public static int countMatches(String text, String regex){
        // regex is compiled on every call and treated as pattern syntax; "index", the only
        // argument used here, has no special characters.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        int count = 0;
        while (matcher.find()){
            count++;
        }
        return count;
    }

    private void initViews() {
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // finish follows onBackPressed so that the activity closes from this button.
                onBackPressed();
                finish();
            }
        });
        initUrlAndViews();
    }

    @SuppressLint("JavascriptInterface")
    private void initUrlAndViews() {
        // A language such as "zh-CN" gets the plain page; a bare "zh" has no hyphen and gets the
        // English page.
        if (LocaleUtil.getLanguage().contains("zh-")) {
            url = localUrl;
        } else {
            url = localUrlEn;
        }
        Log.i(logTag, "URL Server: " + url);
        webViewContainer = findViewById(R.id.webView_container);
        errorPage = findViewById(R.id.webview_error_page);
        refreshButton = findViewById(R.id.webview_refresh);
        refreshIcon = findViewById(R.id.webview_refresh_iv);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon spins on every tap, but the page loads only when a network is
                // available; otherwise the error page stays visible.
                Animation animation = AnimationUtils.loadAnimation(ActivityGames.this, R.anim.rotate);
                animation.setInterpolator(new LinearInterpolator());
                refreshIcon.startAnimation(animation);
                if (isNetworkAvailable(ActivityGames.this)) {
                    webViewContainer.setVisibility(View.VISIBLE);
                    loadWebView();
                    errorPage.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise returns that
     * network's availability.
     */
    public boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();

            if (activeNetInfo != null) {
                return activeNetInfo.isAvailable();
            }
        }
        return false;
    }

    @Override
    protected void onLanguageChanged() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.games_layout);
        // Views must be bound here because onResume, which runs next, uses webViewContainer and
        // errorPage.
        initViews();
    }

    /**
     * After a pause on API 29+, webView is already null and this cleanup is skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webViewContainer.removeView(webView);
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps through web history only when the page is not loading and history exists;
            // in every other case the activity handles it. Both paths consume the key.
            if (!loading && webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                onBackPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(logTag, "onRequestPermissionsResult: requestCode " + requestCode + ", grantResults " + (grantResults.length > 0 ? grantResults[0] : -111));
        // Code 3 is the one ApkDownloadDialog uses for its storage request. A first result of 0
        // means granted. The download uses the URL saved by the listener, because the dialog was
        // dismissed when the request was made.
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                app.getDownloadManager().startDownload(getApplicationContext(),
                        downloadUrl, mimeType, "", "");
                Toast.makeText(getApplication(), getString(R.string.text_game_download_start, "..."), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplication(), getString(R.string.text_game_download_no_permission, ""), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connectivity is checked again on every resume, so coming back offline tears down or
        // pauses the page and shows the error view.
        if (!isNetworkAvailable(this)) {
            pauseWebView();
            webViewContainer.setVisibility(View.GONE);
            errorPage.setVisibility(View.VISIBLE);
        } else {
            loadWebView();
            webViewContainer.setVisibility(View.VISIBLE);
            errorPage.setVisibility(View.GONE);
        }
    }

    /**
     * The URL and type are saved before the state check. A URL with no recorded download, or one
     * not currently running, gets the confirmation dialog. A running one gets only a toast.
     */
    private class DownloadStartListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            DownloadInfo info = app.getDownloadManager().getDownloadInfo(url);
            downloadUrl = url;
            ActivityGames.this.contentDisposition = contentDisposition;
            ActivityGames.this.mimeType = mimetype;
            ApkDownloadDialog dialog;
            if (info == null) {
                dialog = new ApkDownloadDialog(ActivityGames.this, url, contentDisposition, mimetype);
            } else if (app.getDownloadManager().isDownloading(getApplicationContext(), info.getId())) {
                Toast.makeText(ActivityGames.this,
                        getString(R.string.text_game_download_started, ""),
                        Toast.LENGTH_LONG).show();
                return;
            } else {
                dialog = new ApkDownloadDialog(ActivityGames.this, url, contentDisposition, mimetype);
            }
            dialog.show();
            // This must come after show: showing runs the dialog's onCreate, which binds warnText,
            // so calling it earlier would find warnText null.
            dialog.updateWarningVisibility();
        }
    }

    /**
     * The dialog cannot be closed by touching outside it. Confirm either starts the download or
     * first asks for storage permission; cancel just dismisses.
     */
    public class ApkDownloadDialog extends Dialog implements View.OnClickListener {
        private Button confirmButton;
        private Button cancelButton;
        private TextView warnText;

        private String apkUrl;
        private String mimeType;
        private String contentDisposition;

        private Context context;

        public ApkDownloadDialog(Context context, String apkUrl, String contentDisposition, String mimeType) {
            super(context, R.style.MyDialog);
            this.context = context;
            this.apkUrl = apkUrl;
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
         * The warning shows only when a network is up and it is mobile data; offline or on Wi-Fi
         * it is hidden.
         */
        public void updateWarningVisibility() {
            int warningVisibility =
                    !isNetworkAvailable(context) ? View.GONE :
                            (isMobileNetwork(context) ? View.VISIBLE : View.GONE);
            warnText.setVisibility(warningVisibility);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.game_apk_download_confirm:
                    // From API 23, without storage permission, the dialog asks with request code 3
                    // and closes. The activity's onRequestPermissionsResult then starts the
                    // download from its own saved fields. Below 23, install-time permission is
                    // assumed.
                    if (Build.VERSION.SDK_INT >= 23) {
                        int mRequest = ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (mRequest != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                            dismiss();
                            return;
                        }
                    }
                    app.getDownloadManager().startDownload(getApplicationContext(),
                            apkUrl, mimeType, "", "");
                    Toast.makeText(context, getResources().getString(R.string.text_game_download_start, "..."), Toast.LENGTH_LONG).show();
                    dismiss();
                    break;
                case R.id.game_apk_download_cancel:
                    dismiss();
                    break;
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_game_apk_download);
            setCanceledOnTouchOutside(false);
            bindViews();
        }

    }

    public boolean isMobileNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only TYPE_MOBILE counts. No active network yields false.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
