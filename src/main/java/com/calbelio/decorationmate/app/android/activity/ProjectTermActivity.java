/*
 * Shows a project's duration in days and decides, from the project status, the display category
 * and the user's permissions, whether the duration can be edited and whether the extension and
 * lockout entries are visible. onCreate parses the project extra and calls refreshViews, which
 * computes editable and sets the visibility of each view. A tap on the duration opens
 * InputActivity for a result; a valid number is shown and returned to the caller, and the screen
 * closes. The extension, lockout and history rows open their own screens. An EventBus event
 * replaces the project and reruns refreshViews, so registration in onCreate is paired with
 * unregistration in onDestroy.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.Permissions;
import com.calbelio.decorationmate.app.commons.Event;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProjectTermActivity extends ToolBarActivity implements View.OnClickListener {
    @InjectView(R.id.term_layout)
    private View termLayout;
    @InjectView(R.id.extension_layout)
    private View extensionLayout;
    @InjectView(R.id.lockout_layout)
    private View lockoutLayout;
    @InjectView(R.id.lay_action_history)
    private View historyLayout;
    @InjectView(R.id.txtDateCount)
    private TextView dateCountText;
    @InjectView(R.id.imgDurationFlag)
    private View durationFlag;

    /**
     * Although the extra is optional, it must be supplied, because refreshViews calls equals on
     * it. Only three category strings are recognised.
     */
    @InjectExtra(value = "displayCategory", optional = true)
    private String displayCategory;
    /**
     * Parsed into project in onCreate. If parsing fails, project stays null.
     */
    @InjectExtra(value = "projectObject", optional = true)
    private String projectObject;
    private JSONObject project;
    /**
     * Set by refreshViews and checked again in onClick before the duration editor opens.
     */
    private boolean editable = false;

    /**
     * Compared with the request code in onActivityResult. The parameter there has the same name,
     * which is why the field is read as this.requestCode.
     */
    private int requestCode = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_term);
        setTitle("工期");
        showBackButton();

        termLayout.setOnClickListener(this);
        extensionLayout.setOnClickListener(this);
        lockoutLayout.setOnClickListener(this);
        historyLayout.setOnClickListener(this);

        try {
            project = new JSONObject(projectObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        refreshViews();
        EventBus.getDefault().register(this);
    }

    private void refreshViews() {
        // A project with no status is treated as status 0.
        int status = JsonUtils.optInt(project,"status", 0);

        // Editing is possible only in STATE_1 or STATE_7. Each category needs a narrower
        // permission set: the first accepts create, department-update or all-update; the second
        // department or all; the third all only. A category string outside the three leaves
        // editable unchanged, initially false.
        if(status == CheckUtils.STATE_1 || status== CheckUtils.STATE_7){
            if(displayCategory.equals("我的项目")){
                if(Permissions.getInstance().hasPermission(Permissions.createProject) || Permissions.getInstance().hasPermission(Permissions.updateDepartmentProject) || Permissions.getInstance().hasPermission(Permissions.updateAllProject))
                editable = true;
                else
                    editable = false;
            }else if(displayCategory.equals("部门项目")){
                if(Permissions.getInstance().hasPermission(Permissions.updateDepartmentProject) || Permissions.getInstance().hasPermission(Permissions.updateAllProject))
                    editable = true;
                else
                    editable = false;
            }else if(displayCategory.equals("公司项目")){
                if(Permissions.getInstance().hasPermission(Permissions.updateAllProject))
                    editable = true;
                else
                    editable = false;
            }
        }else{
            editable = false;
        }

        // Disabling termLayout blocks clicks on the duration row, and hiding the flag removes its
        // visual cue.
        if(!editable){
            durationFlag.setVisibility(View.GONE);
            termLayout.setEnabled(false);
        }else{
            durationFlag.setVisibility(View.VISIBLE);
            termLayout.setEnabled(true);
        }


        // The extension row needs a duration permission suited to the category and a status of 3,
        // 4 or 6. An unrecognised category leaves the row's visibility as the layout set it.
        if(displayCategory.equals("我的项目")){

            if(Permissions.getInstance().hasPermission(Permissions.updateAllProjectsDuration) || Permissions.getInstance().hasPermission(Permissions.updateProjectDuration) || Permissions.getInstance().hasPermission(Permissions.updateDepartmentProjectsDuration)){
                if((status == CheckUtils.STATE_3||status == CheckUtils.STATE_4||status == CheckUtils.STATE_6)){
                    extensionLayout.setVisibility(View.VISIBLE);
                }else{
                    extensionLayout.setVisibility(View.GONE);
                }
            }else{
                extensionLayout.setVisibility(View.GONE);
            }
        }else if(displayCategory.equals("部门项目")){
            if(Permissions.getInstance().hasPermission(Permissions.updateAllProjectsDuration) || Permissions.getInstance().hasPermission(Permissions.updateDepartmentProjectsDuration)){
                if((status == CheckUtils.STATE_3||status == CheckUtils.STATE_4||status == CheckUtils.STATE_6)){
                    extensionLayout.setVisibility(View.VISIBLE);
                }else{
                    extensionLayout.setVisibility(View.GONE);
                }
            }else{
                extensionLayout.setVisibility(View.GONE);
            }
        }else if(displayCategory.equals("公司项目")){
            if(Permissions.getInstance().hasPermission(Permissions.updateAllProjectsDuration)){
                if((status == CheckUtils.STATE_3||status == CheckUtils.STATE_4||status == CheckUtils.STATE_6)){
                    extensionLayout.setVisibility(View.VISIBLE);
                }else{
                    extensionLayout.setVisibility(View.GONE);
                }
            }else{
                extensionLayout.setVisibility(View.GONE);
            }
        }



        // The lockout row uses the same permission tiers as the extension row, but only statuses 4
        // and 6, a subset of the extension states.
        if(displayCategory.equals("我的项目")){

            if(Permissions.getInstance().hasPermission(Permissions.updateAllProjectsDuration) || Permissions.getInstance().hasPermission(Permissions.updateProjectDuration) || Permissions.getInstance().hasPermission(Permissions.updateDepartmentProjectsDuration)){
                if((status == CheckUtils.STATE_6||status == CheckUtils.STATE_4)){
                    lockoutLayout.setVisibility(View.VISIBLE);
                }else{
                    lockoutLayout.setVisibility(View.GONE);
                }
            }else{
                lockoutLayout.setVisibility(View.GONE);
            }
        }else if(displayCategory.equals("部门项目")){
            if(Permissions.getInstance().hasPermission(Permissions.updateAllProjectsDuration) || Permissions.getInstance().hasPermission(Permissions.updateDepartmentProjectsDuration)){
                if((status == CheckUtils.STATE_6||status == CheckUtils.STATE_4)){
                    lockoutLayout.setVisibility(View.VISIBLE);
                }else{
                    lockoutLayout.setVisibility(View.GONE);
                }
            }else{
                lockoutLayout.setVisibility(View.GONE);
            }
        }else if(displayCategory.equals("公司项目")){
            if(Permissions.getInstance().hasPermission(Permissions.updateAllProjectsDuration)){
                if((status == CheckUtils.STATE_6||status == CheckUtils.STATE_4)){
                    lockoutLayout.setVisibility(View.VISIBLE);
                }else{
                    lockoutLayout.setVisibility(View.GONE);
                }
            }else{
                lockoutLayout.setVisibility(View.GONE);
            }
        }

        // A missing duration shows as "0". onClick relies on this to decide whether to prefill the
        // editor.
        dateCountText.setText(JsonUtils.optInt(project, "duration", 0) + "");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == this.requestCode){
            // The result is parsed as an int. The editor was opened with an integer keyboard, but
            // a non-numeric string would throw NumberFormatException here.
            String result = data.getStringExtra("resultText");


            // For example, "1000" shows the limit toast and the screen stays open, while "30" is
            // displayed, returned to the caller with RESULT_OK, and the screen finishes.
            if(Integer.parseInt(result) > 999){
                DialogUtils.showToast(this, "最大工期天数不能超过999天");
            }else{
                dateCountText.setText(result);

                Intent intent = new Intent();
                intent.putExtra("resultText", dateCountText.getText().toString());
                setResult(RESULT_OK,intent);
                finish();
            }


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the destroyed activity receives no more
        // events.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent (Event event) {
        // Events with other names are ignored. The event data is converted with toString and
        // parsed again as the new project.
        if (event.getName().equals(Event.REFRESH_PROJECT_DATE_COUNT)) {

            try {
                project = new JSONObject(event.getData().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // EventBus delivers to this subscriber on the thread that posted by default, so the
            // view updates are moved onto the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                }
            });
        }
    }
    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
    }

    @Override
    protected void onBackClicked() {
        // Finishes without calling setResult, so the caller receives RESULT_CANCELED.
        finish();
    }

    @Override
    public void onClick(View v) {
        // termLayout is already disabled when not editable; the editable check here blocks the
        // editor as well.
        if(v == termLayout){
            if(editable){
                Intent intent = new Intent(this, InputActivity.class);
                intent.putExtra("title", "工期");
                intent.putExtra("hint", "请输入工期天数");
                // A duration of "0" is not prefilled, so the editor opens empty and shows only its
                // hint.
                if(!dateCountText.getText().toString().trim().equals("0"))
                    intent.putExtra("text", this.dateCountText.getText().toString());
                intent.putExtra("keyboardType","number_integer");
                intent.putExtra("message","最大工期天数为999天");
                startActivityForResult(intent, requestCode);
            }

        }else if(v == extensionLayout){
            Intent intent = new Intent(this, ProjectExtensionActivity.class);
            // The extension and lockout screens receive the whole project as a JSON string under
            // the same extra name this screen reads.
            intent.putExtra("projectObject", project.toString());
            startActivity(intent);
        }else if(v == lockoutLayout){
            Intent intent = new Intent(this, ProjectLockoutActivity.class);
            intent.putExtra("projectObject", project.toString());
            startActivity(intent);
        }else if(v == historyLayout){
            Intent intent = new Intent(this, StopDelayHistoryActivity.class);
            // If the project has no id, "" is sent as the project id.
            intent.putExtra("projectId", JsonUtils.optNonEmptyString(project,"id",""));
            startActivity(intent);
        }
    }
}
