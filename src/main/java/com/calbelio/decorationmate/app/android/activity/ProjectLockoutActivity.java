/*
 * Lets the user stop or resume one project, with a required reason, and tells the rest of the app
 * afterwards. The project arrives as a JSON string extra, and its status sets the toggle's
 * starting state. The right-hand text button checks the reason, asks for confirmation, and then
 * starts a StopTask or ResumeTask depending on the toggle. On success, the task writes the new
 * status into the local JSON, posts refresh events carrying that JSON, and closes the screen. On
 * failure, it only hides the loading dialog and reports the error, so the user can retry.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ToggleButton;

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
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProjectLockoutActivity extends ToolBarActivity {
    @InjectView(R.id.toggleStop)
    private ToggleButton stopToggle;
    @InjectView(R.id.txtReason)
    private EditText reasonText;

    /**
     * Optional extra. When it is absent or not valid JSON, projectJson stays null: the toggle
     * keeps its layout default, the request is sent with an empty project id, and only the list
     * refresh event is posted.
     */
    @InjectExtra(optional = true, value = "projectObject")
    private String projectObject;
    private JSONObject projectJson;

    private LoadingDialog progressDialog;
    private ProjectApi projectService;
    private StopTask stopTask;
    private ResumeTask resumeTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_project_lockout);

        this.setTitle("停工");
        this.showBackButton();
        this.setRightText("确定");

        try {
            if (projectObject != null) {
                projectJson = new JSONObject(projectObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        updateToggleState();

        projectService = new ProjectRestClient();
        progressDialog = new LoadingDialog(this);
    }

    private void updateToggleState() {
        // A missing JSON or a missing "status" gives 0. Only CheckUtils.STATE_6 and
        // CheckUtils.STATE_4 change the toggle, so any other status leaves it as the layout set
        // it.
        int checked = projectJson == null ? 0 : JsonUtils.optInt(projectJson, "status", 0);
        if(checked == CheckUtils.STATE_6) {
            stopToggle.setChecked(true);
        } else if(checked == CheckUtils.STATE_4) {
            stopToggle.setChecked(false);
        }
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();

        // An empty string stands in for the id when no project JSON was passed.
        final String projectId = projectJson == null ? "" : JsonUtils.optNonEmptyString(projectJson, "id", "");
        final String reason = reasonText.getText().toString().trim();

        // The reason is trimmed first, so input made only of spaces is refused with a toast, and
        // no dialog or request follows.
        if(reason.equals("")) {
            DialogUtils.showToast(this, "停工/复工原因不能为空!");
            return;
        }

        String msg = "";
        if(stopToggle.isChecked()) {
            msg = "确认要停工当前项目吗?";
        } else {
            msg = "确认要复工当前项目吗?";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("系统提示");
        builder.setMessage(msg);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The toggle is read again when the user confirms, not when the dialog was built.
                // The request therefore follows the toggle's state at the moment "确定" is tapped.
                if(stopToggle.isChecked()) {
                    stopProject(projectId, reason);
                } else {
                    resumeProject(projectId, reason);
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * The loading dialog is shown before the task starts. Each task's onSuccess and onError
     * dismiss it. Any resume request still pending is cancelled before a new one is created, so
     * repeated confirmations do not run two resumes side by side.
     */
    private void resumeProject(String projectId, String reason) {
        progressDialog.show();
        TaskUtils.cancelTask(resumeTask);
        resumeTask = null;
        resumeTask = new ResumeTask();
        resumeTask.execute(projectId, reason);
    }

    private void stopProject(String projectId, String reason) {
        progressDialog.show();
        TaskUtils.cancelTask(stopTask);
        stopTask = null;
        stopTask = new StopTask();
        stopTask.execute(projectId, reason);
    }

    /**
     * Sends the stop request off the UI thread. params[0] is the project id and params[1] is the
     * reason, in the order stopProject passes them.
     */
    class StopTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            return projectService.stopProject(params[0], params[1]);
        }

        @Override
        protected void onSuccess(String response) {
            progressDialog.dismiss();

            try {
                // The local JSON is changed to match the server before the events are posted, so
                // listeners receive the new status and current_node and do not need to reload.
                if (projectJson != null) {
                    projectJson.put("status", CheckUtils.STATE_6);
                    projectJson.put("current_node", "停工");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            postProjectEvents();

            finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception exception) {
            progressDialog.dismiss();
            DialogUtils.handleError(ProjectLockoutActivity.this, exception);
        }
    }

    class ResumeTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            return projectService.restartProject(params[0], params[1]);
        }

        @Override
        protected void onSuccess(String response) {
            progressDialog.dismiss();
            try {
                if (projectJson != null) {
                    projectJson.put("status", CheckUtils.STATE_4);
                    projectJson.put("current_node", "已复工");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Posted before finish(), so the screens behind this one are refreshed by the time
            // they show again.
            postProjectEvents();

            finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception exception) {
            progressDialog.dismiss();
            DialogUtils.handleError(ProjectLockoutActivity.this, exception);
        }
    }

    /**
     * Every event after the first carries the updated project JSON as a string. With no JSON, only
     * the list refresh can be sent, because the detail, base-info and date-count events have
     * nothing to carry.
     */
    private void postProjectEvents() {
        Event listEvent = new Event(Event.REFRESH_PROJECT_LIST);
        if (projectJson == null) {
            EventBus.getDefault().post(listEvent);
            return;
        }
        Event detailEvent = new Event(Event.REFRESH_PROJECT_DETAIL, projectJson.toString());
        Event infoEvent = new Event(Event.REFRESH_PROJECT_BASE_INFO, projectJson.toString());
        Event dateCountEvent = new Event(Event.REFRESH_PROJECT_DATE_COUNT, projectJson.toString());
        EventBus.getDefault().post(listEvent);
        EventBus.getDefault().post(detailEvent);
        EventBus.getDefault().post(infoEvent);
        EventBus.getDefault().post(dateCountEvent);
    }

    @Override
    protected void onBackClicked() {
        finish();
    }
}
