/*
 * Lets the user write a follow-up record for a project, attach up to three images and choose a
 * business stage, then publishes it. The starting stage comes from the project JSON passed in,
 * found by matching its current_node name against the business_progress array. The chosen index
 * later selects the numeric code from business_progress_value, so the two arrays must line up
 * position by position. Publishing has the same guards and upload callbacks as the message screen:
 * SubmitTask calls createSalesRecord and, on success, posts REFRESH_SALE_STATUS carrying the stage
 * label shown on screen.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class AddProjectSalesRecordsActivity extends ToolBarActivity implements
        View.OnClickListener, UploadListener {
    @InjectView(R.id.grid_view)
    private GridView gridView;
    @InjectExtra(value = "projectId", optional = true)
    private String projectId;
    /**
     * JSON text of the project, read once in onCreate to set the initial stage.
     */
    @InjectExtra(value = "projectObject", optional = true)
    private String projectObject;
    private JSONObject projectJson;
    @InjectView(R.id.layChoiceProgress)
    private View progressLayout;
    @InjectView(R.id.txtProgress)
    private TextView progressText;
    /**
     * Index into both business_progress and business_progress_value; it stays 0 unless a stage
     * name matches or the dialog changes it.
     */
    private int progressIndex = 0;
    @InjectView(R.id.txtMessageContent)
    private TextView contentText;

    private LoadingDialog loadingDialog;
    private ProjectApi projectService;
    private ImageAdapter imageAdapter = new ImageAdapter();
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private ArrayList<String> uploadedUrls = new ArrayList<String>();
    /**
     * Obtained by the key "ProjectSalesRecords"; registered as listener in onCreate and removed in
     * finish and onDestroy.
     */
    private ImageUploader uploader = ImageUploader.getInstance("ProjectSalesRecords");
    private boolean uploading = false;
    private SubmitTask uploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addprojectsalesrecords);
        showBackButton();
        setTitle("写跟进");
        setRightText("发表");
        loadingDialog = new LoadingDialog(this);
        projectService = new ProjectRestClient();
        imageAdapter = new ImageAdapter();
        gridView.setAdapter(imageAdapter);
        // This activity handles this click as well as the grid cells; onClick tells them apart by
        // view identity and tag.
        progressLayout.setOnClickListener(this);
        uploader.addListener(this);
        try {
            // projectObject is an optional extra; if it is missing, parsing is skipped, and if it
            // is malformed, the JSON error is printed. Either way the index stays 0.
            if (projectObject == null) return;
            projectJson = new JSONObject(projectObject);
            String[] statusText = getResources().getStringArray(R.array.business_progress);
            // A missing or empty current_node falls back to "潜在客户"; the loop takes the first equal
            // entry, so a node equal to the third entry sets index 2. With no match the label
            // keeps its layout text.
            String currentNode = JsonUtils.optNonEmptyString(projectJson, "current_node", "潜在客户");
            for (int i = 0; i < statusText.length; i++) {
                if (currentNode.equals(statusText[i])) {
                    progressIndex = i;
                    progressText.setText(currentNode);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void submit() {
        TaskUtils.cancelTask(uploadTask);
        uploadTask = null;
        uploadTask = new SubmitTask();
        uploadTask.execute();
    }

    private void openImagePicker() {
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", true);
        // At most three images can be picked here.
        intent.putExtra("max_select_count", 3);
        intent.putExtra("select_count_mode", 1);
        if (imagePaths != null && imagePaths.size() > 0) {
            intent.putExtra("default_list", imagePaths);
        }
        startActivityForResult(intent, 999);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker (999) and gallery (888) results are handled; both replace imagePaths and
        // redraw the grid.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            imagePaths = data.getStringArrayListExtra("select_result");
            imageAdapter.notifyDataSetChanged();
        } else if (requestCode == 888 && resultCode == RESULT_OK) {
            imagePaths = new ArrayList<String>();
            imagePaths.addAll(Arrays.asList(data.getStringArrayExtra("images")));
            imageAdapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {
        // The progress layout is tested before the else branch, because that branch casts the tag
        // to Integer and expects an image cell.
        if ("add".equals(v.getTag())) {
            openImagePicker();
        } else if (v == progressLayout) {
            showProgressDialog();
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

    /**
     * Opens a single-choice list with the current stage preselected; tapping an item updates the
     * index and label and closes the dialog, with no confirm step.
     */
    private void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择业务进展");
        builder.setSingleChoiceItems(R.array.business_progress,
                progressIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] statusText = getResources().getStringArray(R.array.business_progress);
                        progressIndex = which;
                        String currentText = statusText[which];
                        progressText.setText(currentText);
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        if (uploader.isUploading()) {
            DialogUtils.showToast(this, "有上传任务正在进行中,请稍后再试!");
            return;
        }
        if (uploading) return;
        // Blank text after trimming is refused before any upload starts.
        if(contentText.getText().toString().trim().equals("")){
            DialogUtils.showToast(this, "内容不能为空");
        }else{
            loadingDialog.show();
            // The flag is set before either path starts, so repeated taps are ignored until a
            // result arrives.
            uploading = true;
            // With no images, the record is created at once. Otherwise onUploadComplete triggers
            // the submit.
            if (imagePaths.size() == 0) {
                submit();
            } else {
                // Earlier URLs and queued files are cleared so a retry uploads the current
                // selection from scratch.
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
        // Appended in callback order and joined in SubmitTask.
        uploadedUrls.add(remoteUrl);
    }

    @Override
    public void onUploadProgress(int index) {

    }

    @Override
    public void onUploadComplete() {
        // Fires the create request with the URLs gathered so far.
        submit();
    }

    @Override
    public void onUploadError(int index) {
        // Resets the flag, the queue and the dialog so publishing can be retried.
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
     * Grid adapter with a trailing add cell, so two images give three cells, with the add button
     * at position 2.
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
            // Cell height is (screen width − 41dp) / 4, e.g. (720 − 82) / 4 = 159 px on a 720px
            // screen at density 2.
            int pictureSize = (DisplayUtils.getScreenWidth(AddProjectSalesRecordsActivity.this) -
                    DisplayUtils.dpToPx(AddProjectSalesRecordsActivity.this, 41)) / 4;
            // Builds a fresh view for each position without reusing convertView.
            ImageView imageView = new FilterImageView(AddProjectSalesRecordsActivity.this);

            imageView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, pictureSize));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(AddProjectSalesRecordsActivity.this);
            if (position == getCount() - 1) {
                imageView.setImageResource(R.mipmap.iconfont_addphoto);
                imageView.setTag("add");
            } else {
                String newString="file://" + getImagePath(position);
                Glide.with(AddProjectSalesRecordsActivity.this).load(newString).centerCrop().crossFade().into(imageView);
                imageView.setTag(position);
            }
            return imageView;
        }
    }

    /**
     * Sends the record off the main thread and then restores the activity's state from the success
     * or error hook.
     */
    class SubmitTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            // Builds the comma list with no trailing separator; no images gives an empty string.
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < uploadedUrls.size(); i++) {
                if (i < uploadedUrls.size() - 1) {
                    stringBuilder.append(uploadedUrls.get(i) + ",");
                } else {
                    stringBuilder.append(uploadedUrls.get(i));
                }
            }
            // The value array holds the numeric stage codes. Parsing fails with
            // NumberFormatException if an entry is not an integer, and that goes to onError.
            int progress = Integer.parseInt(getResources().getStringArray(R.array.business_progress_value)[progressIndex]);
            // The service result is cast to String and becomes the body given to onSuccess.
            return (String) projectService.createSalesRecord(projectId, contentText.getText().toString().trim(),
                    stringBuilder.toString(), progress);
        }

        @Override
        protected void onSuccess(String body) {
            loadingDialog.dismiss();
            uploading = false;
            uploadedUrls.clear();
            // The event carries the stage label text shown on screen, not the numeric code sent to
            // the server.
            Event event = new Event(Event.REFRESH_SALE_STATUS);
            event.setData(progressText.getText().toString());
            EventBus.getDefault().post(event);
            finish();
        }

        @Override
        protected void onError(HttpResponse<String> errorResponse,
                                 Exception exception) {
            // Clears the flag and the collected URLs so the next publish starts a fresh upload
            // run.
            loadingDialog.dismiss();
            uploading = false;
            uploadedUrls.clear();
            DialogUtils.handleError(AddProjectSalesRecordsActivity.this, exception);
        }
    }
}
