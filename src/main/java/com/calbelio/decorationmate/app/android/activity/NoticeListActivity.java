package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.components.PullToRefreshSwipeMenuListView;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.PullRefreshListener;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.Permissions;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * The company's notices (WorkFragment "公告"), in three tabs: 未读, 已读 and, for users who may
 * publish notices (operate_company_announce), 草稿. A draft opens AddNoticeActivity to edit it;
 * any other notice opens NoticeInfoActivity. "新建" (same permission) opens AddNoticeActivity.
 * Lists reload on ADD_NOTICE, DELETE_NOTICE and READ_NOTICE.
 */
public class NoticeListActivity extends ToolBarActivity implements View.OnClickListener, PullRefreshListener {
    @InjectView(R.id.btnUnread)
    private Button unreadButton;
    @InjectView(R.id.btnRead)
    private Button readButton;
    @InjectView(R.id.btnDraft)
    private Button draftButton;
    @InjectView(R.id.listView)
    private PullToRefreshSwipeMenuListView listView;
    @InjectView(R.id.txtNoneResult)
    private TextView emptyView;

    private ProjectApi api;
    private LoadingDialog loadingDialog;
    private LoadNoticesTask loadTask;
    private List<JSONObject> notices = new ArrayList<JSONObject>();
    private NoticeAdapter adapter = new NoticeAdapter();
    private String readState = "未读";
    private boolean canPublish;
    private int page = 1;
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);
        showBackButton();
        setTitle("公告");
        canPublish = Permissions.getInstance().hasPermission(Permissions.operateCompanyAnnounce);
        if (canPublish) {
            setRightText("新建");
        } else {
            draftButton.setVisibility(View.GONE);
        }
        api = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);

        unreadButton.setOnClickListener(this);
        readButton.setOnClickListener(this);
        draftButton.setOnClickListener(this);

        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setRefreshListener(this);
        listView.getFooterView().setVisibility(View.GONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh header is row 0.
                if (position < 1 || position > notices.size()) {
                    return;
                }
                JSONObject notice = notices.get(position - 1);
                Intent intent;
                if (readState.equals("草稿")) {
                    intent = new Intent(NoticeListActivity.this, AddNoticeActivity.class);
                } else {
                    intent = new Intent(NoticeListActivity.this, NoticeInfoActivity.class);
                    intent.putExtra("type", readState);
                }
                intent.putExtra("noticeObject", notice.toString());
                startActivity(intent);
            }
        });

        updateTabs();
        loadData(true, true);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(Event event) {
        String name = event.getName();
        if (name.equals(Event.ADD_NOTICE) || name.equals(Event.DELETE_NOTICE) || name.equals(Event.READ_NOTICE)) {
            loadData(true, false);
        }
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        startActivity(new Intent(this, AddNoticeActivity.class));
    }

    @Override
    public void onClick(View v) {
        if (v == unreadButton) {
            readState = "未读";
        } else if (v == readButton) {
            readState = "已读";
        } else if (v == draftButton) {
            readState = "草稿";
        }
        updateTabs();
        notices.clear();
        adapter.notifyDataSetChanged();
        loadData(true, true);
    }

    private void updateTabs() {
        Button[] buttons = {unreadButton, readButton, draftButton};
        String[] states = {"未读", "已读", "草稿"};
        for (int i = 0; i < buttons.length; i++) {
            boolean selected = states[i].equals(readState);
            buttons[i].setBackgroundResource(selected ? R.drawable.segment_checkin_left_focus_bg : R.drawable.segment_checkin_left_normal_bg);
            buttons[i].setTextColor(getResources().getColor(selected ? R.color.WHITE : R.color.DEFAULT_BLUE_NORMAL));
        }
    }

    private void loadData(boolean reset, boolean showLoading) {
        if (reset) {
            page = 1;
        }
        if (showLoading) {
            loadingDialog.show();
        }
        TaskUtils.cancelTask(loadTask);
        loadTask = new LoadNoticesTask();
        loadTask.execute(readState);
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

    class LoadNoticesTask extends HttpAsyncTask<String, Integer, String> {
        private String state;

        @Override
        protected String doRequest(String... params) throws Exception {
            state = params[0];
            return api.getCompanyMessages(AppCache.getLoginResult().getCompany_id(), page + "", pageSize + "", state);
        }

        @Override
        protected void onSuccess(String result) {
            stopLoading();
            // A tab switched while loading: this answer belongs to the old tab.
            if (!state.equals(readState)) {
                return;
            }
            try {
                JSONArray array = new JSONObject(result).getJSONArray("announcements");
                if (page == 1) {
                    notices.clear();
                }
                for (int i = 0; i < array.length(); i++) {
                    notices.add(array.getJSONObject(i));
                }
                listView.getFooterView().setVisibility(array.length() < pageSize ? View.GONE : View.VISIBLE);
                emptyView.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
                page++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            stopLoading();
            DialogUtils.handleError(NoticeListActivity.this, e);
        }
    }

    class NoticeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object getItem(int position) {
            return notices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(NoticeListActivity.this).inflate(R.layout.notice_item, parent, false);
            }
            JSONObject notice = notices.get(position);
            ((TextView) convertView.findViewById(R.id.txtTitle)).setText(JsonUtils.optNonEmptyString(notice, "name", ""));
            ((TextView) convertView.findViewById(R.id.txtPublisher)).setText(JsonUtils.optNonEmptyString(notice, "publisher", ""));
            ((TextView) convertView.findViewById(R.id.txtDateTime)).setText(
                    JsonUtils.getFormattedDate(notice, "created_at", "", "yyyy-MM-dd HH:mm"));
            ((TextView) convertView.findViewById(R.id.txtContent)).setText(JsonUtils.optNonEmptyString(notice, "content", ""));
            return convertView;
        }
    }
}
