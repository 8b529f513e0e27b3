/*
 * Lists the months of currentDate's year from the first month up to currentDate's month and
 * returns the one the user confirms. Tapping a row sets "checked" true on that month's JSONObject
 * and false on every other, stores it in selected, redraws the list and sets the right toolbar
 * text. Confirming through onRightTextClicked sends selected back as JSON text under "value", so
 * it relies on a row having been tapped first.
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
import com.calbelio.decorationmate.app.util.DateUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ChoiceMonthActivity extends ToolBarActivity {
    /**
     * Each entry holds "year", "month", "name" and, once any row has been tapped, "checked".
     */
    private List<JSONObject> months = new ArrayList<JSONObject>();
    private MonthAdapter adapter = new MonthAdapter();
    private LayoutInflater inflater;
    /**
     * Month object from the most recent tap; null until a row is tapped.
     */
    private JSONObject selected;


    @InjectView(R.id.list_view)
    private ListView listView;

    @InjectExtra(value = "currentDate", optional = true)
    private Date currentDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_list);
        showBackButton();
        setTitle("选择月份");
        inflater = LayoutInflater.from(this);

        setupList();
        try {
            loadMonths();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupList() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Clears the flag on every other row so only one month is checked at a time.
                    for(int i = 0; i < months.size(); i++) {
                        JSONObject month = months.get(i);
                        if(i == position) {
                            month.put("checked", true);
                            selected = month;
                        } else {
                            month.put("checked", false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Redraws the rows so the ticks match the new "checked" flags.
                adapter.notifyDataSetChanged();

                // Shows the confirm text, whose click is handled by onRightTextClicked.
                setRightText("确认");
            }
        });
    }


    private void loadMonths() throws JSONException {
        // Cleared first so calling loadMonths again does not add duplicate rows.
        months.clear();
        int year = DateUtils.getYear(currentDate);
        int month = DateUtils.getMonth(currentDate);
        // Months run from 1 up to the current month; for month 4 there are four rows, named like
        // year + "年-" + i + "月". Month is stored as an unpadded int here.
        for(int i = 1; i <= month; i++) {
            JSONObject obj = new JSONObject();
            obj.put("year", year);
            obj.put("month", i);
            obj.put("name", year + "年-" + i + "月");

            months.add(obj);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();

        Intent data = new Intent();
        // The selected month, "checked" flag included, goes back as JSON text under "value".
        data.putExtra("value", selected.toString());
        setResult(RESULT_OK, data);
        finish();

    }

    class MonthAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public Object getItem(int position) {
            return months.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject item = (JSONObject) getItem(position);
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.month_item, parent, false);
                convertView.setTag(new MonthViewHolder(convertView));
            }
            MonthViewHolder holder = (MonthViewHolder) convertView.getTag();

            holder.nameText.setText(JsonUtils.optNonEmptyString(item, "name", ""));
            // Rows with no "checked" key, such as all rows before the first tap, default to no
            // tick.
            if(JsonUtils.optBoolean(item, "checked", false)) {
                holder.checkImage.setVisibility(View.VISIBLE);
            } else {
                holder.checkImage.setVisibility(View.GONE);
            }

            return convertView;
        }

        class MonthViewHolder {
            TextView nameText;
            ImageView checkImage;

            public MonthViewHolder(View view) {
                nameText = (TextView) view.findViewById(R.id.txtName);
                checkImage = (ImageView) view.findViewById(R.id.imgCheck);
            }
        }
    }


}
