/*
 * Lets the user extend a project's duration by a number of days with a reason. onCreate parses the
 * projectObject extra, and the right toolbar text validates both inputs and asks for confirmation
 * before submitExtension runs ExtendProjectTask. On success the new duration is written into
 * projectJson and four EventBus events carrying it are posted, so the list, detail, base-info and
 * date-count screens refresh. The activity then finishes.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * 延期
 */
public class ProjectExtensionActivity extends ToolBarActivity
{
    @InjectView(R.id.txtExtendedCount)
    private EditText extendedCountInput;

    @InjectView(R.id.txtReason)
    private EditText reasonInput;

    private LoadingDialog loadingDialog;

    private ProjectApi projectService;

    private ExtendProjectTask extendTask;

    /**
     * Expected to hold the project as JSON text; it is parsed once in onCreate.
     */
    @InjectExtra(value = "projectObject", optional = true)
    private String projectObject;

    private JSONObject projectJson;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_extension);
        showBackButton();
        setTitle("延期");
        setRightText("确定");

        try
        {
            projectJson = new JSONObject(projectObject);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        loadingDialog = new LoadingDialog(this);
        projectService = new ProjectRestClient();
    }

    @Override
    protected void onRightTextClicked()
    {
        super.onRightTextClicked();

        // Both inputs are trimmed, and an empty day count is checked before an empty reason, so at
        // most one toast shows per click.
        final String temp = extendedCountInput.getText().toString().trim();
        final String reason = reasonInput.getText().toString().trim();
        if (temp.equals(""))
        {
            DialogUtils.showToast(this, "请输入要延长的天数");
        }
        else if (reason.equals(""))
        {
            DialogUtils.showToast(this, "请输入延期原因");
        }
        else
        {
            // Input that is not an integer or that overflows int is treated as out of range;
            // the range 1..999 is checked here.
            int timeCount;
            try
            {
                timeCount = Integer.parseInt(temp);
            }
            catch (NumberFormatException e)
            {
                // For example, "abc" or "99999999999" become Integer.MAX_VALUE and hit the 999-day
                // toast, while "-99999999999" becomes Integer.MIN_VALUE and hits the 1-day toast.
                // "0" parses normally and also hits the 1-day toast.
                timeCount = temp.startsWith("-") ? Integer.MIN_VALUE : Integer.MAX_VALUE;
            }
            if (timeCount > 999)
            {
                DialogUtils.showToast(this, "最长延期999天");
            }
            else if (timeCount < 1)
            {
                DialogUtils.showToast(this, "最短延期1天");
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("系统提示");
                builder.setMessage("确认要延长工期吗?");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The trimmed text, not the parsed int, is sent, so the request carries
                        // the digits as typed, e.g. "15".
                        submitExtension(JsonUtils.optNonEmptyString(projectJson, "id", ""), temp,
                                reason);
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.show();
            }
        }
    }

    private void submitExtension(String projectId, String extendedCount, String reason)
    {
        loadingDialog.show();
        TaskUtils.cancelTask(extendTask);
        extendTask = null;
        extendTask = new ExtendProjectTask();
        extendTask.execute(projectId, extendedCount, reason);
    }

    /**
     * doRequest fills these fields and onSuccess reads them later. The re-parse of extendedDays
     * succeeds because the text already passed the 1..999 check.
     */
    class ExtendProjectTask extends HttpAsyncTask<String, Integer, String>
    {
        String projectId;

        String extendedDays;

        String reason;

        @Override
        protected String doRequest(String... params) throws Exception
        {
            projectId = params[0];
            extendedDays = params[1];
            reason = params[2];
            return projectService.delayProject(projectId, extendedDays, reason);
        }

        @Override
        protected void onSuccess(String result)
        {
            loadingDialog.dismiss();
            int duration = JsonUtils.optInt(projectJson, "duration", 0);
            int extDays = Integer.parseInt(extendedDays);
            try
            {
                // For example, a duration of 30 plus "15" gives 45; a missing duration counts as
                // 0.
                projectJson.put("duration", duration + extDays);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // Events are posted before finish, while ProjectDetailActivity is still registered to
            // receive the updated JSON.
            broadcastProjectEvents();
            finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception ex)
        {
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectExtensionActivity.this, ex);
        }

    }

    /**
     * The three data-bearing events carry the same JSON string. ProjectDetailActivity replaces its
     * whole projectJson from REFRESH_PROJECT_DETAIL.
     */
    private void broadcastProjectEvents()
    {
        Event refreshEvent = new Event(Event.REFRESH_PROJECT_LIST);
        Event detailEvent = new Event(Event.REFRESH_PROJECT_DETAIL, projectJson.toString());
        Event baseInfoEvent = new Event(Event.REFRESH_PROJECT_BASE_INFO, projectJson.toString());
        Event dateCountEvent = new Event(Event.REFRESH_PROJECT_DATE_COUNT, projectJson.toString());

        EventBus.getDefault().post(refreshEvent);
        EventBus.getDefault().post(detailEvent);
        EventBus.getDefault().post(baseInfoEvent);
        EventBus.getDefault().post(dateCountEvent);
    }

}
