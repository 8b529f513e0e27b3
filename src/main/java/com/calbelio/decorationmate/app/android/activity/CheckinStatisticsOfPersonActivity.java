/*
 * Shows one person's attendance for a month: a row of counters, a calendar grid of days, and the
 * check-in rows of the chosen day. loadMonthData asks Attendance for the month's records. Its
 * callback parses the reply into statsJson, turns it into dayList with
 * Attendance.buildMonthRecords, fills the counters and selects the day matching currentDate.
 * DayAdapter draws dayList into the grid, and selectDay marks one entry as checked and rebuilds
 * the detail rows through showDayRecords. Picking another month through ChoiceMonthActivity moves
 * currentDate to that month's last day and loads again, and the detail buttons open
 * CheckinRecordInfoActivity.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.Attendance;
import com.calbelio.decorationmate.app.util.DateUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class CheckinStatisticsOfPersonActivity extends ToolBarActivity {
    @InjectExtra(value="company_user_id",optional=true)
    private String companyUserId;
    @InjectExtra(value="userObject",optional=true)
    private String userObjectJson;
    @InjectExtra(value="currentDate",optional=true)
    private Date currentDate;
    /**
     * Month handed to ChoiceMonthActivity; it is kept equal to currentDate.
     */
    private Date selectedDate;

    @InjectView(R.id.layContent)
    private View contentLayout;
    @InjectView(R.id.txtLate)
    private TextView lateText;
    @InjectView(R.id.txtEarly)
    private TextView earlyText;
    @InjectView(R.id.txtMissingCard)
    private TextView missingCardText;
    @InjectView(R.id.txtAbsenteeism)
    private TextView absenteeismText;
    @InjectView(R.id.txtOutRange)
    private TextView outRangeText;

    @InjectView(R.id.grid_view)
    private GridView gridView;
    /**
     * Detail panel for the selected day. It is hidden after each load until a day is selected.
     */
    @InjectView(R.id.layItemInfo)
    private View itemInfoLayout;

    @InjectView(R.id.txtRestDesc)
    private TextView restDescText;
    /**
     * Shown in place of itemContentLayout when a day has no rows to list, with restDescText saying
     * why.
     */
    @InjectView(R.id.layRest)
    private View restLayout;

    @InjectView(R.id.layItemContent)
    private LinearLayout itemContentLayout;

    private LoadingDialog loadingDialog;
    private ProjectApi projectApi;
    private LayoutInflater inflater;
    /**
     * One JSON object per grid cell, built by Attendance.buildMonthRecords. The load callback
     * replaces the whole list, and the adapter reads this field on every call, so it sees the new
     * list. Keys read here are blank, day, dayStatus, recordsArrayOfDay and recordsKey, plus
     * checked, which selectDay writes.
     */
    private List<JSONObject> dayList=new ArrayList<JSONObject>();
    private DayAdapter dayAdapter=new DayAdapter();
    /**
     * Whole parsed reply of the last month load; bindStats reads its stats array.
     */
    private JSONObject statsJson;

    /**
     * Set once selectDay has run. Until then, drawing the current day's cell schedules a selection
     * of that day. It is never reset, so later loads rely on the load callback's own selection.
     */
    private boolean hasSelectedDay=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_checkin);

        // selectedDate follows the month chosen later in onActivityResult, so "其他月份" passes the
        // month shown.
        selectedDate=currentDate;
        showBackButton();
        setTitle(DateUtils.getMonth(currentDate)+"月份");
        setRightText("其他月份");

        loadingDialog=new LoadingDialog(this);
        projectApi=new ProjectRestClient();

        inflater=LayoutInflater.from(this);
        bindGridAdapter();
        // The grid stays empty until the callback replaces dayList.
        loadMonthData(currentDate);
    }

    private void bindGridAdapter(){
        gridView.setAdapter(dayAdapter);
    }
    /**
     * Fills the five counters from the first inner array of stats, whose slots are not in screen
     * order: 0 late, 1 early, 2 out of range, 3 missing card, 4 absenteeism. Each value gets the
     * suffix 次, so a value of 2 in slot 3 makes the missing-card text 2次. A missing stats key or
     * first entry throws JSONException, which the load callback turns into a toast.
     */
    private void bindStats() throws JSONException{
        JSONArray array=statsJson.getJSONArray("stats").getJSONArray(0);
        lateText.setText(array.get(0)+"次");
        earlyText.setText(array.get(1)+"次");
        missingCardText.setText(array.get(3)+"次");
        absenteeismText.setText(array.get(4)+"次");
        outRangeText.setText(array.get(2)+"次");

        // Redraws the grid with the dayList the callback just rebuilt.
        dayAdapter.notifyDataSetChanged();
        System.out.println(dayList.size());
    }
    /**
     * Requests the whole month holding date, from day 01 to its last day, as yyyyMMdd strings. For
     * example, month 3 with 31 days gives m "03", start year+"0301" and last year+"0331". The day
     * count is never below 28, so last needs no padding. The callback below shows the loading
     * dialog when the request starts and dismisses it on either outcome.
     */
    private void loadMonthData(Date date){
        int year= DateUtils.getYear(date);
        int month=DateUtils.getMonth(date);
        int day=DateUtils.getDaysInMonth(date);
        String m=month<10?("0"+month):(""+month);
        String start=year+m+"01";
        String last=year+m+day;
        // Company of the logged-in session; a login result must already be cached.
        String companyId= SessionCache.getInstance().getLoginResult().getCompany_id();
        Attendance appointment=new Attendance();
        appointment.setCallback(new Attendance.AttendanceCallback() {
            @Override
            public void onStart() {
                loadingDialog.show();
            }

            @Override
            public void onSuccess(Object result) {
                loadingDialog.dismiss();
                try {
                    contentLayout.setVisibility(View.VISIBLE);
                    statsJson=new JSONObject(result.toString());
                    // The records are built against currentDate, not the date argument. Every call
                    // in this class passes currentDate, so the two are the same.
                    dayList= Attendance.buildMonthRecords
                            (statsJson,currentDate);
                    bindStats();
                    // The panel stays hidden unless the loop below finds the current day or the
                    // user taps a cell.
                    itemInfoLayout.setVisibility(View.INVISIBLE);
                    //默认选中指定日期
                    for(int i=0;i<dayList.size();i++){
                        // Compares each entry's zero-padded day with currentDate's day, so day 7
                        // matches "07". A matching entry is selected, which also shows its detail
                        // panel. If several entries match, the last one selected wins.
                        String dayValue=JsonUtils.optNonEmptyString(dayList.get(i),"day","");
                        if(dayValue.equals(String.format("%02d", DateUtils.getDayOfMonth(currentDate)))){
                            selectDay(i);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showToast(CheckinStatisticsOfPersonActivity.this, "加载数据失败，请稍后再试。");
                }
            }

            @Override
            public void onError(Exception ex) {
                loadingDialog.dismiss();
                DialogUtils.handleError(CheckinStatisticsOfPersonActivity.this,ex);
            }
        });

        // The request runs asynchronously, and onStart, onSuccess and onError above drive the
        // dialog and the screen.
        appointment.requestSubmit(companyId, companyUserId, "1", start, last, null);
    }
    /**
     * Marks entry i as the only checked day by writing checked into every dayList object, shows
     * that entry's records and redraws the grid so the dark highlight moves. If i is outside the
     * list, every entry ends up unchecked. JSON errors are printed and stop the update.
     */
    private void selectDay(int i){
        try{
            for(int j=0;j<dayList.size();j++){
                JSONObject obj=dayList.get(j);
                if(j==i){
                    obj.put("checked", true);
                    showDayRecords(obj);
                }else{
                    obj.put("checked",false);
                }
            }
            dayAdapter.notifyDataSetChanged();
            hasSelectedDay=true;
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Rebuilds the detail panel for one day entry according to its dayStatus. Rows are only ever
     * appended, so the previous day's rows are cleared first.
     */
    private void showDayRecords(JSONObject data){
        itemInfoLayout.setVisibility(View.VISIBLE);
        itemContentLayout.removeAllViews();
        String dayStatus=JsonUtils.optNonEmptyString(data,"dayStatus","");
        // Attendance.timeNotArrived marks a day with no data, and Attendance.restDay marks a day whose
        // records are loaded but may hold only GPS rows. Any other status means there are check-in
        // records.
        if(dayStatus.equals(Attendance.timeNotArrived)){
            //无打卡时间
            restLayout.setVisibility(View.VISIBLE);
            itemContentLayout.setVisibility(View.GONE);
            restDescText.setText("当前没有打卡记录");
        }else if(dayStatus.equals(Attendance.restDay)){
            try {
                // getJSONArray throws if the key is missing. The catch below then leaves the rows
                // cleared and the rest and list areas with their earlier visibility.
                JSONArray array=data.getJSONArray("recordsArrayOfDay");
                //记录的类型,1上班时间，2下班时间,3gps验证
                //检测是否含有上下班时间的记录
                boolean flag=false;
                // One type 1 or type 2 record is enough to show both the start and end rows,
                // because each row reads 未打卡 when its type is absent.
                for(int i=0;i<array.length();i++){
                    int checkinType=JsonUtils.optInt(array.getJSONObject(i),"checkin_type",0);
                    if(checkinType==1 || checkinType==2){
                        flag=true;
                        break;
                    }
                }
                if(flag){
                    //有上下班时间
                    //上班时间
                    View startView=createStartWorkRow(array);
                    itemContentLayout.addView(startView);

                    //下班时间
                    View endView=createEndWorkRow(array);
                    itemContentLayout.addView(endView);
                    // GPS rows follow the two work rows, in array order.
                    for(int i=0;i<array.length();i++){
                        JSONObject item=array.getJSONObject(i);
                        int checkinType=JsonUtils.optInt(item,"checkin_type",0);
                        if(checkinType==3){
                            View gpsView=createLocationRow(item);
                            itemContentLayout.addView(gpsView);
                        }
                    }
                    restLayout.setVisibility(View.GONE);
                    itemContentLayout.setVisibility(View.VISIBLE);
                }else{
                    //无上下班时间
                    if(array.length()>0){
                        // Only type-3 records become rows here; records of any other type are
                        // skipped.
                        for(int i=0;i<array.length();i++){
                            JSONObject item=array.getJSONObject(i);
                            int checkinType=JsonUtils.optInt(item,"checkin_type",0);
                            if(checkinType==3){
                                View gpsView=createLocationRow(item);
                                itemContentLayout.addView(gpsView);
                            }
                        }
                        restLayout.setVisibility(View.GONE);
                        itemContentLayout.setVisibility(View.VISIBLE);
                    }else{
                        // An empty records array on a rest day shows 当前休息 in place of the list.
                        restLayout.setVisibility(View.VISIBLE);
                        restDescText.setText("当前休息");
                        itemContentLayout.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
            //有打卡时间
            //记录的类型,1上班时间，2下班时间,3gps验证
            try {
                // Days with check-in records always get both work rows, then one row per GPS
                // record.
                JSONArray array=data.getJSONArray("recordsArrayOfDay");
                //上班时间
                View startView=createStartWorkRow(array);
                itemContentLayout.addView(startView);

                //下班时间
                View endView=createEndWorkRow(array);
                itemContentLayout.addView(endView);
                for(int i=0;i<array.length();i++){
                    JSONObject item=array.getJSONObject(i);
                    int checkinType=JsonUtils.optInt(item,"checkin_type",0);
                    if(checkinType==3){
                        View gpsView=createLocationRow(item);
                        itemContentLayout.addView(gpsView);
                    }
                }

                restLayout.setVisibility(View.GONE);
                itemContentLayout.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        // Opens the month picker with the month being shown. Request code 1 is matched in
        // onActivityResult.
        Intent intent=new Intent(this, ChoiceMonthActivity.class);
        intent.putExtra("currentDate", selectedDate);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1 && resultCode==RESULT_OK){
            String resultText=data.getStringExtra("value");
            try{
                JSONObject object=new JSONObject(resultText);
                int year=JsonUtils.optInt(object,"year",0);
                int month=JsonUtils.optInt(object,"month",0);
                // The title shows the month unpadded, as onCreate does.
                setTitle(month+"月份");
                String yearMonth=month<10?(year+"0"+month):(""+year+month);
                int day=DateUtils.getDaysInMonth(DateUtils.parseDate(yearMonth, "yyyyMM"));
                // This local variable shadows the field; both the field and currentDate are set
                // from it.
                Date selectedDate=DateUtils.parseDate(yearMonth+day, "yyyyMMdd");
                currentDate=selectedDate;
                this.selectedDate=selectedDate;
                loadMonthData(currentDate);
            }catch(JSONException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds the start-of-work row from a day's records. It starts as 未打卡 with no detail button,
     * and each type-1 record rewrites the label with its HH:mm time, the result text and colour,
     * and the button's target. With several type-1 records, the last one wins. Status 0 reads 正常
     * in blue; any other status is shown in orange using Attendance.statusText.
     */
    private View createStartWorkRow(JSONArray array){
        // Inflated with no parent; the caller adds the row to itemContentLayout.
        View rowView=inflater.inflate(R.layout.checkwork_result_item,null);

        ImageView imgView=(ImageView) rowView.findViewById(R.id.imgType);
        TextView typeText=(TextView) rowView.findViewById(R.id.txtType);
        TextView resultText=(TextView) rowView.findViewById(R.id.txtResult);

        imgView.setImageResource(R.mipmap.startwork);
        typeText.setText("上班打卡");
        resultText.setText("未打卡");
        try{
            for(int i=0;i<array.length();i++){
                final JSONObject item=array.getJSONObject(i);
                int checkinType=JsonUtils.optInt(item,"checkin_type",0);
                if(checkinType==1){
                    typeText.setText("上班打卡(" + JsonUtils.getFormattedDate(item, "checkin_time", "", "HH:mm") + ")");
                    int status=JsonUtils.optInt(item,"status",0);
                    if(status==0){
                        resultText.setText("正常");
                        resultText.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                    }else{
                        resultText.setTextColor(getResources().getColor(R.color.orange));
                        resultText.setText(Attendance.statusText(status));
                    }
                    Button btn=(Button)rowView.findViewById(R.id.btnDisplay);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openRecordDetail(item);
                        }
                    });
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return rowView;
    }
    /**
     * Same as createStartWorkRow but for type-2 records, with the stop icon and the 下班打卡 label.
     */
    private View createEndWorkRow(JSONArray array){
        View rowView=inflater.inflate(R.layout.checkwork_result_item,null);

        ImageView imgView=(ImageView) rowView.findViewById(R.id.imgType);
        TextView typeText=(TextView) rowView.findViewById(R.id.txtType);
        TextView resultText=(TextView) rowView.findViewById(R.id.txtResult);

        imgView.setImageResource(R.mipmap.stopwork);
        typeText.setText("下班打卡");
        resultText.setText("未打卡");
        try{
            for(int i=0;i<array.length();i++){
                final JSONObject item=array.getJSONObject(i);
                int checkinType=JsonUtils.optInt(item,"checkin_type",0);
                if(checkinType==2){
                    typeText.setText("下班打卡(" + JsonUtils.getFormattedDate(item, "checkin_time", "", "HH:mm") + ")");
                    int status=JsonUtils.optInt(item,"status",0);
                    if(status==0){
                        resultText.setText("正常");
                        resultText.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                    }else{
                        resultText.setTextColor(getResources().getColor(R.color.orange));
                        resultText.setText(Attendance.statusText(status));
                    }
                    Button btn=(Button)rowView.findViewById(R.id.btnDisplay);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openRecordDetail(item);
                        }
                    });
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return rowView;
    }

    /**
     * Row for one GPS record: the label 外出定位 with its HH:mm time and a detail button. txtResult
     * keeps whatever the layout sets.
     */
    private View createLocationRow(final JSONObject record){
        View rowView=inflater.inflate(R.layout.checkwork_result_item,null);

        ImageView imgView=(ImageView) rowView.findViewById(R.id.imgType);
        TextView typeText=(TextView) rowView.findViewById(R.id.txtType);

        imgView.setImageResource(R.mipmap.location_report);
        typeText.setText("外出定位(" + JsonUtils.getFormattedDate(record, "checkin_time", "", "HH:mm") + ")");
        Button btn=(Button)rowView.findViewById(R.id.btnDisplay);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecordDetail(record);
            }
        });
        return rowView;
    }

    /**
     * Opens CheckinRecordInfoActivity with two JSON strings: the record, and a person object
     * holding name and head_image. The person comes from userObjectJson when it is given.
     * Otherwise it comes from the session's UserInfo, whose name is filled from
     * getCompany().getName(). Any failure, such as unparsable userObjectJson, is printed and
     * nothing opens.
     */
    private void openRecordDetail(JSONObject record){
        try{
            JSONObject userObject=new JSONObject();
            if(userObjectJson !=null){
                JSONObject object=new JSONObject(userObjectJson);
                userObject.put("name",JsonUtils.optNonEmptyString(object,"name",""));
                userObject.put("head_image",JsonUtils.optNonEmptyString(object,"head_image",""));
            }else{
                UserInfo userInfo= SessionCache.getInstance().getUserInfo();
                userObject.put("name",userInfo.getCompany().getName());
                userObject.put("head_image",userInfo.getHead_image());
            }
            Intent i=new Intent(CheckinStatisticsOfPersonActivity.this,CheckinRecordInfoActivity.class);
            i.putExtra("userObject",userObject.toString());
            i.putExtra("recordObject",record.toString());
            startActivity(i);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 日期
     */
    class DayAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // One cell per dayList entry, blank padding cells included, read from the field at
            // call time.
            return dayList.size();
        }

        @Override
        public Object getItem(int position) {
            return dayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final JSONObject obj=dayList.get(position);
            DayViewHolder holder;
            // A holder is created only for a fresh view; a recycled view carries its holder in the
            // tag.
            if(convertView==null){
                convertView=inflater.inflate(R.layout.gridview_day_item,parent, false);
                holder=new DayViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder=(DayViewHolder) convertView.getTag();

            if(JsonUtils.optBoolean(obj, "blank", false)==true){
                holder.contentView.setVisibility(View.INVISIBLE);
            }else{
                holder.contentView.setVisibility(View.VISIBLE);
                holder.dayText.setText(JsonUtils.optNonEmptyString(obj,"day",""));
                String dayStatus=JsonUtils.optNonEmptyString(obj, "dayStatus", "");
                if(dayStatus.equals(Attendance.timeNotArrived)){
                    holder.dayText.setTextColor(getResources().getColor(R.color.BLACK_GRAY));
                    //无数据
                    holder.circleImage.setVisibility(View.INVISIBLE);
                }else if(dayStatus.equals(Attendance.restDay)){
                    //是否加载了数据
                    holder.dayText.setTextColor(getResources().getColor(R.color.DEFAULT_GRAY));
                    //需要先判断记录类型是上下班时间还是gps时间
                    try {
                        // A rest day gets the blue circle when it holds at least one type 1 or
                        // type 2 record. Days with only GPS records get no circle.
                        JSONArray array=obj.getJSONArray("recordsArrayOfDay");
                        int totalCount=0;
                        for(int i=0;i<array.length();i++){
                            JSONObject item=array.getJSONObject(i);
                            int checkinType=JsonUtils.optInt(item,"checkin_type",0);
                            if(checkinType==1 || checkinType==2){
                                totalCount+=1;
                            }
                        }
                        if(totalCount!=0){
                            holder.circleImage.setVisibility(View.VISIBLE);
                            holder.circleImage.setBackgroundResource(R.drawable.checkin_blue_bg);
                        }else{
                            holder.circleImage.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    //有出勤记录
                    holder.dayText.setTextColor(getResources().getColor(R.color.BLACK_GRAY));
                    //需要先判断记录类型是上下班时间还是gps时间
                    try {
                        JSONArray array=obj.getJSONArray("recordsArrayOfDay");
                        // Counts start and end records by status, where 0 is normal and anything
                        // else is abnormal. GPS records are not counted.
                        int normalCount=0;
                        int abnormalCount=0;
                        for(int i=0;i<array.length();i++){
                            JSONObject item=array.getJSONObject(i);
                            int checkinType=JsonUtils.optInt(item,"checkin_type",0);
                            if(checkinType==1 || checkinType==2){
                                int status=JsonUtils.optInt(item,"status",0);
                                if(status!=0){
                                    abnormalCount+=1;
                                }else{
                                    normalCount+=1;
                                }
                            }
                        }
                        //当天
                        if(obj.getString("recordsKey").equals(DateUtils.formatDate(currentDate, "yyyy-MM-dd"))){
                            // For the entry whose recordsKey equals currentDate as yyyy-MM-dd, the
                            // red circle appears only if some record is abnormal. Missing records
                            // leave that day with no circle.
                            if(abnormalCount!=0){
                                holder.circleImage.setVisibility(View.VISIBLE);
                                holder.circleImage.setBackgroundResource(R.drawable.checkin_red_bg);
                            }else{
                                holder.circleImage.setVisibility(View.INVISIBLE);
                            }
                        }else{
                            //其它日
                            if(normalCount!=2){
                                // Any other day shows blue only with exactly two normal records.
                                // One normal start and no end gives normalCount 1 and a red
                                // circle, as does an abnormal record or a third normal one.
                                holder.circleImage.setVisibility(View.VISIBLE);
                                holder.circleImage.setBackgroundResource(R.drawable.checkin_red_bg);
                            }else{
                                holder.circleImage.setVisibility(View.VISIBLE);
                                holder.circleImage.setBackgroundResource(R.drawable.checkin_default_blue_bg);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String day=JsonUtils.optNonEmptyString(obj, "day", "");
                // cDay is currentDate's day zero-padded, so 5 gives "05", to match the day
                // strings.
                int currentDay=DateUtils.getDayOfMonth(currentDate);
                String cDay=currentDay<10?("0"+currentDay):(""+currentDay);
                // Reset first because the view may be recycled from a highlighted cell.
                holder.contentView.setBackgroundResource(R.color.WHITE);
                if(day.equals(cDay)){
                    holder.contentView.setBackgroundResource(R.drawable.checkwork_today_blue_bg);
                    holder.dayText.setTextColor(getResources().getColor(R.color.WHITE));
                    //默认先选中当天，程序进入，只执行1次
                    if(hasSelectedDay==false){
                        // Until a day has been selected, drawing the current day's cell schedules
                        // its selection 500 ms later. hasSelectedDay turns true only when that
                        // selection runs, so a redraw within the delay can post it again, which
                        // reselects the same position.
                        android.os.Handler h=new android.os.Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                selectDay(position);
                            }
                        },500);
                    }
                }
                // The checked day gets the dark background unless it is the current day, which
                // keeps its own highlight.
                if(JsonUtils.optBoolean(obj,"checked",false)==true && day.equals(cDay)==false ){
                    holder.contentView.setBackgroundResource(R.drawable.checkwork_dark_blue_bg);
                    holder.dayText.setTextColor(getResources().getColor(R.color.WHITE));
                }
                // Tapping any non-blank cell selects it and rebuilds the detail panel.
                holder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectDay(position);
                    }
                });

            }
            return convertView;
        }

        /**
         * Holds the cell's container, day text and circle, looked up once per inflated view.
         */
        class DayViewHolder{
            View contentView;
            TextView dayText;
            ImageView circleImage;
            public DayViewHolder(View view){
                contentView=view.findViewById(R.id.layContent);
                dayText=(TextView) view.findViewById(R.id.txtDayValue);
                circleImage=(ImageView) view.findViewById(R.id.imgCircle);
            }
        }
    }
}
