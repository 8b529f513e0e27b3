/*
 * Shows one business lead, received as a JSON string, and lets the user call the contact or start
 * an assignment. onCreate parses the extra, uses status to choose the title and whether the assign
 * row is shown and clickable, and then bindData fills the views. Tapping the assign row opens
 * BusinessAssignDepartActivity with the same JSON. When the assignment is submitted further down
 * that chain, the SUBMIT_BUSINESS_ASSIGN event closes this screen. That depends on the activity
 * staying registered on EventBus from onCreate to onDestroy.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.util.CallUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class BusinessInfoActivity extends ToolBarActivity implements View.OnClickListener{
    @InjectExtra(optional=true, value="businessObject")
    private String businessObjectJson;

    @InjectView(R.id.txtCustomerName)
    private TextView customerNameView;

    @InjectView(R.id.txtPhone)
    private TextView phoneView;

    @InjectView(R.id.txtSource)
    private TextView sourceView;

    @InjectView(R.id.txtDateTime)
    private TextView createdAtView;

    // 已分配的人员
    @InjectView(R.id.layAssignedUser)
    private View assignedUserLayout;

    @InjectView(R.id.txtAssignedUser)
    private TextView assignedUserView;

    // 指派按钮
    @InjectView(R.id.layAssign)
    private View assignLayout;

    private JSONObject businessObject;

    //////////////////////////////////////////////////////////////////////////////////////
    // Activity methods
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_business_info);

        try{
            businessObject = new JSONObject(businessObjectJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showBackButton();
        // With a default of 1, a record without a status counts as assigned. Only status 0 shows
        // the assign row, while values such as 1 or 2 hide it.
        int status = JsonUtils.optInt(businessObject, "status", 1);
        if (status == 0){
            setTitle("未指派");
            assignLayout.setVisibility(View.VISIBLE);
            // The click listener is attached only when the row is visible.
            assignLayout.setOnClickListener(this);
        } else {
            setTitle("已指派");
            assignLayout.setVisibility(View.GONE);
        }

        bindData();

        EventBus.getDefault().register(this);
    }

    private void bindData(){
        customerNameView.setText(JsonUtils.optNonEmptyString(businessObject, "contact_name", ""));
        phoneView.setText(JsonUtils.optNonEmptyString(businessObject, "mobile_number", ""));
        // setFlags replaces every paint flag with underline alone, so anti-aliasing is switched
        // back on in the next line.
        phoneView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        phoneView.getPaint().setAntiAlias(true);

        // phone
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showDialog(BusinessInfoActivity.this,
                        "系统提示",
                        String.format("将会呼叫%s，确认继续吗？", phoneView.getText().toString()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CallUtils.dialPhone(BusinessInfoActivity.this, phoneView.getText().toString());
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });

        String source = "--";
        // A null fallback lets the code tell a missing sharer apart from one that is present.
        // Without a sharer, the source shows "--".
        String shareUser = JsonUtils.optNonEmptyString(businessObject, "shared_user", null);

        if (shareUser != null){
            source = JsonUtils.optNonEmptyString(businessObject, "src", "");
            // Only src "b" gets the staff prefix. Any other value, including a missing one, gets
            // the owner prefix.
            if (source.equals("b")) { // 员工分享
                source = "员工" + shareUser;
            } else { // 业主分享
                source = "业主" + shareUser;
            }
        }

        sourceView.setText(source);
        // The creation time is formatted with the pattern "yyyy-MM-dd HH:mm", with "" as the
        // fallback.
        createdAtView.setText(JsonUtils.getFormattedDate(businessObject, "created_at", "", "yyyy-MM-dd HH:mm"));

        String assignedUser = JsonUtils.optNonEmptyString(businessObject, "assigned_user", "");
        // The assigned-user row is hidden when no name is present.
        if (Strings.isEmpty(assignedUser)){
            assignedUserLayout.setVisibility(View.GONE);
        } else {
            assignedUserLayout.setVisibility(View.VISIBLE);
            assignedUserView.setText(assignedUser);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Callback
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {
        if (v == assignLayout){
            // 指派
            Intent intent = new Intent(BusinessInfoActivity.this, BusinessAssignDepartActivity.class);
            // Forwards the whole record, because the assignment screens need its id.
            intent.putExtra("businessObject", this.businessObject.toString());
            startActivity(intent);
        }
    }

    @Subscribe
    public void onEvent(Event event) {
        if (event.getName().equals(Event.SUBMIT_BUSINESS_ASSIGN)) {
            // 指派完成，返回上一页
            finish();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Destroy
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDestroy(){
        // Unregisters the subscription made in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
