/*
 * Shows one notice in two passes: the JSON from the intent is parsed and shown at once, then
 * LoadNoticeTask asks the server for the notice by its id and shows the server's copy instead.
 * Both passes go through bindNotice, which reads only the shared notice field, so the screen
 * always shows whichever object was stored last. After a successful request, a screen opened from
 * the "未读" tab also posts a READ_NOTICE event that carries the notice id.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.commons.Event;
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
 * One notice (noticeObject from NoticeListActivity; type is the tab it came from). It shows the
 * passed notice at once, then fetches it from the server, which marks it read, and posts
 * READ_NOTICE so the list moves it to 已读.
 */
public class NoticeInfoActivity extends ToolBarActivity {
    @InjectView(R.id.txtTitle)
    private TextView titleText;
    @InjectView(R.id.txtDateTime)
    private TextView dateTimeText;
    @InjectView(R.id.txtContent)
    private TextView contentText;

    @InjectExtra(value = "noticeObject", optional = true)
    private String noticeJson;
    @InjectExtra(value = "type", optional = true)
    private String type;

    /**
     * Replaced as a whole by the server's answer in LoadNoticeTask.onSuccess. It is never null
     * after onCreate, because a parse failure falls back to an empty object.
     */
    private JSONObject notice;
    private ProjectApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_info);
        showBackButton();
        setTitle("公告详情");
        api = new ProjectRestClient();
        try {
            notice = new JSONObject(noticeJson);
        } catch (Exception e) {
            // A missing or malformed extra leaves an empty object, so bindNotice shows blank
            // fields and the request below is sent with an empty id.
            notice = new JSONObject();
        }
        bindNotice();
        new LoadNoticeTask().execute(JsonUtils.optNonEmptyString(notice, "id", ""));
    }

    private void bindNotice() {
        titleText.setText(JsonUtils.optNonEmptyString(notice, "name", ""));
        String publisher = JsonUtils.optNonEmptyString(notice, "publisher", "");
        String time = JsonUtils.getFormattedDate(notice, "created_at", "", "yyyy-MM-dd HH:mm");
        // Two spaces separate publisher and time, so publisher "P" with time "T" gives "P  T". An
        // empty publisher shows the time alone, with no leading spaces.
        dateTimeText.setText(publisher.length() > 0 ? publisher + "  " + time : time);
        contentText.setText(JsonUtils.optNonEmptyString(notice, "content", ""));
    }

    class LoadNoticeTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            return api.getCompanyPageById(params[0]);
        }

        @Override
        protected void onSuccess(String result) {
            try {
                JSONObject json = new JSONObject(result);
                // Accepts either a bare notice or one wrapped under "announcement". A body that
                // fails to parse keeps the notice already shown.
                notice = json.has("announcement") ? json.getJSONObject("announcement") : json;
                bindNotice();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after the parse attempt whether or not it succeeded, so a bad body still posts
            // the event, carrying the id of the notice bound earlier.
            if ("未读".equals(type)) {
                Event event = new Event(Event.READ_NOTICE);
                event.setData(JsonUtils.optNonEmptyString(notice, "id", ""));
                EventBus.getDefault().post(event);
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            DialogUtils.handleError(NoticeInfoActivity.this, e);
        }
    }
}
