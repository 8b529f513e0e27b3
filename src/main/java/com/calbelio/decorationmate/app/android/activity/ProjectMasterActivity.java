/*
 * Shows one project member, the owner or a contact, as passed in by the member list, and may offer
 * an entry to add another owner-side member. The member JSON, the current count of other members,
 * the project id and the display category all come from intent extras. bindMemberInfo combines the
 * category with the user's permissions to decide whether the add entry is visible. Tapping the
 * entry opens AddOtherMasterActivity with the project id and count. The screen stays registered on
 * the EventBus until it is destroyed, so that another screen can close it.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.Permissions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_project_master)
public class ProjectMasterActivity extends ToolBarActivity implements View.OnClickListener {
    @InjectView(R.id.member_role)
    private TextView roleText;
    @InjectView(R.id.txtMemberName)
    private TextView nameText;
    @InjectView(R.id.txtMemberPhone)
    private TextView phoneText;
    @InjectView(R.id.layAddOtherMaster)
    private View addMasterLayout;

    @InjectExtra(optional = true, value = "memberObject")
    private String memberObject;
    /**
     * Parsed once from the memberObject extra in onCreate. If parsing fails, it stays null.
     */
    private JSONObject memberJson;
    /**
     * Count of members of type "other_customer", as computed by the list screen. It limits how
     * many more can be added.
     */
    @InjectExtra(optional = true, value = "otherMemberCount")
    private int otherMemberCount;
    @InjectExtra(optional = true, value = "projectId")
    private String projectId;
    @InjectExtra(optional = true, value = "displayCategory")
    private String displayCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.showBackButton();

        try {
            memberJson = new JSONObject(memberObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        addMasterLayout.setOnClickListener(this);
        bindMemberInfo();

        // Registration follows binding so that onEvent can close this screen. It is undone in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    private void bindMemberInfo() {
        // The add entry needs an edit permission that matches the category. "我的项目" accepts any of
        // updateProject, updateDepartmentProject or updateAllProject. "部门项目" accepts only the
        // department or all-project permission. "公司项目" accepts only updateAllProject. Any other
        // category, including null, gets no permission.
        boolean hasPermission = true;
        String memberType = JsonUtils.optNonEmptyString(memberJson, "type", "");
        if (memberType.equals("customer")) {
            this.setTitle("业主");
            roleText.setText("业主");
            if ("我的项目".equals(displayCategory)) {
                if (Permissions.getInstance().hasPermission(Permissions.updateProject)
                        || Permissions.getInstance().hasPermission(Permissions.updateDepartmentProject)
                        || Permissions.getInstance().hasPermission(Permissions.updateAllProject)) {
                    hasPermission = true;
                } else {
                    hasPermission = false;
                }
            } else if ("部门项目".equals(displayCategory)) {
                if (Permissions.getInstance().hasPermission(Permissions.updateDepartmentProject)
                        || Permissions.getInstance().hasPermission(Permissions.updateAllProject)) {
                    hasPermission = true;
                } else {
                    hasPermission = false;
                }
            } else if ("公司项目".equals(displayCategory)) {
                if (Permissions.getInstance().hasPermission(Permissions.updateAllProject)) {
                    hasPermission = true;
                } else {
                    hasPermission = false;
                }
            } else {
                hasPermission = false;
            }

            // Even with permission, the entry is shown only while fewer than two other members
            // exist. For example, otherMemberCount 1 shows it, and 2 hides it.
            if (hasPermission && otherMemberCount < 2) {
                addMasterLayout.setVisibility(View.VISIBLE);
            } else {
                addMasterLayout.setVisibility(View.GONE);
            }
        } else {
            this.setTitle("联系人");
            roleText.setText("联系人");
            addMasterLayout.setVisibility(View.GONE);
        }

        nameText.setText(JsonUtils.optNonEmptyString(memberJson, "name", ""));
        phoneText.setText(JsonUtils.optNonEmptyString(memberJson, "mobile_number", ""));
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
    }

    @Override
    public void onClick(View v) {
        if (v == addMasterLayout) {
            Intent intent = new Intent(this, AddOtherMasterActivity.class);
            intent.putExtra("projectId", projectId);
            // The count is passed on so the add screen knows how many other members already exist.
            intent.putExtra("otherMemberCount", otherMemberCount);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Closes this screen when another part of the app posts CLOSE_PROJECT_MASTER_ACTIVITY. Other
     * event names are ignored.
     */
    @Subscribe
    public void onEvent(Event event) {
        if (event.getName().equals(Event.CLOSE_PROJECT_MASTER_ACTIVITY)) {
            finish();
        }
    }
}
