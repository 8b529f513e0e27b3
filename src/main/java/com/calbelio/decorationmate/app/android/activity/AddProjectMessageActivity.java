/*
 * Lets the user write a text post for a project, attach up to nine local images and optionally
 * pick a place, then publishes it. Publishing first checks that the uploader is idle and the text
 * is not blank. If images are attached they go through the uploader, whose success callbacks
 * collect remote URLs and whose completion callback starts SubmitTask; with no images SubmitTask
 * starts at once. SubmitTask joins the URLs and calls createJournal with or without place fields,
 * then on success posts a refresh event and closes the screen. The uploading flag and loading
 * dialog are set before any work and reset on upload error, submit success and submit error.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.upload.ImageUploader;
import com.calbelio.decorationmate.app.commons.upload.UploadListener;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.commons.controller.FilterImageView;

import java.util.ArrayList;
import java.util.Arrays;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class AddProjectMessageActivity extends ToolBarActivity implements
        View.OnClickListener, UploadListener {
    @InjectView(R.id.grid_view)
    private GridView gridView;
    /**
     * Optional extra, so it may be null; it is passed unchanged to createJournal.
     */
    @InjectExtra(value = "projectId", optional = true)
    private String projectId;
    @InjectView(R.id.laySelectAddress)
    private View layoutAddress;
    @InjectView(R.id.txtAddress)
    private TextView addressText;
    @InjectView(R.id.txtMessageContent)
    private TextView contentText;

    private LoadingDialog loadingDialog;
    private ProjectApi projectService;
    private ImageAdapter imageAdapter = new ImageAdapter();
    /**
     * Local file paths of the selected images; the picker and gallery results replace the whole
     * list, and the adapter reads it on every redraw.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * Remote URLs in the order onUploadSuccess reports them; emptied before each upload run and
     * after every submit outcome.
     */
    private ArrayList<String> uploadedUrls = new ArrayList<String>();
    /**
     * Obtained by the key "ProjectMessage"; this activity registers as its listener in onCreate
     * and unregisters in both finish and onDestroy.
     */
    private ImageUploader uploader = ImageUploader.getInstance("ProjectMessage");
    /**
     * Blocks a second publish while one is in flight; set true when publishing starts and false on
     * any upload error or submit result.
     */
    private boolean uploading = false;
    /**
     * Starts empty, so SubmitTask sends no place fields until an address has been picked.
     */
    private JSONObject addressJson = new JSONObject();
    private SubmitTask uploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addprojectmessage);
        showBackButton();
        setTitle("写正文");
        setRightText("发表");
        loadingDialog = new LoadingDialog(this);
        projectService = new ProjectRestClient();
        imageAdapter = new ImageAdapter();
        gridView.setAdapter(imageAdapter);
        uploader.addListener(this);
        layoutAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1000 routes the picked address back to the last branch of
                // onActivityResult.
                Intent intent = new Intent(AddProjectMessageActivity.this,SelectAddressWithMapActivity.class);
                intent.putExtra("titleText", "选择地址");
                intent.putExtra("onlyChoice",true);
                intent.putExtra("disabled",true);
                startActivityForResult(intent,1000);
            }
        });
    }

    private void submit() {
        // Any earlier SubmitTask is handed to TaskUtils.cancelTask before the field points at the
        // new one.
        TaskUtils.cancelTask(uploadTask);
        uploadTask = null;
        uploadTask = new SubmitTask();
        uploadTask.execute();
    }

    private void openImagePicker() {
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", true);
        intent.putExtra("max_select_count", 9);
        intent.putExtra("select_count_mode", 1);
        if (imagePaths != null && imagePaths.size() > 0) {
            // The current selection is passed along so the picker can start from the images
            // already chosen.
            intent.putExtra("default_list", imagePaths);
        }
        startActivityForResult(intent, 999);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 999 is the image picker; its result list replaces imagePaths outright rather than
        // being appended.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            imagePaths = data.getStringArrayListExtra("select_result");
            imageAdapter.notifyDataSetChanged();
        } else if (requestCode == 888 && resultCode == RESULT_OK) {
            imagePaths = new ArrayList<String>();
            imagePaths.addAll(Arrays.asList(data.getStringArrayExtra("images")));
            imageAdapter.notifyDataSetChanged();
        }else if (data != null && requestCode == 1000 && resultCode == RESULT_OK){
            String selectCity = data.getStringExtra("selectAddress");
            try {
                addressJson = new JSONObject(selectCity);
                addressText.setText(JsonUtils.optNonEmptyString(addressJson,"name",""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {
        // The final grid cell carries the tag "add"; every other cell carries its Integer position
        // from getView, which makes the cast below valid.
        if ("add".equals(v.getTag())) {
            openImagePicker();
        } else {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("images",
                    imagePaths.toArray(new String[imagePaths.size()]));
            intent.putExtra("currentSrc",
                    imagePaths.get(((Integer) v.getTag()).intValue()));
            intent.putExtra("delete", false);
            startActivityForResult(intent, 888);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        // The uploader state is checked before the local flag, so an upload still running from the
        // uploader's side also blocks publishing.
        if (uploader.isUploading()) {
            DialogUtils.showToast(this, "有上传任务正在进行中,请稍后再试!");
            return;
        }
        if (uploading) return;
        // Text that is empty after trimming is rejected, and uploading stays false.
        if(contentText.getText().toString().trim().equals("")){
            DialogUtils.showToast(this, "项目说说内容不能为空");
        }else{
            loadingDialog.show();
            uploading = true;
            // With no images, the post goes straight out with an empty URL list. Otherwise it
            // waits for onUploadComplete.
            if (imagePaths.size() == 0) {
                submit();
            } else {
                // Both lists are cleared first so URLs left over from a failed earlier run are not
                // sent again.
                uploader.clear();
                uploadedUrls.clear();
                for (String path : imagePaths)
                    uploader.addFile(path);
                uploader.start();
            }
        }
    }

    @Override
    public void onUploadSuccess(int index, String remoteUrl) {
        System.out.println("上传成功："+remoteUrl);
        // URLs are collected here and joined with commas later in SubmitTask.
        uploadedUrls.add(remoteUrl);
    }

    @Override
    public void onUploadProgress(int index) {

    }

    @Override
    public void onUploadComplete() {
        // Starts the post with whatever URLs have been collected by now.
        submit();
    }

    @Override
    public void onUploadError(int index) {
        DialogUtils.showToast(this, "上传出错，请稍后再试");
        uploading = false;
        uploader.clear();
        uploadedUrls.clear();
        loadingDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uploader.removeListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        uploader.removeListener(this);
    }

    /**
     * Shows one cell per image plus a trailing "add" cell, so three paths give four cells, where
     * positions 0–2 are images and position 3 is the add button.
     */
    class ImageAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getImagePath(position);
        }

        // the last cell is the "add photo" button
        @Override
        public int getCount() {
            return (imagePaths == null ? 0 : imagePaths.size()) + 1;
        }

        public String getImagePath(int position) {
            return imagePaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cell height is (screen width − 41dp) / 4 with integer division, so on a 1080px
            // screen at density 3 this gives (1080 − 123) / 4 = 239 px.
            int pictureSize = (DisplayUtils.getScreenWidth(AddProjectMessageActivity.this) -
                    DisplayUtils.dpToPx(AddProjectMessageActivity.this, 41)) / 4;
            // A new view is built on each call; convertView is not reused.
            ImageView imageView = new FilterImageView(AddProjectMessageActivity.this);

            imageView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, pictureSize));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(AddProjectMessageActivity.this);
            if (position == getCount() - 1) {
                 imageView.setImageResource(R.mipmap.iconfont_addphoto);
                imageView.setTag("add");
            } else {
                 String newString="file://" + getImagePath(position);
                Glide.with(AddProjectMessageActivity.this).load(newString).centerCrop().crossFade().into(imageView);
                imageView.setTag(position);
            }
            return imageView;
        }
    }

    /**
     * Runs the create call in doRequest, then uses the success and error hooks to reset the
     * activity's state.
     */
    class SubmitTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            // Joins without a trailing comma, so [a, b, c] becomes "a,b,c" and an empty list
            // becomes "".
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < uploadedUrls.size(); i++) {
                if (i < uploadedUrls.size() - 1) {
                    stringBuilder.append(uploadedUrls.get(i) + ",");
                } else {
                    stringBuilder.append(uploadedUrls.get(i));
                }
            }
            // Place fields are sent only when the picked name is non-empty and is not the "不显示地址"
            // choice; otherwise all four are null.
            if(!JsonUtils.optNonEmptyString(addressJson, "name", "").equals("不显示地址")
                    && !JsonUtils.optNonEmptyString(addressJson, "name", "").equals("")) {
                String name = JsonUtils.optNonEmptyString(addressJson, "name", "");
                String addr = JsonUtils.optNonEmptyString(addressJson, "addr", "");
                // The point's x is sent as latitude and its y as longitude; getJSONObject throws
                // JSONException if the place has no point object.
                String latitude = JsonUtils.optNonEmptyString(addressJson.getJSONObject("point"), "x", "");
                String longitude = JsonUtils.optNonEmptyString(addressJson.getJSONObject("point"), "y", "");
                String flag = projectService.createJournal(projectId, contentText.getText().toString().trim(), stringBuilder.toString(),
                        name,addr,latitude,longitude);
                return flag;
            }else{
                String flag = projectService.createJournal(projectId, contentText.getText().toString().trim(), stringBuilder.toString(),
                        null,null,null,null);
                return flag;
            }
        }

        @Override
        protected void onSuccess(String body) {
            loadingDialog.dismiss();
            uploading = false;
            uploadedUrls.clear();
            // REFRESH_PROJECT_MESSAGE is posted on the default EventBus before the screen closes.
            Event event = new Event(Event.REFRESH_PROJECT_MESSAGE);
            EventBus.getDefault().post(event);
            finish();
        }

        @Override
        protected void onError(HttpResponse<String> errorResponse,
                                 Exception exception) {
            loadingDialog.dismiss();
            uploading = false;
            uploadedUrls.clear();
            DialogUtils.handleError(AddProjectMessageActivity.this, exception);
        }
    }
}
