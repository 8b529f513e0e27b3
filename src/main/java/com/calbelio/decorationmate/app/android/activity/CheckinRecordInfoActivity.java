/*
 * Shows the details of one attendance record, built from two JSON strings passed as intent extras:
 * a user object for the name and avatar, and a record object for the date, type, time, mode, notes
 * and note images. onCreate parses both and closes the screen when no record can be read; fillData
 * then fills every view once. For GPS records a link opens a map at the record's coordinates
 * through openLocationInMap. Note images go into the ImageBox through the inner adapter, and
 * tapping a tile opens a gallery of all of them, starting at the tapped one.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.util.DateUtils;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.ui.ImageBox;
import com.calbelio.decorationmate.commons.controller.FilterImageView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * 考勤记录详细
 */
public class CheckinRecordInfoActivity extends ToolBarActivity {

    @InjectExtra(value = "userObject", optional = true)
    private String userObject;

    /**
     * Starts as an empty object so fillData can read from it even when the user extra is absent or
     * unparsable; recordJson has no default, and null there means nothing can be shown.
     */
    private JSONObject userJson = new JSONObject();

    @InjectExtra(value = "recordObject", optional = true)
    private String recordObject;

    private JSONObject recordJson;

    @InjectView(R.id.head_img)
    private RoundedImageView headImage; //头像

    @InjectView(R.id.txtHeadText)
    private TextView headText;

    @InjectView(R.id.txtName)
    private TextView nameText;//姓名

    @InjectView(R.id.txtDateTime)
    private TextView dateTimeText;//打卡记录时间

    @InjectView(R.id.txtType)
    private TextView typeText;//操作类型

    @InjectView(R.id.txtTime)
    private TextView timeText;//操作时间

    @InjectView(R.id.txtWay)
    private TextView wayText;//操作方式

    @InjectView(R.id.txtShowAddress)
    private TextView showAddressText;//查看位置

    @InjectView(R.id.txtDesc)
    private TextView descText;//操作说明

    @InjectView(R.id.imageBox)
    private ImageBox imageBox;//图片盒子

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkinrecord_info);
        setTitle("考勤详情");
        showBackButton();

        // Both extras are optional; a missing or malformed user is only logged and leaves the name
        // and avatar empty. Without a readable record there is nothing to show, so the screen
        // closes.
        try {
            // The record is parsed first in the shared try block, so a malformed record also skips
            // the user parse and leaves userJson empty.
            if (recordObject != null) {
                recordJson = new JSONObject(recordObject);
            }
            if (userObject != null) {
                userJson = new JSONObject(userObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (recordJson == null) {
            finish();
            return;
        }

        //填充数据
        fillData();
    }

    //填充数据
    private void fillData() {

        //姓名
        String name = JsonUtils.optNonEmptyString(userJson, "name", "");
        nameText.setText(name);
        // The avatar badge shows only the last two characters of the name, e.g. "ABCD" shows "CD";
        // names of two characters or fewer are shown whole.
        if (name.length() > 2) {
            headText.setText(name.substring(name.length() - 2));
        } else {
            headText.setText(name);
        }

        //头像
        String imgUrl = JsonUtils.optNonEmptyString(userJson, "head_image", "");
        // With no head_image URL, the badge text stays over the default background.
        if (!Strings.isEmpty(imgUrl)) {
            Picasso.with(this)
                    .load(imgUrl)
                    .placeholder(R.color.user_header_default_background)
                    .resize(200, 200)
                    .centerCrop()
                    .into(headImage, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            // Once the picture has loaded, the badge text is cleared so it does
                            // not sit over the photo; on error the text stays.
                            headText.setText("");
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }

        //打卡记录时间
        String checkinDate = JsonUtils.optNonEmptyString(recordJson, "checkin_date", "");
        // checkin_date is parsed as yyyy-MM-dd only to find its weekday, which is appended after a
        // space.
        String week = DateUtils.getWeekday(DateUtils.parseDate(checkinDate,"yyyy-MM-dd"));
        dateTimeText.setText(checkinDate+" "+week);

        //操作类型
        int checkinType = JsonUtils.optInt(recordJson, "checkin_type", 0);
        // Any checkin_type other than 1, 2 or 3 leaves typeText as the layout defines it.
        if(checkinType == 1){
            typeText.setText("操作类型：上班打卡");
        }else if (checkinType == 2){
            typeText.setText("操作类型：下班打卡");
        }else if(checkinType == 3){
            typeText.setText("操作类型：外出定位");
        }

        //操作时间
        String date = JsonUtils.getFormattedDate(recordJson, "checkin_time", "", "yyyy-MM-dd HH:mm:ss");
        String checkinTime = "操作时间："+date;
        timeText.setText(checkinTime);

        //操作方式
        int checkinMode = JsonUtils.optInt(recordJson, "checkin_mode", 0);
        // For any mode other than 1 or 2, wayText and the address link keep their layout state;
        // only GPS records get a click handler.
        if(checkinMode == 1){//WIFI
            wayText.setText("操作方式：通过WIFI");
            showAddressText.setVisibility(View.GONE);
        }else if(checkinMode == 2){//GPS
            wayText.setText("操作方式：通过GPS定位");
            showAddressText.setVisibility(View.VISIBLE);
            showAddressText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLocationInMap();
                }
            });
        }

        //操作说明
        String notes =  JsonUtils.optNonEmptyString(recordJson, "notes", "");
        // descText is made visible only for non-empty notes; otherwise its layout visibility
        // stands.
        if(!Strings.isEmpty(notes)){
            descText.setVisibility(View.VISIBLE);
            descText.setText("操作说明："+notes);
        }

        //显示图片
        JSONArray imgArray = null;
        try {
            // getJSONArray throws when notes_img is absent or not an array; the catch leaves
            // imgArray null, so the else branch hides the box.
            imgArray = recordJson.getJSONArray("notes_img");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> list = new ArrayList<>();
        if(imgArray !=null && imgArray.length()>0){
            imageBox.setVisibility(View.VISIBLE);
            for(int i=0;i<imgArray.length();i++){
                // An element that cannot be read as a string is skipped, so the list can be
                // shorter than the array.
                try {
                    list.add(imgArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            NotesImageAdapter notesImageAdapter = new NotesImageAdapter(list);
            imageBox.setAdapter(notesImageAdapter);
            notesImageAdapter.notifyDataSetChanged();
        }else{
            imageBox.setVisibility(View.GONE);
        }
    }

    /**
     * 打开地图，查看位置
     */
    private void openLocationInMap() {
        String checkinAddr = JsonUtils.optNonEmptyString(recordJson, "checkin_addr", "");
        // checkin_addr is expected as "lat,lng"; without both there is no place to show.
        String[] locationArray = checkinAddr.split(",");
        // For example "31.2,121.4" yields lat "31.2" and lng "121.4", both passed on as strings;
        // an empty or comma-free value gives one element, so nothing opens.
        if (locationArray.length < 2) {
            return;
        }
        Intent intent = new Intent(this, AddressInMapActivity.class);
        intent.putExtra("lat",locationArray[0]);
        intent.putExtra("lng",locationArray[1]);
        intent.putExtra("titleText","外出定位地址");
        startActivity(intent);
    }

    /**
     * 显示操作说明的图片
     */
    class NotesImageAdapter extends BaseAdapter {

        List<String> imageUrls = new ArrayList<>();

        /**
         * Keeps the caller's list itself, so clicks read the same URLs that fillData collected.
         */
        NotesImageAdapter(List<String> list) {

            this.imageUrls = list;
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return imageUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // Three square tiles share the screen width less 24dp, using integer division: a
            // 1080px screen at density 3 gives (1080 - 72) / 3 = 336px.
            int w = (DisplayUtils.getScreenWidth(CheckinRecordInfoActivity.this)- DisplayUtils.dpToPx(CheckinRecordInfoActivity.this, 24)) / 3;
            // Only new views get their size and scale type; recycled views already carry them from
            // their first use.
            if (convertView == null) {
                view = new FilterImageView(CheckinRecordInfoActivity.this);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, w));
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            Picasso.with(CheckinRecordInfoActivity.this)
                    .load(getItem(position).toString() + "?imageView2/1/w/200/h/200")
                    .placeholder(R.color.LINE_GRAY)
                    .resize(w, w)
                    .centerCrop()
                    .into((ImageView) view);

            // The position is stored on the view and read back at click time, because a recycled
            // view is re-tagged with whichever position it now shows.
            view.setTag(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentIndex = (Integer) v.getTag();
                    Intent intent = new Intent(CheckinRecordInfoActivity.this, GalleryActivity.class);
                    // The gallery gets every URL plus the tapped one as its start, marked as
                    // remote and not deletable.
                    intent.putExtra("images", imageUrls.toArray(new String[imageUrls.size()]));
                    intent.putExtra("currentSrc", imageUrls.get(currentIndex));
                    intent.putExtra("isLocal", false);
                    intent.putExtra("delete", false);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });

            return view;
        }
    }
}
