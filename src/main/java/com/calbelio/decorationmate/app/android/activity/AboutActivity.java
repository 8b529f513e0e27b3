/*
 * Shows the installed app's version and offers two actions: opening the privacy terms page in
 * WebViewActivity, and asking the version service whether a newer build exists. A check runs
 * CheckUpdateTask with the package name and the version name. The result is a JSON object whose
 * status decides between an update prompt and a toast. Accepting the prompt hands the download URL
 * and both versions to ApkDownloader, and a background thread waits for the download to finish
 * before starting installation. A LoadingDialog is shown while the check runs and is dismissed on
 * either outcome.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.VersionService;
import com.calbelio.decorationmate.app.restful.service.impl.VersionServiceImpl;
import com.calbelio.decorationmate.app.util.ApkDownloader;
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class AboutActivity extends ToolBarActivity implements View.OnClickListener {

    @InjectView(R.id.layProtocol)
    private View protocolLayout;

    @InjectView(R.id.layCheckUpgrading)
    private View checkUpgradeLayout;

    @InjectView(R.id.txtVersion)
    private TextView versionText;

    /**
     * Shared by checkUpdate, which shows it, and by both CheckUpdateTask callbacks, which dismiss
     * it.
     */
    private LoadingDialog progressDialog;

    /**
     * Holds only the most recent check. Any earlier task is passed to TaskUtils.cancelTask before
     * a new one replaces it.
     */
    private CheckUpdateTask checkUpdateTask;
    private VersionService appService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle("关于");
        showBackButton();
        checkUpgradeLayout.setOnClickListener(this);
        protocolLayout.setOnClickListener(this);

        appService = new VersionServiceImpl();
        progressDialog = new LoadingDialog(this);

        String packageName = getPackageName();
        try {
            // Flag 0 asks for no extra package data, since only versionName is needed. For
            // versionName "1.2.0" the label reads "v1.2.0".
            PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
            String code = info.versionName;
            versionText.setText("v" + code);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the version again from the package manager rather than from the label, then starts the
     * check. If the package lookup throws, no task is started.
     */
    private void checkUpdate() {
        progressDialog.show();
        try {
            String packageName = getPackageName();
            String code = getPackageManager().getPackageInfo(packageName, 0).versionName;
            TaskUtils.cancelTask(checkUpdateTask);
            checkUpdateTask = null;
            checkUpdateTask = new CheckUpdateTask();
            checkUpdateTask.execute(packageName, code);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by comparing the view with the two injected rows. Any other view
        // is ignored.
        if (v == protocolLayout) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", "隐私条款");
            intent.putExtra("url", "https://www.company.example/oa/user_protocol.html");
            startActivity(intent);
        } else if (v == checkUpgradeLayout) {
            checkUpdate();
        }
    }

    class CheckUpdateTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            // params[0] is the package name and params[1] the installed version name, in the order
            // checkUpdate passes them.
            return appService.checkVersion("ab", params[0], params[1]);
        }

        @Override
        protected void onSuccess(final String result) {
            progressDialog.dismiss();
            try {
                final JSONObject json = new JSONObject(result);
                // Only status 1 means a newer version exists. A missing status falls back to 0
                // and, like any other value, leads to the up-to-date toast.
                int status = JsonUtils.optInt(json, "status", 0);
                if (status == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
                    builder.setTitle("发现新版本");
                    builder.setMessage("检测到程序新版本，你确认要更新吗?");
                    builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String packageName = getPackageName();
                            String version = null;
                            try {
                                version = getPackageManager().getPackageInfo(packageName, 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            // The current version stays null if the lookup above failed. The URL
                            // and the latest version fall back to empty strings when the response
                            // lacks them.
                            final ApkDownloader apkDownloader = new ApkDownloader(AboutActivity.this,
                                    JsonUtils.optNonEmptyString(json, "url", ""), //下载地址
                                    "示例应用", //通知名称
                                    "正在下载更新包,请耐心等待下载完成.", //通知内容
                                    version, //当前版本
                                    JsonUtils.optNonEmptyString(json, "version", ""));//最新版本

                            apkDownloader.startDownload();
                            DialogUtils.showToast(AboutActivity.this, "后台正在下载更新，可在通知栏查看进度。");
                            // isDownloaded is polled every 500 ms on a separate thread, so the
                            // wait never blocks the UI thread. install is called from that thread
                            // once the flag turns true.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (!apkDownloader.isDownloaded()) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    apkDownloader.install();
                                }
                            }).start();
                        }
                    });
                    // The prompt cannot be dismissed with back, so the user has to choose one of
                    // the two buttons.
                    builder.setCancelable(false);
                    builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    DialogUtils.showToast(AboutActivity.this, "当前已是最新版本。");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception error) {
            // A failed request only closes the loading dialog; no message is shown.
            progressDialog.dismiss();
        }
    }

}
