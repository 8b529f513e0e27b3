/*
 * Lists projects with one approval status, ten per page, with pull-to-refresh and load-more.
 * loadProjects decides which page to ask for; LoadProjectsTask fetches it for the session company,
 * appends the "projects" array to projects, and updates the footer and empty message.
 * ProjectAdapter draws each stored JSON object. For the pending status the task also reports a
 * count to the listener the host activity sets, and tapping a row opens the detail screen with
 * that project's JSON text.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.ProjectApprovalInfoActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectApprovalTaskActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.components.PullToRefreshSwipeMenuListView;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.PullRefreshListener;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ProjectApprovalFragment extends CachedViewFragment implements PullRefreshListener {
    @InjectView(R.id.listView)
    private PullToRefreshSwipeMenuListView listView;
    @InjectView(R.id.txtNoneResult)
    private TextView emptyView;

    private LayoutInflater inflater;
    private ProjectApi companyService;

    /**
     * Must be set before the first load: it is sent with each request, and onSuccess compares it
     * with "未审核" and "已审核" to pick the empty message and decide whether to report a count.
     */
    public String approvalStatus;
    /**
     * Keeps setup and the first load to the first onActivityCreated of this instance, so a reused
     * view is not wired or loaded twice.
     */
    private boolean initialized = false;

    private LoadProjectsTask loadTask;
    protected LoadingDialog loadingDialog;

    /**
     * Holds every page loaded since the last page-1 result; the adapter reads straight from this
     * list.
     */
    private List<JSONObject> projects = new ArrayList<JSONObject>();
    private ProjectAdapter adapter = new ProjectAdapter();

    /**
     * The 1-based number of the next page to request; loadProjects sets it back to 1 and each
     * successful page moves it up by one.
     */
    private int pageIndex = 1;
    private int pageSize = 10;

    private ProjectApprovalTaskActivity.CountListener countListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!initialized) {
            initialized = true;

            inflater = LayoutInflater.from(getActivity());
            companyService = new ProjectRestClient();
            loadingDialog = new LoadingDialog(getActivity());

            initListView();

            loadProjects(true, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createFragmentView(inflater, container, savedInstanceState, R.layout.fragment_projectapproval_list);
    }

    private void initListView() {
        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setRefreshListener(this);
        // The load-more footer stays hidden until a full page shows there may be more rows.
        listView.getFooterView().setVisibility(View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's positions run one ahead of adapter indices, so a tap at position 1
                // opens projects.get(0).
                JSONObject project = (JSONObject) adapter.getItem(position - 1);

                Intent intent = new Intent(getActivity(), ProjectApprovalInfoActivity.class);
                intent.putExtra("projectObject", project.toString());

                startActivity(intent);
            }
        });
    }

    public void setCountListener(ProjectApprovalTaskActivity.CountListener countListener) {
        this.countListener = countListener;
    }

    /**
     * Ends the loading dialog and both list indicators together, whichever of them the load
     * started.
     */
    private void finishLoading() {
        loadingDialog.dismiss();
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    /**
     * Refresh (true, false) and the initial load (true, true) restart at page 1; load more (false,
     * false) keeps the current pageIndex, so after two successful pages it asks for page 3.
     */
    public void loadProjects(boolean isFresh, boolean showLoading) {
        if (isFresh || showLoading) {
            pageIndex = 1;
        }

        if (showLoading) {
            loadingDialog.show();
        }

        // Cancels any load in flight so an older page cannot land after a newer request.
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new LoadProjectsTask();
        loadTask.execute(new String[]{});
    }

    class LoadProjectsTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            // The company id comes from the session's login result on each request, and pageIndex
            // is read when the request runs.
            String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();
            String result = companyService.getProjectsByAudit(companyId, pageIndex + "", pageSize + "",
                    approvalStatus);

            return result;
        }

        @Override
        protected void onSuccess(String result) {
            finishLoading();

            try {
                // Only a page-1 result clears the list, so a refresh replaces the rows while load
                // more appends to them.
                if (pageIndex == 1) {
                    projects.clear();
                    adapter.notifyDataSetChanged();
                }

                JSONObject resultObject = new JSONObject(result);
                JSONArray array = resultObject.getJSONArray("projects");

                // A page shorter than pageSize means nothing is left, for example 7 rows out of 10
                // hides the footer, while a full page of 10 shows it.
                if (array.length() < pageSize) {
                    listView.getFooterView().setVisibility(View.GONE);
                } else {
                    listView.getFooterView().setVisibility(View.VISIBLE);
                }

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    projects.add(object);
                }

                adapter.notifyDataSetChanged();
                // Advanced only on success, so after an error the next load more asks for the same
                // page again.
                pageIndex++;

                // The empty message is set only for the two known statuses; any other status shows
                // the view with its existing text.
                if (projects.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    if (approvalStatus.equals("未审核")) {
                        emptyView.setText("无未审批项目");
                    } else if (approvalStatus.equals("已审核")) {
                        emptyView.setText("无已审批项目");
                    }
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                if (approvalStatus.equals("未审核") && countListener != null) {
                    // The count shown is capped at two digits: 150 gives "99+", 42 gives "42", and
                    // 0 or a missing value gives "0".
                    int count = JsonUtils.optInt(resultObject, "2", 0);
                    if (count > 0) {
                        if (count > 99) {
                            countListener.onCount("99+");
                        } else {
                            countListener.onCount(count + "");
                        }
                    } else {
                        countListener.onCount("0");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception ex) {
            finishLoading();
            DialogUtils.handleError(getActivity(), ex);
        }
    }

    @Override
    public void onRefresh() {
        loadProjects(true, false);
    }

    @Override
    public void onLoadMore() {
        loadProjects(false, false);
    }

    /**
     * Uses projects directly, so every change to that list is followed by notifyDataSetChanged.
     */
    class ProjectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return projects.size();
        }

        @Override
        public Object getItem(int position) {
            return projects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject object = (JSONObject) getItem(position);

            // Recycled rows keep their ViewHolder in the tag, so lookups by id happen once per new
            // row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.project_approval_item, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            holder.nameView.setText(JsonUtils.optNonEmptyString(object, "name", ""));

            String submitter = "";
            try {
                // An item without submit_user throws here and leaves the submit line empty.
                JSONObject submitUserObject = object.getJSONObject("submit_user");

                String role = JsonUtils.optNonEmptyString(submitUserObject, "role", "");
                String userName = JsonUtils.optNonEmptyString(submitUserObject, "name", "");
                String submitAt = JsonUtils.getFormattedDate(object, "updated_at", "", "yyyy-MM-dd HH:mm");

                // Produces text of the form "role-name 提交于:yyyy-MM-dd HH:mm", taking the date from
                // the project's updated_at.
                submitter = role + "-" + userName + " 提交于:" + submitAt;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.submitView.setText(submitter);

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView submitView;

            public ViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.txtProjectName);
                submitView = (TextView) view.findViewById(R.id.txtSubmitInfo);
            }
        }
    }
}
