/*
 * Shows one help page in the shared web-view layout. The same address is loaded on open and on
 * every pull-to-refresh, and the embedded WebView is paused and resumed together with the
 * activity.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.ProgressWebView;

import roboguice.inject.InjectView;

/**
 * The help pages, opened from the "我" tab: a web page like WebViewActivity's, with a fixed
 * address and title; pull-to-refresh loads it again.
 */
public class HelpActivity extends ToolBarActivity
{
    /**
     * Package-visible constant used by both loads below.
     */
    static final String HELP_URL = "https://www.company.example/oa/help.html";

    @InjectView(R.id.progress_webview)
    private ProgressWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setTitle("帮助");
        showBackButton();
        webView.setRefreshListener(new ProgressWebView.RefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Refresh reloads the fixed address, not the page currently shown, so any in-page
                // navigation is dropped.
                webView.loadUrl(HELP_URL);
            }
        });
        webView.loadUrl(HELP_URL);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Forwarding the lifecycle lets the WebView stop its extra processing, such as animations,
        // while the screen is in the background.
        webView.getWebView().onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        webView.getWebView().onPause();
    }
}
