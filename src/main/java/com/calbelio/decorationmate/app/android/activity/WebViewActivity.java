/*
 * Shows the page at the url extra in a ProgressWebView, with the title extra as the screen title;
 * RoboGuice injects both extras. The page loads once in onCreate, and the view's refresh listener
 * reloads the same url through loadUrl.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.ProgressWebView;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class WebViewActivity extends ToolBarActivity
{

    @InjectView(R.id.progress_webview)
    private ProgressWebView webView;
    @InjectExtra(value = "url")
    private String url;
    @InjectExtra(value = "title")
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setTitle(title);
        showBackButton();
        webView.setRefreshListener(new ProgressWebView.RefreshListener()
        {
            @Override
            public void onRefresh()
            {
                loadUrl();
            }
        });
        loadUrl();
    }

    private void loadUrl()
    {
        webView.loadUrl(url);
    }

    @Override
    @TargetApi(11)
    protected void onResume()
    {
        super.onResume();
        // WebView onResume and onPause exist from API 11, so older versions skip them; with
        // onPause below, this pauses and resumes the inner WebView together with the activity.
        if (Build.VERSION.SDK_INT >= 11)
        {
            webView.getWebView().onResume();
        }
    }

    @Override
    @TargetApi(11)
    protected void onPause()
    {
        super.onPause();
        if (Build.VERSION.SDK_INT >= 11)
        {
            webView.getWebView().onPause();
        }
    }
}
