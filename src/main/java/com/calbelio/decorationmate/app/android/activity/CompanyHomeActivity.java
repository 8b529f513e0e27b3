/*
 * Shows the company's home page in a WebView, decides per link whether to load it in place, open
 * the dialer or hand it to CompanySecondActivity, and saves long-pressed images to the gallery.
 * The toolbar action shares the home URL through OnekeyShare. Success on most platforms is
 * reported by the share callback, while WeChat success is inferred later: a SHARE_TO_WECHAT event
 * sets shareReady, and onStart checks it after a short delay. secondPageEnabled is cleared while a
 * second page is open, and a BACK_TO_COMPANY_HOME event restores it. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy.
 */
package com.calbelio.decorationmate.app.android.activity;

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
import com.calbelio.decorationmate.app.config.ApiConfig;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.ImageDownloader;
import com.calbelio.decorationmate.app.util.UrlBuilder;
import com.calbelio.decorationmate.app.util.UserService;

import java.io.FileNotFoundException;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import roboguice.inject.InjectView;

public class CompanyHomeActivity extends ToolBarActivity {

    @InjectView(R.id.progress_webview)
    private ProgressWebView webView;

    /**
     * Built by loadHomePage; link handling compares against it, and it is the link used for
     * sharing.
     */
    private String homeUrl = null;

    /**
     * shareReady is set by the SHARE_TO_WECHAT event, shareCancelled by share errors and cancels,
     * and onShareSuccess resets both.
     */
    private boolean shareReady = false;
    private boolean shareCancelled = false;
    /**
     * While false, onStart skips the delayed WeChat share check.
     */
    private boolean secondPageEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_companyhome);
        showBackButton();
        setTitle(SessionCache.getInstance().getLoginResult().getShortName());

        showRightImageButton(R.mipmap.share);

        setupWebView();
        loadHomePage();
        EventBus.getDefault().register(this);
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getWebView().getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The mixed-content setting only exists from API 21, so older versions keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL and false lets it load in
                // place. Homepage links reload the home URL, radar links and the home URL itself
                // load inline, tel: links go to the dialer, and every other URL opens in
                // CompanySecondActivity.
                boolean res = true;
                if (url.contains("ff=homepage")) {
                    loadHomePage();
                } else if (url.contains("customer_radar")) { //雷达
                    res = false;
                } else if (url.startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    String company_id = SessionCache.getInstance().getLoginResult().getCompany_id();

                    if (!url.equals(homeUrl)) {
                        secondPageEnabled = false;
                        Intent intent = new Intent(CompanyHomeActivity.this, CompanySecondActivity.class);
                        // The company id is appended as parameter a. For id 42, "/p" becomes
                        // "/p?a=42" and "/p?b=1" becomes "/p?b=1&a=42".
                        intent.putExtra("handleUrl", url + (url.contains("?") ? "&a=" : "?a=") + company_id);
                        startActivity(intent);
                    } else {
                        res = false;
                    }
                }
                return res;
            }
        });

        webView.getWebView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final WebView.HitTestResult hitTestResult = webView.getWebView().getHitTestResult();

                // The save dialog appears only for plain images and image links; other long
                // presses are still consumed because the listener returns true.
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                        hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    String[] items = {"保存图片到本地", "取消"};

                    // 长按图片时弹出一个提示用户是否要保存图片的对话框
                    AlertDialog dialog = new AlertDialog.Builder(CompanyHomeActivity.this).setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // 用户确定保存到本地，下载这张图片后用 Handler 存入图库
                                // 获取到当前长按图片的超链接地址
                                String url = hitTestResult.getExtra();
                                if (url.contains("?")) {
                                    // The cut keeps the question mark itself, so "img.jpg?w=1"
                                    // becomes "img.jpg?".
                                    url = url.substring(0, url.indexOf("?") + 1);
                                }

                                System.out.println(url);
                                ImageDownloader.download(url,
                                        new ImageDownloader.DownloadCallback() {
                                            @Override
                                            public void onDownloaded(String filename) {
                                                // The download callback only passes the filename
                                                // through imageSaveHandler. That handler was created
                                                // on the activity's main thread, so the gallery
                                                // insert and the toast run there.
                                                Message msg = Message.obtain();
                                                msg.obj = filename;
                                                imageSaveHandler.sendMessage(msg);
                                            }
                                        });
                            }
                        }
                    }).setCancelable(true).create();

                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
                return true;
            }
        });
    }

    private void loadHomePage() {

        // With company id 42 the URL starts as COMPANY_HOME_URL + "?a=42"; UrlBuilder then appends
        // its parameters, and "&f=homepage" is added last.
        homeUrl = ApiConfig.COMPANY_HOME_URL + "?a=" + SessionCache.getInstance().getLoginResult().getCompany_id();
        homeUrl = UrlBuilder.appendParams(homeUrl);
        homeUrl += "&f=homepage";

        webView.loadUrl(homeUrl);
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();

        // Shares the company name, the current home URL and the company logo, with an empty
        // description.
        String title = SessionCache.getInstance().getLoginResult().getCompanyName();
        String titleUrl = homeUrl;
        String imageUrl = SessionCache.getInstance().getLoginResult().getCompanyLogoUrl();
        String desc = "";
        showShareDialog(title, titleUrl, imageUrl, desc);
    }

    private void onShareSuccess(Platform platform) {
        // Resetting both flags stops a later onStart from reporting the same share again. The
        // company id here is read from AppCache, not SessionCache.
        shareReady = false;
        shareCancelled = false;
        DialogUtils.showToast(this, "分享成功");
        String company_id = AppCache.getLoginResult().getCompany_id();
        new UserService().thirdPartyLogin(platform, "3", company_id, true, new UserService.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object result) {
                AppLogger.logInfo("分享成功：" + result.toString());
            }

            @Override
            public void onError(Exception ex) {

            }
        });
    }

    private void showShareDialog(String title, String titleUrl, String logUrl, String desc) {
        // This sentence is used as both the share title and the site name.
        final String content = "你的好友向你推荐了“" + title + "”，快点击查看吧！";
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();

        oks.setTitle(content);
        oks.setTitleUrl(titleUrl);
        oks.setText(desc);
        oks.setImageUrl(logUrl);
        oks.setUrl(titleUrl);
        oks.setSite(content);
        oks.setSiteUrl(titleUrl);
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                //分享成功
                if (!platform.getName().equals(Wechat.NAME) && !platform.getName().equals(WechatMoments.NAME)) {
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

    @Override
    protected void onStart() {
        super.onStart();

        if (!secondPageEnabled)
            return;

        // After 200 ms the share counts as a WeChat success only if a SHARE_TO_WECHAT event
        // arrived and no error or cancel followed it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shareReady && !shareCancelled) {
                    Platform platform = ShareSDK.getPlatform(Wechat.NAME);
                    onShareSuccess(platform);
                }
            }
        }, 200);
    }

    Handler imageSaveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String filename = (String) msg.obj;
            // The last path segment becomes the gallery description, so "/sdcard/d/pic.png" gives
            // "pic.png".
            String[] temp = filename.split("/");
            String desc = temp[temp.length - 1];

            try {
                MediaStore.Images.Media.insertImage(getApplicationContext()
                                .getContentResolver(), filename,
                        desc, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The scan broadcast asks the media scanner to index the saved file.
            getApplicationContext().sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                            .parse("file://" + filename)));

            Toast toast = Toast.makeText(CompanyHomeActivity.this, "图片保存到图库成功", Toast.LENGTH_LONG);
            toast.show();
        }
    };

    @Subscribe
    public void onEvent(Event event) {
        if (event.getName().equals(Event.SHARE_TO_WECHAT)) {
            // A new WeChat share arms the onStart check and clears any earlier cancel.
            shareReady = true;
            shareCancelled = false;
        } else if (event.getName().equals(Event.BACK_TO_COMPANY_HOME)) {
            // The 200 ms delay keeps secondPageEnabled false for a short time after the event, so
            // an onStart in that window still skips the share check.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    secondPageEnabled = true;
                }
            }, 200);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
