/*
 * Displays a list of users passed in as a JSON array string, titled by another extra, and opens a
 * per-person check-in statistics screen when a row is tapped. onCreate parses the extra into
 * userList, setupListView attaches the adapter and the click handler, and loadItems copies each
 * JSON object into items and refreshes the list. The adapter and the click handler both read
 * items, so a row's position picks out the same object in both. The currentDate extra is not used
 * for display; it is only forwarded to the next screen.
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

public class AbnormalUserListActivity extends ToolBarActivity {
    @InjectExtra(value = "titleText", optional = true)
    private String titleText;

    @InjectView(R.id.list_view)
    private ListView listView;

    @InjectExtra(value = "userArray", optional = true)
    private String userArray;
    /**
     * Parsed from userArray in onCreate. It stays null if the extra is missing or is not a JSON
     * array, and in that case the title is also left unset because setTitle sits in the same try
     * block.
     */
    private JSONArray userList;

    private UserAdapter adapter = new UserAdapter();
    /**
     * Backing list for UserAdapter. loadItems fills it once and nothing here clears it.
     */
    private List<JSONObject> items = new ArrayList<>();
    private LayoutInflater inflater;

    @InjectExtra(value="currentDate", optional = true)
    private Date currentDate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin_dept_user_list);
        showBackButton();
        try {
            userList=new JSONArray(userArray);
            setTitle(titleText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The inflater is set before the adapter is attached and filled, because getView relies on
        // it to build rows.
        inflater = LayoutInflater.from(this);
        setupListView();
        loadItems();


    }
    private void setupListView() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject user=items.get(position);
                Intent intent=new Intent(AbnormalUserListActivity.this, CheckinStatisticsOfPersonActivity.class);

                intent.putExtra("currentDate",currentDate);
                // The row's id field is sent as company_user_id, with an empty string as the
                // fallback.
                intent.putExtra("company_user_id",JsonUtils.optNonEmptyString(user,"id",""));
                startActivity(intent);
            }
        });
    }

    /**
     * Copies every object from userList into items in order and refreshes the list once at the
     * end. A null userList or an element that is not an object throws inside the try, where the
     * exception is caught and printed, so the list keeps whatever was added before that point.
     */
    private void loadItems() {
        try {
            for(int i=0; i< userList.length();i++){
                JSONObject user=userList.getJSONObject(i);
                items.add(user);
            }
            adapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    class UserAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, not user ids; the click handler reads the user from items by
            // position instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            JSONObject user = (JSONObject) getItem(position);
            // Rows are recycled: a view is inflated only when none is offered, and its ViewHolder
            // is kept in the tag so later calls skip the findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_user_item, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            String userName = JsonUtils.optNonEmptyString(user, "name", "").trim();
            holder.nameText.setText(userName);
            // the avatar placeholder shows the last character of the name
            if (userName.length() > 1) {
                // For example, the trimmed name "abc" shows "c". Names of zero or one character
                // are shown whole.
                holder.avatarText.setText(userName.substring(userName.length() - 1));
            } else {
                holder.avatarText.setText(userName);
            }
            String headUrl = JsonUtils.optNonEmptyString(user, "head_image", "");
            // The image is resized to a 40dp square, converted to pixels for the current display.
            int dp40 = DisplayUtils.dpToPx(AbnormalUserListActivity.this, 40);
            if (!Strings.isEmpty(headUrl)) {
                Picasso.with(AbnormalUserListActivity.this)
                        .load(headUrl)
                        .resize(dp40, dp40)
                        .error(R.color.user_header_default_background)
                        .into(holder.avatar, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Once the photo loads, the placeholder letter is cleared. On
                                // failure the error colour is shown and the letter stays.
                                holder.avatarText.setText("");
                            }

                            @Override
                            public void onError() {

                            }
                        });
            } else {
                // A recycled row may still have a load pending for an earlier user. Cancelling it
                // stops that photo from landing on this row, and the image is then cleared.
                Picasso.with(AbnormalUserListActivity.this).cancelRequest(holder.avatar);
                holder.avatar.setImageDrawable(null);
            }

            return convertView;
        }

        class ViewHolder {
            TextView nameText;
            TextView avatarText;
            RoundedImageView avatar;

            public ViewHolder(View view) {
                avatar = (RoundedImageView) view.findViewById(R.id.head_img);
                avatarText = (TextView) view.findViewById(R.id.txtHeadText);
                nameText = (TextView) view.findViewById(R.id.txtUserName);
            }

        }
    }

}
