/*
 * Composes a comment, either on a project message or as a reply to an existing reply, depending on
 * whether a "replyObject" extra is present. onCreate sets the hint for the chosen mode and parses
 * the message. The right toolbar text validates the input and starts the matching task. On
 * success, each task posts one event to refresh the message info and another carrying the message
 * id with a diffCount of 1, then closes the screen. On failure, the error is shown and the screen
 * stays open.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class PublishReplyViewActivity extends ToolBarActivity {

    /**
     * Parsed into message in onCreate. Its "id" is sent with both kinds of submission and included
     * in the success event.
     */
    @InjectExtra(optional = true, value = "messageObject")
    private String messageObject;

    private JSONObject message;

    /**
     * When this extra is present, submission becomes a reply to that reply and the hint names its
     * author.
     */
    @InjectExtra(optional = true, value = "replyObject")
    private String replyObject;

    @InjectView(R.id.txtContent)
    private EditText contentEdit;

    private SubmitReplyTask submitReplyTask;
    private SubmitReplyToReplyTask submitReplyToReplyTask;
    private LoadingDialog loadingDialog;
    private ProjectApi api;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_publish_reply);

        showBackButton();
        setRightText("发表");
        setTitle("写评论");
        // This must follow setContentView, because it writes to the injected contentEdit. It
        // depends only on replyObject, so message does not need to be parsed yet.
        updateHint();
        try {
            message = new JSONObject(messageObject);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        loadingDialog = new LoadingDialog(this);
        api = new ProjectRestClient();
    }

    private void updateHint () {
        if (replyObject != null) {
            try {
                JSONObject reply = new JSONObject(replyObject);
                // The hint is "@" followed by the author's name. A reply without "created_user"
                // throws, and the catch leaves the hint unset.
                contentEdit.setHint("@" + JsonUtils.optNonEmptyString(reply.getJSONObject("created_user"), "name", ""));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            contentEdit.setHint("写评论...");
        }
    }

    @Override
    protected void onRightTextClicked () {
        super.onRightTextClicked();

        // The text is trimmed before the check, so whitespace-only input is rejected like empty
        // input.
        String content = contentEdit.getText().toString().trim();
        if (content.equals("")) {
            DialogUtils.showToast(this, "回复内容不能为空");
        }
        else {
            // Submit reply
            if (replyObject != null) {
                submitReplyToReply(content);
            }
            else {
                submitReply(content);
            }
        }
    }

    private void submitReply (String content) {
        loadingDialog.show();
        TaskUtils.cancelTask(submitReplyTask);
        submitReplyTask = null;
        submitReplyTask = new SubmitReplyTask();
        // params[0] is the message id, or "" if it is absent, and params[1] is the trimmed text.
        submitReplyTask.execute(JsonUtils.optNonEmptyString(message, "id", ""), content);
    }

    class SubmitReplyTask extends HttpAsyncTask<String, Integer, String> {

        String messageId;

        @Override
        protected String doRequest (String... params) throws Exception {
            messageId = params[0];
            return api.commentOnJournal(params[0], params[1]);
        }

        @Override
        protected void onSuccess (String json) {
            loadingDialog.dismiss();

            // The first event only asks listeners to refresh the message info. The second carries
            // the change in reply count and the message it applies to.
            Event event = new Event(Event.REFRESH_PROJECT_MESSAGE_INFO);
            EventBus.getDefault().post(event);

            event = new Event(Event.PROJECT_MESSAGE_REPLIES_CHANGED);

            JSONObject data = new JSONObject();
            try {
                data.put("diffCount", 1);
                data.put("id", JsonUtils.optNonEmptyString(message, "id", ""));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            event.setData(data);

            EventBus.getDefault().post(event);

            finish();
        }

        @Override
        protected void onError (HttpResponse<String> response, Exception e) {
            loadingDialog.dismiss();
            DialogUtils.handleError(PublishReplyViewActivity.this, e);
        }
    }

    private void submitReplyToReply (String content) {
        try {
            // The reply is parsed before the dialog is shown. If parsing fails, nothing is sent
            // and no dialog is left showing.
            JSONObject reply = new JSONObject(replyObject);
            loadingDialog.show();
            TaskUtils.cancelTask(submitReplyToReplyTask);
            submitReplyToReplyTask = null;
            submitReplyToReplyTask = new SubmitReplyToReplyTask();
            // Passes the message id, the reply id and the text, in that order. doRequest sends
            // only the last two to the API.
            submitReplyToReplyTask.execute(JsonUtils.optNonEmptyString(message, "id", ""),
                JsonUtils.optNonEmptyString(reply, "id", ""), content);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class SubmitReplyToReplyTask extends HttpAsyncTask<String, Integer, String> {

        String messageId;

        @Override
        protected String doRequest (String... params) throws Exception {
            messageId = params[0];
            return api.replyToComment(params[1], params[2]);
        }

        @Override
        protected void onSuccess (String json) {
            loadingDialog.dismiss();

            Event event = new Event(Event.REFRESH_PROJECT_MESSAGE_INFO);
            EventBus.getDefault().post(event);

            // Even for a reply to a reply, the event carries the parent message id with a
            // diffCount of 1, as for a direct comment.
            event = new Event(Event.PROJECT_MESSAGE_REPLIES_CHANGED);

            JSONObject data = new JSONObject();
            try {
                data.put("diffCount", 1);
                data.put("id", JsonUtils.optNonEmptyString(message, "id", ""));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            event.setData(data);

            EventBus.getDefault().post(event);

            finish();
        }

        @Override
        protected void onError (HttpResponse<String> response, Exception e) {
            // Unlike the success path, this does not finish the activity, so the typed text stays
            // for another attempt.
            loadingDialog.dismiss();
            DialogUtils.handleError(PublishReplyViewActivity.this, e);
        }
    }
}
