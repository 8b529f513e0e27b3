/*
 * Shows a paged, pull-to-refresh list of the company's promotion pages fetched over HTTP, and
 * opens a detail screen when a row is tapped. onCreate wires up the list and starts the first
 * load. Pull-down and load-more both go through loadData, which asks TaskUtils to cancel the
 * previous ActivityLoadTask and then starts a new one. The task reads the shared page counter to
 * request that page. On success it clears the list when page is 1, appends the new rows and
 * advances page so the next load-more asks for the following page. The adapter renders directly
 * from the activities list the task fills.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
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
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ActivitiesListActivity extends ToolBarActivity implements PullRefreshListener {
    @InjectView(R.id.listView) private PullToRefreshSwipeMenuListView listView;
    @InjectView(R.id.txtNoneResult) private TextView noResultView;
    private LayoutInflater inflater;
    private ProjectApi activityService;
    private LoadingDialog loadingDialog;
    private ActivityLoadTask loadTask;
    /**
     * Backing list for the adapter. It is filled only by ActivityLoadTask.onSuccess, which clears
     * it when a first-page response arrives.
     */
    private List<JSONObject> activities = new ArrayList<>();
    private ActivityListAdapter adapter = new ActivityListAdapter();
    /**
     * One-based number of the next page to request. loadData resets it to 1 for refreshes, and
     * each successfully parsed response advances it.
     */
    private int page = 1;
    /**
     * Rows requested per page; a response shorter than this is treated as the last page.
     */
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities_list);
        showBackButton();
        setTitle("推广列表");
        inflater = LayoutInflater.from(this);
        setupListView();
        activityService = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);
        // The first load resets to page 1 and shows the blocking loading dialog.
        loadData(true, true);
    }

    private void setupListView() {
        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setRefreshListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions reported by the list are one ahead of the activities index, so tapping
                // position 1 opens activities[0]. The row is handed to the detail screen as its
                // JSON text.
                JSONObject object = activities.get(position - 1);
                Intent intent = new Intent(ActivitiesListActivity.this, ActivityInfoActivity.class);
                intent.putExtra("activityObject", object.toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Either flag resets paging to page 1, so only load-more, called as (false, false), keeps the
     * current page. Any earlier task is cancelled before the new one starts, so a refresh and a
     * pending load-more do not both write into activities.
     */
    private void loadData(boolean resetPage, boolean displayProgress) {
        if (resetPage || displayProgress) {
            page = 1;
        }
        if (displayProgress) {
            loadingDialog.show();
        }
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new ActivityLoadTask();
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
     * Called from both the success and error paths, so the dialog and both list indicators end
     * whichever kind of load started the request.
     */
    private void stopRefreshing() {
        loadingDialog.dismiss();
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    class ActivityLoadTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... strings) throws Exception {
            // page is read when the request actually runs, so the value is the one current at that
            // moment rather than when the task was created.
            String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();
            return activityService.listCompanyPages(companyId, "" + page, "" + pageSize, "1");
        }

        @Override
        protected void onSuccess(String jsonString) {
            stopRefreshing();
            try {
                // A first-page response replaces the list; later pages append to it.
                if (page == 1) {
                    activities.clear();
                }
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray array = jsonObject.getJSONArray("pages");
                // For example, with pageSize 10 a response of 7 rows hides the load-more footer.
                if (array.length() < pageSize) {
                    // No more data
                    listView.getFooterView().setVisibility(View.GONE);
                }
                for (int i = 0; i < array.length(); i++) {
                    jsonObject = array.getJSONObject(i);
                    activities.add(jsonObject);
                }
                adapter.notifyDataSetChanged();
                // Advanced only after a parsed response, so a failed request leaves the same page
                // to be requested again on the next load-more.
                page++;
                if (activities.size() == 0) {
                    noResultView.setVisibility(View.VISIBLE);
                } else {
                    noResultView.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // On malformed JSON, page is not advanced. The list keeps its earlier rows, or
                // stays empty if a page-1 response already cleared it.
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception ex) {
            stopRefreshing();
            DialogUtils.handleError(ActivitiesListActivity.this, ex);
        }
    }

    class ActivityListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public Object getItem(int position) {
            return activities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are bound straight from the JSON objects. Missing text fields show as empty
            // strings and missing counts as 0.
            final JSONObject activity = (JSONObject) getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_list_item, parent, false);
                convertView.setTag(new ActivityViewHolder(convertView));
            }
            ActivityViewHolder holder = (ActivityViewHolder) convertView.getTag();
            // Update holder value
            holder.title.setText(JsonUtils.optNonEmptyString(activity, "title", ""));
            holder.content.setText(JsonUtils.optNonEmptyString(activity, "desc", ""));
            // The cover URL gets a fixed query suffix carrying 220 and 160, which is twice the
            // 110x80 dp size Picasso resizes and centre-crops the image to.
            String coverUrl = JsonUtils.optNonEmptyString(activity, "cover_image", "") + "?imageView2/1/w/220/h/160";
            int width = DisplayUtils.dpToPx(ActivitiesListActivity.this, 110);
            int height = DisplayUtils.dpToPx(ActivitiesListActivity.this, 80);
            Picasso.with(ActivitiesListActivity.this).load(coverUrl).resize(width, height).centerCrop().into(holder.logo);
            int viewCount = JsonUtils.optInt(activity, "view_count", 0);
            holder.viewCount.setText("浏览 " + viewCount);
            int shareCount = JsonUtils.optInt(activity, "shared_count", 0);
            holder.shareCount.setText("分享 " + shareCount);
            return convertView;
        }

        /**
         * Caches a row's child views so recycled rows skip findViewById. It is stored as the row
         * view's tag when getView first inflates the row.
         */
        class ActivityViewHolder {
            ImageView logo;
            TextView title;
            TextView content;
            TextView shareCount;
            TextView viewCount;

            public ActivityViewHolder(View convertView) {
                logo = (ImageView) convertView.findViewById(R.id.activityLogo);
                title = (TextView) convertView.findViewById(R.id.activityTitle);
                content = (TextView) convertView.findViewById(R.id.activityContent);
                shareCount = (TextView) convertView.findViewById(R.id.txtShareCount);
                viewCount = (TextView) convertView.findViewById(R.id.txtViewCount);
            }
        }
    }
}
