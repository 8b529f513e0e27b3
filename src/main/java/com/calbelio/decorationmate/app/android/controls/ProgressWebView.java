/*
 * Wraps a WebView in a layout with a progress bar and a load-failure panel whose refresh button
 * notifies a listener. Every constructor inflates the layout, looks up the child views and
 * configures the WebView's settings and clients. The chrome client drives the progress bar from
 * load progress. The web view client handles errors by blanking the page and showing the failure
 * panel. Tapping refresh hides the panel and calls the listener, because this view does not reload
 * anything by itself.
 */
package com.calbelio.decorationmate.app.android.controls;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.util.AppLogger;

public class ProgressWebView extends RelativeLayout implements View.OnClickListener {

    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout loadFailedLayout;
    private TextView refreshButton;

    /**
     * Null until setRefreshListener is called; onClick checks for null, so tapping refresh without
     * a listener only hides the failure panel.
     */
    private RefreshListener refreshListener;

    public interface RefreshListener {
        void onRefresh();
    }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public ProgressWebView(Context context) {
        super(context);
        initViews();
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ProgressWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // Passing this as the root attaches the layout's children to this view. The lookups below
        // then rely on the layout defining these ids; a missing refresh_btn yields null and the
        // next listener call throws.
        inflate(this.getContext(), R.layout.view_progress_webview, this);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        loadFailedLayout = (LinearLayout) findViewById(R.id.load_failed_layout);
        refreshButton = (TextView) findViewById(R.id.refresh_btn);
        refreshButton.setOnClickListener(this);
        initWebSettings();
    }

    @SuppressLint("JavascriptInterface")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initWebSettings() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        // removeJavascriptInterface is available from API level 11, so the first removal is
        // guarded by the SDK check.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden and a javascript: URL hands the page's document.title
                // to androidSDK.setWindowTitle, the name registered further down.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    webView.loadUrl("javascript:androidSDK.setWindowTitle(window.document.title)");
                } else {
                    // Shows the bar again when a new load starts after an earlier one hid it. For
                    // example, progress 100 hides it, and the next navigation reporting 10 makes
                    // it visible with the value 10.
                    if (progressBar.getVisibility() == View.GONE)
                        progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Stopping and loading about:blank replaces the failed content; the failure panel
                // stays visible until refresh is tapped.
                view.stopLoading();
                view.loadUrl("about:blank");
                AppLogger.logError(errorCode + " " + description + " " + failingUrl);
                loadFailedLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the bar again here, independently of whether the progress callback already
                // did so at 100.
                if (progressBar.getVisibility() == View.VISIBLE)
                    progressBar.setVisibility(View.GONE);
                AppLogger.logInfo("load " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLogger.logInfo("load " + url);
                // Returns the base result, so the WebView still loads the URL itself; this
                // override only logs it.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // Registers an object under the name androidSDK, which is the name the script in
        // onProgressChanged calls.
        webView.addJavascriptInterface(new Object() {

        }, "androidSDK");
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Callers that set their own clients on the returned view replace the ones installed in
     * initWebSettings.
     */
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onClick(View v) {
        loadFailedLayout.setVisibility(View.GONE);
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }
}
