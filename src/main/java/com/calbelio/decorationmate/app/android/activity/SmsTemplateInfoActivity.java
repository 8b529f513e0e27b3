/*
 * Shows an SMS template from the intent at once, then loads the server's copy by id and redraws
 * with it. showTemplate reads only the template field, which both steps replace. Deleting asks for
 * confirmation, then runs DeleteTemplateTask behind the loading dialog; on success it posts
 * SMS_TEMPLATE_CHANGED and closes. Both tasks read the template id when their request runs, so
 * each uses whichever object is current.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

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
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * One SMS template (templateObject from SmsTemplateListActivity): name, content, review state and
 * the reviewer's notes, refreshed from the server. The right text deletes it and posts
 * SMS_TEMPLATE_CHANGED so the list reloads.
 */
public class SmsTemplateInfoActivity extends ToolBarActivity {
    @InjectView(R.id.txtTemplateName)
    private TextView nameText;
    @InjectView(R.id.txtTemplateContent)
    private TextView contentText;
    @InjectView(R.id.txtStatus)
    private TextView statusText;
    @InjectView(R.id.txtNotes)
    private TextView notesText;

    @InjectExtra(value = "templateObject", optional = true)
    private String templateJson;

    /**
     * Never null after onCreate: a parse failure leaves an empty object, which is replaced when
     * the server's copy arrives.
     */
    private JSONObject template;
    private ProjectApi api;
    private LoadingDialog loadingDialog;
    /**
     * Kept so the load can be cancelled before a new one starts. At the cancel in onCreate, it is
     * still unset.
     */
    private LoadTemplateTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_template_info);
        showBackButton();
        setTitle("模板详情");
        setRightText("删除");
        api = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);
        try {
            template = new JSONObject(templateJson);
        } catch (Exception e) {
            // A missing or malformed extra leaves an empty object, so the views start blank and
            // both requests send an empty id.
            template = new JSONObject();
        }
        showTemplate();
        TaskUtils.cancelTask(loadTask);
        loadTask = new LoadTemplateTask();
        loadTask.execute();
    }

    private void showTemplate() {
        nameText.setText(JsonUtils.optNonEmptyString(template, "name", ""));
        contentText.setText(JsonUtils.optNonEmptyString(template, "content", ""));
        // A missing status gives the default 0. Any value other than 3 or 1, for example 0 or 2,
        // falls to the red "未通过" branch.
        int status = JsonUtils.optInt(template, "status", 0);
        // 3 = approved and usable, 1 = waiting for review (as SmsTemplateListActivity groups them).
        if (status == 3) {
            statusText.setText("审核通过");
            statusText.setTextColor(getResources().getColor(R.color.green));
        } else if (status == 1) {
            statusText.setText("审核中");
            statusText.setTextColor(getResources().getColor(R.color.orange));
        } else {
            statusText.setText("未通过");
            statusText.setTextColor(getResources().getColor(R.color.red));
        }
        notesText.setText(JsonUtils.optNonEmptyString(template, "notes", ""));
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        DialogUtils.showDialog(this, "系统提示", "确认要删除该模板吗?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion starts only from the dialog's confirm button; the task shows the
                // loading dialog itself.
                new DeleteTemplateTask().execute();
            }
        }, null);
    }

    class LoadTemplateTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            // The id is read from the current template when the request runs, which is the object
            // parsed from the intent.
            return api.getSmsTemplate(AppCache.getLoginResult().getCompany_id(),
                    JsonUtils.optNonEmptyString(template, "id", ""));
        }

        @Override
        protected void onSuccess(String result) {
            try {
                JSONObject json = new JSONObject(result);
                // The answer is the template itself, or wrapped as {"template": {...}}.
                template = json.has("template") ? json.getJSONObject("template") : json;
                showTemplate();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            DialogUtils.handleError(SmsTemplateInfoActivity.this, e);
        }
    }

    class DeleteTemplateTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            // Shown before the request starts and dismissed in both outcomes.
            loadingDialog.show();
        }

        @Override
        protected String doRequest(String... params) throws Exception {
            return api.deleteSmsTemplate(AppCache.getLoginResult().getCompany_id(),
                    JsonUtils.optNonEmptyString(template, "id", ""));
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();
            DialogUtils.showToast(SmsTemplateInfoActivity.this, "删除成功");
            // Posted before finish, so the list screen can reload while this screen closes.
            EventBus.getDefault().post(new Event(Event.SMS_TEMPLATE_CHANGED));
            finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            loadingDialog.dismiss();
            // On failure the screen stays open, still showing the template, so the user can try
            // again.
            DialogUtils.handleError(SmsTemplateInfoActivity.this, e);
        }
    }
}
