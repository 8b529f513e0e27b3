/*
 * Shows a project's acceptance nodes as a vertical timeline and lets a user whose role may check
 * them reorder or delete nodes, then send the new order to the server. The project JSON arrives as
 * an intent extra; its id drives LoadNodesTask, which fills both the working list nodes and the
 * snapshot originalNodes. Long-pressing a row switches into edit mode, where drag-drop goes
 * through NodeAdapter.drop and long-press deletes; either change sets dirty. Cancel restores nodes
 * from originalNodes, and a confirmed submit joins the node ids in order and sends them through
 * SubmitCheckTask. An EventBus refresh event reloads the list.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProjectCheckActivity extends ToolBarActivity{


    ////////////////////////// inject extras //////////////////////////
    @InjectExtra(value = "projectObject", optional = true)
    private String projectObject;
    /**
     * Parsed form of projectObject; it stays an empty object when the extra is absent or
     * malformed, so later optInt and optNonEmptyString reads fall back to their defaults.
     */
    private JSONObject projectJson = new JSONObject();

    ////////////////////////// inject view //////////////////////////
    @InjectView(R.id.listView)
    private DragSortListView listView;

    /**
     * Created in onCreate before loadNodes, which shows it, and dismissed by both tasks on success
     * and on error.
     */
    private LoadingDialog loadingDialog;
    private ProjectApi checkApi;
    /**
     * At most one load and one submit request are kept; starting another cancels the previous one
     * through TaskUtils first.
     */
    private LoadNodesTask loadTask;
    private SubmitCheckTask submitTask;

    /**
     * Working list in display order; the adapter, click handlers, drag-drop and submit all read
     * this list, so it is what the user sees and what gets sent.
     */
    private List<JSONObject> nodes = new ArrayList<>();
    /**
     * Last state confirmed by the server, used by resetState to undo unsaved edits; it is refilled
     * on load and replaced with nodes after a successful submit.
     */
    private List<JSONObject> originalNodes = new ArrayList<>();
    private NodeAdapter adapter = new NodeAdapter();

    /**
     * True while reordering and deleting are allowed; getView reads it to show drag handles, and
     * onItemClick ignores taps while it is set.
     */
    private boolean editMode = false;
    /**
     * Set by a delete or a drop and cleared by resetState; onCancelClicked asks for confirmation
     * only when it is true.
     */
    private boolean dirty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the listeners touch listView, which the injector binds
        // from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projectcheck);

        // projectObject is optional. A parse failure is only printed, and projectJson then stays
        // empty.
        try {
            if (projectObject != null) {
                projectJson = new JSONObject(projectObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showBackButton();
        setTitle("工程验收");

        //////////////////////// setup listener ////////////////////////
        setupListeners();

        //////////////////////// create loading dialog and api ////////////////////////
        loadingDialog = new LoadingDialog(this);
        // The dialog and the REST client are created before loadNodes, which uses both right away.
        checkApi = new ProjectRestClient();

        //////////////////////// load data ////////////////////////
        loadNodes();

        ///////////////////////// register event /////////////////////////
        EventBus.getDefault().register(this);
    }

    private void setupListeners() {
        // The adapter also implements DragSortListView.DropListener, which is how the list reports
        // a finished drag to NodeAdapter.drop.
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Outside edit mode a long press only tries to enter it. Edit mode is granted if
                // any node has the flag for the current role set to 1; for a role string R the
                // flag key is is_R_check, the same form as the keys bindCheckResults reads.
                if (!editMode){
                    String myRole = SessionCache.getInstance().getLoginResult().getCurrent_role();
                    //角色在本项目的验收权限
                    String key = "is_" + myRole + "_check";
                    boolean isRoleChecked = false;
                    for (int i = 0; i < nodes.size(); i++) {
                        JSONObject obj = nodes.get(i);
                        try {
                            // Missing or null flags count as no permission; a flag that cannot be
                            // read as an int is only printed and the scan moves on.
                            if (obj.has(key) && !obj.isNull(key) && obj.getInt(key) == 1){
                                isRoleChecked = true;
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Entering edit mode swaps the back button for cancel and redraws every row so
                    // getView can show drag handles.
                    if (isRoleChecked){
                        editMode = true;
                        hideBackButton();
                        showCancelButton();
                        adapter.notifyDataSetChanged();
                    }

                    return false;

                }

                // In edit mode the long press offers deletion. position is final so the dialog
                // callback removes the row that was pressed.
                final JSONObject nodeObject = nodes.get(position);
                List<String> nodeCheckRoles = CheckUtils.getCheckedRoles(nodeObject);
                // This uses CheckUtils' status alone, without the position-based upgrade to "施工中"
                // done in getView, so only the two accepted states block deletion here.
                final String status = CheckUtils.buildAcceptanceStatus(nodeObject, nodeCheckRoles);

                AlertDialog.Builder builder = new AlertDialog.Builder(ProjectCheckActivity.this);
                builder.setItems(new String[]{"删除", "取消"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            //验收中或者验收完毕节点不能删除
                            if (status.equals("已验收") || status.equals("验收中")){
                                DialogUtils.showToast(ProjectCheckActivity.this, "验收完成或验收中的节点不能删除");
                            } else {
                                // A deletion only changes the local list; nothing is sent until
                                // the right-hand text button is confirmed.
                                dirty = true;
                                setRightText("保存");
                                nodes.remove(position);
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }
                });
                builder.show();

                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps open the node's detail only outside edit mode, so they don't compete with
                // drag and delete.
                if (!editMode){
                    JSONObject nodeObject = nodes.get(position);
                    List<String> nodeCheckRoles = CheckUtils.getCheckedRoles(nodeObject);
                    String status = CheckUtils.buildAcceptanceStatus(nodeObject, nodeCheckRoles);

                    // A "未施工" node is shown as "施工中" in two cases. The first node is upgraded when
                    // passedDuration is above 0 and the project status is none of STATE_1, STATE_2
                    // or STATE_7. Any later node is upgraded when the node above it is "验收中" or
                    // "已验收": with rows [已验收, 未施工] the second row becomes "施工中". This must match
                    // the same rule in getView so the detail screen gets the status the row shows.
                    if (status.equals("未施工")){
                        int passedDuration = JsonUtils.optInt(projectJson, "passedDuration", 0);
                        if (position == 0 && passedDuration > 0){
                            //第一个节点更加项目状态判断节点状态
                            int projectStatus = JsonUtils.optInt(projectJson, "status", 0);
                            if (projectStatus != CheckUtils.STATE_1 && projectStatus != CheckUtils.STATE_2 && projectStatus != CheckUtils.STATE_7){
                                status = "施工中";
                            }
                        } else if (position != 0){   //其他的根据上个节点状态
                            JSONObject lastNode = nodes.get(position - 1);
                            List<String> lastNodeCheckRoles = CheckUtils.getCheckedRoles(lastNode);
                            String lastNodeStatus = CheckUtils.buildAcceptanceStatus(lastNode, lastNodeCheckRoles);

                            if (lastNodeStatus.equals("验收中") || lastNodeStatus.equals("已验收")){
                                status = "施工中";
                            }
                        }
                    }

                    // The detail screen receives the derived status plus both objects as JSON
                    // strings, under the keys nodeStatus, projectObject and nodeObject.
                    Intent intent = new Intent(ProjectCheckActivity.this, ProjectCheckElementsActivity.class);
                    intent.putExtra("nodeStatus", status);
                    intent.putExtra("projectObject", projectJson.toString());
                    intent.putExtra("nodeObject", nodeObject.toString());
                    startActivity(intent);

                }

            }
        });
    }

    /**
     * Called from onCreate and on each refresh event; an empty string is sent as the project id
     * when projectJson has none.
     */
    private void loadNodes() {
        loadingDialog.show();
        // Cancelling the running load first keeps an older response from overwriting the lists
        // after a newer request starts.
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new LoadNodesTask();
        loadTask.execute(JsonUtils.optNonEmptyString(projectJson, "id", ""));
    }

    @Override
    protected void onCancelClicked() {
        super.onCancelClicked();
        // Unsaved deletions or moves need a confirmation before resetState discards them; with no
        // changes the screen leaves edit mode at once.
        if (dirty){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("系统提示");
            builder.setMessage("确认放弃变更吗?");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetState();
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        } else {
            resetState();
        }
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();

        // Submitting an empty list is refused, which happens only after every node was deleted.
        if (nodes.size() == 0){
            DialogUtils.showToast(ProjectCheckActivity.this, "请至少保留一个验收项目");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("系统提示");
            builder.setMessage("此操作不可撤回,确认继续吗??");
            builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitNodes();
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        }
    }

    /**
     * The ids are sent as one comma-joined string in the current order, for example nodes with ids
     * 11, 12 and 13 give "11,12,13". A node without an id adds an empty entry, giving "11,,13".
     */
    private void submitNodes() {
        loadingDialog.show();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject obj = nodes.get(i);
            // The comma goes after every id except the last, so there is no trailing separator.
            if (i < nodes.size() - 1){
                builder.append(JsonUtils.optNonEmptyString(obj, "id", "") + ",");
            } else {
                builder.append(JsonUtils.optNonEmptyString(obj, "id", ""));
            }
        }

        TaskUtils.cancelTask(submitTask);
        submitTask = null;
        submitTask = new SubmitCheckTask();
        // The first argument is the project id and the second the ordered id list, matching the
        // parameter order SubmitCheckTask passes to setCheckNodes.
        submitTask.execute(JsonUtils.optNonEmptyString(projectJson, "id", ""), builder.toString());

    }

    /**
     * Leaves edit mode and restores nodes from originalNodes, so after a cancel the list shows the
     * last loaded or submitted order. It also clears the right-hand text so the submit button
     * disappears.
     */
    private void resetState() {
        editMode = false;
        dirty = false;
        nodes.clear();
        // Replacing the contents rather than the list object keeps the adapter, which reads nodes
        // directly, pointed at the same list.
        nodes.addAll(originalNodes);
        hideCancelButton();
        showBackButton();
        setRightText("");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void finish() {
        // After super.finish the edit-mode flag and toolbar buttons are put back to the normal
        // state.
        super.finish();
        editMode = false;
        hideCancelButton();
        showBackButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call at the end of onCreate so the destroyed activity stops
        // receiving events.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Event event){
        // Only the REFRESH_CHECK_NODE event is handled; it reloads the nodes but does not change
        // editMode or dirty.
        if (event.getName().equals(Event.REFRESH_CHECK_NODE)){
            //刷新OBJECT
            loadNodes();
        }
    }

    /**
     * Fetches the project's nodes on a background thread and fills both lists from the check_nodes
     * array of the response.
     */
    class LoadNodesTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            return checkApi.getCheckNodes(params[0]);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();
            // Both lists are emptied before parsing. If the body is not valid JSON or lacks
            // check_nodes, they are left empty or partly filled, and the adapter is notified only
            // after the whole array has been read.
            nodes.clear();
            originalNodes.clear();
            try {
                JSONObject json = new JSONObject(result);
                // getJSONObject hands back the array's own stored objects, so nodes and
                // originalNodes hold the same node objects and differ only in order and
                // membership.
                JSONArray nodeArray = json.getJSONArray("check_nodes");
                for (int i = 0; i < nodeArray.length(); i++) {
                    nodes.add(nodeArray.getJSONObject(i));
                    originalNodes.add(nodeArray.getJSONObject(i));
                }

                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onError(HttpResponse<String> httpResponse, Exception error) {
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectCheckActivity.this, error);
        }
    }

    /**
     * Sends the reordered id list; on success the current order becomes the new baseline.
     */
    class SubmitCheckTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            return checkApi.setCheckNodes(params[0], params[1]);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();
            // originalNodes must be updated before resetState, which copies it back into nodes; in
            // the other order the submitted order would be replaced by the old one.
            originalNodes.clear();
            originalNodes.addAll(nodes);
            resetState();
        }

        @Override
        protected void onError(HttpResponse<String> httpResponse, Exception error) {
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectCheckActivity.this, error);
        }
    }


    /**
     * Renders each node as a timeline row and handles drag-drop reordering on the same nodes list
     * the activity uses.
     */
    class NodeAdapter extends BaseAdapter implements DragSortListView.DropListener {
        @Override
        public int getCount() {
            return nodes.size();
        }

        @Override
        public Object getItem(int position) {
            return nodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row index serves as the id, so ids shift whenever nodes are moved or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject nodeObject = nodes.get(position);

            // Rows are recycled. The ViewHolder is built once per inflated view and every field it
            // holds is reset below, because a reused view keeps the previous row's state.
            if (convertView == null){
                convertView = LayoutInflater.from(ProjectCheckActivity.this).inflate(R.layout.project_check_node_item, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }

            ViewHolder holder = (ViewHolder)convertView.getTag();

            // The shown number is one-based, and the first row hides its upper connector line so
            // the timeline starts at the first circle.
            holder.nodeIndex.setText("" + (position + 1));
            if (position == 0){
                holder.lineTop.setVisibility(View.INVISIBLE);
            } else {
                holder.lineTop.setVisibility(View.VISIBLE);
            }

            List<String> nodeCheckRoles = CheckUtils.getCheckedRoles(nodeObject);
            String status = CheckUtils.buildAcceptanceStatus(nodeObject, nodeCheckRoles);

            // Same status upgrade as in onItemClick: a "未施工" first node becomes "施工中" from the
            // project's passedDuration and status, and any later one does when the row above is
            // "验收中" or "已验收".
            if (status.equals("未施工")){
                int passedDuration = JsonUtils.optInt(projectJson, "passedDuration", 0);
                if (position == 0 && passedDuration > 0){
                    //第一个节点更加项目状态判断节点状态
                    int projectStatus = JsonUtils.optInt(projectJson, "status", 0);
                    if (projectStatus != CheckUtils.STATE_1 && projectStatus != CheckUtils.STATE_2 && projectStatus != CheckUtils.STATE_7){
                        status = "施工中";
                    }
                } else if (position != 0){   //其他的根据上个节点状态
                    JSONObject lastNode = nodes.get(position - 1);
                    List<String> lastNodeCheckRoles = CheckUtils.getCheckedRoles(lastNode);
                    String lastNodeStatus = CheckUtils.buildAcceptanceStatus(lastNode, lastNodeCheckRoles);

                    if (lastNodeStatus.equals("验收中") || lastNodeStatus.equals("已验收")){
                        status = "施工中";
                    }
                }
            }

            // All three result labels are hidden first; bindCheckResults shows only as many as the
            // node has checking roles, and the two pending states never call it.
            holder.checkResultOne.setVisibility(View.GONE);
            holder.checkResultTwo.setVisibility(View.GONE);
            holder.checkResultThree.setVisibility(View.GONE);

            // Accepted and in-check rows are drawn the same except for imgCheckOk; neither gets a
            // drag handle, so they can't be picked up.
            if (status.equals("已验收")){
                holder.nodeName.setText(JsonUtils.optNonEmptyString(nodeObject, "name", "") + "(验收完成)");
                holder.nodeName.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));

                holder.lineTop.setBackgroundColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                holder.bigCircle.setVisibility(View.VISIBLE);
                holder.smallCircle.setVisibility(View.VISIBLE);
                holder.smallCircle.setBackgroundResource(R.drawable.project_check_index_small);
                holder.lineBottom.setBackgroundColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                holder.lineH.setBackgroundColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                holder.layContent.setBackgroundResource(R.drawable.dash_border);
                holder.dragHandle.setVisibility(View.GONE);

                bindCheckResults(holder, nodeCheckRoles, nodeObject);

                holder.imgCheckOk.setVisibility(View.VISIBLE);

            } else if (status.equals("验收中")){
                holder.nodeName.setText(JsonUtils.optNonEmptyString(nodeObject, "name", "") + "(验收中)");
                holder.nodeName.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));

                holder.lineTop.setBackgroundColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                holder.bigCircle.setVisibility(View.VISIBLE);
                holder.smallCircle.setVisibility(View.VISIBLE);
                holder.smallCircle.setBackgroundResource(R.drawable.project_check_index_small);
                holder.lineBottom.setBackgroundColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                holder.lineH.setBackgroundColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                holder.layContent.setBackgroundResource(R.drawable.dash_border);
                holder.dragHandle.setVisibility(View.GONE);

                bindCheckResults(holder, nodeCheckRoles, nodeObject);

                holder.imgCheckOk.setVisibility(View.GONE);

            } else if (status.equals("施工中")){
                holder.nodeName.setText(JsonUtils.optNonEmptyString(nodeObject, "name", "") + "(施工中)");
                holder.nodeName.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));

                holder.lineTop.setBackgroundColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                holder.bigCircle.setVisibility(View.INVISIBLE);
                holder.smallCircle.setVisibility(View.VISIBLE);
                holder.smallCircle.setBackgroundResource(R.drawable.project_check_index_small);
                holder.lineBottom.setBackgroundColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                holder.lineH.setBackgroundColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                holder.layContent.setBackgroundResource(R.drawable.dash_border);
                holder.imgCheckOk.setVisibility(View.GONE);

                // Under-construction and not-started rows show a drag handle only in edit mode;
                // these are the only rows that can be dragged.
                if (editMode){
                    holder.dragHandle.setVisibility(View.VISIBLE);
                } else {
                    holder.dragHandle.setVisibility(View.GONE);
                }

            } else {
                holder.nodeName.setText(JsonUtils.optNonEmptyString(nodeObject, "name", "") + "(未施工)");
                holder.nodeName.setTextColor(getResources().getColor(R.color.DEFAULT_GRAY));

                holder.lineTop.setBackgroundColor(getResources().getColor(R.color.DEFAULT_GRAY));
                holder.bigCircle.setVisibility(View.INVISIBLE);
                holder.smallCircle.setVisibility(View.VISIBLE);
                holder.smallCircle.setBackgroundResource(R.drawable.project_check_index_small_undo);
                holder.lineBottom.setBackgroundColor(getResources().getColor(R.color.DEFAULT_GRAY));
                holder.lineH.setBackgroundColor(getResources().getColor(R.color.DEFAULT_GRAY));
                holder.layContent.setBackgroundResource(R.drawable.dash_border_undo);

                holder.imgCheckOk.setVisibility(View.GONE);

                if (editMode){
                    holder.dragHandle.setVisibility(View.VISIBLE);
                } else {
                    holder.dragHandle.setVisibility(View.GONE);
                }

            }

            return convertView;
        }

        /**
         * Writes one label per checking role into the three result slots in role order. roleCount
         * picks the slot and labelCount decides how many slots become visible; a recognized role
         * raises both by one. For each role the text is label plus passed over total, e.g. a
         * customer role with customer_ok_count 3 and total_count 5 gives "业:合格3/5" in red because
         * 3 < 5, and 5/5 is drawn in gray-black.
         */
        private void bindCheckResults(ViewHolder holder, List<String> nodeCheckRoles, JSONObject nodeObject){
            int roleCount = 0;
            int labelCount = 0;
            for (String role : nodeCheckRoles){
                int ok;
                String label = "";
                if (role.equals("is_customer_check")){
                    if (nodeObject.has("customer_ok_count")){
                        ok = JsonUtils.optInt(nodeObject, "customer_ok_count", 0);
                    } else {
                        // A missing count key becomes -1, which means the role has not checked yet
                        // and is drawn as the label plus "未验收" in gray.
                        ok = -1;
                    }
                    //记录验收权限的角色
                    roleCount++;
                    label = "业:";
                    //记录第几个角色
                    labelCount++;
                } else if (role.equals("is_designer_check")){
                    if (nodeObject.has("designer_ok_count")){
                        ok = JsonUtils.optInt(nodeObject, "designer_ok_count", 0);
                    } else {
                        ok = -1;
                    }
                    roleCount++;
                    label = "设:";
                    labelCount++;
                } else if (role.equals("is_foreman_check")){
                    if (nodeObject.has("foreman_ok_count")){
                        ok = JsonUtils.optInt(nodeObject, "foreman_ok_count", 0);
                    } else {
                        ok = -1;
                    }
                    roleCount++;
                    label = "工:";
                    labelCount++;
                } else if (role.equals("is_project_checker_check")){
                    if (nodeObject.has("project_checker_ok_count")){
                        ok = JsonUtils.optInt(nodeObject, "project_checker_ok_count", 0);
                    } else {
                        ok = -1;
                    }
                    roleCount++;
                    label = "监:";
                    labelCount++;
                } else if (role.equals("is_project_manager_check")){
                    if (nodeObject.has("project_manager_ok_count")){
                        ok = JsonUtils.optInt(nodeObject, "project_manager_ok_count", 0);
                    } else {
                        ok = -1;
                    }
                    roleCount++;
                    label = "项:";
                    labelCount++;
                } else {
                    // An unrecognized role keeps an empty label and does not raise either counter,
                    // so it writes to whatever slot the current roleCount selects, the third one
                    // while no role has been counted.
                    ok = -1;
                }

                // total_count is read for each role but is the same value for all of them,
                // defaulting to 0 when absent.
                int total = JsonUtils.optInt(nodeObject, "total_count", 0);

                // Roles beyond the second all write to the third slot, so with four or more
                // recognized roles the last one wins there.
                if (roleCount == 1){
                    if (ok != -1){
                        holder.checkResultOne.setText(label + "合格" + ok + "/" + total);
                        if (ok < total){
                            holder.checkResultOne.setTextColor(getResources().getColor(R.color.red));
                        } else {
                            holder.checkResultOne.setTextColor(getResources().getColor(R.color.BLACK_GRAY));
                        }
                    } else {
                        holder.checkResultOne.setText(label + "未验收");
                        holder.checkResultOne.setTextColor(getResources().getColor(R.color.DEFAULT_GRAY));
                    }
                } else if (roleCount == 2){
                    if (ok != -1){
                        holder.checkResultTwo.setText(label + "合格" + ok + "/" + total);
                        if (ok < total){
                            holder.checkResultTwo.setTextColor(getResources().getColor(R.color.red));
                        } else {
                            holder.checkResultTwo.setTextColor(getResources().getColor(R.color.BLACK_GRAY));
                        }
                    } else {
                        holder.checkResultTwo.setText(label + "未验收");
                        holder.checkResultTwo.setTextColor(getResources().getColor(R.color.DEFAULT_GRAY));
                    }
                } else {
                    if (ok != -1){
                        holder.checkResultThree.setText(label + "合格" + ok + "/" + total);
                        if (ok < total){
                            holder.checkResultThree.setTextColor(getResources().getColor(R.color.red));
                        } else {
                            holder.checkResultThree.setTextColor(getResources().getColor(R.color.BLACK_GRAY));
                        }
                    } else {
                        holder.checkResultThree.setText(label + "未验收");
                        holder.checkResultThree.setTextColor(getResources().getColor(R.color.DEFAULT_GRAY));
                    }
                }
            }

            // Slots are made visible from the first one up to labelCount; with more than three
            // roles none of these branches match and the slots stay hidden.
            if (labelCount == 1) {
                holder.checkResultOne.setVisibility(View.VISIBLE);
            } else if (labelCount == 2){
                holder.checkResultOne.setVisibility(View.VISIBLE);
                holder.checkResultTwo.setVisibility(View.VISIBLE);
            } else if (labelCount == 3){
                holder.checkResultOne.setVisibility(View.VISIBLE);
                holder.checkResultTwo.setVisibility(View.VISIBLE);
                holder.checkResultThree.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void drop(int from, int to) {
            // Only the target row's status is checked: a drop onto a "已验收" or "验收中" row is refused
            // with a toast and the list stays as it was.
            JSONObject toNode = nodes.get(to);
            JSONObject fromNode = nodes.get(from);

            List<String> toNodeCheckRoles = CheckUtils.getCheckedRoles(toNode);
            String toNodeStatus = CheckUtils.buildAcceptanceStatus(toNode, toNodeCheckRoles);

            if (toNodeStatus.equals("已验收") || toNodeStatus.equals("验收中")){
                DialogUtils.showToast(ProjectCheckActivity.this, "不能移动到已验收或者验收完毕节点上");
            } else {
                // Remove and insert give the usual move semantics: in [A, B, C, D] moving from 1
                // to 3 removes B to get [A, C, D], then inserts at 3 to get [A, C, D, B].
                nodes.remove(from);
                nodes.add(to, fromNode);
                adapter.notifyDataSetChanged();
                dirty = true;
                setRightText("提交");
            }
        }

        /**
         * Caches the row's child views so getView does not look them up on every bind.
         */
        class ViewHolder {
            TextView nodeName;
            View lineTop;
            View bigCircle;
            View smallCircle;
            TextView nodeIndex;
            View lineBottom;
            View lineH;
            TextView checkResultOne;
            TextView checkResultTwo;
            TextView checkResultThree;
            ImageView dragHandle;
            ImageView imgCheckOk;
            View layContent;

            ViewHolder(View rootView){
                nodeName = (TextView)rootView.findViewById(R.id.txtNodeName);
                lineTop = rootView.findViewById(R.id.lineTop);
                bigCircle = rootView.findViewById(R.id.bigCircle);
                smallCircle = rootView.findViewById(R.id.smallCircle);
                nodeIndex = (TextView)rootView.findViewById(R.id.txtNodeIndex);
                lineBottom = rootView.findViewById(R.id.lineBottom);
                lineH = rootView.findViewById(R.id.line_h);
                checkResultOne = (TextView)rootView.findViewById(R.id.txtCheckResultOne);
                checkResultTwo = (TextView)rootView.findViewById(R.id.txtCheckResultTwo);
                checkResultThree = (TextView)rootView.findViewById(R.id.txtCheckResultThree);
                dragHandle = (ImageView)rootView.findViewById(R.id.drag_handle);
                imgCheckOk = (ImageView)rootView.findViewById(R.id.imgCheckOk);
                layContent = rootView.findViewById(R.id.layContent);
            }
        }
    }
}
