/*
 * Collects an applicant's name and ID number plus three pictures (a business licence and the front
 * and back of a hand-held ID card), uploads the pictures, then sends their URLs with the text to
 * the company certification API. A tap on an upload label opens the picker with request code 1, 2
 * or 3, and onActivityResult keeps the chosen local path and previews it. submit validates the
 * input and queues the three files in a fixed order. onUploadSuccess maps each upload index back
 * to a URL field, and onUploadComplete starts UploadTask. On success UploadTask posts
 * SUBMIT_COMPANY_AUTH on the default EventBus and closes the screen.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.upload.ImageUploader;
import com.calbelio.decorationmate.app.commons.upload.UploadListener;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;

import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class CompanyAuthPicActivity extends ToolBarActivity implements View.OnClickListener, UploadListener {

    @InjectView(R.id.imgCompanyAuth)
    private ImageView companyAuthImage;
    @InjectView(R.id.imgCardA)
    private ImageView cardAImage;
    @InjectView(R.id.imgCardB)
    private ImageView cardBImage;
    @InjectView(R.id.txtUploadCompanyAuth)
    private TextView companyAuthUploadText;
    @InjectView(R.id.txtUploadCardA)
    private TextView cardAUploadText;
    @InjectView(R.id.txtUploadCardB)
    private TextView cardBUploadText;

    @InjectView(R.id.txtAuth)
    private TextView companyAuthText;
    @InjectView(R.id.txtCardA)
    private TextView cardAText;
    @InjectView(R.id.txtCardB)
    private TextView cardBText;

    @InjectView(R.id.txtUserName)
    private EditText userNameInput;
    @InjectView(R.id.txtUserCard)
    private EditText userCardInput;

    @InjectView(R.id.laySubmit)
    private View submitLayout;

    /**
     * Local paths from the picker, null until a pick returns RESULT_OK; submit refuses to run
     * while any of them is empty.
     */
    private String companyAuthPath;
    private String cardAPath;
    private String cardBPath;

    /**
     * Remote URLs filled by onUploadSuccess as each queued file finishes; UploadTask reads them
     * when it builds the request body.
     */
    private String companyAuthUrl;
    private String cardAUrl;
    private String cardBUrl;

    private LoadingDialog loadingDialog;

    /**
     * The uploader is fetched by the key "CompanyAuth", and submit checks its isUploading state so
     * that a batch already running on it blocks a new one.
     */
    private ImageUploader uploadQueue = ImageUploader.getInstance("CompanyAuth");
    /**
     * Set when this screen starts an upload and cleared on upload or request failure, so a second tap on
     * submit while a batch runs is ignored silently.
     */
    private boolean uploading = false;
    /**
     * Holds the current request so startUploadTask can cancel it before creating a replacement.
     */
    private UploadTask uploadTask;

    private ProjectApi companyService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_authpic);
        showBackButton();
        setTitle("上传营业执照");

        companyAuthUploadText.setOnClickListener(this);
        cardAUploadText.setOnClickListener(this);
        cardBUploadText.setOnClickListener(this);
        companyAuthImage.setOnClickListener(this);
        cardAImage.setOnClickListener(this);
        cardBImage.setOnClickListener(this);
        submitLayout.setOnClickListener(this);

        // Registered here and removed in finish, so the queue reports to this screen only while it
        // is open.
        uploadQueue.addListener(this);
        loadingDialog = new LoadingDialog(this);
        companyService = new ProjectRestClient();
    }

    /**
     * requestCode 1, 2 or 3 is returned unchanged to onActivityResult and selects which slot
     * (licence, card front, card back) is filled; the extras limit the picker to a single image,
     * with the camera allowed.
     */
    private void pickImage(int requestCode) {
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        // 是否显示调用相机拍照
        intent.putExtra("show_camera", true);
        // 最大图片选择数量
        intent.putExtra("max_select_count", 1);
        // 设置选择模式
        intent.putExtra("select_count_mode", 1);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 获取返回的图片列表
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Only the first path is used, which matches the one-image limit set in pickImage.
            List<String> paths = data.getStringArrayListExtra("select_result");
            companyAuthPath = paths.get(0);
            String url = "file://" + companyAuthPath;
            Glide.with(this).load(url).centerCrop().crossFade().into(companyAuthImage);
            companyAuthText.setText("");
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            List<String> paths = data.getStringArrayListExtra("select_result");
            cardAPath = paths.get(0);
            String url = "file://" + cardAPath;
            Glide.with(this).load(url).centerCrop().crossFade().into(cardAImage);
            cardAText.setText("");
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            List<String> paths = data.getStringArrayListExtra("select_result");
            cardBPath = paths.get(0);
            String url = "file://" + cardBPath;
            Glide.with(this).load(url).centerCrop().crossFade().into(cardBImage);
            cardBText.setText("");
        }
    }

    private void submit() {
        String userName = userNameInput.getText().toString();
        String userCard = userCardInput.getText().toString();

        // Checks run in a fixed order (name, ID number, licence, card front, card back), and only
        // the first failure is shown as a toast.
        if (Strings.isEmpty(userName)) {
            DialogUtils.showToast(this, "申请人姓名不能为空");
            return;
        }

        if (Strings.isEmpty(userCard)) {
            DialogUtils.showToast(this, "申请人身份证号码不能为空");
            return;
        }

        if (Strings.isEmpty(companyAuthPath)) {
            DialogUtils.showToast(this, "请上传营业执照图片");
            return;
        }

        if (Strings.isEmpty(cardAPath)) {
            DialogUtils.showToast(this, "请上传手持身份证正面照片");
            return;
        }

        if (Strings.isEmpty(cardBPath)) {
            DialogUtils.showToast(this, "请上传手持身份证背面照片");
            return;
        }

        if (uploading) {
            return;
        }

        if (uploadQueue.isUploading()) {
            DialogUtils.showToast(this, "有上传任务正在进行中,请稍后再试!");
            return;
        }

        // clear drops anything left from an earlier batch. The files are added as licence, card
        // front, card back, and onUploadSuccess relies on that order: index 0, 1 and 2 map to
        // those URL fields.
        loadingDialog.show();
        uploading = true;
        uploadQueue.clear();
        uploadQueue.addFile(companyAuthPath);
        uploadQueue.addFile(cardAPath);
        uploadQueue.addFile(cardBPath);
        uploadQueue.start();
    }

    private void startUploadTask() {
        // Any earlier request is cancelled first, so at most one UploadTask started here is active
        // at a time.
        TaskUtils.cancelTask(uploadTask);
        uploadTask = null;
        uploadTask = new UploadTask();
        uploadTask.execute();
    }

    private void openGallery(View view) {
        // The gallery receives a one-element array built from the tapped slot's path; currentSrc
        // points at that same entry, and deleting is turned off.
        String[] urls = new String[1];
        if (view == companyAuthImage) {
            urls[0] = "file://" + companyAuthPath;
        } else if (view == cardAImage) {
            urls[0] = "file://" + cardAPath;
        } else if (view == cardBImage) {
            urls[0] = "file://" + cardBPath;
        }

        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("images", urls);
        intent.putExtra("currentSrc", urls[0]);
        intent.putExtra("isFullSize", true);
        intent.putExtra("delete", false);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onClick(View view) {
        // Each label opens the picker for its slot, each image opens a full-size preview of its
        // slot, and the submit layout starts validation and upload.
        if (view == companyAuthUploadText) {
            pickImage(1);
        } else if (view == cardAUploadText) {
            pickImage(2);
        } else if (view == cardBUploadText) {
            pickImage(3);
        } else if (view == companyAuthImage) {
            openGallery(companyAuthImage);
        } else if (view == cardAImage) {
            openGallery(cardAImage);
        } else if (view == cardBImage) {
            openGallery(cardBImage);
        } else if (view == submitLayout) {
            submit();
        }
    }

    @Override
    public void onUploadSuccess(int index, String url) {
        // index is the file's position in the queue built by submit, so 0 is the licence, 1 the
        // card front and 2 the card back.
        if (index == 0) {
            companyAuthUrl = url;
        } else if (index == 1) {
            cardAUrl = url;
        } else if (index == 2) {
            cardBUrl = url;
        }
    }

    @Override
    public void onUploadProgress(int progress) {

    }

    @Override
    public void onUploadComplete() {
        // Once the batch ends, the API request is started with whatever URLs the upload callbacks
        // stored.
        startUploadTask();
    }

    @Override
    public void onUploadError(int index) {
        // Resets the flag, closes the dialog and empties the queue so that a later tap on submit
        // can start a new batch.
        uploading = false;
        loadingDialog.dismiss();
        uploadQueue.clear();
        DialogUtils.showToast(this, "上传失败,请稍后再试");
    }

    @Override
    public void finish() {
        // Removing the listener before the activity closes stops the queue from calling back into
        // this screen.
        uploadQueue.removeListener(this);
        super.finish();
    }

    /**
     * Inner class, so it reads the outer activity's URL fields, input views, service and dialog
     * directly.
     */
    class UploadTask extends HttpAsyncTask {
        @Override
        protected Object doRequest(Object[] params) throws Exception {
            return submitRequest(params);
        }

        /**
         * The name and ID number are read again when the request is built, not when submit ran, so
         * edits made during the upload are the ones sent. The company id comes from the login
         * result held in SessionCache.
         */
        protected String submitRequest(Object... args) throws Exception {
            JSONObject json = new JSONObject();
            json.put("org_image", companyAuthUrl);
            json.put("applicant_image_a", cardAUrl);
            json.put("applicant_image_b", cardBUrl);
            json.put("applicant_name", userNameInput.getText().toString());
            json.put("applicant_code", userCardInput.getText().toString());

            return companyService.certifyCompany(SessionCache.getInstance().getLoginResult().getCompany_id(), json, true);
        }

        @Override
        protected void onSuccess(Object result) {
            // uploading is not reset here because the activity finishes right after; the event
            // lets other subscribers on the default bus react to the new submission.
            loadingDialog.dismiss();
            DialogUtils.showToast(CompanyAuthPicActivity.this, "提交成功");
            Event event = new Event(Event.SUBMIT_COMPANY_AUTH);
            EventBus.getDefault().post(event);
            finish();
        }

        @Override
        protected void onError(HttpResponse response, Exception e) {
            // Clears the flag so the user can submit again; the uploader queue is left untouched
            // here, since the next submit clears it anyway.
            uploading = false;
            loadingDialog.dismiss();
            DialogUtils.handleError(CompanyAuthPicActivity.this, e);
        }
    }
}
