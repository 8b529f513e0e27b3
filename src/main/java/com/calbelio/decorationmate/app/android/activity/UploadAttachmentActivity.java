/*
 * Lets the user pick local images, preview them in a grid, upload each file through an
 * ImageUploader, then register the uploaded results as attachments of a project with one server
 * request. Tapping the toolbar's right text queues the selected paths and starts the uploader. The
 * uploader reports each file to onUploadSuccess, which collects the results. onUploadComplete then
 * joins them with commas and runs AttachmentUploadTask with projectId and attachmentType. A
 * successful request posts REFRESH_ATTACHMENTS on EventBus and closes the screen, while upload or
 * request errors dismiss the loading dialog and clear the uploading flag.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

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
import com.calbelio.decorationmate.commons.controller.FilterImageView;

import java.util.ArrayList;
import java.util.Arrays;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.greenrobot.eventbus.EventBus;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class UploadAttachmentActivity extends ToolBarActivity implements View.OnClickListener,UploadListener {

    @InjectView(R.id.grid_view)
    private GridView gridView;
    @InjectView(R.id.checkbox)
    private CheckBox checkBox;
    /**
     * Local file paths shown in the grid and queued for upload; picker and gallery results replace
     * the whole list, so the adapter always reads it through this field.
     */
    @InjectExtra(value = "selectPath",optional = true)
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private AttachmentAdapter adapter = new AttachmentAdapter();
    @InjectExtra(value = "projectId",optional = true)
    private String projectId;
    @InjectExtra(value = "attachment_type",optional = true)
    private String attachmentType;
    /**
     * Results from onUploadSuccess in callback order; emptied at each start and after every
     * outcome so a retry never resends old results.
     */
    private ArrayList<String> uploadedPaths = new ArrayList<>();
    private ImageUploader uploader = ImageUploader.getInstance("ProjectAttachment");
    /**
     * Set only while this screen's upload or request is running, so repeated taps on the right
     * text are ignored.
     */
    private boolean uploading = false;
    private LoadingDialog loadingDialog;
    private ProjectApi api;
    private AttachmentUploadTask uploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_attachment);
        showBackButton();
        setTitle("上传附件");
        setRightText("上传");

        loadingDialog = new LoadingDialog(this);
        api = new ProjectRestClient();
        gridView.setAdapter(adapter);
        // Callbacks reach this activity until the listener is removed in finish or onDestroy.
        uploader.addListener(this);

    }

    @Override
    protected void onRightTextClicked() {
        if(uploading){
            return;
        }
        // A busy uploader blocks a new start here, because clearing it would drop the files it is
        // still sending.
        if(uploader.isUploading()){
            DialogUtils.showToast(this,"有上传任务正在进行中,请稍后再试!");
        }else {
            if (selectedPaths.size() == 0) {
                DialogUtils.showToast(this,"请至少选择一张图片");
            } else {
                loadingDialog.show();
                uploading = true;
                // The queue is cleared before new files are added so leftovers from a failed run
                // are not uploaded again; the checkbox picks original-size upload.
                uploader.clear();
                uploader.setOriginal(checkBox.isChecked());
                uploadedPaths.clear();
                for (String path : selectedPaths) {
                    uploader.addFile(path);
                }
                uploader.start();
            }
        }
    }



    /**
     * Joins results without a trailing comma, e.g. ["a","b","c"] gives "a,b,c", one result gives
     * "a", none gives "".
     */
    private void submitUpload(){
        StringBuilder builder = new StringBuilder();
        for(int i=0;i<uploadedPaths.size();i++){
            if(i < uploadedPaths.size() - 1){
                builder.append(uploadedPaths.get(i)+",");
            }else{
                builder.append(uploadedPaths.get(i));
            }
        }
        // Any earlier request is cancelled first so only one attachment request is active at a
        // time.
        TaskUtils.cancelTask(uploadTask);
        uploadTask = null;
        uploadTask = new AttachmentUploadTask();
        uploadTask.execute(projectId,attachmentType,builder.toString());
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
     * Opens the multi-image picker with request code 999, camera shown and at most 9 images,
     * passing the current selection so it starts checked.
     */
    private void openImageSelector(){
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
// 是否显示调用相机拍照
        intent.putExtra("show_camera", true);
// 最大图片选择数量
        intent.putExtra("max_select_count", 9);
// 设置模式为多选
        intent.putExtra("select_count_mode", 1);
        if(selectedPaths != null && selectedPaths.size() > 0) {
            // 默认选择
            intent.putExtra("default_list", selectedPaths);
        }
        startActivityForResult(intent, 999);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 999 returns the picker's list and 888 returns the gallery's array; cancelled
        // results and other codes leave the selection unchanged.
        if(requestCode == 999 && resultCode == RESULT_OK) {
            // 获取返回的图片列表
            selectedPaths = data.getStringArrayListExtra("select_result");
            adapter.notifyDataSetChanged();
        }else if(requestCode == 888 && resultCode == RESULT_OK){
            selectedPaths = new ArrayList<>();
            selectedPaths.addAll(Arrays.asList(data.getStringArrayExtra("images")));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Cells are tagged either "add" for the trailing cell or with their Integer position,
        // which indexes selectedPaths.
        if("add".equals(v.getTag())){
            openImageSelector();
        }else {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("images",selectedPaths.toArray(new String[selectedPaths.size()]));
            intent.putExtra("currentSrc", selectedPaths.get((Integer)v.getTag()));
            intent.putExtra("isFullSize",true);
            intent.putExtra("delete",false);
            startActivityForResult(intent,888);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onUploadSuccess(int index, String result) {
        System.out.println("上传成功："+result);
        // Only collects; the request waits for onUploadComplete so it carries every result.
        uploadedPaths.add(result);
    }

    @Override
    public void onUploadProgress(int percent) {

    }

    @Override
    public void onUploadComplete() {
        // The loading dialog stays open here and is dismissed only when AttachmentUploadTask
        // finishes.
        uploading = false;
        submitUpload();
    }

    @Override
    public void onUploadError(int index) {
        // Resets the flag, results and uploader queue so the user can tap upload again from a
        // clean state.
        DialogUtils.showToast(UploadAttachmentActivity.this,"上传出错，请稍后再试");
        uploading = false;
        uploadedPaths.clear();
        uploader.clear();
        loadingDialog.dismiss();
    }

    /**
     * Shows one cell per selected path plus a trailing cell that opens the picker.
     */
    class AttachmentAdapter extends BaseAdapter{

        @Override
        public Object getItem(int position) {
            return getPath(position);
        }

        @Override
        public int getCount() {
            // E.g. 3 paths give 4 cells: positions 0–2 show images and position 3 is the add cell.
            return selectedPaths.size()+1;
        }

        public String getPath(int position){
            return selectedPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cell height is a quarter of the screen width after a 41dp margin, e.g. 1080px wide
            // with 41dp = 123px gives (1080 − 123) / 4 = 239px.
            int size =  (DisplayUtils.getScreenWidth(UploadAttachmentActivity.this)
                    - DisplayUtils.dpToPx(UploadAttachmentActivity.this,41))/4;
            // A new view is built on every call and convertView is not reused.
            ImageView view = new FilterImageView(UploadAttachmentActivity.this);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setOnClickListener(UploadAttachmentActivity.this);
            if(position == getCount() - 1){
                view.setImageResource(R.mipmap.iconfont_addphoto);
                view.setTag("add");
            }else {
                String url = "file://" + getPath(position);
                Glide.with(UploadAttachmentActivity.this).load(url).centerCrop().crossFade().into(view);
                view.setTag(position);
            }
            return view;
        }
    }

    class AttachmentUploadTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... strings) throws Exception {
            // The arguments arrive in the order submitUpload passes them: project id, attachment
            // type, comma-joined results.
            return api.addProjectAttachment(strings[0],strings[1],strings[2]);
        }

        @Override
        protected void onSuccess(String s) {
            // Clears state and notifies listeners of REFRESH_ATTACHMENTS before closing, so the
            // list that opened this screen can reload.
            loadingDialog.dismiss();
            uploading = false;
            uploadedPaths.clear();
            Event event = new Event(Event.REFRESH_ATTACHMENTS);
            EventBus.getDefault().post(event);
            finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            // Keeps the selection so the user can retry; the error itself is shown by
            // DialogUtils.handleError.
            loadingDialog.dismiss();
            uploading = false;
            uploadedPaths.clear();
            DialogUtils.handleError(UploadAttachmentActivity.this,e);
        }
    }


}
