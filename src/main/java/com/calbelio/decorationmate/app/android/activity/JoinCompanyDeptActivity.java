/*
 * Lists the departments of the company passed in as a JSON string and returns the tapped one to
 * the caller. Each item of the departments array is itself a JSON array, with the name at index 0
 * and the id at index 1. loadDepartments copies these arrays into the list that DeptAdapter draws.
 * A tap sets RESULT_OK with deptId and deptName extras and finishes. The row whose id equals the
 * optional selectDeptId extra shows a check icon.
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
 * 加入企业部门选择页面
 *
 */
public class JoinCompanyDeptActivity extends ToolBarActivity {
    @InjectExtra("companyObject")
    private String companyObject;
    private JSONObject departmentsJson;
    /**
     * Null when no department was chosen before, and then no row is checked.
     */
    @InjectExtra(value = "selectDeptId", optional = true)
    private String selectedDeptId;
    @InjectView(R.id.list_view)
    private ListView listView;
    private LayoutInflater inflater;
    /**
     * The adapter and the click listener share this list, so list positions are the same as row
     * positions.
     */
    private List<JSONArray> departments = new ArrayList<>();
    private DeptAdapter adapter = new DeptAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dept_list);
        setTitle("选择部门");
        showBackButton();

        inflater = LayoutInflater.from(this);

        // The adapter is attached before the data loads, and loadDepartments then calls
        // notifyDataSetChanged to draw the rows.
        setupList();

        // If the JSON cannot be parsed, the list stays empty.
        try {
            departmentsJson = new JSONObject(companyObject);
            loadDepartments();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void setupList() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, an entry ["Sales","12"] returns deptId "12" and deptName "Sales" to
                // JoinCompanyActivity.
                JSONArray entry = departments.get(position);
                try {
                    String name = entry.getString(0);
                    String deptId = entry.getString(1);
                    Intent intent2 = new Intent();
                    intent2.putExtra("deptId", deptId);
                    intent2.putExtra("deptName", name);
                    setResult(RESULT_OK, intent2);
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void loadDepartments() {
        try {
            // A missing departments key throws and leaves the list empty. A malformed item jumps
            // to the catch, so items added before it stay in the list but notifyDataSetChanged is
            // skipped.
            JSONArray departmentsArr = departmentsJson.getJSONArray("departments");

            for (int i = 0; i < departmentsArr.length(); i++) {
                JSONArray entry = departmentsArr.getJSONArray(i);
                departments.add(entry);
            }
            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class DeptAdapter extends BaseAdapter {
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
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONArray entry = departments.get(position);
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
                convertView = inflater.inflate(R.layout.dept_list_item, parent, false);
                convertView.setTag(new DeptViewHolder(convertView));
            }

            DeptViewHolder viewHolder = (DeptViewHolder) convertView.getTag();
            // Visibility is set in both branches because a recycled view keeps the state of the
            // row it showed before.
            if (id.equals(selectedDeptId)) {
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkIcon.setVisibility(View.GONE);
            }
            viewHolder.nameText.setText(name);
            return convertView;
        }

        class DeptViewHolder {
            TextView nameText;
            ImageView checkIcon;

            public DeptViewHolder(View view) {
                nameText = view.findViewById(R.id.txtDeptName);
                checkIcon = view.findViewById(R.id.imgCheck);
            }
        }

    }

}
