/*
 * Lets the user choose the department whose staff a business record will be assigned to. onCreate
 * parses the businessObject extra, attaches DepartmentAdapter and starts LoadUsersTask to fetch
 * the company's users. On success the users are appended to allUsers. buildDepartments then
 * derives a distinct department list, and attachUsers gives each department its users array and
 * count before the adapter refreshes. Tapping a department passes it and the business record as
 * JSON strings to BusinessAssignUserActivity. This screen stays registered on EventBus from
 * onCreate to onDestroy, and it closes itself when a SUBMIT_BUSINESS_ASSIGN event arrives.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class BusinessAssignDepartActivity extends ToolBarActivity {
    @InjectView(R.id.list_view)
    private ListView listView;

    @InjectExtra(optional=true, value="businessObject")
    private String businessObjectJson;
    /**
     * Parsed form of businessObjectJson. It stays null when the extra does not parse, because
     * onCreate only logs the JSONException.
     */
    private JSONObject businessObject;

    private DepartmentAdapter adapter;
    /**
     * Distinct departments backing DepartmentAdapter, in the order they are first seen among
     * allUsers. Each entry holds department_id and name, and after attachUsers it also holds users
     * and count.
     */
    private List<JSONObject> departments;
    /**
     * User rows from the server, in response order. onSuccess only appends to this list and never
     * clears it.
     */
    private List<JSONObject> allUsers;

    /**
     * Assigned after the adapter is attached. getView cannot run before then, because departments
     * stays empty until LoadUsersTask succeeds.
     */
    private LayoutInflater inflater;

    //////////////////////////////////////////////////////////////////////////
    // Services
    //////////////////////////////////////////////////////////////////////////
    private ProjectApi businessApi;
    private LoadingDialog loadingDialog;
    /**
     * The current load request. loadUsers cancels any earlier one before replacing it.
     */
    private LoadUsersTask loadTask;
    /////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////////
    // Activity methods
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_business_depart_list);

        showBackButton();
        setTitle("选择部门");

        // Both lists must exist before initListView attaches the adapter, since getCount reads
        // departments straight away.
        allUsers = new ArrayList<JSONObject>();
        departments = new ArrayList<JSONObject>();
        adapter = new DepartmentAdapter();

        try{
            businessObject = new JSONObject(businessObjectJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        initListView();

        // Created here for getView to use when inflating rows.
        inflater = LayoutInflater.from(this);
        businessApi = new ProjectRestClient();

        loadingDialog = new LoadingDialog(this);
        loadUsers();

        // Registered so onEvent can close this screen when the user-selection screen posts
        // SUBMIT_BUSINESS_ASSIGN. onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    private void loadUsers(){
        loadingDialog.show();
        // Cancels any earlier load, so only the newest task's result reaches the lists.
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new LoadUsersTask();
        loadTask.execute();
    }

    private void initListView(){
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item carries its attached users array, so the next screen can list users
                // without another request.
                JSONObject department = (JSONObject)adapter.getItem(position);

                Intent intent = new Intent(BusinessAssignDepartActivity.this,
                        BusinessAssignUserActivity.class);
                intent.putExtra("departObject", department.toString());
                intent.putExtra("businessObject", businessObject.toString());
                startActivity(intent);
            }
        });
    }

    @Subscribe
    public void onEvent(Event event) {
        // The user screen posts this event after a successful assignment. Finishing here removes
        // the department list from the back stack as well.
        if (event.getName().equals(Event.SUBMIT_BUSINESS_ASSIGN)) {
            // 指派完成，跳转
            finish();
        }
    }

    /**
     * Linear scan comparing department_id strings, with "" standing in for a missing id. For
     * example, if a department with id "7" is already listed, another with "7" returns true.
     */
    private boolean isDepartmentAdded(JSONObject department){
        boolean added = false;

        String id = JsonUtils.optNonEmptyString(department, "department_id", "");
        for(int i=0; i<departments.size(); i++){
            JSONObject dep = departments.get(i);
            String temp = JsonUtils.optNonEmptyString(dep, "department_id", "");
            if (id.equals(temp)){
                added = true;
                break;
            }
        }

        return added;
    }

    /**
     * Turns each user into a {department_id, name} object and keeps only the first one per id.
     * Example: users A (dept 3), B (dept 5), C (dept 3) yield departments [3, 5], named from A and
     * B. getString throws on a user lacking either field. Because the catch sits outside the loop,
     * the build stops at that user and keeps the departments added so far.
     */
    private void buildDepartments(){
        try {
            for(int i=0; i<allUsers.size(); i++){
                JSONObject user = allUsers.get(i);
                JSONObject department = new JSONObject();
                department.put("department_id", user.getString("department_id"));
                department.put("name", user.getString("department"));

                if (!isDepartmentAdded(department)){
                    departments.add(department);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after buildDepartments. For each department it scans all users with a matching
     * department_id, then writes users and count into the same objects held in departments.
     * Continuing the example, dept 3 gets [A, C] with count 2, and dept 5 gets [B] with count 1.
     */
    private void attachUsers(){
        try {
            for(int i=0; i<departments.size(); i++){
                JSONObject department = departments.get(i);
                JSONArray userArray = new JSONArray();

                String depId = JsonUtils.optNonEmptyString(department, "department_id", "");
                for(int j=0; j<allUsers.size(); j++){
                    JSONObject user = allUsers.get(j);
                    String id = JsonUtils.optNonEmptyString(user, "department_id", "");
                    if (depId.equals(id)){
                        userArray.put(user);
                    }
                }

                department.put("users", userArray);
                department.put("count", userArray.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Async Tasks
    ///////////////////////////////////////////////////////////////////////////////////
    class LoadUsersTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... strings) throws Exception {
            // The company id comes from the login result cached in the session.
            String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();
            // The fixed arguments "1" and "500" are passed exactly as written.
            return businessApi.getCompanyUsers(companyId, "1", "500");
        }

        @Override
        protected void onSuccess(String result) {
            // Dismissed before parsing, so the dialog also closes when the JSON is malformed.
            loadingDialog.dismiss();

            try {
                JSONObject object = new JSONObject(result);
                // getJSONArray throws when the users key is absent. In that case nothing is added
                // and the list stays empty.
                JSONArray userArray = object.getJSONArray("users");
                for(int i=0; i<userArray.length(); i++){
                    JSONObject user = userArray.getJSONObject(i);
                    allUsers.add(user);
                }

                // The order matters, because attachUsers only fills departments that
                // buildDepartments has already created.
                buildDepartments();
                attachUsers();

                adapter.notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            loadingDialog.dismiss();
            // Errors go to DialogUtils after the dialog closes, and the lists are left unchanged.
            DialogUtils.handleError(BusinessAssignDepartActivity.this, e);
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////
    // Destroy
    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDestroy(){
        // Unregisters the subscription made in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // List Adapter
    ///////////////////////////////////////////////////////////////////////////////////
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
            // Rows have no stable id of their own, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject department = (JSONObject)getItem(position);
            // Inflates a row only when there is no recycled view. The holder stored in the tag
            // avoids repeated findViewById lookups.
            if (convertView == null){
                convertView = inflater.inflate(R.layout.businessassign_depart_item, parent, false);
                DepartmentViewHolder holder = new DepartmentViewHolder(convertView);
                convertView.setTag(holder);
            }

            DepartmentViewHolder holder = (DepartmentViewHolder)convertView.getTag();
            holder.nameView.setText(JsonUtils.optNonEmptyString(department, "name", ""));
            // The count was written by attachUsers, and 0 is shown if it is missing. The "人"
            // suffix is appended to the number.
            holder.countView.setText(JsonUtils.optInt(department, "count", 0) + "人");

            return convertView;
        }

        class DepartmentViewHolder {
            TextView nameView;
            TextView countView;

            public DepartmentViewHolder(View view){
                nameView = (TextView)view.findViewById(R.id.txtDepartName);
                countView = (TextView)view.findViewById(R.id.txtCount);
            }
        }
    }
}
