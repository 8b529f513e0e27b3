/*
 * Lists the roles of the company passed in as a JSON string and returns the tapped one to the
 * caller. Each item of the roles array is itself a JSON array, with the name at index 0 and the id
 * at index 1. loadRoles copies these arrays into the list that RoleAdapter draws. A tap sets
 * RESULT_OK with roleId and roleName extras and finishes. The row whose id equals the optional
 * selectRoleId extra shows a check icon.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * 加入企业职务选择页面
 *
 */
public class JoinCompanyRoleActivity extends ToolBarActivity{
    @InjectExtra("companyObject")
    private String companyObject;
    private JSONObject rolesJson;
    /**
     * Null when no role was chosen before, and then no row is checked.
     */
    @InjectExtra(value = "selectRoleId", optional = true)
    private String selectedRoleId;
    @InjectView(R.id.list_view)
    private ListView listView;
    private LayoutInflater inflater;
    /**
     * The adapter and the click listener share this list, so list positions are the same as row
     * positions.
     */
    private List<JSONArray> roles = new ArrayList<>();
    private RoleAdapter adapter = new RoleAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_role_list);
        setTitle("选择职务");
        showBackButton();

        inflater = LayoutInflater.from(this);

        // The adapter is attached before the data loads, and loadRoles then calls
        // notifyDataSetChanged to draw the rows.
        setupList();

        // If the JSON cannot be parsed, the list stays empty.
        try {
            rolesJson = new JSONObject(companyObject);
            loadRoles();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupList() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, an entry ["Manager","7"] returns roleId "7" and roleName "Manager"
                // to JoinCompanyActivity.
                JSONArray entry = roles.get(position);

                try {
                    String name = entry.getString(0);
                    String roleId = entry.getString(1);

                    Intent intent2 = new Intent();
                    intent2.putExtra("roleId", roleId);
                    intent2.putExtra("roleName", name);
                    setResult(RESULT_OK, intent2);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void loadRoles() {
        try {
            // A missing roles key throws and leaves the list empty. A malformed item jumps to the
            // catch, so items added before it stay in the list but notifyDataSetChanged is
            // skipped.
            JSONArray rolesArr = rolesJson.getJSONArray("roles");

            for (int i = 0; i < rolesArr.length(); i++) {
                JSONArray entry = rolesArr.getJSONArray(i);
                roles.add(entry);
            }
            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class RoleAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return roles.size();
        }

        @Override
        public Object getItem(int position) {
            return roles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONArray entry = roles.get(position);
            String name = null;
            String id = null;

            try {
                name = entry.getString(0);
                id = entry.getString(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A row is inflated only when no recycled view is passed in; the holder kept in the
            // tag avoids repeating findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.role_list_item, parent, false);
                convertView.setTag(new RoleViewHolder(convertView));
            }

            RoleViewHolder viewHolder = (RoleViewHolder) convertView.getTag();
            // Visibility is set in both branches because a recycled view keeps the state of the
            // row it showed before.
            if (id.equals(selectedRoleId)) {
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkIcon.setVisibility(View.GONE);
            }
            viewHolder.nameText.setText(name);
            return convertView;
        }

        class RoleViewHolder {
            TextView nameText;
            ImageView checkIcon;

            public RoleViewHolder(View view) {
                nameText = view.findViewById(R.id.txtRoleName);
                checkIcon = view.findViewById(R.id.imgCheck);
            }
        }

    }

}
