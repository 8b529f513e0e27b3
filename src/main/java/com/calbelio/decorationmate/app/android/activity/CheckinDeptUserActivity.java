/*
 * Lists the staff of one department and opens a per-person statistics screen for the tapped
 * member. The department comes in as a JSON string extra; its name becomes the title and its id
 * drives one LoadUsersTask call made from onCreate. Parsed users are appended to the users list,
 * which both UserAdapter and the item click listener read directly, so list positions and indexes
 * into users always match. currentDate is forwarded to the statistics screen unchanged.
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
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class CheckinDeptUserActivity extends ToolBarActivity {

    /**
     * Parsed into deptObject in onCreate; a parse failure is only logged, and deptObject then
     * stays null.
     */
    @InjectExtra(optional = true, value = "dept")
    private String deptJson;
    @InjectExtra(optional = true, value = "currentDate")
    private Date currentDate;
    @InjectView(R.id.list_view)
    private ListView userListView;

    private ProjectApi apiService;
    private LoadingDialog loadingDialog;
    /**
     * Shared list: LoadUsersTask appends to it, UserAdapter reads from it and the click listener
     * indexes it by position.
     */
    private List<JSONObject> users = new ArrayList<JSONObject>();
    private LoadUsersTask userTask;
    /**
     * Built at field initialisation over the shared users list, so the list view shows empty rows
     * until the load finishes.
     */
    private UserAdapter adapter = new UserAdapter();
    private LayoutInflater inflater;
    private JSONObject deptObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin_dept_user_list);
        showBackButton();
        try {
            deptObject = new JSONObject(deptJson);
            setTitle(JsonUtils.optNonEmptyString(deptObject, "name", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiService = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);
        inflater = LayoutInflater.from(this);
        setupList();
        loadUsers();
    }

    private void setupList() {
        userListView.setAdapter(adapter);
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is backed by this same list, so the clicked position indexes
                // straight into it.
                JSONObject user = users.get(position);
                Intent intent = new Intent(CheckinDeptUserActivity.this,CheckinStatisticsOfPersonActivity.class);
                intent.putExtra("currentDate",currentDate);
                // The user's id goes as company_user_id and the whole user object as a JSON
                // string.
                intent.putExtra("company_user_id",JsonUtils.optNonEmptyString(user,"id",""));
                intent.putExtra("userObject",user.toString());
                startActivity(intent);
            }
        });
    }

    private void loadUsers() {
        String deptId = JsonUtils.optNonEmptyString(deptObject, "id", "");
        loadingDialog.show();
        TaskUtils.cancelTask(userTask);
        userTask = null;
        userTask = new LoadUsersTask();
        // Passes the department id followed by fixed arguments, which doRequest forwards
        // positionally to getDepartmentStaff.
        userTask.execute(deptId, "1", "1000", "all", "enabled");
    }

    class LoadUsersTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            return apiService.getDepartmentStaff(params[0], params[1], params[2], params[3], params[4]);
        }

        @Override
        protected void onSuccess(String response) {
            loadingDialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // getJSONArray throws when "users" is missing, which is only logged and leaves the
                // list empty.
                JSONArray json = jsonObject.getJSONArray("users");
                for (int i = 0; i < json.length(); i++) {
                    JSONObject employee = json.getJSONObject(i);
                    users.add(employee);
                }
                // Tells the list view to re-read the now larger users list.
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> result, Exception ex) {
            loadingDialog.dismiss();
            DialogUtils.handleError(CheckinDeptUserActivity.this, ex);
        }
    }


    class UserAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row id is just the position, since users carry no numeric id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject user = (JSONObject) getItem(position);
            final ViewHolder holder;
            // Inflates only when no recycled row is offered; the ViewHolder is kept in the row's
            // tag so later calls skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_user_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String name = JsonUtils.optNonEmptyString(user, "name", "").trim();
            holder.nameView.setText(name);
            // The initial is the last character of the trimmed name, e.g. "abc" shows "c"; a name
            // of one character or empty is shown as is.
            if (name.length() > 1) {
                holder.initialView.setText(name.substring(name.length() - 1));
            }else{
                holder.initialView.setText(name);
            }

            String avatar = JsonUtils.optNonEmptyString(user, "head_image", "");
            // Loads are resized to a 40 dp square.
            int size = DisplayUtils.dpToPx(CheckinDeptUserActivity.this, 40);
            // With no avatar URL, any pending load for a recycled row is cancelled and the image is
            // cleared, so the initial shows on its colour background.
            if (!Strings.isEmpty(avatar)) {
                Picasso.with(CheckinDeptUserActivity.this).load(avatar)
                        .resize(size, size)
                        .error(R.color.user_header_default_background)
                        .into(holder.avatarView, new Callback() {
                            @Override
                            public void onSuccess() {
                                // A loaded photo clears the initial so only the image shows; on
                                // error the default background colour is drawn and the initial
                                // stays.
                                holder.initialView.setText("");
                            }

                            @Override
                            public void onError() {

                            }
                        });
            } else {
                Picasso.with(CheckinDeptUserActivity.this).cancelRequest(holder.avatarView);
                holder.avatarView.setImageDrawable(null);
            }

            return convertView;
        }

        class ViewHolder {
            RoundedImageView avatarView;
            TextView nameView;
            TextView initialView;

            public ViewHolder(View item) {
                this.avatarView = (RoundedImageView)item.findViewById(R.id.head_img);
                this.initialView = (TextView)item.findViewById(R.id.txtHeadText);
                this.nameView = (TextView)item.findViewById(R.id.txtUserName);
            }
        }
    }
}
