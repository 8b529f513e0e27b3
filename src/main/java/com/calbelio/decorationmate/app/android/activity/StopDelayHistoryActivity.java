/*
 * Shows a project's duration change log in a ListView, with a separate view displayed when the log
 * is empty. onCreate attaches a LogAdapter and then starts LoadLogsTask with the optional
 * projectId extra. On success the task replaces the logs array and notifies the adapter. The
 * adapter reads the logs field on every call, so swapping the array is enough to refresh the list.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class StopDelayHistoryActivity extends ToolBarActivity {
    @InjectView(R.id.list_view)
    private ListView listView;
    @InjectView(R.id.txtNoneResult)
    private TextView emptyView;

    private StopDelayHistoryActivity.LogAdapter adapter = null;
    /**
     * Starts as an empty array so that getCount returns 0 before the first load finishes.
     */
    private JSONArray logs = new JSONArray();

    /**
     * The extra is optional. If it is absent, projectId is null and is passed to the API call as
     * is.
     */
    @InjectExtra(optional = true, value = "projectId")
    private String projectId;

    private StopDelayHistoryActivity.LoadLogsTask loadTask;
    private LoadingDialog loadingDialog;
    private ProjectApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stopdelayhistory);

        setTitle("工期");
        showBackButton();

        loadingDialog = new LoadingDialog(this);
        api = new ProjectRestClient();

        // The adapter must exist before loadLogs runs, because onSuccess calls
        // adapter.notifyDataSetChanged.
        setupAdapter();

        loadLogs();
    }

    private void setupAdapter() {
        adapter = new StopDelayHistoryActivity.LogAdapter();
        listView.setAdapter(adapter);
    }

    private void loadLogs() {
        // The dialog is dismissed in the task's onSuccess or onError.
        loadingDialog.show();
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new StopDelayHistoryActivity.LoadLogsTask();
        loadTask.execute(projectId);
    }

    class LoadLogsTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            // params[0] is the projectId passed to execute in loadLogs.
            return api.getProjectDurationLogs(params[0]);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();

            try {
                JSONObject object = new JSONObject(result);
                // If the response is not an object with a "logs" array, the previous array stays
                // in place and the empty-view check below runs against it.
                logs = object.getJSONArray("logs");
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (logs == null || logs.length() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            loadingDialog.dismiss();
            DialogUtils.handleError(StopDelayHistoryActivity.this, e);
        }
    }

    class LogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return logs.length();
        }

        /**
         * Returns null if the position has no JSON object; the exception is printed and not
         * rethrown.
         */
        @Override
        public Object getItem(int position) {
            JSONObject object = null;
            try {
                object = logs.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return object;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject object = (JSONObject) getItem(position);

            // Recycled rows are reused, and only a new row is inflated. Passing parent with false
            // applies the layout params without attaching the row.
            if (convertView == null) {
                convertView = LayoutInflater.from(StopDelayHistoryActivity.this).inflate(R.layout.stopdelay_history_item, parent, false);
            }

            TextView tvLabel = (TextView) convertView.findViewById(R.id.name_txt);
            TextView tvNameAndDate = (TextView) convertView.findViewById(R.id.txtNameAndDate);
            TextView tvNotes = (TextView) convertView.findViewById(R.id.txtNotes);

            String editAction = JsonUtils.optNonEmptyString(object, "edit_action", "");

            // Only the "延期" action gets its value and a day unit appended. For example, value "3"
            // gives "延期3天"; any other action is shown unchanged.
            if (editAction.equals("延期")) {
                String value = JsonUtils.optNonEmptyString(object, "value", "");
                editAction = editAction + value + "天";
            }

            tvLabel.setText(editAction);
            tvNotes.setText(JsonUtils.optNonEmptyString(object, "notes", ""));

            try {
                // The create_user object is required. If it is missing, getJSONObject throws, the
                // error is printed, and the name-and-date line is not set for this row.
                JSONObject createUser = object.getJSONObject("create_user");
                String name = JsonUtils.optNonEmptyString(createUser, "name", "");
                // The created_at value is formatted as yyyy-MM-dd HH:mm, with "" as the fallback.
                // The row then shows the date, a space and the creator's name.
                String dateStr = JsonUtils.getFormattedDate(object, "created_at", "", "yyyy-MM-dd HH:mm");
                tvNameAndDate.setText(dateStr + " " + name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }
}
