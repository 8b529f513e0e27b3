/*
 * Lets the user pick one of the company's roles and returns it to the caller. The roles are
 * fetched by a task run through the loading dialog, using the company id from the cached login
 * result. Each row shows the role's display name. A check icon marks a row whose id or display
 * name equals the incoming "role" extra. Tapping any row returns that RoleInfo under
 * "selectedRole" with RESULT_OK and closes the screen.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.CheckinService;
import com.calbelio.decorationmate.app.restful.model.RoleInfo;
import com.calbelio.decorationmate.app.util.AppCache;

import java.util.List;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class SelectRoleActivity extends ToolBarActivity implements AdapterView.OnItemClickListener {
    @InjectView(R.id.lv_role)
    private ListView roleListView;

    @Inject
    private CheckinService roleApi;

    /**
     * May hold either a role id or a display name; getView accepts a match on either.
     */
    @InjectExtra(value = "role", optional = true)
    private String selectedRoleName;

    private LoadingDialog loadingDialog;

    private RoleAdapter roleAdapter;
    /**
     * Null until the load succeeds; getCount treats null as zero rows, so the list is empty before
     * then.
     */
    private List<RoleInfo> roles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_role);

        showBackButton();
        setTitle("选择职务");

        loadingDialog = new LoadingDialog(this);
        roleAdapter = new RoleAdapter();
        roleListView.setAdapter(roleAdapter);
        roleListView.setOnItemClickListener(this);
        loadRoles();
    }

    private void loadRoles() {
        // Both task callbacks dismiss the loading dialog.
        loadingDialog.executeTask(new RoleLoadTask());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The whole RoleInfo object goes back, not just its name or id.
        intent.putExtra("selectedRole", roles.get(position));
        setResult(RESULT_OK, intent);

        finish();
    }


    class RoleLoadTask extends HttpAsyncTask<Void, Void, List<RoleInfo>> {
        @Override
        protected List<RoleInfo> doRequest(Void... args) throws Exception {
            return roleApi.listRoles(AppCache.getLoginResult().getCompany_id());
        }

        @Override
        protected void onSuccess(List<RoleInfo> roles) {
            loadingDialog.dismiss();
            // Replaces the list reference and refreshes, so the adapter reads the new roles on its
            // next pass.
            SelectRoleActivity.this.roles = roles;
            roleAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onError(HttpResponse<List<RoleInfo>> taskResult, Exception error) {
            loadingDialog.dismiss();
            DialogUtils.handleError(SelectRoleActivity.this, error);
        }
    }

    class RoleAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getRole(position);
        }

        @Override
        public int getCount() {
            return roles == null ? 0 : roles.size();
        }

        public RoleInfo getRole(int position) {
            return roles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            itemView = convertView;
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.listview_role_item, parent, false);
            }

            RoleInfo role = getRole(position);

            TextView tvRole = (TextView) itemView.findViewById(R.id.tv_role_name);
            ImageView ivMale=(ImageView) itemView.findViewById(R.id.iv_male);

            tvRole.setText(role.getDisplayName());

            // The icon is shown or hidden only when a role was passed in; with no role, its
            // visibility is left as it was.
            if (!Strings.isEmpty(selectedRoleName)) {
                if (selectedRoleName.equals(role.getId())
                        || selectedRoleName.equals(role.getDisplayName())) {
                    ivMale.setVisibility(View.VISIBLE) ;
                } else
                    ivMale.setVisibility(View.GONE) ;
            }
            return itemView;
        }
    }

}
