/*
 * Shows the user's submitted approval requests in a paged pull-to-refresh list, with a badge for
 * the number of items awaiting the user's audit and two buttons leading to submission and to the
 * task list. loadData resets the page counter when asked and cancels any running ApprovalLoadTask
 * before starting a new one. The task reads the shared page counter, and onSuccess appends rows,
 * stores the whole response and its apply_types, then advances the counter. Submit, revoke and
 * result events arriving through EventBus reload from page one.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.calbelio.decorationmate.app.util.AuditStatus;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ApprovalHomeActivity extends ToolBarActivity implements View.OnClickListener, PullRefreshListener {

    @InjectView(R.id.listView)
    private PullToRefreshSwipeMenuListView listView;
    @InjectView(R.id.txtCount)
    private TextView countText;
    @InjectView(R.id.layApply)
    private View applyButton;
    @InjectView(R.id.layMyApproval)
    private View approvalButton;

    private LayoutInflater inflater;
    private ProjectApi approvalApi;
    private LoadingDialog loadingDialog;
    private ApprovalLoadTask loadTask;
    /**
     * Null until the first successful load; the submit button does nothing while it is null.
     */
    private JSONObject applyTypes;
    /**
     * Latest full response; the adapter reads current_user_name from it for every row.
     */
    private JSONObject approvalData;
    private List<JSONObject> approvalList = new ArrayList<>();
    private ApprovalAdapter listAdapter = new ApprovalAdapter();

    /** 默认请求第一页 */
    private int page = 1;
    /**
     * Page size, and also the threshold that decides whether the load-more footer is shown.
     */
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval_home);
        showBackButton();
        setTitle("审批");

        applyButton.setOnClickListener(this);
        approvalButton.setOnClickListener(this);

        inflater = LayoutInflater.from(this);

        initListView();

        approvalApi = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);
        loadData(true, true);

        EventBus.getDefault().register(this);
    }

    private void initListView() {
        listView.setAdapter(listAdapter);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setRefreshListener(this);
        // The footer stays hidden until a load returns a full page.
        listView.getFooterView().setVisibility(View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are offset by one row in front of the data, so list position 1 maps to
                // approvalList index 0.
                JSONObject approvalObject = approvalList.get(position - 1);
                Intent intent = new Intent(ApprovalHomeActivity.this, ApprovalTaskInfoActivity.class);
                intent.putExtra("from", "我发起的");
                intent.putExtra("approvalObject", approvalObject.toString());
                intent.putExtra("jsonTypes", applyTypes.toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Both flags reset page to 1, and only refresh also shows the blocking dialog. Pull-to-refresh
     * and load-more pass refresh=false because the list shows its own indicator. The list itself
     * is not cleared here; onSuccess clears it when page is 1. For example, after two loaded
     * pages, load-more requests page 3.
     */
    private void loadData(boolean clear, boolean refresh) {
        if (clear || refresh) {
            page = 1;
        }
        if (refresh) {
            loadingDialog.show();
        }
        // Cancelling the previous task keeps a stale response from appending rows or advancing
        // page after a newer request has started.
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new ApprovalLoadTask();
        loadTask.execute();
    }

    @Override
    public void onRefresh() {
        loadData(true, false);
    }

    @Override
    public void onLoadMore() {
        loadData(false, false);
    }

    /**
     * All three indicators are stopped whichever of them started the load; this is called on both
     * success and error.
     */
    private void stopLoading() {
        loadingDialog.dismiss();
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    /* 监听点击事件 */
    @Override
    public void onClick(View view) {
        // Submitting needs the type map, while the task list is opened with or without it.
        if(view == applyButton) {
            if (applyTypes == null) {
                return;
            }
            Intent intent = new Intent(this, SubmitApprovalActivity.class);
            intent.putExtra("jsonTypes", applyTypes.toString());
            startActivity(intent);
        } else if(view == approvalButton) {
            Intent intent = new Intent(this, ApprovalTaskListActivity.class);
            if (applyTypes != null) {
                intent.putExtra("jsonTypes", applyTypes.toString());
            }
            startActivity(intent);
        }
    }

    @Subscribe
    public void onEvent(Event event) {
        if(event.getName().equals(Event.SUBMIT_APPROVAL_SUCCESS)) {
            loadData(true, false);
        }
        else if(event.getName().equals(Event.REVOKE_APPROVAL_SUCCESS)) {
            loadData(true, false);
        }
        else if( event.getName().equals(Event.SUBMIT_APPROVAL_RESULT_SUCCESS)) {
            loadData(true, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops events from reaching this activity after it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    class ApprovalAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return approvalList.size();
        }

        @Override
        public Object getItem(int position) {
            return approvalList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject approvalObject = (JSONObject) getItem(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.apply_item, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // The name comes from the response, not from the row, so every row shows the same
            // name.
            String departmentName = JsonUtils.optNonEmptyString(approvalData, "current_user_name", "");
            // The apply_type code, 0 when absent, is turned into a label through the apply_types
            // map from the last response.
            String typeValue = AuditStatus.findStatusKey(JsonUtils.optInt(approvalObject, "apply_type", 0), applyTypes);

            viewHolder.titleText.setText(departmentName + "的" + typeValue + "审批");
            viewHolder.typeText.setText(typeValue);

            viewHolder.dateText.setText(JsonUtils.getFormattedDate(approvalObject, "created_at", "", "yyyy-MM-dd HH:mm"));
            int status = JsonUtils.optInt(approvalObject, "status", 0);
            String statusText = AuditStatus.auditStatusText(status);
            // Statuses 0 and 3 are shown in red. Status 1 is grey with the auditing user's name
            // appended, for example "<status>(name)". Any other value is shown in green.
            if(status == 0) {
                viewHolder.statusText.setText(statusText);
                viewHolder.statusText.setTextColor(getResources().getColor(R.color.red));
            } else if(status == 3) {
                viewHolder.statusText.setText(statusText);
                viewHolder.statusText.setTextColor(getResources().getColor(R.color.red));
            } else if(status == 1) {
                String auditUserName = JsonUtils.optNonEmptyString(approvalObject, "auditing_user_name", "");
                viewHolder.statusText.setText(statusText + "(" + auditUserName + ")");
                viewHolder.statusText.setTextColor(getResources().getColor(R.color.DEFAULT_GRAY));
            } else {
                viewHolder.statusText.setText(statusText);
                viewHolder.statusText.setTextColor(getResources().getColor(R.color.green));
            }

            return convertView;
        }

        class ViewHolder {
            TextView typeText;
            TextView titleText;
            TextView dateText;
            TextView statusText;

            public ViewHolder(View view) {
                typeText = (TextView) view.findViewById(R.id.txtType);
                titleText = (TextView) view.findViewById(R.id.txtTitle);
                dateText = (TextView) view.findViewById(R.id.txtDateTime);
                statusText = (TextView) view.findViewById(R.id.txtStatus);
            }
        }

    }

    /**
     * 审批申请列表请求
     */
    class ApprovalLoadTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            return approvalApi.getApplyList(page + "", pageSize + "");
        }

        @Override
        protected void onSuccess(String data) {
            stopLoading();
            try {

                // Page 1 means a fresh load, so old rows are replaced only now. This keeps them
                // visible until the new data arrives.
                if (page == 1) {
                    approvalList.clear();
                }
                approvalData = new JSONObject(data);
                // A count above zero shows the badge with that number; zero or a missing key hides
                // it.
                int myAuditCount = JsonUtils.optInt(approvalData, "my_audit_count", 0);
                if(myAuditCount > 0) {
                    countText.setVisibility(View.VISIBLE);
                    countText.setText(myAuditCount + "");
                } else {
                    countText.setVisibility(View.GONE);
                }

                applyTypes = approvalData.getJSONObject("apply_types");
                JSONArray approvalArray = approvalData.getJSONArray("applies");

                // Fewer rows than pageSize marks the last page. For example, 7 rows hides the
                // footer, while exactly 10 rows shows it even if no further page exists.
                if (approvalArray.length() < pageSize) {
                    listView.getFooterView().setVisibility(View.GONE);
                } else {
                    listView.getFooterView().setVisibility(View.VISIBLE);
                }
                for (int i = 0; i < approvalArray.length(); i++) {
                    JSONObject approvalIteator = approvalArray.getJSONObject(i);
                    approvalList.add(approvalIteator);
                }
                listAdapter.notifyDataSetChanged();
                // The counter advances only after a response parsed fully. On a JSONException it
                // stays put, so the next load asks for the same page again, and any rows added
                // before the failure remain in the list.
                page++;
            } catch (JSONException e) {
                e.printStackTrace();
                listAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onError(HttpResponse<String> response,
                                 Exception error) {
            // On error the list and page counter are left unchanged, and the error is passed to
            // DialogUtils for display.
            stopLoading();
            DialogUtils.handleError(ApprovalHomeActivity.this, error);
        }
    }

}
