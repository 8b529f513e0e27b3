/*
 * Builds a one-month calendar grid for the month of the "currentDate" extra and returns the tapped
 * day. loadDays adds blank cells so the first day lands in its weekday column, then one JSONObject
 * per day with zero-padded "year", "month" and "day" strings. The adapter hides the blank cells,
 * highlights the cell whose day equals currentDate's day of month, and gives each other cell a
 * click listener that returns its JSON as "dayObject".
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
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

/**
 * 选择日
 */
public class ChoiceDayActivity extends ToolBarActivity {
    /**
     * Blank placeholder cells come first, then days 1 to the month's length; list index equals
     * grid position.
     */
    private List<JSONObject> days = new ArrayList<>();
    private LayoutInflater inflater;
    private DayAdapter adapter = new DayAdapter();


    @InjectView(R.id.grid_view)
    private GridView gridView;

    @InjectExtra(value = "currentDate", optional = true)
    private Date currentDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_day);
        showBackButton();
        setTitle(DateUtils.getMonth(currentDate) + "月份");
        inflater = LayoutInflater.from(this);

        // The adapter is attached while days is still empty; loadDays fills the list and notifies
        // the adapter.
        setupGrid();
        try {
            loadDays();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void setupGrid() {
        gridView.setAdapter(adapter);
    }


    private void loadDays() throws JSONException {
        int month = DateUtils.getMonth(currentDate);
        int year = DateUtils.getYear(currentDate);
        int datecount = DateUtils.getDaysInMonth(currentDate);
        // Builds the first day of the month as "yyyyMMdd" text, padding the month to two digits;
        // month 3 becomes "03", so the string ends in "0301".
        Date firstday = DateUtils.parseDate(year + (month < 10 ? "0" + month : ""+ month) + "01", "yyyyMMdd");
        int weekday = DateUtils.getDayOfWeek(firstday);
        // A weekday of 0 is mapped to 7 so it takes the last column; the number of leading blanks
        // is then weekday-1, from 0 to 6.
        if(weekday == 0) {
            weekday = 7;
        }
        // For example, weekday 3 adds 2 blank cells, so day 1 sits in the third column.
        for(int i = 0; i < weekday-1; i++) {
            JSONObject obj = new JSONObject();
            obj.put("blank", true);
            days.add(obj);
        }

        // One cell per day of the month, padded the same way as the month: day 5 is stored as
        // "05".
        for(int i = 1; i <= datecount; i++) {
            JSONObject day = new JSONObject();
            day.put("blank", false);
            day.put("year", ""+ year);
            day.put("month", month < 10 ? "0" + month : "" + month);
            day.put("day", i < 10 ? "0" + i : "" + i);
            days.add(day);
        }
        // Refreshes the grid, which was attached before days was filled.
        adapter.notifyDataSetChanged();
    }




    class DayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return days.size();
        }

        @Override
        public Object getItem(int position) {
            return days.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Final so the click listener below can return this cell's object.
            final JSONObject item = (JSONObject) getItem(position);
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_day_item, parent, false);
                convertView.setTag(new DayViewHolder(convertView));
            }
            DayViewHolder holder = (DayViewHolder) convertView.getTag();

            if(JsonUtils.optBoolean(item, "blank", false)) {
                // INVISIBLE rather than GONE keeps the blank cell's space, so later days stay in
                // the right columns.
                holder.layContent.setVisibility(View.INVISIBLE);
            } else {
                holder.layContent.setVisibility(View.VISIBLE);
                holder.dayText.setText(JsonUtils.optNonEmptyString(item, "day", ""));
                // Colour and circle are reset on every bind because recycled cells may carry the
                // highlight of another day.
                holder.dayText.setTextColor(getResources().getColor(R.color.BLACK_GRAY));
                holder.circleImage.setVisibility(View.INVISIBLE);

                String day = JsonUtils.optNonEmptyString(item, "day", "");
                int date = DateUtils.getDayOfMonth(currentDate);
                // Padded like the stored "day" value so the strings can match; day 7 becomes "07".
                // Only the day number is compared.
                String today = (date < 10) ? "0" + date : (date + "");
                // White is set first, so only the matching day ends with the blue "today"
                // background.
                holder.layContent.setBackgroundResource(R.color.WHITE);
                if(day.equals(today)) {
                    holder.layContent.setBackgroundResource(R.drawable.checkwork_today_blue_bg);
                    holder.dayText.setTextColor(getResources().getColor(R.color.WHITE));
                }


                // A new listener on each bind, so a recycled cell returns the object of the day it
                // now shows.
                holder.layContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // The whole day object is sent as JSON text under "dayObject", holding
                        // "blank", "year", "month" and "day".
                        intent.putExtra("dayObject", item.toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }

            return convertView;
        }


        class DayViewHolder {
            View layContent;
            TextView dayText;
            ImageView circleImage;

            public DayViewHolder(View view) {
                layContent = view.findViewById(R.id.layContent);
                dayText = (TextView) view.findViewById(R.id.txtDayValue);
                circleImage = (ImageView) view.findViewById(R.id.imgCircle);
            }
        }
    }
}
