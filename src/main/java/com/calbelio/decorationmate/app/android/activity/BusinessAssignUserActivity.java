/*
 * Lists the users of one department and assigns the business record to the single user tapped.
 * onCreate parses the two JSON extras sent by BusinessAssignDepartActivity, copies the
 * department's users array into users and attaches UserAdapter. A tap marks only that row as
 * checked, remembers it in selectedUser and shows the confirm text in the toolbar. Pressing the
 * confirm text runs AssignUserTask with the business id and the user id. On success the task posts
 * SUBMIT_BUSINESS_ASSIGN on EventBus for the earlier screens and then finishes this one.
 */
package com.calbelio.decorationmate.app.android.activity;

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
import com.calbelio.decorationmate.app.commons.Event;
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
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class BusinessAssignUserActivity extends ToolBarActivity {
    @InjectView(R.id.list_view)
    private ListView listView;

    @InjectExtra(optional=true, value="departObject")
    private String departObjectJson;
    /**
     * Holds the department object built by the previous screen, including its users array.
     */
    private JSONObject departObject;

    @InjectExtra(optional=true, value="businessObject")
    private String businessObjectJson;
    private JSONObject businessObject;

    /**
     * Null until a row is tapped. The confirm text only appears after a tap, which normally sets
     * this first.
     */
    private JSONObject selectedUser;
    private UserAdapter adapter;
    /**
     * Holds the same JSONObject instances as departObject's users array. The checked flag is
     * written straight into them.
     */
    private List<JSONObject> users;

    //////////////////////////////////////////////////////////////////////////////
    // Services
    //////////////////////////////////////////////////////////////////////////////
    private LayoutInflater inflater;
    private LoadingDialog loadingDialog;
    private ProjectApi businessApi;
    private AssignUserTask submitTask;

    //////////////////////////////////////////////////////////////////////////////////////
    // Activity methods
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_business_user_list);
        setTitle("选择人员");
        showBackButton();

        // Created outside the try, so the list and adapter exist even if a parse fails.
        // initListView sits inside the try, though, so a parse failure leaves the list without an
        // adapter.
        users = new ArrayList<JSONObject>();
        adapter = new UserAdapter();

        try {
            businessObject = new JSONObject(businessObjectJson);
            departObject = new JSONObject(departObjectJson);

            // Must be set before the adapter can render rows.
            inflater = LayoutInflater.from(this);

            // Filling users before attaching the adapter means the first layout already has the
            // rows.
            parseUsers();
            initListView();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loadingDialog = new LoadingDialog(this);
        businessApi = new ProjectRestClient();
    }

    /**
     * If the users key is missing, the error is logged and the list stays empty. A bad element
     * stops the copy and keeps the rows added so far.
     */
    private void parseUsers(){
        try {
            JSONArray userArray = departObject.getJSONArray("users");
            for(int i=0; i<userArray.length(); i++){
                JSONObject user = userArray.getJSONObject(i);
                users.add(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initListView(){
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Repeated on every tap, which simply sets the same text again.
                setRightText("确认选择");

                // 更新勾选人员的状态
                try {
                    // Enforces a single selection. Example: tapping position 2 of 4 sets checked
                    // to true on users[2] and false on users 0, 1 and 3, and stores users[2] in
                    // selectedUser.
                    for (int i = 0; i < users.size(); i++) {
                        JSONObject user = users.get(i);
                        if (i == position) {
                            user.put("checked", true);
                            selectedUser = user;
                        } else {
                            user.put("checked", false);
                        }
                    }

                    // Redraws the rows so the check marks follow the new flags.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onRightTextClicked(){
        super.onRightTextClicked();

        // Replaces any earlier submit task with a new one, so a repeated press starts a new
        // request.
        loadingDialog.show();
        TaskUtils.cancelTask(submitTask);
        submitTask = null;
        submitTask = new AssignUserTask();
        submitTask.execute();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Async Tasks
    //////////////////////////////////////////////////////////////////////////////////////////
    class AssignUserTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... strings) throws Exception {
            // Both ids fall back to "" when they are absent.
            String businessId = JsonUtils.optNonEmptyString(businessObject, "id", "");
            String userId = JsonUtils.optNonEmptyString(selectedUser, "id", "");
            return businessApi.bindCompanyUser(businessId, userId);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();

            // Posted before finish so that subscribers still registered,
            // BusinessAssignDepartActivity and BusinessInfoActivity, close as well.
            Event event = new Event(Event.SUBMIT_BUSINESS_ASSIGN);
            EventBus.getDefault().post(event);

            finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            loadingDialog.dismiss();
            // The dialog closes and the error is reported. The selection is kept, so the user can
            // press confirm again.
            DialogUtils.handleError(BusinessAssignUserActivity.this, e);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // List Adapter
    ////////////////////////////////////////////////////////////////////////////////////////////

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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject user = (JSONObject)getItem(position);
            if (convertView == null){
                convertView = inflater.inflate(R.layout.business_user_item, parent, false);
                UserViewHolder holder = new UserViewHolder(convertView);
                convertView.setTag(holder);
            }

            final UserViewHolder holder = (UserViewHolder)convertView.getTag();
            final String name = JsonUtils.optNonEmptyString(user, "name", "");
            holder.nameView.setText(name);

            // Shows the last character of the name as the avatar placeholder. For example, "Amy"
            // shows "y", while a one-character or empty name is shown whole.
            if (name.length() > 1){
                holder.initialView.setText(name.substring(name.length() - 1));
            } else {
                holder.initialView.setText(name);
            }

            final String imageUrl = JsonUtils.optNonEmptyString(user, "head_image", "");
            if (!Strings.isEmpty(imageUrl)) {
                // 加载头像
                int imageSize = DisplayUtils.dpToPx(BusinessAssignUserActivity.this, 35);
                Picasso.with(BusinessAssignUserActivity.this)
                        .load(imageUrl)
                        .resize(imageSize, imageSize)
                        .centerCrop()
                        .error(R.color.user_header_default_background)
                        .into(holder.avatarView, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Clears the placeholder character only once the image has loaded.
                                // On error the default colour stays and the character remains
                                // visible.
                                holder.initialView.setText("");
                            }

                            @Override
                            public void onError() {
                            }
                        });
            } else {
                // Cancels any pending load aimed at this recycled view, so another user's avatar
                // cannot arrive later, and then clears the image.
                Picasso.with(BusinessAssignUserActivity.this).cancelRequest(holder.avatarView);
                holder.avatarView.setImageDrawable(null);
            }

            // The checked flag comes from the tap handler and defaults to false for rows never
            // touched.
            if(JsonUtils.optBoolean(user, "checked", false)){
                holder.checkView.setVisibility(View.VISIBLE);
            } else {
                holder.checkView.setVisibility(View.GONE);
            }

            return convertView;
        }

        class UserViewHolder {
            RoundedImageView avatarView;
            TextView initialView;
            TextView nameView;
            ImageView checkView;

            public UserViewHolder(View view){
                avatarView = (RoundedImageView)view.findViewById(R.id.head_img);
                initialView = (TextView)view.findViewById(R.id.txtHeadText);
                nameView = (TextView)view.findViewById(R.id.txtUserName);
                checkView = (ImageView)view.findViewById(R.id.imgCheck);
            }
        }
    }

}
