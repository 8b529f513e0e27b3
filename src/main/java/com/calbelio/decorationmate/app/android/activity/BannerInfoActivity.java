/*
 * Displays the page at the "url" extra in a ProgressWebView under the "title" extra. It reloads
 * that same URL whenever the view's refresh listener fires, and forwards the activity's resume and
 * pause to the inner WebView.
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

public class BannerInfoActivity extends ToolBarActivity {

	@InjectView(R.id.progress_webview)
	private ProgressWebView webView;

	@InjectExtra(value = "url", optional = true)
	private String bannerUrl;

	@InjectExtra(value = "title", optional = true)
	private String bannerTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bannerinfo);
		this.setTitle(bannerTitle);
		this.showBackButton();

		webView.setRefreshListener(new ProgressWebView.RefreshListener() {
			@Override
			public void onRefresh() {
				loadUrl();
			}
		});

		loadUrl();
	}


	private void loadUrl() {
		webView.loadUrl(bannerUrl);
	}


	/**
	 * WebView.onResume and onPause are public only from API 11, so the call is skipped on older
	 * releases.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getWebView().onResume();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getWebView().onPause();
		}
	}
}
