/*
 * Lists the check items of one project node, lets the current user mark each item as passed or
 * failed, and submits those marks. onCreate parses the project and node JSON extras and starts
 * LoadCheckItemsTask, whose onSuccess fills checkItems, reads the user's role, refreshes the list
 * and decides whether the submit text and the one-key button appear. Marks from the row buttons or
 * the one-key button go through setCheckResult into each item's JSON as checkValue and
 * checkOpinion, and CheckElementsAdapter redraws the rows from those keys. The toolbar text opens
 * a confirm dialog that runs submitResults, which packs the marked items and sends them with
 * SubmitCheckTask; on success a refresh event is posted and the screen closes.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * State is shared through fields: checkItems is the one list the adapter reads, setCheckResult
 * writes into and submitResults reads, and currentRole, once loaded, picks the per-role keys
 * everywhere.
 */
public class ProjectCheckElementsActivity extends ToolBarActivity {

    /**
     * JSON text of the project, parsed into project in onCreate; its "id" goes with both the load
     * and the submit request.
     */
    @InjectExtra(value = "projectObject", optional = true)
    private String projectObject;

    /**
     * JSON text of the node, parsed into node; its id, name and is_<role>_check flags drive the
     * requests, the title and which controls appear.
     */
    @InjectExtra(value = "nodeObject", optional = true)
    private String nodeObject;

    /**
     * Compared with the literal statuses "未施工" and "已验收" to hide the check controls and the submit
     * options.
     */
    @InjectExtra(value = "nodeStatus", optional = true)
    private String nodeStatus;

    @InjectView(R.id.listView)
    private ListView listView;

    @InjectView(R.id.btn_one_key_check)
    private Button oneKeyCheckButton;

    /**
     * Reads checkItems directly, so every change to that list or its items must be followed by
     * notifyDataSetChanged to show up.
     */
    private CheckElementsAdapter adapter = new CheckElementsAdapter();
    private JSONObject project;
    private LoadingDialog loadingDialog;
    private ProjectApi checkItemApi;
    private JSONObject node;
    /**
     * Item JSON objects from the server, changed in place with the client-only keys checkValue and
     * checkOpinion, so rows and submission see the same marks.
     */
    private List<JSONObject> checkItems = new ArrayList<JSONObject>();
    /**
     * Set from "current_role" in the load response and used as the prefix of keys such as
     * "<role>_ok", "<role>_ok_count" and "is_<role>_check"; it stays null until a load succeeds.
     */
    private String currentRole;
    /**
     * Set to true just before SubmitCheckTask starts and back to false in both of its callbacks,
     * so submitResults returns early while a request is in flight.
     */
    private boolean submitting = false;

    /**
     * Held so a new load or submit can cancel the previous task through TaskUtils.cancelTask.
     */
    private LoadCheckItemsTask loadTask;
    private SubmitCheckTask submitTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_elements_list);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Opens the detail screen with the node and project ids, the row's JSON including
                // any local checkValue, and a one-based index string, so position 0 sends "1".
                Intent intent = new Intent(ProjectCheckElementsActivity.this, ProjectCheckElementInfoActivity.class);
                intent.putExtra("nodeId", JsonUtils.optNonEmptyString(node, "id", ""));
                intent.putExtra("projectId", JsonUtils.optNonEmptyString(project, "id", ""));
                intent.putExtra("elementObject", checkItems.get(i).toString());
                intent.putExtra("index", "" + (i + 1));
                startActivity(intent);
            }
        });

        // The extras are parsed before loadCheckItems reads their ids; on a JSONException the
        // trace is printed and project or node stays null.
        try {
            project = new JSONObject(projectObject);
            node = new JSONObject(nodeObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadingDialog = new LoadingDialog(this);
        checkItemApi = new ProjectRestClient();

        // The node name becomes the title, or an empty string when it is missing.
        setTitle(JsonUtils.optNonEmptyString(node, "name", ""));
        showBackButton();
        loadCheckItems();

        // Marks every item with "通过" and an empty opinion in memory only; nothing is sent until
        // the user submits through the toolbar text.
        oneKeyCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (JSONObject jsonObject : checkItems) {
                    setCheckResult(JsonUtils.optNonEmptyString(jsonObject, "company_check_item_id", ""), "通过", "");
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Shows the loading dialog, cancels any running load and starts a new one with the project id
     * and node id; the dialog is dismissed in the task's onSuccess or onError.
     */
    private void loadCheckItems() {
        loadingDialog.show();
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new LoadCheckItemsTask();
        loadTask.execute(JsonUtils.optNonEmptyString(project, "id", ""),
                JsonUtils.optNonEmptyString(node, "id", ""));
    }

    /**
     * Counts the items whose "<role>_ok" is 1 for the current role, a missing key counting as 0,
     * and shows the "提交" toolbar text only if some item is still not ok, the node is not "未施工" and
     * the node's is_<role>_check is 1. Example: three items with foreman_ok 1, 1, 0 for role
     * foreman gives 2 < 3, so the text appears. A role outside the five listed leaves every flag
     * 0. This method only ever shows the text.
     */
    private void updateSubmitState() {
        // 统计当前角色已通过的项目数
        int okRoleCount = 0;
        for (JSONObject jsonObject : checkItems) {
            int flag = 0;
            if (currentRole.equals("customer")) {
                flag = JsonUtils.optInt(jsonObject, "customer_ok", 0);
            } else if (currentRole.equals("designer")) {
                flag = JsonUtils.optInt(jsonObject, "designer_ok", 0);
            } else if (currentRole.equals("foreman")) {
                flag = JsonUtils.optInt(jsonObject, "foreman_ok", 0);
            } else if (currentRole.equals("project_checker")) {
                flag = JsonUtils.optInt(jsonObject, "project_checker_ok", 0);
            } else if (currentRole.equals("project_manager")) {
                flag = JsonUtils.optInt(jsonObject, "project_manager_ok", 0);
            }

            if (flag == 1) {
                okRoleCount++;
            }
        }

        // With an empty list 0 < 0 fails, so no submit text appears.
        if (okRoleCount < checkItems.size()) {
            if (!nodeStatus.equals("未施工")) {
                if (JsonUtils.optInt(node, "is_" + currentRole + "_check", 0) == 1) {
                    setRightText("提交");
                }
            }
        }
    }

    /**
     * Matches on the company_check_item_id string and updates every item with that id, not just
     * the first, overwriting any earlier mark.
     */
    private void setCheckResult(String itemId, String value, String reason) {
        // 根据itemId在列表中找到对应项，然后更新其收集到的结果
        for (JSONObject jsonObject : checkItems) {
            if (JsonUtils.optNonEmptyString(jsonObject, "company_check_item_id", "").equals(itemId)) {
                try {
                    jsonObject.put("checkValue", value);
                    jsonObject.put("checkOpinion", reason);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An item counts as unchecked when its "<role>_ok" key is absent and it has no local
     * checkValue; only items with a local checkValue are sent. Example for foreman: A with no
     * foreman_ok and no mark is unchecked, B with foreman_ok 1 and no mark is neither counted nor
     * sent, C marked "通过" is sent. Any unchecked item, or no marked item at all, shows the toast
     * and sends nothing.
     */
    private void submitResults() {
        if (submitting) return;    //避免重复提交

        List<JSONObject> valueItems = new ArrayList<JSONObject>();
        int uncheckCount = 0;
        for (JSONObject item : checkItems) {
            // The default here is -1, unlike 0 in updateSubmitState, so an absent key can be told
            // apart from an explicit 0 returned by the server.
            int flagSpecial = -1;

            if (currentRole.equals("customer")) {
                flagSpecial = JsonUtils.optInt(item, "customer_ok", -1);
            } else if (currentRole.equals("designer")) {
                flagSpecial = JsonUtils.optInt(item, "designer_ok", -1);
            } else if (currentRole.equals("foreman")) {
                flagSpecial = JsonUtils.optInt(item, "foreman_ok", -1);
            } else if (currentRole.equals("project_checker")) {
                flagSpecial = JsonUtils.optInt(item, "project_checker_ok", -1);
            } else if (currentRole.equals("project_manager")) {
                flagSpecial = JsonUtils.optInt(item, "project_manager_ok", -1);
            }

            // Null when checkValue is absent or empty, because the default passed is null.
            String checkValue = JsonUtils.optNonEmptyString(item, "checkValue", null);
            if ((flagSpecial == -1) && checkValue == null) {
                uncheckCount++;
            }

            if (checkValue != null) {
                valueItems.add(item);
            }
        }

        if (uncheckCount > 0) {
            DialogUtils.showToast(this, "请对当前所有未验收的项目进行验收");
        }else if (valueItems.size() == 0) {
            DialogUtils.showToast(this, "请对当前所有未验收的项目进行验收");
        }else {
            // 否则提交结果
            JSONObject json = new JSONObject();
            // Keys are "1", "2", … in list order; each value holds company_check_item_id and
            // status 1 for "通过", otherwise status 0 with reject_reason. Example: two marked items,
            // the second failed with opinion "x", gives
            // {"1":{"status":1,…},"2":{"status":0,"reject_reason":"x",…}}.
            int index = 1;
            for (JSONObject item : valueItems) {
                try {
                    JSONObject subJson = new JSONObject();
                    if (JsonUtils.optNonEmptyString(item, "checkValue", "").equals("通过")) {
                        subJson.put("status", 1);
                    }else {
                        subJson.put("status", 0);
                        subJson.put("reject_reason", JsonUtils.optNonEmptyString(item, "checkOpinion", ""));
                    }
                    subJson.put("company_check_item_id", JsonUtils.optNonEmptyString(item, "company_check_item_id", ""));
                    json.put("" + index, subJson);
                    index++;
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The flag is set before the task starts so a second confirm tap returns at the top of
            // this method.
            submitting = true;
            loadingDialog.show();
            TaskUtils.cancelTask(submitTask);
            submitTask = null;
            submitTask = new SubmitCheckTask();
            // The payload travels as a string because the task takes String params; doRequest
            // parses it back into a JSONObject.
            submitTask.execute(JsonUtils.optNonEmptyString(project, "id", ""),
                    JsonUtils.optNonEmptyString(node, "id", ""), json.toString());
        }
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("系统提示");
        builder.setMessage("确认提交验收结果吗?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitResults();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * doRequest asks checkItemApi.getCheckRecords with the project id and node id and returns the
     * raw response text that onSuccess parses.
     */
    class LoadCheckItemsTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {

            return checkItemApi.getCheckRecords(params[0], params[1]);
        }

        @Override
        protected void onSuccess(String result) {

            loadingDialog.dismiss();

            try {
                // The response needs a "check_items" array; if it is missing, getJSONArray throws
                // before currentRole is read and the outer catch leaves the list as it was.
                JSONObject json = new JSONObject(result);
                JSONArray array = json.getJSONArray("check_items");

                currentRole = JsonUtils.optNonEmptyString(json, "current_role", "");

                // Items are appended to whatever checkItems already holds.
                for (int i = 0; i < array.length(); i++) {
                    checkItems.add(array.getJSONObject(i));
                }
                adapter.notifyDataSetChanged();

                // Called only after currentRole is set, since it builds its keys from the role.
                updateSubmitState();

                //设置一键验收按钮
                String okCountProp = currentRole + "_ok_count";
                String roleUserCheckField = "is_" + currentRole + "_check";
                // getInt throws on a value that is not a number; the exception is logged so the
                // items already loaded stay shown.
                try {
                    if (!"未施工".equals(nodeStatus)) {
                        //是施工和审核状态则一键审核显示
                        if (node.has(roleUserCheckField)) {
                            if ((node.getInt(roleUserCheckField) == 1)
                                    && (!node.has(okCountProp) || node.getInt(okCountProp) == 0)) {
                                oneKeyCheckButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                } catch (JSONException e) {
                    AppLogger.logException("err", e);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> aResponse, Exception e) {
            // The dialog is dismissed before the error is reported, so a failed load does not
            // leave the spinner up.
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectCheckElementsActivity.this, e);
        }
    }


    /**
     * Builds rows from checkItems, using the position as the item id.
     */
    class CheckElementsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return checkItems.size();
        }

        @Override
        public Object getItem(int position) {
            return checkItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final JSONObject item = checkItems.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(ProjectCheckElementsActivity.this)
                        .inflate(R.layout.check_node_element_item, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }
            final ViewHolder holder = (ViewHolder)convertView.getTag();
            // Row text is the one-based number, "、", then the item name, so position 0 named
            // "Wall" gives "1、Wall".
            holder.contentText.setText((position + 1) + "、" + JsonUtils.optNonEmptyString(item, "name", ""));

            // 需要验收的角色
            List<String> checkedRoles = CheckUtils.getCheckedRoles(node);
            int count = 0;
            String tmp = "";
            for (String s : checkedRoles) {

                if (s.equals("is_customer_check")) {
                    tmp="业";
                } else if(s.equals("is_designer_check")) {
                    tmp="设";
                } else if(s.equals("is_foreman_check")) {
                    tmp="工";
                } else if(s.equals("is_project_checker_check")) {
                    tmp="监";
                } else if(s.equals("is_project_manager_check")) {
                    tmp="项";
                }

                // count is the one-based position of s in checkedRoles; applyCheckStyle reads
                // checkedRoles.get(count - 1), which is this same field.
                count++;
                if (count == 1) {
                    // The blue default is set first and then replaced by applyCheckStyle from the
                    // item's role flag.
                    holder.checkOneText.setText(tmp);
                    holder.checkOneText.setBackgroundResource(R.drawable.project_check_element_yes);
                    holder.checkOneText.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));

                    applyCheckStyle(checkedRoles, count, holder.checkOneText, item);

                }else if (count == 2) {
                    holder.checkTwoText.setText(tmp);
                    holder.checkTwoText.setBackgroundResource(R.drawable.project_check_element_yes);
                    holder.checkTwoText.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                    applyCheckStyle(checkedRoles, count, holder.checkTwoText, item);
                }else {
                    holder.checkThreeText.setText(tmp);
                    holder.checkThreeText.setBackgroundResource(R.drawable.project_check_element_yes);
                    holder.checkThreeText.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                    applyCheckStyle(checkedRoles, count, holder.checkThreeText, item);
                }

            }

            // Sets the pass, fail and passed views from the current role; the nodeStatus block
            // below overrides it for "已验收" and "未施工".
            applyButtonVisibility(item, currentRole, holder);

            // Every slot's visibility is set on every call because a recycled convertView can keep
            // another row's badges.
            if (count == 0) {
                holder.checkOneText.setVisibility(View.GONE);
                holder.checkTwoText.setVisibility(View.GONE);
                holder.checkThreeText.setVisibility(View.GONE);
            }else if (count == 1) {
                holder.checkOneText.setVisibility(View.VISIBLE);
                holder.checkTwoText.setVisibility(View.GONE);
                holder.checkThreeText.setVisibility(View.GONE);
            }else if (count == 2) {
                holder.checkOneText.setVisibility(View.VISIBLE);
                holder.checkTwoText.setVisibility(View.VISIBLE);
                holder.checkThreeText.setVisibility(View.GONE);
            }else {
                holder.checkOneText.setVisibility(View.VISIBLE);
                holder.checkTwoText.setVisibility(View.VISIBLE);
                holder.checkThreeText.setVisibility(View.VISIBLE);
            }

            //根据节点状态更改页面
            if (nodeStatus.equals("已验收")) {
                holder.passButton.setVisibility(View.GONE);
                holder.failButton.setVisibility(View.GONE);
                holder.passedLayout.setVisibility(View.VISIBLE);
            } else if (nodeStatus.equals("未施工")) {
                holder.passButton.setVisibility(View.GONE);
                holder.failButton.setVisibility(View.GONE);
                holder.passedLayout.setVisibility(View.GONE);
            }

            // Any checkValue other than "通过" gets the failed style; without a value both buttons
            // are reset, since a recycled row may still show another item's highlight.
            final String checkValue = JsonUtils.optNonEmptyString(item, "checkValue", null);
            // 根据验收结果更改按钮样式
            if (checkValue != null) {
                if (checkValue.equals("通过")) {
                    holder.passButton.setBackgroundResource(R.drawable.check_pass_foucs_bg);
                    holder.passButton.setTextColor(getResources().getColor(R.color.WHITE));
                    holder.failButton.setBackgroundResource(R.drawable.check_fail_normal_bg);
                    holder.failButton.setTextColor(getResources().getColor(R.color.DELETE_NORMAL_RED));
                }else {
                    holder.passButton.setBackgroundResource(R.drawable.check_pass_normal_bg);
                    holder.passButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                    holder.failButton.setBackgroundResource(R.drawable.check_fail_foucs_bg);
                    holder.failButton.setTextColor(getResources().getColor(R.color.WHITE));
                }
            }else {
                // 还没有验收结果
                holder.passButton.setBackgroundResource(R.drawable.check_pass_normal_bg);
                holder.passButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                holder.failButton.setBackgroundResource(R.drawable.check_fail_normal_bg);
                holder.failButton.setTextColor(getResources().getColor(R.color.DELETE_NORMAL_RED));
            }

            // The immediate restyle is followed by notifyDataSetChanged, which redraws from
            // checkValue so the row stays consistent with the data.
            holder.passButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    holder.passButton.setTextColor(getResources().getColor(R.color.WHITE));
                    holder.passButton.setBackgroundResource(R.drawable.check_pass_foucs_bg);
                    setCheckResult(JsonUtils.optNonEmptyString(item, "company_check_item_id", ""), "通过", "");
                    adapter.notifyDataSetChanged();
                }
            });

            // 不通过时弹出对话框，要求输入原因后才可以设为不通过
            holder.failButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The reason comes from the alert_input layout; a blank or whitespace-only
                    // entry only shows a toast and leaves the item unchanged, while valid text is
                    // stored untrimmed as checkOpinion.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProjectCheckElementsActivity.this);
                    builder.setTitle("系统提示");
                    builder.setMessage("请输入不合格原因(必填)");
                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    final LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.alert_input, null);
                    builder.setView(linearLayout);
                    final EditText txtInput = (EditText) linearLayout.findViewById(R.id.txt_input);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newSix = txtInput.getText().toString();

                            if (newSix.trim().equals("")) {
                                DialogUtils.showToast(ProjectCheckElementsActivity.this, "不合格原因不能为空");
                            }else {

                                holder.failButton.setTextColor(getResources().getColor(R.color.WHITE));
                                holder.failButton.setBackgroundResource(R.drawable.check_fail_foucs_bg);
                                setCheckResult(JsonUtils.optNonEmptyString(item, "company_check_item_id", ""), "不通过", newSix);
                                adapter.notifyDataSetChanged();
                            }

                        }
                    });
                    // Cancelling just closes the dialog and keeps any earlier mark.
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
            });

            return convertView;
        }

        /**
         * 设置按钮是否可见
         */
        private void applyButtonVisibility(JSONObject item, String currentRole, ViewHolder holder) {
            // 找到当前角色的验收结果
            int result = 0;
            // A missing "<role>_ok" counts as 0. When the node's is_<role>_check is 1, a flag of 1
            // shows the passed layout and anything else shows the pass and fail buttons; otherwise
            // all three are hidden.
            if (currentRole.equals("customer")) {
                result = JsonUtils.optInt(item, "customer_ok", 0);
            } else if (currentRole.equals("designer")) {
                result = JsonUtils.optInt(item, "designer_ok", 0);
            } else if (currentRole.equals("foreman")) {
                result = JsonUtils.optInt(item, "foreman_ok", 0);
            } else if (currentRole.equals("project_checker")) {
                result = JsonUtils.optInt(item, "project_checker_ok", 0);
            } else if (currentRole.equals("project_manager")) {
                result = JsonUtils.optInt(item, "project_manager_ok", 0);
            }

            String roleUserCheckField = "is_" + currentRole + "_check";

            if (JsonUtils.optInt(node, roleUserCheckField, 0) == 1) {
                if (result == 1) {
                    holder.passButton.setVisibility(View.GONE);
                    holder.failButton.setVisibility(View.GONE);
                    holder.passedLayout.setVisibility(View.VISIBLE);
                }else {
                    holder.passButton.setVisibility(View.VISIBLE);
                    holder.failButton.setVisibility(View.VISIBLE);
                    holder.passedLayout.setVisibility(View.GONE);
                }
            }else {
                holder.passButton.setVisibility(View.GONE);
                holder.failButton.setVisibility(View.GONE);
                holder.passedLayout.setVisibility(View.GONE);
            }

        }

        /**
         * Reads the "<role>_ok" flag for the role at count - 1: an absent key gives -1 and gray, 1
         * gives blue, any other value red. Example: field is_designer_check and item
         * {"designer_ok":0} gives the red fail style.
         */
        private void applyCheckStyle(List<String> checkedRoles, int count, TextView checkOne, JSONObject item) {
            String s = checkedRoles.get(count - 1);

            int username = -1;
            if (s.equals("is_customer_check")) {
                username = item.has("customer_ok") ? JsonUtils.optInt(item, "customer_ok", 0) : -1;
            } else if(s.equals("is_designer_check")) {
                username = item.has("designer_ok") ? JsonUtils.optInt(item, "designer_ok", 0) : -1;
            } else if(s.equals("is_foreman_check")) {
                username = item.has("foreman_ok") ? JsonUtils.optInt(item, "foreman_ok", 0) : -1;
            } else if(s.equals("is_project_checker_check")) {
                username = item.has("project_checker_ok") ? JsonUtils.optInt(item, "project_checker_ok", 0) : -1;
            } else if(s.equals("is_project_manager_check")) {
                username = item.has("project_manager_ok") ? JsonUtils.optInt(item, "project_manager_ok", 0) : -1;
            }

            //根据角色对每个项目的验收状态设置相应的颜色：未验收灰色，通过蓝色，不通过红色
            if (username != -1) {
                if (username == 1) {
                    checkOne.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                    checkOne.setBackgroundResource(R.drawable.project_check_element_yes);
                }else {
                    checkOne.setTextColor(getResources().getColor(R.color.DELETE_NORMAL_RED));
                    checkOne.setBackgroundResource(R.drawable.project_check_element_fail);
                }
            } else {
                checkOne.setTextColor(getResources().getColor(R.color.DEFAULT_GRAY));
                checkOne.setBackgroundResource(R.drawable.project_check_element_normal);
            }
        }

        /**
         * Caches the row's child views in the convertView tag so getView does not repeat
         * findViewById on recycled rows.
         */
        class ViewHolder {
            View buttonLayout;
            TextView checkOneText;
            TextView checkTwoText;
            TextView checkThreeText;
            Button passButton;
            Button failButton;
            View passedLayout;
            TextView contentText;

            ViewHolder(View convertView) {
                contentText = (TextView) convertView.findViewById(R.id.txtElementContent);
                checkOneText = (TextView) convertView.findViewById(R.id.txtCheckOne);
                checkTwoText = (TextView) convertView.findViewById(R.id.txtCheckTwo);
                checkThreeText = (TextView) convertView.findViewById(R.id.txtCheckThree);

                buttonLayout = convertView.findViewById(R.id.layButton);
                passButton = (Button) convertView.findViewById(R.id.btnPass);
                failButton = (Button) convertView.findViewById(R.id.btnFail);
                passedLayout = convertView.findViewById(R.id.layPassed);
            }
        }
    }

    /**
     * doRequest takes the project id, node id and payload string and returns the response of
     * checkItemApi.createCheckRecord.
     */
    class SubmitCheckTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {

            String projectId = params[0];
            String nodeId = params[1];
            JSONObject checkData = new JSONObject(params[2]);

            return checkItemApi.createCheckRecord(projectId, nodeId, checkData);
        }

        @Override
        protected void onSuccess(String aText) {
            // After a success the flag and dialog are reset, a REFRESH_CHECK_NODE event is posted
            // on the default EventBus for its subscribers, and the screen closes.
            submitting = false;
            loadingDialog.dismiss();

            Event event = new Event(Event.REFRESH_CHECK_NODE);
            EventBus.getDefault().post(event);

            finish();
        }

        @Override
        protected void onError(HttpResponse<String> aResponse, Exception e) {
            // Clearing the flag here lets the user try submitting again after the error is shown.
            submitting = false;
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectCheckElementsActivity.this, e);
        }
    }


}
