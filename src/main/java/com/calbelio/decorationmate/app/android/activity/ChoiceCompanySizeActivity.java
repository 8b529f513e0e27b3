/*
 * Shows the strings parsed from the "userAmounts" JSON array extra as a list, ticks the row whose
 * text equals the "selectValue" extra, and returns the tapped row to the caller. onCreate fills
 * items before it sets inflater and calls setupList. The inner adapter reads items, inflater and
 * selectValue straight from the activity. Tapping a row puts the row's string and position into
 * the result Intent and closes the screen.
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

import org.json.JSONArray;
import org.json.JSONException;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

// 选择尺寸
public class ChoiceCompanySizeActivity extends ToolBarActivity{

    /**
     * Set in onCreate before setupList attaches the adapter; getView inflates rows with it.
     */
    private LayoutInflater inflater;
    /**
     * Holds the list parsed from the "userAmounts" extra; it stays empty if that extra is missing
     * or not a JSON array.
     */
    private JSONArray items = new JSONArray();
    /**
     * Inner adapter reads the items field on each call, so replacing items in onCreate needs no
     * new adapter.
     */
    private CompanySizeAdapter adapter = new CompanySizeAdapter();
    @InjectView(R.id.list_view)
    private ListView listView;

    /**
     * Optional injection, so this is null when the caller sends no such extra.
     */
    @InjectExtra(value = "userAmounts", optional = true)
    private String userAmounts;

    /**
     * Compared with each row's text to decide the tick; null matches no row, since
     * String.equals(null) is false.
     */
    @InjectExtra(value = "selectValue", optional = true)
    private String selectValue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_companysize_list);
        showBackButton();
        setTitle("企业模式");
        try {
            // If parsing fails or the extra is absent, items remains empty and the list shows no
            // rows.
            if (userAmounts != null) {
                items = new JSONArray(userAmounts);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        inflater = LayoutInflater.from(this);
        setupList();
    }


    private void setupList() {
        listView.setAdapter(adapter);
        // Asks the list to redraw from the items already parsed in onCreate.
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {  //返回键值和索引
                    // Read from items by position, which is also the adapter's index; getString
                    // turns non-string elements into their string form.
                    String selectValue = items.getString(position);
                    Intent intent = new Intent();
                    // The caller reads back both the text ("selectValue") and its index
                    // ("selectIndex").
                    intent.putExtra("selectValue",selectValue);
                    intent.putExtra("selectIndex",position);
                    // setResult runs before finish so the result reaches the calling activity.
                    setResult(RESULT_OK, intent);
                    finish();
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    class CompanySizeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public Object getItem(int position) {
            // Stays null if getString throws, for example for an index past the end.
            String value = null;
            try {
                value = items.getString(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return value;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position itself, matching selectIndex in the result.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled view, and caches the holder in the tag so
            // later binds skip findViewById.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.companytype_list_item, parent, false);
                convertView.setTag(new CompanySizeViewHolder(convertView));
            }
            CompanySizeViewHolder holder = (CompanySizeViewHolder) convertView.getTag();
            holder.titleText.setText(getItem(position).toString());
            // Both branches set visibility because a recycled row may still show the tick from an
            // earlier row; with selectValue "A", only the row whose text is "A" shows imgCheck.
            if(holder.titleText.getText().toString().equals(selectValue)){
                holder.checkImage.setVisibility(View.VISIBLE);
            }else{
                holder.checkImage.setVisibility(View.GONE);
            }
            return convertView;
        }

        class CompanySizeViewHolder {
            TextView titleText;
            ImageView checkImage;

            public CompanySizeViewHolder(View view) {
                titleText = (TextView) view.findViewById(R.id.txtTitle);
                checkImage = (ImageView) view.findViewById(R.id.imgCheck);
            }
        }
    }
}
