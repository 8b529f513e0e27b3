/*
 * Shows a company web page in a WebView and lets the user share it. The page comes from the
 * "handleUrl" intent extra, and in-page navigations are rewritten so they carry the company id as
 * parameter "a". Long-pressing an image offers to download it into the system gallery. Sharing
 * goes through OnekeyShare: non-WeChat platforms report success from the share callback, while
 * WeChat success arrives as a SHARE_TO_WECHAT event and is then reported from onStart. Every
 * finish posts BACK_TO_COMPANY_HOME.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.ProgressWebView;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.ImageDownloader;
import com.calbelio.decorationmate.app.util.UrlBuilder;
import com.calbelio.decorationmate.app.util.UserService;

import java.io.FileNotFoundException;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import roboguice.inject.InjectView;

public class CompanySecondActivity extends ToolBarActivity {

	@InjectView(R.id.progress_webview)
	private ProgressWebView webView;

	/**
	 * Updated whenever a page is loaded or intercepted. It is used as the share link and as the
	 * source of the share id.
	 */
	private String currentUrl; // 当前加载的URL地址

	/**
	 * Set by the SHARE_TO_WECHAT event and cleared once the share has been reported, so each
	 * WeChat share is reported at most once.
	 */
	private boolean shareReady = false; // 是否已准备好进行分享
	private boolean shareCancelled = false; // 是否已取消分享

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_companysecond);
		showRightImageButton(R.mipmap.share);
		setTitle(SessionCache.getInstance().getLoginResult().getShortName());

		WebSettings settings = webView.getWebView().getSettings();
		settings.setJavaScriptEnabled(true);
		// Mixed-content loading is set only on API 21 and above, where the setting exists.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		EventBus.getDefault().register(this);

		webView.getWebView().setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			// Returning true means the page was handled here and the WebView should not load the
			// original URL. customer_radar URLs return false and leave currentUrl unchanged. tel:
			// URLs open a VIEW intent.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;

				if (url.contains("customer_radar")) {
					// 客户雷达页面交由WebView自行加载
				} else {
					// 拨打电话
					if (url.startsWith("tel:")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(url)));
						handled = true;
					} else {
						// 添加企业编号
						String company_id = SessionCache.getInstance()
								.getLoginResult().getCompany_id();
						// The id counts as present if it appears anywhere in the URL. Otherwise
						// "a=<id>" is appended with "?" or "&": with id 42, "page" becomes
						// "page?a=42" and "page?x=1" becomes "page?x=1&a=42".
						if (url.indexOf(company_id) == -1) {

							String newUrl = UrlBuilder.appendParams(url
									+ (url.contains("?") ? "&" : "?") + "a=" + company_id);
							webView.loadUrl(newUrl);
							currentUrl = newUrl;
							handled = true;
						} else {
							currentUrl = url;
						}
					}
				}

				return handled;

			}
		});

		webView.getWebView().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The listener always returns true, so it consumes every long press, even ones
				// that are not on an image. Only image hits open the save dialog.
				final WebView.HitTestResult hitTestResult = webView.getWebView().getHitTestResult();
				if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
						hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					// 弹出保存图片的对话框
					String[] items = new String[]{"保存图片到本地", "取消"};
					AlertDialog dialog = new AlertDialog.Builder(CompanySecondActivity.this)
							.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == 0) {
										//获取图片的路径：
										String url = hitTestResult.getExtra();
										if(url.contains("?")){
											url  = url.substring(0,url.indexOf("?")+1);
										}
										System.out.println(url);
										//下载图片到本地，同时插入系统图库
										ImageDownloader.download(url, new ImageDownloader.DownloadCallback() {
											@Override
											public void onDownloaded(String path) {
												// The download callback hands the saved path to
												// saveImageHandler, which runs the gallery insert
												// and the toast on the looper this activity was
												// constructed on.
												Message msg = Message.obtain();
												msg.obj = path;
												saveImageHandler.sendMessage(msg);
											}
										});
									}
								}
							})
							.setCancelable(true)
							.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
				return true;
			}
		});

		loadHandleUrl();

		onGoBackSetup();
	}

	/**
	 * The file name is the last path segment, for example "/a/b/c.jpg" gives "c.jpg". After
	 * inserting the image into MediaStore, a media-scanner broadcast for the file asks the gallery
	 * to pick it up.
	 */
	Handler saveImageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String path = (String) msg.obj;
			String[] arr = path.split("/");
			String fileName = arr[arr.length-1];

			try {
				MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver()
						, path, fileName, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			//更新图库
			getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
			Toast.makeText(CompanySecondActivity.this,"图片保存到图库成功",Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Clears both flags so the delayed check in onStart will not report the same share again. The
	 * share id is the six characters after the first "b=" in currentUrl, so "...b=abc123&..."
	 * gives "abc123".
	 */
	private void onShareSuccess(Platform platform) {
		shareReady = false;
		shareCancelled = false;

		DialogUtils.showToast(this, "分享成功");

		int idx = currentUrl.indexOf("b=");
		String shareId = currentUrl.substring(idx + 2, idx + 2 + 6);

		UserService userService = new UserService();
		// The share is reported through thirdPartyLogin with the fixed arguments "3" and false.
		// Only the success result is logged.
		userService.thirdPartyLogin(platform, "3", shareId, false,
				new UserService.ResultCallback() {
					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(Object o) {
						AppLogger.logInfo("分享成功：" + o);
					}

					@Override
					public void onError(Exception e) {

					}
				});
	}

	private void showShareDialog(String companyName, String companyIntroductionUrl,
			String companyLogoUrl, String shareContent) {
		// The same recommendation sentence, built around the company name, is used as both title
		// and site name. The page URL fills the title, link and site URL fields.
		String SHARE_CONTENT = "你的好友向你推荐了“" + companyName + "”，快点击查看吧！";

		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setTitle(SHARE_CONTENT);
		oks.setTitleUrl(companyIntroductionUrl);
		oks.setText(shareContent);
		oks.setImageUrl(companyLogoUrl);
		oks.setUrl(companyIntroductionUrl);
		oks.setSite(SHARE_CONTENT);
		oks.setSiteUrl(companyIntroductionUrl);

		oks.setCallback(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int i,
								   HashMap<String, Object> stringObjectHashMap) {
				// WeChat and WeChat Moments completions are skipped here because those shares are
				// reported through the event plus onStart path.
				if (!platform.getName().equals(Wechat.NAME)
						&& !platform.getName().equals(
						WechatMoments.NAME)) {
					onShareSuccess(platform);
				}
			}

			@Override
			public void onError(Platform platform, int i, Throwable throwable) {
				AppLogger.logInfo("分享失败");
				shareCancelled = true;
			}

			@Override
			public void onCancel(Platform platform, int i) {
				shareCancelled = true;
			}
		});

		// 启动分享GUI
		oks.show(this);
	}

	private void loadHandleUrl() {
		String url = getIntent().getStringExtra("handleUrl");
		// The intent URL is passed through appendParams but not given the "a" parameter; that is
		// added only when a later navigation is intercepted.
		url = UrlBuilder.appendParams(url);

		this.webView.loadUrl(url);
		currentUrl = url;
	}

	@Override
	protected void onRightTextClicked() {
		super.onRightTextClicked();

		showShareDialog(SessionCache.getInstance().getLoginResult()
						.getCompanyName(), currentUrl,
				SessionCache.getInstance().getLoginResult().getCompanyLogoUrl(),
				"");
	}

	@Override
	protected void onCloseClicked() {
		super.onCloseClicked();
		finish();
	}

	@Override
	protected void onGoBack() {
		super.onGoBack();

		// Back walks the WebView history first and finishes the activity only when there is no
		// page to go back to.
		if (webView.getWebView().canGoBack()) {
			webView.getWebView().goBack();
		} else {
			finish();
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onResume() {
		super.onResume();
		// WebView onResume and onPause exist only from API 11, hence the version check in both
		// methods.
		if (Build.VERSION.SDK_INT >= 11) {
			webView.getWebView().onResume();
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT >= 11) {
			webView.getWebView().onPause();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When the activity becomes visible again, it checks after 200 ms whether a WeChat share
		// was flagged ready and not cancelled. If so, it reports the share against the Wechat
		// platform.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (shareReady) {
					if (!shareCancelled) {
						Platform platform = ShareSDK.getPlatform(Wechat.NAME);
						onShareSuccess(platform);
					}
				}
			}
		}, 200);
	}

	/**
	 * 消息处理
	 */
	@Subscribe
	public void onEvent(Event event) {
		// Marks a WeChat share as pending. The next onStart check reports it unless onError or
		// onCancel sets shareCancelled first.
		if (event.getName().equals(Event.SHARE_TO_WECHAT)) {
			shareReady = true;
			shareCancelled = false;
		}
	}

	@Override
	public void finish() {
		// Posted on every finish, whether it comes from close, back with no history, or the
		// system, so listeners return to the company home.
		Event event = new Event(Event.BACK_TO_COMPANY_HOME);
		EventBus.getDefault().post(event);

		super.finish();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

}
