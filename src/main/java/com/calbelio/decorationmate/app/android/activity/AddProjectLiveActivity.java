/*
 * Screen that publishes a live post for a project: the user picks a project, toggles visibility,
 * writes content and picks up to six images. Submit first checks that no upload is running and no
 * submit is pending. It then either publishes at once or queues every selected image on the
 * "ProjectLive" ImageUploader and publishes from onUploadComplete. Uploaded URLs collect in
 * uploadedPaths through onUploadSuccess and are joined into the request by PublishLiveTask. The
 * submitting flag blocks repeat submits until publishing succeeds or fails, or an upload errors.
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

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * 新增工地直播页面
 */
public class AddProjectLiveActivity extends ToolBarActivity implements View.OnClickListener, UploadListener {
    /**
     * Request code for the project picker; 999 is used for the image selector and 888 for the
     * gallery preview.
     */
    private static int REQUEST_CODE_PROJECT = 1;

    @InjectView(R.id.grid_view)
    private GridView imageGrid; //选择图片区域

    @InjectView(R.id.laySelectProject)
    private View projectLayout; //点击选择项目

    @InjectView(R.id.txtProject)
    private TextView projectText; //显示选择的项目

    @InjectView(R.id.layPublic)
    private View publicLayout; //点击切换是否公开的区域

    @InjectView(R.id.txtPublic)
    private TextView publicText; //显示是否公开

    @InjectView(R.id.txtPublicDesc)
    private TextView publicDescText; //显示更详细的公开说明

    @InjectView(R.id.imgPublic)
    private ImageView publicImage; //选择圈圈

    @InjectView(R.id.txtMessageContent)
    private TextView contentText; //动态内容

    private LoadingDialog loadingDialog;
    private PublishLiveTask publishTask;
    private ProjectApi projectApi;
    private JSONObject projectJson; //选中的项目信息
    private ImageGridAdapter imageAdapter = new ImageGridAdapter();
    private ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * Filled by onUploadSuccess in callback order and cleared before each upload run and after
     * every publish outcome.
     */
    private ArrayList<String> uploadedPaths = new ArrayList<String>(); //已上传成功的图片路径
    /**
     * The activity registers itself as a listener on this uploader in onCreate and removes itself
     * in both finish and onDestroy.
     */
    private ImageUploader imageUploader = ImageUploader.getInstance("ProjectLive");
    /**
     * True from the start of a submit until publish succeeds or fails, or an upload errors; while
     * true, further submit clicks do nothing.
     */
    private boolean submitting = false;
    /**
     * Starts public; PublishLiveTask sends "2" when public and "1" otherwise.
     */
    private boolean isPublic = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_addprojectlive);
        this.setTitle("新增直播");
        this.showBackButton();
        this.setRightText("提交");

        imageAdapter = new ImageGridAdapter();
        imageGrid.setAdapter(imageAdapter);

        // Registration is needed so onUploadSuccess, onUploadComplete and onUploadError reach this
        // screen and drive publishing.
        imageUploader.addListener(this); //注册上传监听

        //为项目点击区域添加事件处理
        projectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddProjectLiveActivity.this, ChoiceProjectActivity.class);
                AddProjectLiveActivity.this.startActivityForResult(intent, REQUEST_CODE_PROJECT);
            }
        });

        //为是否公开区域添加事件处理
        publicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //切换公开、取消公开的选择状态图标
                isPublic = !isPublic;
                if (isPublic) {
                    //公开
                    publicImage.setImageResource(R.mipmap.check_yes);
                    publicText.setText("公开");
                    publicDescText.setText("(对所有人可见)");
                } else {
                    //不公开
                    publicImage.setImageResource(R.mipmap.check_no);
                    publicText.setText("不公开");
                    publicDescText.setText("(仅对企业内部人员可见)");
                }
            }
        });

        loadingDialog = new LoadingDialog(this);
        projectApi = new ProjectRestClient();

    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();

        //判断上传图片是否完成
        if (imageUploader.isUploading()) {
            DialogUtils.showToast(AddProjectLiveActivity.this, "有上传任务正在进行中,请稍后再试!");
        } else {
            //没有上传任务执行中
            //1.判断是否已经提交了
            if (!submitting) {
                //2.判断项目介绍是否已经填了
                String content = contentText.getText().toString();
                if (Strings.isEmpty(content)) {
                    DialogUtils.showToast(this, "项目介绍不能为空");
                } else {
                    //3.判断项目是否已经选填了
                    if (projectJson == null) {
                        DialogUtils.showToast(this, "请选择你要直播的项目");
                    } else {
                        //4.提交：有图片时先上传图片，再发布
                        loadingDialog.show();
                        submitting = true;
                        // With no images the post is published at once, and uploadedPaths is
                        // empty, so the images field is an empty string.
                        if (imagePaths.size() == 0) {
                            //如果没有要上传的图片，直接执行发布动作
                            publishLive();
                        } else {
                            //如果有要上传的图片，则先上传图片
                            imageUploader.clear();
                            uploadedPaths.clear();
                            for (String path : imagePaths) {
                                imageUploader.addFile(path);
                            }
                            //开始上传
                            imageUploader.start();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Grid cells are tagged "add" for the trailing add cell or with their Integer position,
        // which indexes imagePaths for the preview.
        if ("add".equals(v.getTag())) {
            //选择新增图片
            this.selectImages();
        } else {
            //显示已选中的图片集中预览
            Intent intent = new Intent(this, GalleryActivity.class);
            String[] imgs = new String[imagePaths.size()];
            intent.putExtra("images", imagePaths.toArray(imgs));
            intent.putExtra("currentSrc", imagePaths.get((int) v.getTag()));
            // The gallery result comes back under request code 888 and replaces the whole image
            // list.
            intent.putExtra("delete", false);
            this.startActivityForResult(intent, 888);
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    //打开多图选择页面
    private void selectImages() {
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        // 是否显示拍摄图片
        intent.putExtra("show_camera", true);
        // 最大可选择图片数量
        intent.putExtra("max_select_count", 6);
        // 选择模式
        intent.putExtra("select_count_mode", 1);
        // 默认选择
        if (imagePaths != null && imagePaths.size() > 0) {
            intent.putExtra("default_list", imagePaths);
        }
        // 打开选择程序
        startActivityForResult(intent, 999);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 999 && resultCode == RESULT_OK) {
            //选择后的结果
            imagePaths = data.getStringArrayListExtra("select_result");
            imageAdapter.notifyDataSetChanged();
        } else if (requestCode == 888 && resultCode == RESULT_OK) {
            //删除的场合
            imagePaths = new ArrayList<>();
            imagePaths.addAll(Arrays.asList(data.getStringArrayExtra("images")));
            imageAdapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_CODE_PROJECT && resultCode == RESULT_OK) {
            try {
                //选中的项目信息
                projectJson = new JSONObject(data.getStringExtra("projectObject"));
                projectText.setText(JsonUtils.optNonEmptyString(projectJson, "name", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class ImageGridAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return this.getImagePath(position);
        }

        @Override
        public int getCount() {
            // One extra cell for the add button: 3 images give 4 cells, with positions 0 to 2 as
            // thumbnails and 3 as the add cell; with no images only the add cell shows.
            return (imagePaths == null ? 0 : imagePaths.size()) + 1;
        }

        public String getImagePath(int index) {
            return imagePaths.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //计算图片的宽度
            int width = (DisplayUtils.getScreenWidth(AddProjectLiveActivity.this) - DisplayUtils.dpToPx(AddProjectLiveActivity.this, 41)) / 4;
            //创建图片控件
            FilterImageView imgView = new FilterImageView(AddProjectLiveActivity.this);
            // The computed width is used as the height, while the cell fills its column's width.
            imgView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, width));
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgView.setOnClickListener(AddProjectLiveActivity.this);
            // The last position is always the add cell; every other position loads a local image.
            if (position == (this.getCount() - 1)) {
                imgView.setImageResource(R.mipmap.iconfont_addphoto);
                imgView.setTag("add");
            } else {
                String imgPath = "file://" + this.getImagePath(position);
                Glide.with(AddProjectLiveActivity.this).load(imgPath).centerCrop().crossFade().into(imgView);
                imgView.setTag(position);
            }
            return imgView;
        }
    }

    //调用API发布动态
    private void publishLive() {
        // Any earlier publish task goes to TaskUtils.cancelTask and a new one is created for this
        // publish.
        TaskUtils.cancelTask(publishTask);
        publishTask = null;
        publishTask = new PublishLiveTask();
        publishTask.execute();
    }

    @Override
    public void onUploadSuccess(int i, String url) {
        System.out.println("上传成功：" + url);
        uploadedPaths.add(url);
    }

    @Override
    public void onUploadProgress(int i) {

    }

    @Override
    public void onUploadComplete() {
        //图片上传完成后发布动态
        this.publishLive();
    }

    @Override
    public void finish() {
        //销毁时取消注册上传监听
        imageUploader.removeListener(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        //销毁时取消注册上传监听
        imageUploader.removeListener(this); //取消监听
        super.onDestroy();
    }

    @Override
    public void onUploadError(int i) {
        //上传时错误处理
        DialogUtils.showToast(AddProjectLiveActivity.this, "上传出错，请稍后再试");
        submitting = false;
        imageUploader.clear();
        uploadedPaths.clear();
        loadingDialog.dismiss();
    }

    class PublishLiveTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            // Joins the URLs with commas and no trailing comma, e.g. ["a", "b", "c"] becomes
            // "a,b,c".
            StringBuilder images = new StringBuilder();
            for (int i = 0; i < uploadedPaths.size(); i++) {
                if (i < (uploadedPaths.size() - 1)) {
                    String path = uploadedPaths.get(i) + ",";
                    images.append(path);
                } else {
                    String path = uploadedPaths.get(i);
                    images.append(path);
                }
            }
            //内容
            String content = contentText.getText().toString();

            //选择的要发布的项目编号
            String projectId = JsonUtils.optNonEmptyString(projectJson, "id", "");

            //是否公开
            String inPublic = isPublic ? "2" : "1";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("images", images);
            jsonObject.put("content", content);
            jsonObject.put("project_id", projectId);
            jsonObject.put("is_public", inPublic);

            return projectApi.createStory(jsonObject);
        }

        @Override
        protected void onSuccess(String result) {
            // On success the submit state is reset and PROJECT_LIVE_CHANGED is posted before the
            // screen finishes and shows a confirmation toast.
            loadingDialog.dismiss();
            submitting = false;
            uploadedPaths.clear();
            imageUploader.clear();
            //直播动态新增完成,发出事件通知
            Event event = new Event(Event.PROJECT_LIVE_CHANGED);
            EventBus.getDefault().post(event);
            finish();
            DialogUtils.displayToast(AddProjectLiveActivity.this, "新增工地直播成功", true);
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception error) {
            // On failure the same state is reset so a new submit re-uploads the images from
            // scratch.
            loadingDialog.dismiss();
            submitting = false;
            uploadedPaths.clear();
            imageUploader.clear();
            DialogUtils.handleError(AddProjectLiveActivity.this, error);
        }
    }
}
