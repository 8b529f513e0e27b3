/*
 * Lists a project's members, fetched from the server, and acts as the hub for the actions on them.
 * LoadMembersTask fills the shared members array that the adapter reads, and it counts
 * "other_customer" entries for the owner screen. After each load, the group-chat button appears if
 * the logged-in user is in the list. That button opens the project's existing group, or creates
 * one through GroupChatTask when at least three members have user ids. Tapping a row opens either
 * the owner screen or the member selector. Tapping a phone number offers to call it, save it as a
 * contact, or look up the person's details. A REFRESH_PROJECT_MEMBERS event reloads the list.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.UserService;

import io.rong.imkit.RongIM;

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProjectMemberActivity extends ToolBarActivity implements AdapterView.OnItemClickListener {

    @InjectView(R.id.list_view)
    private ListView listView;

    /**
     * The adapter reads the members field on every call. Replacing the array and then calling
     * notifyDataSetChanged is therefore enough to refresh the list.
     */
    private MemberAdapter memberAdapter = new MemberAdapter();
    private JSONArray members = new JSONArray();
    @InjectExtra(optional = true, value = "projectId")
    private String projectId;
    @InjectExtra(optional = true, value = "projectObject")
    private String projectObject;

    /**
     * Despite its name, this holds the project JSON parsed from the projectObject extra. It
     * supplies and stores "group_id".
     */
    private JSONObject memberJson;
    /**
     * Recomputed on each load, then passed to ProjectMasterActivity, which shows its add entry
     * only while this is below 2.
     */
    private int otherMemberCount = 0;
    @InjectExtra(optional = true, value = "displayCategory")
    private String displayCategory;

    private LoadingDialog progressDialog;
    private ProjectApi projectService;
    private GroupChatTask groupChatTask;
    private LoadMembersTask loadMembersTask;

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_project_member);

        this.showBackButton();
        this.setTitle("项目人员");

        listView.setAdapter(memberAdapter);
        listView.setOnItemClickListener(this);
        projectService = new ProjectRestClient();
        progressDialog = new LoadingDialog(this);

        try {
            memberJson = new JSONObject(projectObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loadMembers();
        // A null category becomes an empty string before any row can be tapped, so the extras
        // passed on are never null.
        if (displayCategory == null) {
            displayCategory = "";
        }

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();

        try {
            // When a group id is stored, the chat opens directly and no member count or server
            // call is needed.
            String groupId = JsonUtils.optNonEmptyString(memberJson, "group_id", null);
            if (!Strings.isEmpty(groupId)) {
                RongIM.getInstance().startGroupChat(this, groupId, "项目群聊");
            } else {
                // Only members with a non-empty "user_id" count toward the minimum. For example,
                // four rows of which two have user ids give a total of 2, so the toast is shown
                // and no group is created.
                int total = 0;
                for (int i = 0; i < members.length(); i++) {
                    JSONObject member = members.getJSONObject(i);
                    if (JsonUtils.optNonEmptyString(member, "user_id", null) != null) {
                        total++;
                    }
                }
                if (total < 3) {
                    DialogUtils.showToast(this, "群聊必须要人数达到3人或3人以上");
                } else {
                    createGroupChat();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void createGroupChat() {
        progressDialog.show();
        // Any pending group creation is cancelled before a new one starts, so repeated taps do not
        // overlap.
        TaskUtils.cancelTask(groupChatTask);
        groupChatTask = null;
        groupChatTask = new GroupChatTask();
        groupChatTask.execute();
    }

    private void loadMembers() {
        progressDialog.show();
        TaskUtils.cancelTask(loadMembersTask);
        loadMembersTask = null;
        loadMembersTask = new LoadMembersTask();
        loadMembersTask.execute(projectId);
    }

    /**
     * Fetches the member list for the projectId field. The execute argument is not read.
     */
    class LoadMembersTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            return projectService.getProjectUsers(projectId);
        }

        @Override
        protected void onSuccess(String response) {
            progressDialog.dismiss();

            // The count is reset before the loop, so a reload does not add to the previous total.
            otherMemberCount = 0;
            JSONObject result = null;
            try {
                result = new JSONObject(response);
                // A response without a "users" array throws here. The old list then stays on
                // screen, and the right text is decided from that old list.
                members = result.getJSONArray("users");

                for (int i = 0; i < members.length(); i++) {
                    JSONObject memberObject = members.getJSONObject(i);
                    String memberType = JsonUtils.optNonEmptyString(memberObject, "type", "");
                    if (memberType.equals("other_customer")) {
                        otherMemberCount++;
                    }
                }

                memberAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only members of the project get the group chat button
            if (isCurrentUserMember()) {
                setRightText("群聊");
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception exception) {
            progressDialog.dismiss();
            DialogUtils.handleError(ProjectMemberActivity.this, exception);
        }
    }

    /**
     * Asks the server to create the project's group. The response's "id" becomes the chat target.
     */
    class GroupChatTask extends HttpAsyncTask<String, String, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            return projectService.createProjectGroup(projectId);
        }

        @Override
        protected void onSuccess(String response) {
            try {
                JSONObject result = new JSONObject(response);
                final String groupId = result.getString("id");

                // Kept on the project, so a second tap opens this group instead of creating another.
                memberJson.put("group_id", groupId);

                UserService userService = new UserService();
                // Groups and employees are reloaded before chat opens; the loading dialog stays
                // until this succeeds or fails.
                userService.loadGroupsAndEmployees(new UserService.ResultCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(Object object) {
                        progressDialog.dismiss();
                        RongIM.getInstance().startGroupChat(ProjectMemberActivity.this, groupId, "项目群聊");
                    }

                    @Override
                    public void onError(Exception exception) {
                        progressDialog.dismiss();
                        DialogUtils.handleError(ProjectMemberActivity.this, exception);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Posted whether or not parsing succeeded, so the project list can show the new group
            // state.
            Event listEvent = new Event(Event.REFRESH_PROJECT_LIST);
            EventBus.getDefault().post(listEvent);
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception exception) {
            progressDialog.dismiss();
            DialogUtils.handleError(ProjectMemberActivity.this, exception);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject memberJson = members.getJSONObject(position);
            String type = JsonUtils.optNonEmptyString(memberJson, "type", "");
            // Owners and other owner-side members open the owner screen. Every other type,
            // including one that is missing, opens the member selector.
            if (type.equals("customer") || type.equals("other_customer")) {
                openMasterPage(memberJson);
            } else {
                openMemberSelector(memberJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return members.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null if the row cannot be read as an object. getView then passes that null
            // on to the JSON helpers.
            try {
                return members.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject memberObject = (JSONObject) getItem(position);
            View view = convertView;
            // A recycled row view is reused and only its texts and listener are reset. A new one
            // is inflated only when none is given.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(ProjectMemberActivity.this);
                view = inflater.inflate(R.layout.project_member_item, parent, false);
            }

            TextView memberTypeText = (TextView) view.findViewById(R.id.txtMemberType);
            TextView memberNameText = (TextView) view.findViewById(R.id.txtMemberName);
            TextView memberPhoneText = (TextView) view.findViewById(R.id.txtMemberPhone);
            memberPhoneText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
            memberPhoneText.getPaint().setAntiAlias(true);// 抗锯齿

            String roleLabel = getRoleLabel(memberObject);
            String memberName = JsonUtils.optNonEmptyString(memberObject, "name", "");
            String memberPhone = JsonUtils.optNonEmptyString(memberObject, "mobile_number", "");

            memberTypeText.setText(roleLabel);
            memberNameText.setText(memberName);
            memberPhoneText.setText(memberPhone);

            final String mobileNumber = JsonUtils.optNonEmptyString(memberObject, "mobile_number", "");
            final String memberName_ = JsonUtils.optNonEmptyString(memberObject, "name", "");
            // A listener is attached only when a number exists. Row 0 of the menu calls it, row 1
            // saves it as a contact, and row 2 looks up details.
            if (!mobileNumber.equals("")) {
                memberPhoneText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mobileNumber.equals("")) {
                            String[] arrayOfCmd = {
                                    "拨打" + memberName_ + "的电话", "保存到电话薄", "查看详情"
                            };
                            AlertDialog dialog = new AlertDialog.Builder(ProjectMemberActivity.this).setItems(arrayOfCmd, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    if (which == 0) {
                                        Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + mobileNumber));
                                        // The call starts only if CALL_PHONE has been granted,
                                        // since a result of 0 means granted. Otherwise only a
                                        // toast appears, and no permission is requested here.
                                        if (ActivityCompat.checkSelfPermission(ProjectMemberActivity.this, "android.permission.CALL_PHONE") != 0) {
                                            DialogUtils.showToast(ProjectMemberActivity.this, "授权失败");
                                        } else {
                                            startActivity(intent);
                                        }
                                    } else if (which == 1) {
                                        Intent intent = new Intent("android.intent.action.INSERT");
                                        intent.setType("vnd.android.cursor.dir/person");
                                        intent.setType("vnd.android.cursor.dir/contact");
                                        intent.setType("vnd.android.cursor.dir/raw_contact");

                                        intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, memberName_);
                                        intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE_TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                                        intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, mobileNumber);

                                        ProjectMemberActivity.this.startActivity(intent);
                                    } else if (which == 2) {
                                        // The lookup prefers the member's "id" and falls back to
                                        // the phone number only when the id is empty. Exactly one
                                        // of the two arguments is non-null.
                                        final String userId = JsonUtils.optNonEmptyString(memberObject, "id", "");
                                        if (!Strings.isEmpty(userId)) {
                                            fetchMemberDetail(null, userId);
                                        } else {
                                            fetchMemberDetail(mobileNumber, null);
                                        }
                                    }
                                }
                            }).setCancelable(true).setNegativeButton("取消", null).create();
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                        }
                    }
                });
            }
            return view;
        }
    }

    private void openMasterPage(JSONObject memberObject) {
        Intent intent = new Intent(ProjectMemberActivity.this, ProjectMasterActivity.class);
        intent.putExtra("memberObject", memberObject.toString());
        intent.putExtra("otherMemberCount", otherMemberCount);
        intent.putExtra("projectId", projectId);
        intent.putExtra("displayCategory", displayCategory);
        startActivity(intent);
    }

    /**
     * Passes both the member and the whole project JSON on, so that the selector can work without
     * fetching the project again.
     */
    private void openMemberSelector(JSONObject memberObject) {
        Intent intent = new Intent(ProjectMemberActivity.this, MemberSelectorActivity.class);
        intent.putExtra("memberObject", memberObject.toString());
        intent.putExtra("projectId", projectId);
        intent.putExtra("projectObject", projectObject);
        intent.putExtra("displayCategory", displayCategory);
        startActivity(intent);
    }

    /**
     * Compares the logged-in user's cuser_id with each member's "id" and stops at the first match.
     * A null login id, or rows that cannot be read, give false.
     */
    private boolean isCurrentUserMember() {
        String loginedUserId = AppCache.getLoginResult().getCuser_id();
        boolean isMember = false;
        if (loginedUserId != null) {
            for (int i = 0; i < members.length(); i++) {
                try {
                    JSONObject member = members.getJSONObject(i);
                    String userId = JsonUtils.optNonEmptyString(member, "id", "");
                    if (loginedUserId.equals(userId)) {
                        isMember = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return isMember;
    }

    @Override
    protected void onDestroy() {
        // Both tasks are cancelled before the activity goes away, so that their callbacks do not
        // touch a finished screen.
        TaskUtils.cancelTask(loadMembersTask);
        loadMembersTask = null;
        TaskUtils.cancelTask(groupChatTask);
        groupChatTask = null;
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Event event) {
        if (event.getName().equals(Event.REFRESH_PROJECT_MEMBERS)) {
            loadMembers();
        }
    }

    /**
     * Owners get a fixed label. Everyone else shows the server's "role_name", which may be empty.
     */
    private String getRoleLabel(JSONObject memberObject) {
        String memberType = JsonUtils.optNonEmptyString(memberObject, "type", "");
        if (memberType.equals("customer")) {
            return "业主";
        }

        String roleName = JsonUtils.optNonEmptyString(memberObject, "role_name", "");
        return roleName;
    }

    /**
     * Loads one person's profile through UserService.resetPassword, using either the mobile number
     * or the user id. The loading dialog opens in onStart and closes in either result callback.
     */
    private void fetchMemberDetail(String mobileNumber, String userId) {
        UserService userService = new UserService();

        userService.resetPassword(mobileNumber, userId, new UserService.ResultCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onSuccess(Object result) {
                progressDialog.dismiss();
                try {
                    JSONObject result_ = new JSONObject(result.toString());
                    Employee userLogin = new Employee();
                    // A "disabled" person gets only a toast. Otherwise a non-null "company" object
                    // marks an employee and opens ContactInfoActivity with company fields. Without
                    // a company, the person is treated as an owner and opens CustomerInfoActivity,
                    // with the nickname prefixed by the owner label.
                    boolean isDismissed = JsonUtils.optBoolean(result_, "disabled", false);
                    if (isDismissed) {
                        DialogUtils.displayToast(ProjectMemberActivity.this, "当前人员已离职，无法查看详细信息", true);
                    } else if (result_.has("company") && !result_.isNull("company")) {
                        JSONObject company = result_.getJSONObject("company");
                        userLogin.setName(JsonUtils.optNonEmptyString(company, "name", ""));
                        userLogin.setHeadImage(JsonUtils.optNonEmptyString(result_, "head_image", ""));
                        userLogin.setManager_mode(JsonUtils.optInt(company, "manager_mode", 0));
                        userLogin.setMobileNumber(JsonUtils.optNonEmptyString(result_, "mobile_number", ""));
                        userLogin.setIntro(JsonUtils.optNonEmptyString(result_, "intro", ""));
                        userLogin.setRole(JsonUtils.optNonEmptyString(company, "role", ""));
                        userLogin.setDepartment(JsonUtils.optNonEmptyString(company, "department", ""));
                        userLogin.setUniqId(JsonUtils.optNonEmptyString(result_, "uniq_id", ""));

                        Intent intent = new Intent(ProjectMemberActivity.this, ContactInfoActivity.class);
                        intent.putExtra("user", userLogin);
                        startActivity(intent);
                    } else {
                        userLogin.setName("业主" + JsonUtils.optNonEmptyString(result_, "nickname", ""));
                        userLogin.setHeadImage(JsonUtils.optNonEmptyString(result_, "head_image", ""));
                        userLogin.setMobileNumber(JsonUtils.optNonEmptyString(result_, "mobile_number", ""));
                        userLogin.setIntro(JsonUtils.optNonEmptyString(result_, "intro", ""));
                        userLogin.setUniqId(JsonUtils.optNonEmptyString(result_, "uniq_id", ""));

                        Intent intent = new Intent(ProjectMemberActivity.this, CustomerInfoActivity.class);
                        intent.putExtra("user", userLogin);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception exception) {
                progressDialog.dismiss();
                DialogUtils.handleError(ProjectMemberActivity.this, exception);
            }
        });
    }
}
