/*
 * Form for creating or editing a notice and choosing who receives it. If the optional
 * "noticeObject" extra parses as JSON, the screen is in edit mode. It fills the form from that
 * JSON and rebuilds the receiver lists from its comma-separated "user_ids", where entries
 * containing "department_" are departments and the rest are users. The receiver picker
 * (OrgManagerActivity) returns users and departments, which replace both lists and update the
 * receiver count. Save and save-and-send validate the form, then run a create or update task that
 * writes the lists back in the same "user_ids" format; success posts an EventBus event and closes
 * the screen. Delete asks for confirmation and then runs DeleteNoticeTask.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.OrgInfo;
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 添加公告（新建、编辑）
 */
public class AddNoticeActivity extends ToolBarActivity implements View.OnClickListener {
    /**
     * Raw JSON of the notice to edit; null means a new notice is being created.
     */
    @InjectExtra(value = "noticeObject", optional = true)
    private String noticeJson;

    @InjectView(R.id.btnSave)
    private Button saveButton;
    @InjectView(R.id.btnSaveAndSend)
    private Button saveAndSendButton;

    @InjectView(R.id.txtTitle)
    private EditText titleInput;
    @InjectView(R.id.txtContent)
    private EditText contentInput;
    @InjectView(R.id.txtPubUserName)
    private EditText publisherInput;

    @InjectView(R.id.txtReceiverCount)
    private TextView receiverCountView;
    @InjectView(R.id.layReceive)
    private View receiverLayout;

    /**
     * Selected receivers. Department ids are stored without the "department_" prefix, which is
     * added back only when the request is built.
     */
    private List<String> selectedUserIds = new ArrayList<String>();
    private List<String> selectedOrgIds = new ArrayList<String>();
    /**
     * Number of users in the chosen departments, counted recursively by collectOrg; it is
     * recomputed only when the picker returns departments.
     */
    private int userTotal = 0;

    /**
     * Stays null in create mode, and also when noticeJson fails to parse, so the mode test later
     * checks this field rather than the extra.
     */
    private JSONObject notice;
    private LoadingDialog progressDialog;
    /**
     * Each task is kept so a new request can cancel the one still running.
     */
    private CreateNoticeTask createTask;
    private UpdateNoticeTask updateTask;
    private DeleteNoticeTask deleteTask;
    private ProjectApi apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addnotice);

        if (noticeJson != null) {
            try {
                // A parse failure leaves notice null, so the screen silently falls back to create
                // mode.
                notice = new JSONObject(noticeJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        showBackButton();
        if (notice == null) {
            setTitle("新建公告");
            UserInfo userInfo = SessionCache.getInstance().getUserInfo();
            // Only a user with a company gets the company name prefilled as publisher; otherwise
            // the field stays empty.
            if (userInfo.getCompany() != null) {
                String companyName = Strings.toString(userInfo.getCompany().getName(), "");
                publisherInput.setText(companyName);
            }
        } else {
            setTitle("编辑公告");
            showRightImageButton(R.mipmap.delete);
            fillForm();
            // Passing null makes both setters read ids from the notice JSON. The receiver count
            // shown in this case comes from "receiver_count" in fillForm, not from userTotal.
            setSelectedUsers((List<Employee>)null);
            setSelectedOrgs(null);
        }
        saveButton.setOnClickListener(this);
        saveAndSendButton.setOnClickListener(this);
        receiverLayout.setOnClickListener(this);
        progressDialog = new LoadingDialog(this);
        // The tasks call apiService from their background work, so it must be set before any save
        // or delete can run.
        apiService = new ProjectRestClient();
    }

    private void fillForm() {
        titleInput.setText(JsonUtils.optNonEmptyString(notice, "name", ""));
        contentInput.setText(JsonUtils.optNonEmptyString(notice, "content", ""));
        String publisher = JsonUtils.optNonEmptyString(notice, "publisher", null);
        // An edit with no stored publisher falls back to the logged-in user's company name; this
        // path does not check for a missing company.
        if (publisher == null) {
            publisher = SessionCache.getInstance().getUserInfo().getCompany().getName();
        }
        publisherInput.setText(publisher);
        // A missing count shows as "0人".
        int receiverCount = JsonUtils.optInt(notice, "receiver_count", 0);
        receiverCountView.setText(receiverCount + "人");
    }

    /**
     * With null, user ids are parsed from the notice, for example "department_7,u1,u2" gives [u1,
     * u2]; otherwise the ids are taken from the picked employees. The receiver count is not
     * updated here, so setSelectedOrgs must run afterwards.
     */
    private void setSelectedUsers(List<Employee> users){
        selectedUserIds.clear();
        if(users == null){
            String strUserIds = JsonUtils.optNonEmptyString(notice, "user_ids", "");
            String[] userIds = strUserIds.split(",");
            for (String s : userIds) {
                if (!s.contains("department_")) {
                    selectedUserIds.add(s);
                }
            }
        }else{
            for (Employee user : users) {
                selectedUserIds.add(user.getId());
            }
        }
    }

    /**
     * Adds the department's own user count and id, then recurses into its children, so choosing a
     * parent also selects every descendant. For example, A with 3 users and a child B with 2 gives
     * userTotal 5 and ids [A, B]. The child list is read without a null check.
     */
    private void collectOrg(OrgInfo org) {
        userTotal += org.getUserList().size();
        selectedOrgIds.add(org.getId());
        List<OrgInfo> children = org.getChildren();
        if (children.size() > 0) {
            for (OrgInfo child : children) {
                collectOrg(child);
            }
        }
    }

    /**
     * With null, department ids are taken from the notice with the prefix stripped, so
     * "department_7" becomes "7". Otherwise userTotal is reset and rebuilt, and the count shown
     * adds the direct users; for example 5 + 2 shows "7人".
     */
    private void setSelectedOrgs(List<OrgInfo> orgs){
        selectedOrgIds.clear();
        if(orgs == null){
            String strUserIds = JsonUtils.optNonEmptyString(notice, "user_ids", "");
            String[] userIds = strUserIds.split(",");
            for (String s : userIds) {
                if (s.contains("department_")) {
                    selectedOrgIds.add(s.replace("department_", ""));
                }
            }
        }else{
            userTotal = 0;
            for (OrgInfo org : orgs) {
                collectOrg(org);
            }
            receiverCountView.setText((userTotal + selectedUserIds.size()) + "人");
        }
    }

    private void deleteNotice() {
        progressDialog.show();
        // Any earlier delete still running is cancelled before the new one starts.
        TaskUtils.cancelTask(deleteTask);
        deleteTask = null;
        deleteTask = new DeleteNoticeTask();
        deleteTask.execute(JsonUtils.optNonEmptyString(notice, "id", ""));
    }

    /**
     * 发布/保存信息
     *
     * @param isPublish 是否为发布（true发表，false保存）
     */
    private void submitNotice(boolean isPublish) {
        String title = titleInput.getText().toString();
        String content = contentInput.getText().toString();
        String publisher = publisherInput.getText().toString();

        // Checks run in order and stop at the first failure: title, content, publisher, then at
        // least one receiver. Only then does the presence of notice choose between update and
        // create.
        if (Strings.isEmpty(title)) {
            DialogUtils.showToast(AddNoticeActivity.this, "公告标题不能为空");
        } else if (Strings.isEmpty(content)) {
            DialogUtils.showToast(AddNoticeActivity.this, "公告内容不能为空");
        } else if (Strings.isEmpty(publisher)) {
            DialogUtils.showToast(AddNoticeActivity.this, "公告发送者不能为空");
        } else if (selectedUserIds.size() == 0 && selectedOrgIds.size() == 0) {
            DialogUtils.showToast(AddNoticeActivity.this, "请选择公告接收者");
        } else if (notice != null) {
            updateNotice(isPublish, title, content, publisher);
        } else {
            createNotice(isPublish, title, content, publisher);
        }
    }

    private void createNotice(boolean publish, String title, String content, String publisher) {
        progressDialog.show();
        TaskUtils.cancelTask(createTask);
        createTask = null;
        createTask = new CreateNoticeTask();
        // The argument order (publish, title, content, publisher) must match the indices read in
        // performCreate.
        createTask.execute(publish, title, content, publisher);
    }

    private void updateNotice(boolean publish, String title, String content, String publisher) {
        progressDialog.show();
        TaskUtils.cancelTask(updateTask);
        updateTask = null;
        updateTask = new UpdateNoticeTask();
        // Same argument order as create; performUpdate reads the values by position.
        updateTask.execute(publish, title, content, publisher);
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();

        // Deletion happens only through the positive button; cancelling just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("系统提示");
        builder.setMessage("删除公告后，所有人均不能查看该公告详情，确认要删除吗？");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteNotice();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker reports a selection with result code 3 and puts a map under "selectedUser"
        // holding "users" and "orgs".
        if (requestCode == 1 && resultCode == 3) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> selectedUsers = (HashMap<String, Object>) data.getSerializableExtra("selectedUser");
            List<Employee> users = (List<Employee>) selectedUsers.get("users");
            List<OrgInfo> orgs = (List<OrgInfo>) selectedUsers.get("orgs");
            // Users must be set before departments, because setSelectedOrgs adds
            // selectedUserIds.size() to the count it displays.
            setSelectedUsers(users);
            setSelectedOrgs(orgs);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            submitNotice(false);
        } else if (v == saveAndSendButton) {
            submitNotice(true);
        } else if (v == receiverLayout) {
            Intent intent = new Intent(AddNoticeActivity.this, OrgManagerActivity.class);
            // The picker opens in multi-user mode and receives the current selections as
            // "checkedOrgs" and "checkedUsers".
            intent.putExtra("status", OrgManagerActivity.Status.Status_MultipleUser);
            intent.putExtra("title", "选择接收人员");
            intent.putExtra("checkedOrgs", (Serializable)Arrays.asList(selectedOrgIds.toArray()));
            intent.putExtra("checkedUsers", (Serializable)Arrays.asList(selectedUserIds.toArray()));

            startActivityForResult(intent, 1);
        }
    }

    /**
     * The publish flag is copied from the first argument and passed on to the API.
     */
    class UpdateNoticeTask extends HttpAsyncTask {
        boolean publish;

        @Override
        protected Object doRequest(Object[] params) throws Exception {
            return performUpdate(params);
        }

        @Override
        protected void onSuccess(Object result) {
            onUpdateSuccess((String) result);
        }

        protected String performUpdate(Object... params) throws Exception {
            this.publish = (Boolean) params[0];
            String title = params[1].toString();
            String content = params[2].toString();
            String publisher = params[3].toString();
            // The id comes from the notice being edited, so this task assumes edit mode.
            String noticeId = JsonUtils.optNonEmptyString(notice, "id", "");
            JSONObject json = new JSONObject();
            json.put("name", title);
            json.put("content", content);
            json.put("publisher", publisher);
            StringBuilder userIdBuilder = new StringBuilder("");
            // Departments are written first, each with a prefix and a trailing comma, then the
            // users joined by commas. For example, orgs [7] and users [u1, u2] give
            // "department_7,u1,u2", while departments with no users leave a trailing comma, as in
            // "department_7,".
            for (String orgId : selectedOrgIds) {
                userIdBuilder.append("department_" + orgId + ",");
            }
            for (int i = 0; i < selectedUserIds.size(); i++) {
                String userId = selectedUserIds.get(i);
                if (i != selectedUserIds.size() - 1) {
                    userIdBuilder.append(userId + ",");
                } else {
                    userIdBuilder.append(userId);
                }
            }
            json.put("user_ids", userIdBuilder.toString());
            return apiService.updateAnnouncement(noticeId, json, publish);
        }

        /**
         * Posts ADD_NOTICE so other screens can refresh, then closes this one.
         */
        protected void onUpdateSuccess(String result) {
            progressDialog.dismiss();
            DialogUtils.showToast(AddNoticeActivity.this, "操作成功");
            Event event = new Event(Event.ADD_NOTICE);
            org.greenrobot.eventbus.EventBus.getDefault().post(event);
            AddNoticeActivity.this.finish();
        }

        @Override
        protected void onError(HttpResponse response, Exception e) {
            progressDialog.dismiss();
            DialogUtils.handleError(AddNoticeActivity.this, e);
        }
    }

    /**
     * Builds the same request body as UpdateNoticeTask, but creates the notice under the logged-in
     * user's company.
     */
    class CreateNoticeTask extends HttpAsyncTask {
        boolean publish;

        @Override
        protected Object doRequest(Object[] params) throws Exception {
            return performCreate(params);
        }

        @Override
        protected void onSuccess(Object result) {
            onCreateSuccess((String) result);
        }

        protected String performCreate(Object... params) throws Exception {
            this.publish = (Boolean) params[0];
            String title = params[1].toString();
            String content = params[2].toString();
            String publisher = params[3].toString();
            JSONObject json = new JSONObject();
            json.put("name", title);
            json.put("content", content);
            json.put("publisher", publisher);
            StringBuilder userIdBuilder = new StringBuilder("");
            for (String orgId : selectedOrgIds) {
                userIdBuilder.append("department_" + orgId + ",");
            }
            for (int i = 0; i < selectedUserIds.size(); i++) {
                String userId = selectedUserIds.get(i);
                if (i != selectedUserIds.size() - 1) {
                    userIdBuilder.append(userId + ",");
                } else {
                    userIdBuilder.append(userId);
                }
            }
            json.put("user_ids", userIdBuilder.toString());
            // The company id comes from the session's login result, not from the form.
            String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();
            return apiService.createAnnouncement(companyId, json, publish);
        }

        protected void onCreateSuccess(String result) {
            progressDialog.dismiss();
            DialogUtils.showToast(AddNoticeActivity.this, "操作成功");
            Event event = new Event(Event.ADD_NOTICE);
            org.greenrobot.eventbus.EventBus.getDefault().post(event);
            AddNoticeActivity.this.finish();
        }

        @Override
        protected void onError(HttpResponse response, Exception e) {
            progressDialog.dismiss();
            DialogUtils.handleError(AddNoticeActivity.this, e);
        }
    }

    /**
     * Deletes the notice by the id passed to execute in deleteNotice.
     */
    class DeleteNoticeTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            String id = params[0].toString();
            return apiService.deleteCompanyPage(id);
        }

        @Override
        protected void onSuccess(String result) {
            progressDialog.dismiss();
            DialogUtils.showToast(AddNoticeActivity.this, "操作成功");
            Event event = new Event(Event.DELETE_NOTICE);
            // The DELETE_NOTICE event carries the deleted notice's id so that listeners can tell
            // which one was removed.
            String id = JsonUtils.optNonEmptyString(notice, "id", "");
            event.setData(id);
            org.greenrobot.eventbus.EventBus.getDefault().post(event);
            AddNoticeActivity.this.finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            progressDialog.dismiss();
            DialogUtils.handleError(AddNoticeActivity.this, e);
        }
    }
}
