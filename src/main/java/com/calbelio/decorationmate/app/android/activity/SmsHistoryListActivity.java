package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.components.PullToRefreshSwipeMenuListView;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.PullRefreshListener;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * The SMS the company has sent (BusinessHelperActivity "已发送历史"), newest first, ten a page
 * with pull-to-refresh and load-more.
 */
public class SmsHistoryListActivity extends ToolBarActivity implements PullRefreshListener {
    @InjectView(R.id.listView)
    private PullToRefreshSwipeMenuListView listView;
    @InjectView(R.id.txtNoneResult)
    private TextView emptyView;

    private ProjectApi api;
    private LoadingDialog loadingDialog;
    private LoadRecordsTask loadTask;
    private List<JSONObject> records = new ArrayList<JSONObject>();
    private RecordAdapter adapter = new RecordAdapter();
    private int page = 1;
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_history_list);
        showBackButton();
        setTitle("已发送历史");
        api = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);

        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setRefreshListener(this);
        listView.getFooterView().setVisibility(View.GONE);
        loadData(true, true);
    }

    private void loadData(boolean reset, boolean showLoading) {
        if (reset) {
            page = 1;
        }
        if (showLoading) {
            loadingDialog.show();
        }
        TaskUtils.cancelTask(loadTask);
        loadTask = new LoadRecordsTask();
        loadTask.execute();
    }

    private void stopLoading() {
        loadingDialog.dismiss();
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        loadData(true, false);
    }

    @Override
    public void onLoadMore() {
        loadData(false, false);
    }

    class LoadRecordsTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            return api.getSmsRecords(AppCache.getLoginResult().getCompany_id(), page + "", pageSize + "");
        }

        @Override
        protected void onSuccess(String result) {
            stopLoading();
            try {
                JSONArray array = new JSONObject(result).getJSONArray("sms_records");
                if (page == 1) {
                    records.clear();
                }
                for (int i = 0; i < array.length(); i++) {
                    records.add(array.getJSONObject(i));
                }
                listView.getFooterView().setVisibility(array.length() < pageSize ? View.GONE : View.VISIBLE);
                emptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
                page++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            stopLoading();
            DialogUtils.handleError(SmsHistoryListActivity.this, e);
        }
    }

    class RecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(SmsHistoryListActivity.this).inflate(R.layout.sms_history_item, parent, false);
            }
            JSONObject record = records.get(position);
            ((TextView) convertView.findViewById(R.id.txtPhone)).setText(JsonUtils.optNonEmptyString(record, "mobile_number", ""));
            ((TextView) convertView.findViewById(R.id.txtDateTime)).setText(
                    JsonUtils.getFormattedDate(record, "created_at", "", "yyyy-MM-dd HH:mm"));
            ((TextView) convertView.findViewById(R.id.txtTemplateName)).setText(JsonUtils.optNonEmptyString(record, "sms_template_name", ""));
            ((TextView) convertView.findViewById(R.id.txtContent)).setText(JsonUtils.optNonEmptyString(record, "content", ""));
            return convertView;
        }
    }
}
