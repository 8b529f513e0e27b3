/*
 * Screen that adds a photo album to a project. Saving requires a non-empty trimmed album name; the
 * description may be empty. CreateAlbumTask then sends the project id, name and description to
 * ProjectApi.createProjectAlbum. Success posts REFRESH_PROJECT_ALBUMS on EventBus and closes the
 * screen, while errors dismiss the loading dialog and go to DialogUtils.handleError.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;

import org.greenrobot.eventbus.EventBus;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * 新建项目相册页面
 */
public class AddProjectAlbumActivity extends ToolBarActivity {
    @InjectView(R.id.txtDescription)
    private EditText descriptionText;   //相册说明编辑文本框

    @InjectView(R.id.txtAlbumName)
    private EditText albumNameText;     //相册名称编辑文本框

    /**
     * Marked optional, so when the launching intent has no "projectId" extra this stays null and
     * is passed through to the API unchanged.
     */
    @InjectExtra(value = "projectId", optional = true)
    private String projectId;           //传入的项目Id

    private CreateAlbumTask createTask;
    private LoadingDialog loadingDialog;
    private ProjectApi projectApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_add_project_album);
        this.showBackButton();
        this.setTitle("新建相册");
        this.setRightText("新增");
        loadingDialog = new LoadingDialog(this);
        projectApi = new ProjectRestClient();
    }

    //调用API新增相册
    private void createAlbum(String name, String description) {
        loadingDialog.show();
        // Any earlier album task goes to TaskUtils.cancelTask and is replaced by a new instance
        // for this request.
        TaskUtils.cancelTask(createTask);
        createTask = null;
        createTask = new CreateAlbumTask();
        // Order must match the params indices in CreateAlbumTask.doRequest.
        createTask.execute(projectId, name, description);
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        //相册名称必须填写
        String name = albumNameText.getText().toString().trim();
        // The description is trimmed but never checked, so an empty string is sent when nothing is
        // typed.
        String description = descriptionText.getText().toString().trim();
        if (name.equals("")) {
            DialogUtils.showToast(this, "相册名称不能为空");
        } else {
            this.createAlbum(name, description);
        }
    }

    /**
     * doRequest reads projectId, name and description by position in the order createAlbum passes
     * them.
     */
    class CreateAlbumTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            String projectId = params[0];
            String name = params[1];
            String description = params[2];
            return projectApi.createProjectAlbum(projectId, name, description);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();
            //发出相册新增事件
            Event event = new Event(Event.REFRESH_PROJECT_ALBUMS);
            // Posted before finish so listeners to REFRESH_PROJECT_ALBUMS see the new album when
            // this screen closes.
            EventBus.getDefault().post(event);
            finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception error) {
            loadingDialog.dismiss();
            DialogUtils.handleError(AddProjectAlbumActivity.this, error);
        }
    }
}
