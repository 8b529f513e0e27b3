/*
 * Lets the user pick one image for a group header, uploads it, and shows the picked file once the
 * upload succeeds. Tapping the header layout opens the multi-image selector with request code 1.
 * onActivityResult takes the returned path, stores it in imagePath, hands it to the uploader and
 * starts the upload. The activity is the uploader's listener, so its success and error callbacks
 * finish the flow. onDestroy detaches the listener and cancels any upload in progress.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.upload.ImageUploader;
import com.calbelio.decorationmate.app.commons.upload.UploadListener;
import com.calbelio.decorationmate.app.commons.upload.Uploader;
import com.calbelio.decorationmate.app.util.AppLogger;

import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import roboguice.inject.InjectView;

public class AddGroupActivity extends ToolBarActivity implements View.OnClickListener, UploadListener {

    @InjectView(R.id.iv_header)
    private ImageView headerImage;

    @InjectView(R.id.ll_group_header)
    private View headerLayout;

    private Uploader uploader;
    private LoadingDialog progressDialog;

    // 选中图片的本地路径
    private String imagePath;

    public AddGroupActivity() {
        // The uploader is built in the constructor, keyed by "upload_group_head", so it already
        // exists when onCreate registers this activity as its listener.
        this.uploader = ImageUploader.getUploader("upload_group_head", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);

        showBackButton();
        setTitle("创建群");
        progressDialog = new LoadingDialog(this);

        headerLayout.setOnClickListener(this);
        uploader.addListener(this);
    }

    @Override
    public void onClick(View v) {
        openImagePicker();
    }

    private void openImagePicker() {
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);

        // These extras are read by MultiImageSelectorActivity: offer the camera, allow one image,
        // and use mode 0.
        intent.putExtra("show_camera", true);
        // 最大可选择图片数量
        intent.putExtra("max_select_count", 1);
        // 选择模式
        intent.putExtra("select_count_mode", 0);

        // Request code 1 is the only code onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or any other request code leaves imagePath and the uploader untouched.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // 获取返回的图片列表
            List<String> paths = data.getStringArrayListExtra("select_result");
            // Because max_select_count is 1, the first entry is the whole selection; an empty list
            // would throw here.
            imagePath = paths.get(0);
            DialogUtils.showToast(AddGroupActivity.this, imagePath);
            uploader.setFilePath(imagePath);
            uploader.addListener(this);
            uploader.upload();
        }
    }

    @Override
    public void onUploadSuccess(int postId, String result) {
        AppLogger.logInfo("upload success path = " + result);
        progressDialog.dismiss();

        DialogUtils.showToast(AddGroupActivity.this, "头像上传成功");

        String uri = "file://" + imagePath;
        Glide.with(AddGroupActivity.this).load(uri).centerCrop().crossFade().into(headerImage);
    }

    @Override
    public void onUploadProgress(int progress) {
        AppLogger.logInfo("upload " + progress);
    }

    @Override
    public void onUploadComplete() {

    }

    @Override
    public void onUploadError(int postId) {
        // On error the upload is cancelled and this activity stops listening, so later callbacks
        // from that upload do not reach it.
        progressDialog.dismiss();
        uploader.cancel();
        uploader.removeListener(this);
        DialogUtils.showToast(AddGroupActivity.this, "上传出错，请稍后再试");
    }

    @Override
    protected void onDestroy() {
        // Detach before cancelling so no callback reaches an activity that is being destroyed.
        uploader.removeListener(this);
        uploader.cancel();
        super.onDestroy();
    }
}
