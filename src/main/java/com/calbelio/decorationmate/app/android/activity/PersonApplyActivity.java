/*
 * Shows the company's pending applicants and opens the detail screen for a tapped one. loadUsers
 * runs UserLoadTask with the company id from the session; onSuccess replaces the users list with
 * the response's users array and refreshes UserAdapter. The empty-state view follows the list
 * size. When the detail screen posts SUBMIT_PERSON_APPROVAL_SUCCESS, the list is fetched again.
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

import roboguice.inject.InjectView;

/**
 * 人员审批列表
 */
public class PersonApplyActivity extends ToolBarActivity
{
    @InjectView(R.id.list_view)
    private ListView listView;
    @InjectView(R.id.txtNoneResult)
    private TextView emptyView;

    private ProjectApi userApi;
    private UserLoadTask loadTask;
    private LoadingDialog loadingDialog;
    private LayoutInflater inflater;

    /**
     * Rows backing the adapter; each is handed to the detail screen as JSON text.
     */
    private List<JSONObject> users = new ArrayList<>();
    private UserAdapter adapter = new UserAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personapproval_list);
        showBackButton();
        setTitle("人员审批");

        userApi = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);
        inflater = LayoutInflater.from(this);

        initList();
        loadUsers();
        // Registered so the SUBMIT_PERSON_APPROVAL_SUCCESS event posted by the detail page
        // triggers a reload; unregistered in finish() or onDestroy().
        EventBus.getDefault().register(this);
    }

    private void initList()
    {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The position indexes users directly, matching getItem in UserAdapter.
                JSONObject object = users.get(i);
                Intent intent = new Intent(PersonApplyActivity.this , PersonApprovalInfoActivity.class);
                // The whole row travels as a string, and the detail screen parses it back into
                // JSON.
                intent.putExtra("object" , object.toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Shows the dialog and cancels any earlier load before starting a new one, so only the latest
     * response fills the list.
     */
    private void loadUsers()
    {
        loadingDialog.show();
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new UserLoadTask();
        String company_id = SessionCache.getInstance().getLoginResult().getCompany_id();
        
        // Four string arguments, passed in this order to listUsers by doRequest.
        loadTask.execute(company_id , "auditing" , "1" , "1000");
    }

    @Subscribe
    public void onEvent(Event event)
    {
        // Every other event name is ignored.
        if(event.getName().equals(Event.SUBMIT_PERSON_APPROVAL_SUCCESS))
        {
            loadUsers();
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // Unregisters on finish; onDestroy checks isRegistered first, so it does not unregister a
        // second time.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy()
    {
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    class UserAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return users.size();
        }

        @Override
        public Object getItem(int i)
        {
            return users.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup viewGroup)
        {
            JSONObject object = users.get(index);
            // A row layout is inflated only when no recycled view is offered, and its holder rides
            // in the tag so the lookups are not repeated.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.person_approval_item, viewGroup, false);
                convertView.setTag(new UserViewHolder(convertView));
            }
            
            UserViewHolder holder = (UserViewHolder)convertView.getTag();
            holder.nameView.setText(JsonUtils.optNonEmptyString(object, "name", ""));
            holder.timeView.setText(JsonUtils.getFormattedDate(object, "created_at", "", "yyyy-MM-dd HH:mm:ss"));
            // Missing department or role fields become empty strings inside the quotes, so the
            // sentence is still shown.
            String des = "申请加入“" + JsonUtils.optNonEmptyString(object, "department", "") + "”，" +
                    "职务为“" + JsonUtils.optNonEmptyString(object, "role", "") + "”";
            holder.descView.setText(des);

            return convertView;
        }

        class UserViewHolder
        {
            TextView nameView , timeView , descView;
            public UserViewHolder(View convertView)
            {
                this.nameView = (TextView)convertView.findViewById(R.id.txtUserName);
                this.timeView = (TextView)convertView.findViewById(R.id.txtDateTime);
                this.descView = (TextView)convertView.findViewById(R.id.txtDesc);
            }
        }
    }

    class UserLoadTask extends HttpAsyncTask<String, Integer, String>
    {
        @Override
        protected String doRequest(String... params) throws Exception
        {
            return userApi.listUsers(params[0] , params[1] , params[2] , params[3]);
        }

        @Override
        protected void onSuccess(String s)
        {
            loadingDialog.dismiss();
            // Cleared before parsing so a reload replaces the rows rather than appending; on a
            // JSON error, rows parsed before the failure remain.
            users.clear();
            try
            {
                JSONObject object = new JSONObject(s);
                // This local name hides the field, hence the qualified
                // PersonApplyActivity.this.users below.
                JSONArray users = object.getJSONArray("users");
                for(int i = 0 ; i < users.length() ; i++)
                {
                    JSONObject o = users.getJSONObject(i);
                    PersonApplyActivity.this.users.add(o);
                }

                adapter.notifyDataSetChanged();
                // The empty-state text is shown only when the list holds no applicants.
                if(PersonApplyActivity.this.users.size() == 0)
                    emptyView.setVisibility(View.VISIBLE);
                else
                    emptyView.setVisibility(View.GONE);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // Even on a parse error the adapter is refreshed and the empty view is matched to
                // what was parsed.
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(PersonApplyActivity.this.users.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e)
        {
            // On a failed request users is not cleared, so the previous rows stay on screen.
            loadingDialog.dismiss();
            DialogUtils.handleError(PersonApplyActivity.this , e);
        }
    }
}
