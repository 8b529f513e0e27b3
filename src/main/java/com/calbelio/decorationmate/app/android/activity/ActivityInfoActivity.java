/*
 * Shows a promotion page in a web view, lets the user share the current link through a share
 * sheet, and records completed shares through UserService. onCreate parses the JSON row passed as
 * an extra, configures the web view, and calls loadPageUrl to load the page with the company id
 * parameter. The WebViewClient keeps adding that parameter to followed links and updates shareUrl,
 * which the toolbar share button sends. Shares to other platforms are recorded from the share
 * callback. A WeChat share is recorded in onStart only when an EventBus SHARE_TO_WECHAT event has
 * set shareRequested and no error or cancel set shareFailed. Long-pressing an image offers to
 * download it, and saveImageHandler adds the downloaded file to the gallery.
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
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.UrlBuilder;
import com.calbelio.decorationmate.app.util.UserService;

import java.io.FileNotFoundException;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ActivityInfoActivity extends ToolBarActivity {
    /**
     * JSON text of the selected row, supplied by the list screen under the activityObject key.
     */
    @InjectExtra(optional = true, value = "activityObject") private String activityJson;
    @InjectView(R.id.progress_webview) private ProgressWebView webView;
    private JSONObject activityInfo;
    private String shareUrl;
    /**
     * shareRequested is set by the WeChat event and shareFailed by the share callback's error or
     * cancel. onStart records a share only when the first is true and the second false, and
     * recordShare clears both.
     */
    private boolean shareRequested = false;
    private boolean shareFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_info);
        setTitle("活动详情");
        showRightImageButton(R.mipmap.share);
        showBackAndCloseLayout();
        try {
            // If parsing fails, the exception is only printed and activityInfo stays null.
            activityInfo = new JSONObject(activityJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Registered here and unregistered in onDestroy, so onEvent receives events for the whole
        // life of the activity.
        EventBus.getDefault().register(this);
        WebSettings settings = webView.getWebView().getSettings();
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later, this lets an https page load http resources, which WebView
            // blocks by default there.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs containing customer_radar load unchanged and leave shareUrl as it was. tel:
                // links are handed to the system as an ACTION_VIEW intent and cancel the
                // navigation.
                if (url.contains("customer_radar")) {
                    return false;
                } else if (url.startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();
                if (url.indexOf("&a=" + companyId) == -1 && url.indexOf("?a=" + companyId) == -1) {
                    String newUrl = url + (url.contains("?") ? "&a=" : "?a=") + companyId;
                    newUrl = UrlBuilder.appendParams(newUrl);
                    webView.loadUrl(newUrl);
                    shareUrl = newUrl;
                    return true;
                }
                shareUrl = url;
                return false;
            }
        });

        webView.getWebView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only image hits show the save dialog. Returning true consumes every long press,
                // whether on an image or not.
                final WebView.HitTestResult result = webView.getWebView().getHitTestResult();
                //判断被点击的类型为图片
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    //弹出保存图片的对话框
                    final String[] items = {"保存图片到本地", "取消"};
                    AlertDialog alertDialog = new AlertDialog.Builder(ActivityInfoActivity.this).setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                String url = result.getExtra();
                                // Cuts the URL just after the first ?, so the query is dropped but
                                // the ? is kept; for example, a.jpg?x=1 becomes a.jpg?.
                                if (url.contains("?")) {
                                    url = url.substring(0, url.indexOf("?") + 1);
                                }
                                System.out.println(url);
                                ImageDownloader.download(url, new ImageDownloader.DownloadCallback() {
                                    @Override
                                    public void onDownloaded(String imagePath) {
                                        // The download callback passes the path through
                                        // saveImageHandler, so gallery insertion and the toast run
                                        // on the thread that created the handler along with the
                                        // activity.
                                        Message m = Message.obtain();
                                        m.obj = imagePath;
                                        saveImageHandler.sendMessage(m);
                                    }
                                });
                            }
                        }
                    }).setCancelable(true).create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                }
                return true;
            }

        });

        loadPageUrl();
    }

    /**
     * Builds the first URL from the row's url field plus UrlBuilder's parameters. &a=<company id>
     * is appended only when that exact pair is not already present, and the result also becomes
     * the initial shareUrl.
     */
    private void loadPageUrl() {
        String url = JsonUtils.optNonEmptyString(activityInfo, "url", "");
        url = UrlBuilder.appendParams(url);
        String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();
        if (url.indexOf("&a=" + companyId) == -1) {
            url += "&a=" + companyId;
        }
        webView.loadUrl(url);
        shareUrl = url;
    }

    /**
     * Clears both share flags first, so the delayed onStart check cannot record the same WeChat
     * share twice. It then shows a toast and reports the share with the row's id through
     * UserService.thirdPartyLogin; only a successful result is logged.
     */
    private void recordShare(Platform platform) {
        shareRequested = false;
        shareFailed = false;
        DialogUtils.showToast(ActivityInfoActivity.this, "分享成功");
        String recordId = JsonUtils.optNonEmptyString(activityInfo, "id", "");
        UserService userService = new UserService();
        userService.thirdPartyLogin(platform, "2", recordId, false, new UserService.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object object) {
                AppLogger.logInfo(object.toString());
            }

            @Override
            public void onError(Exception exception) {

            }
        });
    }

    private void showShareDialog(String title, String content, String url, String imageUrl) {
        final OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // 标题
        oks.setTitle(title);
        // 标题链接
        oks.setTitleUrl(url);
        // 分享文本
        oks.setText(content);
        // 分享网络图片
        oks.setImageUrl(imageUrl);
        // 分享链接
        oks.setUrl(url);
        // 分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // 分享此内容的网站地址
        oks.setSiteUrl(url);
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                // Completions on Wechat and WechatMoments are not recorded here. Those are
                // recorded only through the SHARE_TO_WECHAT event and the onStart check.
                if (!platform.getName().equals(Wechat.NAME) && !platform.getName().equals(WechatMoments.NAME)) {
                    recordShare(platform);
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                AppLogger.logInfo("分享失败");
                // Error and cancel both mark the share as failed, which suppresses the onStart
                // record until a new SHARE_TO_WECHAT event resets the flag.
                shareFailed = true;
            }

            @Override
            public void onCancel(Platform platform, int i) {
                AppLogger.logInfo("取消分享");
                shareFailed = true;
            }
        });
        // 启动分享GUI
        oks.show(this);
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        String title = JsonUtils.optNonEmptyString(activityInfo, "title", "");
        String content = JsonUtils.optNonEmptyString(activityInfo, "desc", "");
        String imageUrl = JsonUtils.optNonEmptyString(activityInfo, "cover_image", "") + "?imageView2/1/w/100/h/100";
        showShareDialog(title, content, shareUrl, imageUrl);
    }

    @Override
    protected void onCloseClicked() {
        super.onCloseClicked();
        finish();
    }

    @Override
    protected void onGoBack() {
        super.onGoBack();
        if (webView.getWebView().canGoBack()) {
            webView.getWebView().goBack();
        } else {
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getWebView().onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every time the activity becomes visible, the share check is posted to run 200 ms later
        // on this thread. By then, any error or cancel callback that has already arrived has set
        // shareFailed and suppresses the record.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shareRequested && !shareFailed) {
                    // The share is always recorded against the Wechat platform.
                    Platform platform = ShareSDK.getPlatform(Wechat.NAME);
                    recordShare(platform);
                }
            }
        }, 200);
    }

    @Subscribe
    public void onEvent(Event event) {
        if (event.getName().equals(Event.SHARE_TO_WECHAT)) {
            shareRequested = true;
            shareFailed = false;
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

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Uses the last path segment as the gallery title, inserts the image into MediaStore, and then
     * broadcasts a media scan for the file. A FileNotFoundException is only printed, and the
     * success toast is still shown.
     */
    Handler saveImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String imagePath = (String) msg.obj;
            // For example, /sdcard/x/a.jpg gives fileName a.jpg.
            String[] tmp = imagePath.split("/");
            String fileName = tmp[tmp.length - 1];

            try {
                MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), imagePath, fileName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + imagePath)));
            Toast.makeText(ActivityInfoActivity.this, "图片保存到图库成功", Toast.LENGTH_LONG).show();
        }
    };

}
