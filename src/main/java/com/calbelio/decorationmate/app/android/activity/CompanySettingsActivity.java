/*
 * Lets the user edit the company's full name, short name, address and logo, and saves them through
 * the project API. The form starts from the JSON text in the "companyObject" extra. The address
 * comes back from a POI picker as two JSON objects kept in fields. The logo goes through picker,
 * crop, local save and upload. Text changes are saved by the toolbar's right action, while a
 * finished logo upload starts a separate save that sends only the logo URL. Every successful save
 * posts a MODIFY_COMPANY event and closes the screen.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.ImageCropper;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.upload.ImageUploader;
import com.calbelio.decorationmate.app.commons.upload.UploadListener;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.StoragePaths;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 企业设置界面
 */
public class CompanySettingsActivity extends ToolBarActivity implements View.OnClickListener, UploadListener {
    @InjectView(R.id.txtCompanyName)
    private EditText companyNameEdit;
    @InjectView(R.id.txtShortName)
    private EditText shortNameEdit;
    @InjectView(R.id.txtAddress)
    private TextView addressText;

    @InjectView(R.id.layHead)
    private View headLayout;
    @InjectView(R.id.companyLogo)
    private RoundedImageView companyLogo;

    @InjectView(R.id.layAddress)
    private View addressLayout;
    /**
     * Raw JSON text of the company being edited; the extra is optional, so this can be null.
     */
    @InjectExtra(optional = true, value = "companyObject")
    private String companyExtra;
    private LoadingDialog progressDialog;
    private ProjectApi companyApi;
    private String headImagePath;
    private SaveCompanyTask saveTask;
    /**
     * Uploader instance shared under the "CompanyLogo" key. This activity registers as its
     * listener in onCreate and unregisters in finish and onDestroy, so callbacks stop once the
     * screen leaves.
     */
    private ImageUploader uploader = ImageUploader.getInstance("CompanyLogo");
    /**
     * URL reported by the last successful upload; onUploadComplete sends it on its own in a save
     * request.
     */
    private String logoUrl;
    /**
     * Place chosen in the address picker; its "point" object supplies the coordinates at save
     * time.
     */
    private JSONObject addressJson;
    private JSONObject companyJson;

    /**
     * Address components from the picker; "province" and "city" become the state and city codes.
     * Codes and coordinates are sent only when both this and addressJson are set, which happens
     * only after an address is picked on this screen.
     */
    private JSONObject addressComponentJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_settings);
        showBackButton();
        setTitle("企业设置");
        setRightText("保存");
        try {
            // With no extra, an empty string fails to parse, so the catch skips fillForm, the form
            // starts blank and companyJson stays null.
            companyJson = new JSONObject(companyExtra == null ? "" : companyExtra);
            fillForm(companyJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uploader.addListener(this);
        progressDialog = new LoadingDialog(this);

        companyApi = new ProjectRestClient();

        headLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
    }

    private void fillForm(JSONObject json) {
        companyNameEdit.setText(JsonUtils.optNonEmptyString(json, "name", ""));
        shortNameEdit.setText(JsonUtils.optNonEmptyString(json, "shortname", ""));
        addressText.setText(JsonUtils.optNonEmptyString(json, "address", ""));
        // No logo yet gives null, which Picasso shows as the placeholder (an empty path throws).
        String headImage = JsonUtils.optNonEmptyString(json, "logo_url", null);
        Picasso.with(this)
                .load(headImage)
                .placeholder(R.color.user_header_default_background)
                .resize(200, 200)
                .centerCrop()
                .into(companyLogo, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {

                    }
                });

        // The full name stays editable only while the session's company status is 1 or 4; any
        // other status disables the field and grays it out. Without a user or company in the
        // session, the field keeps its layout default.
        UserInfo userInfo = SessionCache.getInstance().getUserInfo();
        if (userInfo != null) {
            UserInfo.Company company = userInfo.getCompany();
            if (company != null) {
                int state = company.getStatus();
                if (state == 1 || state == 4) {
                    companyNameEdit.setEnabled(true);
                    companyNameEdit.setTextColor(getResources().getColor(R.color.BLACK_GRAY));
                } else {
                    companyNameEdit.setEnabled(false);
                    companyNameEdit.setTextColor(getResources().getColor(R.color.DEFAULT_GRAY));
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        if (v == headLayout) {
            openLogoPicker();
        } else if (v == addressLayout) {
            openAddressPicker();
        }
    }

    private void openAddressPicker() {
        Intent intent = new Intent(this, SelectAddressWithPoiActivity.class);
        intent.putExtra("titleText", "修改企业地址");
        intent.putExtra("showAddress", true);
        // Request code 1000 is matched in onActivityResult to read the chosen address.
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        String companyName = companyNameEdit.getText().toString();
        String shortName = shortNameEdit.getText().toString();
        String address = addressText.getText().toString();

        // Fields are checked in order, and only the first empty one is reported before anything is
        // sent.
        if (Strings.isEmpty(companyName)) {
            DialogUtils.showToast(this,"公司全称不能为空");
        } else if (Strings.isEmpty(shortName)) {
            DialogUtils.showToast(this,"公司简称不能为空");
        } else if (Strings.isEmpty(address)) {
            DialogUtils.showToast(this,"公司地址不能为空");
        } else {
            // A null logo URL makes submitCompany show the progress dialog itself, and no logo is
            // sent with the text fields.
            submitCompany(companyName, shortName, address, null);
        }

    }

    private void openLogoPicker() {

        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        // 是否显示调用相机拍照
        intent.putExtra("show_camera", true);
        // 最大图片选择数量
        intent.putExtra("max_select_count", 1);
        // 设置模式：单选
        intent.putExtra("select_count_mode", 0);
        // Code 999 sends the single picked path on to the cropper, whose result comes back under
        // code 4.
        startActivityForResult(intent, 999);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three results are handled: 999 is the picked image, which is passed to the cropper under
        // code 4; 4 is the cropped bitmap, which is saved and uploaded; 1000 is the chosen
        // address. Results that are not RESULT_OK are ignored.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            List<String> paths = data.getStringArrayListExtra("select_result");
            // Kept so that a successful save can show the new logo from local disk; the next step
            // overwrites it with the saved crop's path.
            headImagePath = paths.get(0);
            ImageCropper cropper = new ImageCropper(this);
            Uri uri = Uri.fromFile(new File(paths.get(0)));
            cropper.crop(uri, 4);
        } else if (resultCode == RESULT_OK && requestCode == 4) {

            try {
                // The dialog stays up through both the upload and the save. It is dismissed by
                // onUploadError, by the save task's callbacks, or by the catch below.
                progressDialog.show();
                Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
                String path = saveHeadImage(bitmap);
                headImagePath = path;
                // The saved file is queued and the upload started; results arrive in
                // onUploadSuccess, onUploadComplete and onUploadError.
                uploader.addFile(path);
                uploader.start();
            } catch (IOException e) {
                progressDialog.dismiss();
                AppLogger.logException("save head image err ", e);
                DialogUtils.showToast(this,"图片裁剪失败");
            }
        } else if (requestCode == 1000 && resultCode == RESULT_OK) {
            // 地址选择完成
            String addressStr = data.getStringExtra("selectAddress");
            String addressComponentStr = data.getStringExtra("selectAddressComponent");

            try {
                // If either extra fails to parse, the shown address label is not updated, though
                // addressJson may already hold the new place.
                addressJson = new JSONObject(addressStr);
                addressComponentJson = new JSONObject(addressComponentStr);
                addressText.setText(JsonUtils.optNonEmptyString(addressJson, "name", ""));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Writes the cropped bitmap at quality 100 to one fixed cache file, creating the folder first,
     * and returns its absolute path. Each crop replaces the previous file. Throws IOException when
     * the file cannot be opened or written.
     */
    public String saveHeadImage(Bitmap bitmap) throws IOException {
        String cacheFileDir = StoragePaths.getExternalPath("/CalbeLioBusiness/cache/image");

        File file = new File(cacheFileDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        File imageFile = new File(cacheFileDir + "/upload_head.png");
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        bos.flush();
        bos.close();
        return imageFile.getAbsolutePath();
    }

    @Override
    public void onUploadSuccess(int index, String uri) {
        this.logoUrl = uri;
    }

    @Override
    public void onUploadProgress(int progress) {

    }

    @Override
    public void onUploadComplete() {
        // Sends only the logo URL, with the text fields null. When logoUrl is set, no new dialog
        // is shown; the one opened before the upload stays up until the task ends.
        submitCompany(null, null, null, logoUrl);
    }

    @Override
    public void onUploadError(int i) {
        progressDialog.dismiss();
        // Empties the queue so a later upload starts without the failed file.
        uploader.clear();
        DialogUtils.showToast(this,"上传出错，请稍后再试");
    }

    @Override
    public void finish() {
        uploader.removeListener(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        uploader.removeListener(this);
        super.onDestroy();
    }

    private void submitCompany(String companyName, String shortName, String address, String logoUrl) {
        if(logoUrl == null){
            progressDialog.show();
        }
        // Any earlier save still running is cancelled, so only the latest request reports back.
        TaskUtils.cancelTask(saveTask);
        saveTask = null;
        saveTask = new SaveCompanyTask();
        saveTask.execute(companyName, shortName, address, logoUrl);
    }


    class SaveCompanyTask extends HttpAsyncTask<String, Integer, String> {
        String companyName;
        String shortName;
        String address;
        String logoPath;

        @Override
        protected String doRequest(String... params) throws Exception {
            // Parameter order matches submitCompany: full name, short name, address, then logo
            // URL.
            companyName = params[0];
            shortName = params[1];
            address = params[2];
            logoPath = params[3];
            // The company id comes from the cached login result, not from the edited JSON.
            String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();

            String stateCode = null;
            String cityCode = null;
            String longitude = null;
            String latitude = null;
            if (addressJson != null && addressComponentJson != null) {
                stateCode = JsonUtils.optNonEmptyString(addressComponentJson, "province", "");
                cityCode = JsonUtils.optNonEmptyString(addressComponentJson, "city", "");
                // Coordinates are read as strings from the "point" object; a missing key leaves
                // the remaining coordinates null, while the province and city codes are still
                // sent.
                try {
                    longitude = addressJson.getJSONObject("point").getString("y");
                    latitude = addressJson.getJSONObject("point").getString("x");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return companyApi.updateCompany(companyId, companyName, shortName, address, logoPath, stateCode, cityCode, longitude, latitude);
        }

        @Override
        protected void onSuccess(String s) {
            progressDialog.dismiss();
            // After a logo save, the local cropped file is shown straight away instead of loading
            // the uploaded URL.
            if (logoPath != null) {
                String uri = "file://" + headImagePath;
                Glide.with(CompanySettingsActivity.this).load(uri).centerCrop().crossFade().into(companyLogo);
            }
            DialogUtils.displayToast(CompanySettingsActivity.this,"保存成功",true);
            Event event = new Event(Event.MODIFY_COMPANY);
            EventBus.getDefault().post(event);
            // The screen closes after every successful save, including a logo-only one.
            CompanySettingsActivity.this.finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            progressDialog.dismiss();
            // On failure the dialog closes and the screen stays open, so the user can try again.
            DialogUtils.handleError(CompanySettingsActivity.this,e);
        }
    }
}
