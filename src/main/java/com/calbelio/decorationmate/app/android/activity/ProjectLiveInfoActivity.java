/*
 * Shows one live project page in a WebView and lets the user share it or save images from it.
 * onCreate parses the project JSON extra, sets up the WebView and loads the page that loadShareUrl
 * builds. The WebViewClient keeps shareUrl in step with each page it lets through. The share
 * button turns project fields into a title, a description and a thumbnail for OnekeyShare.
 * Non-WeChat shares are reported as soon as the share callback completes; WeChat shares are
 * reported later, from onStart, using the shareRequested and shareFailed flags set by the EventBus
 * event and the share callback.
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
import com.calbelio.decorationmate.app.config.ApiConfig;
import com.calbelio.decorationmate.app.android.controls.ProgressWebView;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.ImageDownloader;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.UrlBuilder;
import com.calbelio.decorationmate.app.util.UserService;

import java.io.FileNotFoundException;
import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProjectLiveInfoActivity extends ToolBarActivity {

    @InjectView(R.id.progress_webview)
    private ProgressWebView webView;
    /**
     * Parsed from liveJson in onCreate. It stays an empty object if the extra is missing or not
     * valid JSON.
     */
    private JSONObject projectJson = new JSONObject();
    @InjectExtra(optional = true, value = "liveObject")
    private String liveJson;
    /**
     * The address offered when sharing. loadShareUrl sets it first, and the WebViewClient updates
     * it each time a page passes through shouldOverrideUrlLoading, so it follows in-page
     * navigation.
     */
    private String shareUrl;
    /**
     * Set by a SHARE_TO_WECHAT event and read by the delayed check in onStart. reportShare clears
     * both flags, so one share is reported once.
     */
    private boolean shareRequested = false;
    /**
     * Set when the share callback reports an error or a cancel. While true, it stops onStart from
     * reporting a WeChat share.
     */
    private boolean shareFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_liveinfo);

        setTitle("直播详情");
        showRightImageButton(R.mipmap.share);
        showBackAndCloseLayout();

        try {
            // A null or malformed extra leaves projectJson as an empty object.
            if (liveJson != null) {
                projectJson = new JSONObject(liveJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Registered here and unregistered in onDestroy, so onEvent receives SHARE_TO_WECHAT
        // events for the whole life of the activity.
        EventBus.getDefault().register(this);

        WebSettings webSettings = webView.getWebView().getSettings();
        webSettings.setJavaScriptEnabled(true);

        // setMixedContentMode exists from API 21, hence the version check. The setting lets an
        // https page load http resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.getWebView().setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning false lets the WebView load the URL itself; returning true means the
                // URL was dealt with here.
                boolean handle = false;
                // URLs containing customer_radar are loaded as they are: no company parameter is
                // added and shareUrl is not changed.
                if (!url.contains("customer_radar")) {
                    // tel: links are handed to whatever app handles ACTION_VIEW for them, instead
                    // of loading in the page.
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        handle = true;
                    } else {
                        String company_id = SessionCache.getInstance().getLoginResult().getCompany_id();
                        if (url.indexOf("&a=" + company_id) == -1 && url.indexOf("?a=" + company_id) == -1) {
                            // The parameter is added with "&", or with "?" when the URL has no
                            // query string yet.
                            String appendUrl = UrlBuilder.appendParams(url + (url.contains("?") ? "&" : "?") + "a=" + company_id);
                            // The rewritten URL is loaded through the wrapper and true is
                            // returned, so the unmodified URL is not loaded as well.
                            ProjectLiveInfoActivity.this.webView.loadUrl(appendUrl);
                            shareUrl = appendUrl;
                            handle = true;
                        } else {
                            shareUrl = url;
                        }
                    }
                }

                return handle;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
            }
        });

        /**
         * webview 设置长按事件
         */
        webView.getWebView().setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Kept final so the dialog's click handler can read the image URL after the long
                // press has ended.
                final WebView.HitTestResult hitTestResult = webView.getWebView().getHitTestResult();
                // 如果是图片类型或者是带有图片链接的类型
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                        hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // 弹出保存图片的对话框
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProjectLiveInfoActivity.this);
                    String[] items = {"保存图片到本地", "取消"};
                    AlertDialog dialog = builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                String picUrl = hitTestResult.getExtra();
                                if (picUrl.contains("?")) {
                                    picUrl = picUrl.substring(0, picUrl.indexOf("?") + 1);
                                }
                                System.out.println(picUrl);
                                // The callback posts the saved file path to imageSaveHandler,
                                // which does the gallery insert and shows the toast.
                                ImageDownloader.download(picUrl, new ImageDownloader.DownloadCallback() {
                                    @Override
                                    public void onDownloaded(String imgUrl) {
                                        Message msg = Message.obtain();
                                        msg.obj = imgUrl;
                                        imageSaveHandler.sendMessage(msg);
                                    }
                                });
                            }
                        }
                    }).setCancelable(true).create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
                // Returns true for every long press, image or not, so the WebView's own long-press
                // handling never runs.
                return true;
            }
        });

        loadShareUrl();
    }

    /**
     * Builds the page URL from LIVE_PAGE_URL in four steps: it puts the project id in place of :id
     * (an empty string when projectJson has no id), drops /oa, adds the common parameters, then
     * appends &a=<company id> unless &a=<company id> is already there. The result is loaded and
     * also becomes the first shareUrl.
     */
    private void loadShareUrl() {
        String storyUrl = ApiConfig.LIVE_PAGE_URL;
        storyUrl = storyUrl.replace(":id", JsonUtils.optNonEmptyString(projectJson, "id", ""));
        storyUrl = storyUrl.replace("/oa", "");
        storyUrl = UrlBuilder.appendParams(storyUrl);
        String company_id = SessionCache.getInstance().getLoginResult().getCompany_id();
        if (storyUrl.indexOf("&a=" + company_id) == -1) {
            storyUrl += "&a=" + company_id;
        }
        webView.loadUrl(storyUrl);
        this.shareUrl = storyUrl;
    }

    /**
     * Records a completed share. It clears both flags first so onStart cannot report the same
     * share again, then shows a toast and calls UserService.thirdPartyLogin with the platform, the
     * literal "1" and the project id. The result is only logged and errors are ignored.
     */
    private void reportShare(Platform platform){
        shareRequested = false;
        shareFailed = false;
        DialogUtils.showToast(this,"分享成功");
        String projectId = JsonUtils.optNonEmptyString(projectJson, "id", "");
        UserService userService = new UserService();
        userService.thirdPartyLogin(platform,"1",projectId,  false, new UserService.ResultCallback() {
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

    /**
     * The same url is used as the title link, the share link and the site link, with the app name
     * as the site. The callback reports non-WeChat platforms at once and leaves WeChat and WeChat
     * Moments to the onStart check. An error or cancel on any platform sets shareFailed.
     */
    private void showShareDialog(String title, String desp, String url, String imageUrl) {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(title);
        oks.setTitleUrl(url);
        oks.setText(desp);
        oks.setImageUrl(imageUrl);
        oks.setUrl(url);
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl(url);
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                if (!platform.getName().equals(Wechat.NAME) && !platform.getName().equals(WechatMoments.NAME)) {
                    reportShare(platform);
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                AppLogger.logInfo("分享失败");
                shareFailed = true;
            }

            @Override
            public void onCancel(Platform platform, int i) {
                shareFailed = true;
            }
        });
        oks.show(this);
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();

        // Example description: house_style_name 现代, house_type {room 3, hall 2, kitchen 1,
        // bathroom 2, balcony 1} and house_size 120 give "现代   3室2厅1厨2卫1阳台   120㎡". A missing
        // house_type or a zero size leaves that part out, and missing counts inside house_type
        // show as 0.
        String projectName = JsonUtils.optNonEmptyString(projectJson, "name", "");
        String houseStyle = JsonUtils.optNonEmptyString(projectJson, "house_style_name", "");
        if (projectJson.has("house_type") && !projectJson.isNull("house_type")) {
            try {
                JSONObject typeJson = projectJson.getJSONObject("house_type");
                int room = JsonUtils.optInt(typeJson, "room", 0);
                int hall = JsonUtils.optInt(typeJson, "hall", 0);
                int kitchen = JsonUtils.optInt(typeJson, "kitchen", 0);
                int bathRoom = JsonUtils.optInt(typeJson, "bathroom", 0);
                int balcony = JsonUtils.optInt(typeJson, "balcony", 0);
                String houseType = room + "室" + hall + "厅" + kitchen + "厨" + bathRoom + "卫" + balcony + "阳台";
                houseStyle += "   " + houseType;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int houseSize = JsonUtils.optInt(projectJson, "house_size", 0);
        if (houseSize != 0) {
            houseStyle += "   " + houseSize + "㎡";
        }

        // The project's images value is the thumbnail, with the company logo from AppCache as the
        // fallback. The image suffix is appended to either one and asks for width 100 and height
        // 100.
        String projectImageUrl = JsonUtils.optNonEmptyString(projectJson, "images", "");
        if (Strings.isEmpty(projectImageUrl)) {
            projectImageUrl = AppCache.getLoginResult().getCompanyLogoUrl();
        }
        projectImageUrl += "?imageView2/1/w/100/h/100";

        // Shares the last URL tracked in shareUrl, which may be a page navigated to after the
        // first one.
        showShareDialog(projectName, houseStyle, shareUrl, projectImageUrl);
    }

    @Override
    protected void onCloseClicked() {
        super.onCloseClicked();

        finish();
    }

    @Override
    protected void onGoBack() {
        super.onGoBack();

        // Back steps through the WebView's history first and closes the activity only when there
        // is no earlier page.
        if (webView.getWebView().canGoBack()) {
            webView.getWebView().goBack();
        } else {
            finish();
        }
    }

    @TargetApi(11)
    @Override
    protected void onResume() {
        super.onResume();
        // WebView.onResume and onPause exist from API 11; this check and the one in onPause keep
        // older devices from calling them.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.getWebView().onResume();
        }
    }

    @TargetApi(11)
    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= 11) {
            webView.getWebView().onPause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check runs 200 ms after the activity becomes visible again. A WeChat share that was
        // requested and got no error or cancel is reported using the Wechat platform.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shareRequested) {
                    if (!shareFailed) {
                        // 分享请求已发出且未失败,回到页面时视为微信分享成功
                        Platform platform = ShareSDK.getPlatform(Wechat.NAME);
                        reportShare(platform);
                    }
                }
            }
        }, 200);
    }

    @Subscribe
    public void onEvent(Event event) {
        // This event arms the onStart check and clears any earlier failure, so a new attempt is
        // not blocked by a previous cancel.
        if (event.getName().equals(Event.SHARE_TO_WECHAT)) {
            shareRequested = true;
            shareFailed = false;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Created on the main thread along with the activity, so handleMessage runs there whatever
     * thread the download callback used, which lets it show the toast.
     */
    Handler imageSaveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String imagePath = (String) msg.obj;
            // The file name is the last path segment: /sdcard/pics/a.jpg gives a.jpg, which is
            // passed as the gallery title.
            String[] parts = imagePath.split("/");
            String fileName = parts[parts.length - 1];
            try {
                MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), imagePath, fileName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The media scan broadcast asks the system to index the saved file so it appears in
            // the gallery.
            getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + imagePath)));

            Toast toast = Toast.makeText(ProjectLiveInfoActivity.this, "图片保存到图库成功", Toast.LENGTH_LONG);
            toast.show();
        }
    };
}
