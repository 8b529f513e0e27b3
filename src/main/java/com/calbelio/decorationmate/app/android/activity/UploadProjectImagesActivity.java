/*
 * Lets the user pick local images and add them to a project album. Each file is uploaded through
 * an ImageUploader, then ProjectImagesUploadTask sends the album id and the collected results in
 * one request. The album comes from the albumObject extra as JSON, which hides the album-choosing
 * row, or from ChoiceAlbumActivity through onActivityResult. Uploading is refused until albumJson
 * is set. A successful request posts events to refresh album photos and project albums, then
 * closes the screen.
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

import org.json.JSONException;
import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class UploadProjectImagesActivity extends ToolBarActivity implements View.OnClickListener,UploadListener {
    @InjectView(R.id.grid_view)
    private GridView gridView;
    private ImageAdapter adapter;
    @InjectView(R.id.select_album_layout)
    private View selectAlbumLayout;
    @InjectView(R.id.txtAlbumName)
    private TextView albumNameView;
    /**
     * JSON text of the target album; when present it is parsed in onCreate and the user cannot
     * choose another album.
     */
    @InjectExtra(value = "albumObject",optional = true)
    private String albumObject;
    @InjectExtra(value = "projectId",optional = true)
    private String projectId;
    /**
     * Album in use: its "id" goes to the request and its "name" to the label; while null, the
     * right text only shows a toast.
     */
    private JSONObject albumJson;
    private LoadingDialog loadingDialog;
    private ProjectApi api;

    @InjectExtra(value = "selectPath",optional = true)
    private ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Results gathered by onUploadSuccess for the request; cleared at each start and after every
     * outcome.
     */
    private ArrayList<String> uploadedPaths  = new ArrayList<>();
    private ImageUploader uploader = ImageUploader.getInstance("ProjectAlbumImages");
    /**
     * True from starting the uploader until completion or error, blocking repeat taps on the right
     * text.
     */
    private boolean uploading = false;
    private ProjectImagesUploadTask uploadTask;
    /**
     * Request code for ChoiceAlbumActivity, separate from the picker's 999 and the gallery's 888
     * so onActivityResult can tell them apart.
     */
    private int albumRequestCode = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_project_images);
        showBackButton();
        setTitle("上传图片");
        setRightText("上传");
        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);

        // With a given album the chooser row is hidden; if the JSON fails to parse, albumJson
        // stays null and upload is refused.
        if(albumObject != null){
            selectAlbumLayout.setVisibility(View.GONE);
            try {
                albumJson = new JSONObject(albumObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            // Without a given album, tapping the row opens ChoiceAlbumActivity for this project,
            // and its result fills albumJson and the label.
            selectAlbumLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UploadProjectImagesActivity.this, ChoiceAlbumActivity.class);
                    intent.putExtra("projectId",projectId);
                    startActivityForResult(intent,albumRequestCode);
                }
            });
        }
        loadingDialog = new LoadingDialog(this);
        api = new ProjectRestClient();
        // Callbacks reach this activity until the listener is removed in finish or onDestroy.
        uploader.addListener(this);

        // With no preselected images the picker opens straight away.
        if(selectedPaths.size() == 0) {
            openImageSelector();
        }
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
    public void onClick(View v) {
        // Cells are tagged "add" for the trailing cell or with their Integer position, which
        // indexes selectedPaths for the gallery's starting image.
        if("add".equals(v.getTag())){
            openImageSelector();
        }else {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("images",selectedPaths.toArray(new String[selectedPaths.size()]));
            intent.putExtra("currentSrc", selectedPaths.get((Integer)v.getTag()));
            intent.putExtra("delete",false);
            startActivityForResult(intent,888);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        // Checks run in order: own upload running, album chosen, uploader busy, at least one
        // image; only passing all of them starts an upload.
        if(uploading)return;
        if(albumJson == null){
            DialogUtils.showToast(this,"请选择相册!");
            return;
        }
        if(uploader.isUploading()){
            DialogUtils.showToast(this,"有上传任务正在进行中,请稍后再试!");
        }else {
            if (selectedPaths.size() == 0) {
                DialogUtils.showToast(this,"请至少选择一张图片");
            } else {
                loadingDialog.show();
                uploading = true;
                // The queue and old results are cleared before new files are added so a failed
                // run's files are not sent again.
                uploader.clear();
                uploadedPaths.clear();
                for (String path : selectedPaths) {
                    uploader.addFile(path);
                }
                uploader.start();
            }
        }
    }

    /**
     * Joins results without a trailing comma, e.g. ["a","b"] gives "a,b", one result gives "a",
     * none gives "".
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
        // Any earlier request is cancelled first so only one album request is active at a time.
        TaskUtils.cancelTask(uploadTask);
        uploadTask = null;
        uploadTask = new ProjectImagesUploadTask();
        // A missing album "id" falls back to "", so the request still runs with an empty id.
        uploadTask.execute(JsonUtils.optNonEmptyString(albumJson,"id",""),builder.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 999 returns the picker's list, 888 the gallery's array, and albumRequestCode the chosen
        // album; cancelled results change nothing.
        if(requestCode == 999 && resultCode == RESULT_OK) {
            // 获取返回的图片列表
            selectedPaths = data.getStringArrayListExtra("select_result");
            adapter.notifyDataSetChanged();
        }else if(requestCode == 888 && resultCode == RESULT_OK){
            selectedPaths = new ArrayList<>();
            selectedPaths.addAll(Arrays.asList(data.getStringArrayExtra("images")));
            adapter.notifyDataSetChanged();
        }else if(requestCode == albumRequestCode && resultCode == RESULT_OK){
            // The chooser returns the album as JSON text under "resultText"; its "name" becomes
            // the label, or "" when absent.
            String resultJson = data.getStringExtra("resultText");
            try {
                albumJson = new JSONObject(resultJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String name = JsonUtils.optNonEmptyString(albumJson,"name","");
            albumNameView.setText(name);
        }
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
        // The loading dialog stays open here and is dismissed when ProjectImagesUploadTask
        // finishes.
        uploading = false;
        submitUpload();
    }

    @Override
    public void onUploadError(int index) {
        // Resets the flag, results and uploader queue so the user can retry from a clean state.
        DialogUtils.showToast(UploadProjectImagesActivity.this,"上传出错，请稍后再试");
        uploading = false;
        uploadedPaths.clear();
        uploader.clear();
        loadingDialog.dismiss();
    }

    /**
     * Shows one cell per selected path plus a trailing cell that opens the picker.
     */
    class ImageAdapter extends BaseAdapter{

        @Override
        public Object getItem(int position) {
            return getPath(position);
        }

        @Override
        public int getCount() {
           // A null list counts as empty, leaving only the add cell; e.g. 2 paths give 3 cells.
           return (selectedPaths== null?0: selectedPaths.size())+1;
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
            // Cell height is a quarter of the screen width after a 41dp margin, e.g. (1080 − 123)
            // / 4 = 239px when 41dp is 123px.
            int size =  (DisplayUtils.getScreenWidth(UploadProjectImagesActivity.this)
                    - DisplayUtils.dpToPx(UploadProjectImagesActivity.this,41))/4;
            ImageView view = new FilterImageView(UploadProjectImagesActivity.this);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setOnClickListener(UploadProjectImagesActivity.this);
            if(position == getCount() - 1){
                view.setImageResource(R.mipmap.iconfont_addphoto);
                view.setTag("add");
            }else {
                String url = "file://" + getPath(position);
                Glide.with(UploadProjectImagesActivity.this).load(url).centerCrop().crossFade().into(view);
                view.setTag(position);
            }
            return view;
        }
    }

    class ProjectImagesUploadTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... strings) throws Exception {
            // Arguments follow submitUpload: album id, then comma-joined upload results.
            return api.addAlbumImage(strings[0],strings[1]);
        }

        @Override
        protected void onSuccess(String s) {
            // Posts two refresh events, one for the album's photos and one for the project's album
            // list, before closing, so both views reload.
            loadingDialog.dismiss();
            uploading = false;
            uploadedPaths.clear();
            Event event = new Event(Event.REFRESH_ALBUM_PHOTOS);
            EventBus.getDefault().post(event);
            Event event1 = new Event(Event.REFRESH_PROJECT_ALBUMS);
            EventBus.getDefault().post(event1);
            finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            // Keeps the selection and album so the user can retry; DialogUtils.handleError shows
            // the failure.
            loadingDialog.dismiss();
            uploading = false;
            uploadedPaths.clear();
            DialogUtils.handleError(UploadProjectImagesActivity.this,e);
        }
    }
}
