/*
 * Lists the live projects that projectApi.getStories returns for one of two scopes, company or me,
 * and lets the user open, add or delete them. The projects list is shared by the adapter and both
 * tasks: LoadTask replaces its contents and DeleteTask removes a row, and each then calls
 * notifyDataSetChanged. Loads start from onCreate, the two segment buttons, pull-to-refresh and
 * the PROJECT_LIVE_CHANGED event. Tapping a row passes that project's JSON to
 * ProjectLiveInfoActivity as the liveObject extra. Deleting is offered only in the me scope, from
 * a long press or from the row's delete icon.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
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
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

public class ProjectLiveListActivity extends RoboActionBarActivity implements View.OnClickListener, PullRefreshListener {

    @InjectView(R.id.listView)
    private PullToRefreshSwipeMenuListView listView;

    @InjectView(R.id.txtNoneResult)
    private TextView emptyText;

    @InjectView(R.id.btnAdd)
    private Button addButton;

    @InjectView(R.id.btnBack)
    private ImageButton backButton;

    @InjectView(R.id.btnAll)
    private Button allButton;

    @InjectView(R.id.btnMy)
    private Button myButton;

    private LayoutInflater inflater;

    private ProjectApi projectApi;

    private LoadingDialog loadingDialog;

    private LoadTask loadTask;

    private DeleteTask deleteTask;

    /**
     * Rows in display order. The adapter reads them on every bind and the click listeners read
     * them by index, so every change must be followed by notifyDataSetChanged.
     */
    private List<JSONObject> projects = new ArrayList<JSONObject>();

    private ProjectAdapter adapter = new ProjectAdapter();

    /**
     * Either company or me. LoadTask reads it when the request runs; the adapter and the
     * long-click listener read it to decide whether deleting is offered.
     */
    private String scope = "company";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_projectlives_list);

        inflater = LayoutInflater.from(this);

        initList();

        addButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        allButton.setOnClickListener(this);
        myButton.setOnClickListener(this);

        projectApi = new ProjectRestClient();

        loadingDialog = new LoadingDialog(this);

        loadProjects(true);

        EventBus.getDefault().register(this);
    }

    private void initList() {
        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setRefreshListener(this);
        // Pull-to-load is enabled, but its footer is hidden and onLoadMore does nothing, because
        // each load fetches the whole list for the scope.
        listView.getFooterView().setVisibility(View.GONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener treats position 1 as the first project, because position 0 of this
                // list is not a project row; tapping position 1 opens projects.get(0).
                JSONObject projectObject = projects.get(position - 1);
                Intent intent = new Intent(ProjectLiveListActivity.this, ProjectLiveInfoActivity.class);
                intent.putExtra("liveObject", projectObject.toString());
                startActivity(intent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside the me scope the long press is still consumed, because true is returned,
                // but nothing is shown.
                if (scope.equals("me")) {
                    final JSONObject project = projects.get(position - 1);
                    String[] items = {"删除直播", "取消"};
                    new AlertDialog.Builder(ProjectLiveListActivity.this).setTitle("")
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (which == 0) {
                                        String projectId = JsonUtils.optNonEmptyString(project, "id", "");
                                        deleteProject(projectId);
                                    }
                                }
                            }).show();
                }
                return true;
            }
        });
    }

    /**
     * showLoading controls the blocking dialog. It is true for the first load and for scope
     * switches, and false for pull-to-refresh and change events, which rely on the list's own
     * refresh indicator. The flag travels into the task so the task dismisses only a dialog it
     * showed. Any earlier load task is passed to TaskUtils.cancelTask before it is replaced.
     */
    private void loadProjects(boolean showLoading) {
        if (showLoading) {
            loadingDialog.show();
        }
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new LoadTask();
        loadTask.execute(showLoading);
    }

    /**
     * Follows the same cancel-and-replace steps as loadProjects. The loading dialog stays up until
     * DeleteTask succeeds or fails.
     */
    private void deleteProject(String projectId) {
        TaskUtils.cancelTask(deleteTask);
        deleteTask = null;
        deleteTask = new DeleteTask();
        loadingDialog.show();
        deleteTask.execute(projectId);
    }

    @Override
    public void onRefresh() {
        loadProjects(false);
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onClick(View v) {
        // Each segment button swaps the focused and normal backgrounds and colours, sets scope,
        // and reloads with the dialog shown.
        if (v == addButton) {
            Intent intent = new Intent(this, AddProjectLiveActivity.class);
            startActivity(intent);
        } else if (v == backButton) {
            finish();
        } else if (v == allButton) {
            allButton.setBackgroundResource(R.drawable.segment_left_focus_bg);
            allButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
            myButton.setBackgroundResource(R.drawable.segment_right_normal_bg);
            myButton.setTextColor(getResources().getColor(R.color.WHITE));
            scope = "company";
            loadProjects(true);
        } else if (v == myButton) {
            myButton.setBackgroundResource(R.drawable.segment_right_focus_bg);
            myButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
            allButton.setBackgroundResource(R.drawable.segment_left_normal_bg);
            allButton.setTextColor(getResources().getColor(R.color.WHITE));
            scope = "me";
            loadProjects(true);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(Event event) {
        // A change event reloads the current scope quietly, without the dialog.
        if (event.getName().equals(Event.PROJECT_LIVE_CHANGED)) {
            loadProjects(false);
        }
    }

    class LoadTask extends HttpAsyncTask<Boolean, Integer, String> {

        private boolean showLoading;

        @Override
        protected String doRequest(Boolean... params) throws Exception {
            // showLoading is saved here so onSuccess and onError, which run afterwards, know
            // whether to dismiss the dialog. scope is also read here, when the request runs, not
            // when the task was created.
            showLoading = params[0];
            return projectApi.getStories(scope);
        }

        @Override
        protected void onSuccess(String result) {
            listView.stopRefresh();
            if (showLoading) {
                loadingDialog.dismiss();
            }

            try {
                // Parsed into a separate list first: a parse error keeps the old rows.
                JSONObject resultObject = new JSONObject(result);
                // The response must be an object holding a projects array. A missing key throws
                // JSONException, which is reported through handleError.
                JSONArray resultData = resultObject.getJSONArray("projects");
                List<JSONObject> loaded = new ArrayList<JSONObject>();
                for (int i = 0; i < resultData.length(); i++) {
                    JSONObject object = resultData.getJSONObject(i);
                    loaded.add(object);
                }
                projects.clear();
                projects.addAll(loaded);
                adapter.notifyDataSetChanged();
                listView.stopRefresh();
                listView.stopLoadMore();

                // The empty-result text is set both ways, so it hides again once a later load
                // returns rows.
                if (projects.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.handleError(ProjectLiveListActivity.this, e);
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            // Only the refresh indicator and the dialog are reset; the list keeps its previous
            // rows.
            listView.stopRefresh();
            if (showLoading) {
                loadingDialog.dismiss();
            }
            DialogUtils.handleError(ProjectLiveListActivity.this, e);
        }
    }

    /**
     * Sends the request for one project id through projectApi.createPrivateStory. On success it
     * removes that project locally instead of reloading the list.
     */
    class DeleteTask extends HttpAsyncTask<String, Integer, String> {

        String projectId;

        @Override
        protected String doRequest(String... params) throws Exception {
            // projectId is kept on the task so onSuccess knows which row to remove.
            projectId = params[0];
            return projectApi.createPrivateStory(projectId);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();
            DialogUtils.showToast(ProjectLiveListActivity.this, "删除直播成功");
            Iterator<JSONObject> iterator = projects.iterator();
            // Only the first row whose id equals projectId is removed; if no row matches, the list
            // is left as it is.
            while (iterator.hasNext()) {
                JSONObject project = iterator.next();
                String itemId = JsonUtils.optNonEmptyString(project, "id", "");
                if (itemId.equals(projectId)) {
                    iterator.remove();
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectLiveListActivity.this, e);
        }
    }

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
            // The row position doubles as the item id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject project = projects.get(position);
            // Rows are recycled: a view is inflated and given a ViewHolder only when there is none
            // to reuse. Every field below must therefore be set on each bind, including visibility
            // and the text for missing values.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_projectlive_item, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            String projectName = JsonUtils.optNonEmptyString(project, "name", "项目名称");
            holder.nameView.setText(projectName);

            String houseStyle = JsonUtils.optNonEmptyString(project, "house_style_name", "");
            holder.styleView.setText(houseStyle);

            // house_type {room 3, hall 2, kitchen 1, bathroom 2, balcony 1} shows as 3室2厅1厨2卫1阳台,
            // and missing keys show as 0. A missing or null house_type clears the text left by a
            // recycled row.
            if (project.has("house_type") && !project.isNull("house_type")) {
                try {
                    JSONObject typeJson = project.getJSONObject("house_type");
                    int room = JsonUtils.optInt(typeJson, "room", 0);
                    int hall = JsonUtils.optInt(typeJson, "hall", 0);
                    int kitchen = JsonUtils.optInt(typeJson, "kitchen", 0);
                    int bathRoom = JsonUtils.optInt(typeJson, "bathroom", 0);
                    int balcony = JsonUtils.optInt(typeJson, "balcony", 0);
                    String houseType = room + "室" + hall + "厅" + kitchen + "厨" + bathRoom + "卫" + balcony + "阳台";
                    holder.typeView.setText(houseType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                holder.typeView.setText("");
            }

            int houseSize = JsonUtils.optInt(project, "house_size", 0);
            // The size is shown even when it is 0, as 0㎡, unlike the share description, which
            // leaves a zero size out.
            holder.sizeView.setText(houseSize + "㎡");

            String projectStatusName = JsonUtils.optNonEmptyString(project, "current_node", "");
            holder.statusView.setText(projectStatusName);
            // An empty current_node hides the status label entirely.
            if (Strings.isEmpty(projectStatusName)) {
                holder.statusView.setVisibility(View.GONE);
            } else {
                holder.statusView.setVisibility(View.VISIBLE);
            }

            int status = JsonUtils.optInt(project, "status", 0);
            // STATE_6 and STATE_7 from CheckUtils get the red status background, and every other
            // status gets the normal one.
            if (status == CheckUtils.STATE_6 || status == CheckUtils.STATE_7) {
                holder.statusView.setBackgroundResource(R.drawable.draw_project_status_red_new);
            } else {
                holder.statusView.setBackgroundResource(R.drawable.draw_project_status_new);
            }

            int projectSeeCount = JsonUtils.optInt(project, "view_count", 0);
            holder.seeCountView.setText("浏览：" + projectSeeCount);

            int shareCount = JsonUtils.optInt(project, "shared_count", 0);
            holder.shareCountView.setText("分享：" + shareCount);

            // The delete icon's listener is set again on each bind, so it captures this row's
            // project rather than the one a recycled view showed before.
            if (scope.equals("me")) {
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ProjectLiveListActivity.this);
                        builder.setTitle("系统提示");
                        builder.setMessage("确认删除当前直播吗？");
                        // Only the confirm button deletes. The cancel button has no listener and
                        // simply closes the dialog.
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String projectId = JsonUtils.optNonEmptyString(project, "id", "");
                                deleteProject(projectId);
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        builder.show();
                    }
                });
            } else {
                holder.deleteView.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches the row's child views so getView does not call findViewById on every bind.
         */
        class ViewHolder {
            TextView nameView, styleView, typeView, sizeView, statusView,
                    seeCountView, shareCountView;
            ImageView deleteView;

            public ViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.txtProjectName);
                styleView = (TextView) view.findViewById(R.id.txtHouseStyle);
                typeView = (TextView) view.findViewById(R.id.txtHouseType);
                sizeView = (TextView) view.findViewById(R.id.txtHouseSize);
                statusView = (TextView) view.findViewById(R.id.txtStatus);
                seeCountView = (TextView) view.findViewById(R.id.txtSeeNumber);
                shareCountView = (TextView) view.findViewById(R.id.txtShareCount);
                deleteView = (ImageView) view.findViewById(R.id.imgDelete);
            }
        }
    }
}
