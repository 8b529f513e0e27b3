/*
 * Shows company attendance statistics, with a day/month segmented control above a two-page
 * ViewPager that holds a day fragment and a month fragment. Both fragments receive the currentDate
 * extra before they are attached. Button clicks and page swipes both go through updateSegment,
 * which keeps selectionType, the visible page and the button styles in step. The toolbar's right
 * button opens a day or month picker depending on selectionType. onActivityResult turns the picked
 * value into a Date, stores it as selectedDate and asks the matching fragment to reload.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.fragments.CheckinDayFragment;
import com.calbelio.decorationmate.app.android.fragments.CheckinMonthFragment;
import com.calbelio.decorationmate.app.android.fragments.tabs.TabFragmentAdapter;
import com.calbelio.decorationmate.app.util.DateUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

//企业考勤统计
public class CheckinStatisticsOfCompanyActivity extends ToolBarActivity implements View.OnClickListener {

    @InjectExtra(value = "currentDate", optional = true)
    private Date currentDate;//当前时间

    private Date selectedDate;//选中时间

    @InjectView(R.id.btnDay)
    private Button dayButton; //日按钮

    @InjectView(R.id.btnMonth)
    private Button monthButton;//月按钮

    @InjectView(R.id.viewPager)
    private ViewPager viewPager;

    private ArrayList<Fragment> fragments;

    private TabFragmentAdapter pagerAdapter;//填充ViewPager适配器

    private CheckinDayFragment dayFragment; //日考勤fragment

    private CheckinMonthFragment monthFragment; //月考勤fragment

    /**
     * Besides the styling, this decides which picker onRightTextClicked opens.
     */
    private int selectionType = 1;//选择选中的状态 1为日 2为月

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin_records_company);

        //显示返回按钮
        showBackButton();
        setTitle("企业考勤统计");

        //显示右边的按钮
        showRightImageButton(R.mipmap.choice_date);

        //设置默认为当前实际时间
        selectedDate = currentDate;

        //绑定监听器
        bindClickListeners();

        //动态填充ViewPager
        setupViewPager();

        //默认选中的是日
        updateSegment(dayButton);
    }

    @Override
    public void onClick(View v) {
        if (v == dayButton || v == monthButton) {
            updateSegment(v);
        }
    }

    //绑定监听器
    private void bindClickListeners() {
        this.dayButton.setOnClickListener(this);
        this.monthButton.setOnClickListener(this);
    }

    /**
     * 更新选择项
     * @param view
     */
    private void updateSegment(View view) {

        // Any view other than the two buttons changes nothing.
        if (view == dayButton) {
            selectionType = 1;
            viewPager.setCurrentItem(0);
            dayButton.setBackgroundResource(R.drawable.segment_checkin_left_focus_bg);
            dayButton.setTextColor(getResources().getColor(R.color.WHITE));

            monthButton.setBackgroundResource(R.drawable.segment_checkin_right_normal_bg);
            monthButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));

        } else if (view == monthButton) {
            selectionType = 2;
            viewPager.setCurrentItem(1);
            monthButton.setBackgroundResource(R.drawable.segment_checkin_right_focus_bg);
            monthButton.setTextColor(getResources().getColor(R.color.WHITE));

            dayButton.setBackgroundResource(R.drawable.segment_checkin_left_normal_bg);
            dayButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
        }
    }

    /**
     * 初始化ViewPager适配器
     */
    private void setupViewPager() {

        // A limit of 2 keeps both fragments alive, so switching pages does not recreate them or
        // drop their loaded data.
        viewPager.setOffscreenPageLimit(2);

        fragments = new ArrayList<Fragment>();

        dayFragment = new CheckinDayFragment();
        // The dates are assigned as plain fields before the adapter attaches the fragments;
        // currentDate and tempCurrentDate start equal.
        dayFragment.currentDate = currentDate;
        dayFragment.tempCurrentDate = currentDate;

        monthFragment = new CheckinMonthFragment();
        monthFragment.currentDate = currentDate;
        monthFragment.tempCurrentDate = currentDate;

        fragments.add(dayFragment);
        fragments.add(monthFragment);

        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swiping maps page 0 to the day button and any other page to the month button,
                // reusing the button styling path.
                updateSegment(position == 0 ? dayButton : monthButton);
            }
        });
    }

    /**
     * 选择日期回调
     */
    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();

        // Request code 1 is the day picker and 2 is the month picker; onActivityResult branches on
        // these same codes.
        if(selectionType == 1){//选择 日

            Intent intent = new Intent(this, ChoiceDayActivity.class);
            intent.putExtra("currentDate", selectedDate);
            startActivityForResult(intent, 1);
        }else{//选择 月
            Intent intent = new Intent(this, ChoiceMonthActivity.class);
            intent.putExtra("currentDate", selectedDate);
            startActivityForResult(intent, 2);
        }
    }

    //选择日期返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1 && resultCode == Activity.RESULT_OK){//选择时间

            // The day picker returns a JSON string whose year, month and day strings are joined
            // directly and parsed as yyyyMMdd; a missing key throws and the selection is ignored.
            String dayJSON = data.getStringExtra("dayObject");
            try {
                JSONObject dayObject = new JSONObject(dayJSON);
                Date date = DateUtils.parseDate(dayObject.getString("year") + dayObject.getString("month") + dayObject.getString("day"), "yyyyMMdd");
                selectedDate = date;
                // Only the day fragment is reloaded; unlike the month branch, its currentDate
                // field is not reassigned.
                dayFragment.loadData(date);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(requestCode == 2 && resultCode == Activity.RESULT_OK){//选择月份
            String monthJSON = data.getStringExtra("value");
            try {
                JSONObject monthObject = new JSONObject(monthJSON);
                int year = JsonUtils.optInt(monthObject,"year",0);
                int month = JsonUtils.optInt(monthObject,"month",0);

                // The month is zero-padded to two digits, e.g. month 3 becomes "03" and month 11
                // stays "11", so year plus month fits yyyyMM.
                String str_month = year+(month<10?"0"+month:month+"");
                Date monthDate = DateUtils.parseDate(str_month, "yyyyMM");
                // The selected month resolves to its last day: the day of month from
                // getLastDayOfMonth is appended and the whole string parsed as yyyyMMdd, so for
                // example month 4 ends with 30.
                String date = str_month + DateUtils.getLastDayOfMonth(monthDate);
                Date dateStr = DateUtils.parseDate(date,"yyyyMMdd");

                selectedDate = dateStr;
                // The month fragment gets the new date both as a field and through loadData.
                monthFragment.currentDate = dateStr;
                monthFragment.loadData(dateStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
