/*
 * Loads the users of one role, grouped by department, and lets the user pick one of them as the
 * result. The incoming member JSON gives the role id for the request, plus a role name and type
 * that are copied onto whichever member is picked. After the load, the department list shows each
 * department with its head count. Tapping a department fills the member list from the same loaded
 * arrays and hides the department list. The isSelected flags are written straight into those
 * shared JSON objects. The confirm action returns selectedMember as a JSON string.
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
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class SelectMemberResultActivity extends ToolBarActivity {

    /**
     * Flattened list of every loaded member, each tagged with its department name; here it is only
     * read to decide whether to warn that the role has no members.
     */
    private List<JSONObject> allMembers = new ArrayList<>();
    /**
     * Server response keyed by department name, each value a JSONArray of member objects; the
     * click handler and both adapters look departments up in it by name.
     */
    private JSONObject departmentMembers = new JSONObject();
    /**
     * One {name, isSelected} object per key of departmentMembers, in the order keys() returns
     * them.
     */
    private List<JSONObject> departments = new ArrayList<>();
    private DepartmentAdapter departmentAdapter = new DepartmentAdapter();
    private MemberAdapter memberAdapter = new MemberAdapter();

    @InjectExtra(value = "memberObject", optional = true)
    private String memberObject;

    @InjectView(R.id.depart_listView)
    private ListView departListView;
    @InjectView(R.id.member_listView)
    private ListView memberListView;

    /**
     * Starts as the parsed extra; after a member tap it is the same JSONObject that sits in the
     * loaded arrays, so later puts on it also change the listed data.
     */
    private JSONObject selectedMember;
    /**
     * Role name and type from the incoming extra, defaulting to "" when absent; they are put onto
     * a newly tapped member so the returned JSON still carries them.
     */
    private String roleName;
    private String memberType;
    private LoadingDialog loadingDialog;
    private ProjectApi memberApi;
    private RoleMemberLoadTask roleMemberTask;
    /**
     * Members of the last tapped department; it stays empty until a department is chosen, so the
     * member list starts with no rows.
     */
    private JSONArray currentMembers = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_select_result);


        try {
            // If the extra is missing, selectedMember is empty; if it is not valid JSON, the
            // exception is only logged and selectedMember stays null for the rest of the screen.
            selectedMember = memberObject == null ? new JSONObject() : new JSONObject(memberObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showBackButton();
        setTitle("选择人员");
        roleName = JsonUtils.optNonEmptyString(selectedMember, "role_name", "");
        memberType = JsonUtils.optNonEmptyString(selectedMember, "type", "");

        memberApi = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);
        departListView.setAdapter(departmentAdapter);
        departListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name comes from a key of departmentMembers via buildDepartmentList, so it
                // can be used as a key into that object again.
                String name = JsonUtils.optNonEmptyString(departments.get(position), "name", "");
                try {
                    // getJSONArray hands back the array stored in departmentMembers itself, so the
                    // flags set below stay on the loaded data and MemberAdapter sees them.
                    currentMembers = departmentMembers.getJSONArray(name);
                    // Matching is by name only: if selectedMember is named A and the department
                    // holds A and B, A is flagged true and B false; two members both named A would
                    // both be flagged.
                    for (int i = 0; i < currentMembers.length(); i++) {
                        JSONObject member = currentMembers.getJSONObject(i);
                        String userName = JsonUtils.optNonEmptyString(member, "name", "");
                        if (userName.equals(JsonUtils.optNonEmptyString(selectedMember, "name", ""))) {
                            member.put("isSelected", true);
                        } else {
                            member.put("isSelected", false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                memberAdapter.notifyDataSetChanged();
                // Only one of the two lists is visible at a time; opening a department swaps which
                // one is shown.
                memberListView.setVisibility(View.VISIBLE);
                departListView.setVisibility(View.GONE);
            }
        });
        memberListView.setAdapter(memberAdapter);
        loadRoleMembers();


    }

    /**
     * Cancels any running load before starting a new one, so only one response fills the lists;
     * the role id defaults to "" when the member JSON has none.
     */
    private void loadRoleMembers() {
        loadingDialog.show();
        TaskUtils.cancelTask(roleMemberTask);
        roleMemberTask = null;
        roleMemberTask = new RoleMemberLoadTask();
        roleMemberTask.execute(JsonUtils.optNonEmptyString(selectedMember, "role_id", ""));


    }

    class RoleMemberLoadTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... args) throws Exception {
            // args[0] is the role id passed to execute in loadRoleMembers.
            return memberApi.getProjectUsersByRole(args[0]);

        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();
            try {
                // Expects an object such as {"Design":[m1,m2]}, which adds two entries to
                // allMembers, each with departName "Design"; if parsing fails partway, the members
                // added so far are kept and the error is only logged.
                departmentMembers = new JSONObject(result);
                for (Iterator<String> iterator = departmentMembers.keys(); iterator.hasNext(); ) {
                    String departName = iterator.next();
                    JSONArray jsonArray = departmentMembers.getJSONArray(departName);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // This key is put into the shared member objects, so it also appears in
                        // the JSON returned for a picked member.
                        jsonObject.put("departName", departName);
                        allMembers.add(jsonObject);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The warning also shows when parsing failed before any member was added; the
            // department list is built either way.
            if (allMembers.size() == 0) {
                DialogUtils.showToast(SelectMemberResultActivity.this, "当前职务下人员列表为空");
            }
            buildDepartmentList();
        }


        @Override
        protected void onError(HttpResponse<String> taskResult, Exception error) {
            loadingDialog.dismiss();
            DialogUtils.handleError(SelectMemberResultActivity.this, error);
        }

    }

    /**
     * Adds one row per department key to the existing list without clearing it first, then
     * refreshes the adapter.
     */
    private void buildDepartmentList() {
        try {
            for (Iterator<String> iterator = departmentMembers.keys(); iterator.hasNext(); ) {
                String departName = iterator.next();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", departName);
                jsonObject.put("isSelected", false);
                departments.add(jsonObject);
            }
            departmentAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onBackClicked() {
        finish();
    }

    @Override
    protected void onRightTextClicked() {
        // When no member has been tapped, the incoming object goes back unchanged.
        super.onRightTextClicked();
        Intent intent = new Intent();
        intent.putExtra("resultText", selectedMember.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    class DepartmentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return departments.size();
        }

        @Override
        public Object getItem(int position) {
            return departments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject department = (JSONObject) getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectMemberResultActivity.this).inflate(R.layout.listview_select_department_item, parent, false);
            }

            TextView txtDepartmentName = (TextView) convertView.findViewById(R.id.txtDepartmentName);
            txtDepartmentName.setText(JsonUtils.optNonEmptyString(department, "name", ""));

            View viewLine = convertView.findViewById(R.id.line);

            // Hides the divider under the last row only.
            if (position == departments.size() - 1) {
                viewLine.setVisibility(View.INVISIBLE);
            } else {
                viewLine.setVisibility(View.VISIBLE);
            }
            try {
                // The department name is read back from the row's TextView and used as the key, so
                // the count is that array's length: a department with three members shows 3.
                JSONArray departArray = departmentMembers.getJSONArray(txtDepartmentName.getText().toString());
                TextView txtMemberCount = (TextView) convertView.findViewById(R.id.txtMemberCount);
                txtMemberCount.setText(departArray.length() + "人");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Reads currentMembers on every call, so reassigning it in the department click and then
     * notifying is enough to show another department.
     */
    class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return currentMembers.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject member = null;
            try {
                member = currentMembers.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return member;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {


            final JSONObject member = (JSONObject) getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectMemberResultActivity.this).inflate(R.layout.listview_select_companyuser_item, parent, false);
            }
            TextView txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
            final ImageView imgCheck = (ImageView) convertView.findViewById(R.id.imgCheck);
            txtUserName.setText(JsonUtils.optNonEmptyString(member, "name", ""));
            // The flag is set by the department click or a member tap; a member without it shows
            // no check mark.
            boolean isSelected = JsonUtils.optBoolean(member, "isSelected", false);


            if (isSelected) {//选择
                imgCheck.setVisibility(View.VISIBLE);
            } else {
                imgCheck.setVisibility(View.GONE);
            }


            View viewLine = convertView.findViewById(R.id.line);

            if (position == currentMembers.length() - 1) {
                viewLine.setVisibility(View.INVISIBLE);
            } else {
                viewLine.setVisibility(View.VISIBLE);
            }

            // The listener is attached again on each getView, so a recycled row always captures
            // its current position and member.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Clears every flag in the shown department, then sets the tapped one, so
                        // at most one member there is checked; other departments get their flags
                        // recomputed by name when they are opened.
                        for (int i = 0; i < currentMembers.length(); i++) {
                            currentMembers.getJSONObject(i).put("isSelected", false);
                        }
                        member.put("isSelected", true);
                        // selectedMember now refers to the listed object itself, so role_name and
                        // type are written into the loaded data as well.
                        selectedMember = currentMembers.getJSONObject(position);
                        selectedMember.put("role_name", roleName);
                        selectedMember.put("type", memberType);
                        // The confirm text appears only after a member has been tapped.
                        setRightText("确认选择");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    memberAdapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }


}
