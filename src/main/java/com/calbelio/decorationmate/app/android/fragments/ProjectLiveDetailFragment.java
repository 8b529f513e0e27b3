/*
 * Shows a paged, pull-to-refresh list of projects with view and share counts; tapping a row opens
 * a per-user breakdown for that project. Setup runs once in onActivityCreated and then loads page
 * 1 with the loading dialog. loadData requests one page through UserService.updateProfile using
 * the shared page counter. Its success callback appends the "stats" array to items, which
 * ProjectAdapter renders, and then advances page. Pull-to-refresh restarts from page 1, load-more
 * asks for the page after the last one loaded, and the footer is shown only while the last page
 * came back full.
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
import com.calbelio.decorationmate.app.android.activity.SaleDetailUserListActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.components.PullToRefreshSwipeMenuListView;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.PullRefreshListener;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.UserService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ProjectLiveDetailFragment extends CachedViewFragment implements PullRefreshListener {
    @InjectView(R.id.listView)
    private PullToRefreshSwipeMenuListView listView;
    @InjectView(R.id.txtNoneResult)
    private TextView emptyView;
    private LayoutInflater inflater;
    private ProjectApi service;
    private LoadingDialog loadingDialog;
    /**
     * Backing list shared by the adapter and the load callbacks. It is cleared only when a page-1
     * response arrives.
     */
    private List<JSONObject> items = new ArrayList<>();
    private ProjectAdapter adapter = new ProjectAdapter();
    private boolean initialized = false;
    /**
     * Number of the next page to request. It starts at 1, moves on only after a successful parse
     * and resets to 1 on refresh.
     */
    private int page = 1;
    /**
     * A response with fewer entries than this is treated as the last page.
     */
    private int pageSize = 10;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!initialized) {
            initialized = true;
            // Kept for ProjectAdapter.getView, which inflates rows with it.
            inflater = LayoutInflater.from(getActivity());
            initListView();
            service = new ProjectRestClient();
            loadingDialog = new LoadingDialog(getActivity());
            // The first load resets to page 1 and shows the dialog.
            loadData(true, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  createFragmentView(inflater, container,  savedInstanceState,  R.layout.fragment_projectlive_data_detail);
    }

    class ProjectAdapter extends BaseAdapter  {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled through the holder stored in the view's tag, so every field is set
            // on every call; otherwise a reused row would keep the previous project's values.
            JSONObject project = items.get(i);
            if (view == null) {
                view = inflater.inflate(R.layout.activity_projectlive_item, viewGroup, false);
                view.setTag(new ProjectViewHolder(view));
            }
            ProjectViewHolder holder = (ProjectViewHolder) view.getTag();
            // A placeholder name is shown when "name" is missing or empty.
            String projectName = JsonUtils.optNonEmptyString(project, "name", "项目名称");
            holder.nameText.setText(projectName);
            String styleName = JsonUtils.optNonEmptyString(project, "house_style_name", "");
            holder.styleText.setText(styleName);
            if (project.has("house_type") && !project.isNull("house_type")) {
                try {
                    JSONObject objectType = project.getJSONObject("house_type");
                    int room = JsonUtils.optInt(objectType, "room", 0);
                    int hall = JsonUtils.optInt(objectType, "hall", 0);
                    int kitchen = JsonUtils.optInt(objectType, "kitchen", 0);
                    int bathroom = JsonUtils.optInt(objectType, "bathroom", 0);
                    int balcony = JsonUtils.optInt(objectType, "balcony", 0);
                    holder.houseTypeText.setText(room + "室" + hall + "厅" + kitchen + "厨" + bathroom + "卫" + balcony + "阳台" );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                holder.houseTypeText.setText("");
            }

            // house_size is read as an int here: 89 shows "89㎡", and a missing value shows "0㎡".
            int houseSize = JsonUtils.optInt(project, "house_size", 0);
            holder.sizeText.setText(houseSize + "㎡");
            String status = JsonUtils.optNonEmptyString(project, "current_node", "");
            holder.statusText.setText(status);
            // The status label is hidden entirely when current_node is empty.
            if (Strings.isEmpty(status)) {
                holder.statusText.setVisibility(View.GONE);
            } else {
                holder.statusText.setVisibility(View.VISIBLE);
            }
            int projectStatus = JsonUtils.optInt(project, "status", 0);
            // Projects in STATE_6 or STATE_7 get the red status background; every other status
            // uses the normal one.
            if ( projectStatus != CheckUtils.STATE_6 && projectStatus != CheckUtils.STATE_7) {
                holder.statusText.setBackgroundResource(R.drawable.draw_project_status_new);
            } else {
                holder.statusText.setBackgroundResource(R.drawable.draw_project_status_red_new);
            }

            int viewCount = JsonUtils.optInt(project, "view_count",  0);
            holder.seeCountText.setText("浏览 " + viewCount);
            int shareCount = JsonUtils.optInt(project, "shared_count", 0);
            holder.shareCountText.setText("分享 " + shareCount);
            return view;
        }
        /**
         * Caches the seven findViewById lookups once per inflated row.
         */
        class ProjectViewHolder {
            TextView nameText;
            TextView styleText;
            TextView houseTypeText;
            TextView sizeText;
            TextView statusText;
            TextView seeCountText;
            TextView shareCountText;
            public ProjectViewHolder(View view) {
                this.nameText = (TextView) view.findViewById(R.id.txtProjectName);
                this.styleText = (TextView) view.findViewById(R.id.txtHouseStyle);
                this.houseTypeText = (TextView) view.findViewById(R.id.txtHouseType);
                this.sizeText = (TextView) view.findViewById(R.id.txtHouseSize);
                this.statusText = (TextView) view.findViewById(R.id.txtStatus);
                this.seeCountText = (TextView) view.findViewById(R.id.txtSeeNumber);
                this.shareCountText = (TextView) view.findViewById(R.id.txtShareCount);
            }
        }
    }

    private void initListView() {
        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setRefreshListener(this);
        // The footer stays hidden until a response returns a full page.
        listView.getFooterView().setVisibility(View.GONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // position is shifted by one for the list header
                final JSONObject project = items.get(i - 1);
                Intent intent = new Intent(getActivity(), SaleDetailUserListActivity.class);
                // With the stat_type "1" and stat_by "user" extras, the opened screen gets the
                // tapped project's id as objectId.
                intent.putExtra("stat_type", "1");
                intent.putExtra("objectId", JsonUtils.optNonEmptyString(project,"id",""));
                intent.putExtra("stat_by", "user");
                startActivity(intent);
            }
        });
    }
    /**
     * Stops every loading indicator, whichever one started the load.
     */
    private void hideLoading() {
        loadingDialog.dismiss();
        listView.stopRefresh();
        listView.stopLoadMore();
    }
    private void loadData(boolean isRefresh, boolean showLoading) {
        // A refresh or the initial load restarts from page 1. Load-more keeps the counter, which
        // already points to the next page.
        if (isRefresh || showLoading) {
            page = 1;
        }
        if (showLoading) {
            loadingDialog.show();
        }
        UserService userService = new UserService();
        // Passes "page", "1", the page number and the page size as strings, and leaves the request
        // itself to UserService.
        userService.updateProfile("page", "1", page + "", pageSize + "", null, new UserService.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object obj) {
                hideLoading();
                try {
                    // page still holds the requested number here, so page 1 replaces the list and
                    // later pages append. For example, after a first page of 10 items page is 2,
                    // and a load-more appends up to 10 more and sets page to 3.
                    if (page == 1) {
                        items.clear();
                    }
                    JSONObject object = new JSONObject(obj.toString());
                    JSONArray jsonArray = object.getJSONArray("stats");
                    // A short page means no more data. For example, 7 entries with pageSize 10
                    // hide the footer.
                    if (jsonArray.length() < pageSize) {
                        listView.getFooterView().setVisibility(View.GONE);
                    } else {
                        listView.getFooterView().setVisibility(View.VISIBLE);
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object1 = jsonArray.getJSONObject(i);
                        items.add(object1);
                    }
                    adapter.notifyDataSetChanged();
                    // The counter advances only after the whole page has been added.
                    page += 1;
                    // The empty view depends on the total list, not on this page, so an empty
                    // later page keeps earlier rows visible.
                    if (items.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    if (jsonArray.length() < pageSize) {
                        listView.getFooterView().setVisibility(View.GONE);
                    } else {
                        listView.getFooterView().setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    // A parse error leaves page unchanged. If this was page 1, items has already
                    // been cleared, and the notify makes the list show that.
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Exception e) {
                // page is unchanged on error, so the next load asks for the same page again.
                hideLoading();
                DialogUtils.handleError(getActivity(), e);
            }
        });
    }

    @Override
    public void onRefresh() {
        loadData(true, false);
    }

    @Override
    public void onLoadMore() {
        loadData(false, false);
    }

}
