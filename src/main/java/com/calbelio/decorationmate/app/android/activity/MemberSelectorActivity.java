/*
 * Shows who holds one project role and lets a permitted user reassign it. onCreate parses the
 * member and project extras and decides from displayCategory, permissions and project status
 * whether the picker row is clickable. It also records whether the role currently has a name.
 * Picking opens SelectMemberResultActivity for a result; onActivityResult replaces member,
 * refreshes the views and calls showChangeDialog. That method either submits straight away or
 * first asks for a reason. On success SubmitMemberChangeTask posts a refresh event and finishes;
 * the history row opens MemberHistoroyActivity with the current member and projectId.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.Permissions;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class MemberSelectorActivity extends ToolBarActivity implements View.OnClickListener{
    @InjectView(R.id.txtMemberType)
    private TextView memberTypeText;
    @InjectView(R.id.txtMemberName)
    private TextView memberNameText;
    @InjectView(R.id.layChoiceMember)
    private View choiceMemberLayout;
    @InjectView(R.id.layout_history)
    private View historyLayout;
    @InjectView(R.id.imgFlag)
    private View flagImage;
    @InjectExtra(value = "memberObject", optional = true)
    private String memberObject;
    @InjectExtra(value = "projectId", optional = true)
    private String projectId;
    @InjectExtra(value = "projectObject", optional = true)
    private String projectObject;    // 项目数据对象
    @InjectExtra(value = "displayCategory", optional = true)
    private String displayCategory;

    private JSONObject project;
    private JSONObject member;
    private LoadingDialog loadingDialog;
    private ProjectApi restService;
    private SubmitMemberChangeTask submitTask;
    /**
     * The same value is passed to startActivityForResult and compared in onActivityResult, so the
     * two always match.
     */
    private int requestCode = 1;
    /**
     * Set once in onCreate: true when the role had no name shown at start. Later selections do not
     * change it.
     */
    private boolean needReason = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_selector);

        try {
            // If memberObject fails to parse, projectObject is never parsed and project stays
            // null.
            member = new JSONObject(memberObject);
            project = new JSONObject(projectObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showBackButton();
        setTitle(JsonUtils.optNonEmptyString(member, "role_name", ""));

        historyLayout.setOnClickListener(this);

        // 根据权限和项目状态设置点击事件
        int projectStatus = JsonUtils.optInt(project, "status", 0);
        // Broader permissions cover narrower categories. assignAllProjectsUsers allows all three
        // categories, assignDepartmentProjectsUsers allows the first two, and assignProjectUsers
        // allows only the first. Any other category leaves editing off.
        boolean canEditable = false;
        if (displayCategory.equals("我的项目")) {
            if (Permissions.getInstance().hasPermission(Permissions.assignProjectUsers) ||
                    Permissions.getInstance().hasPermission(Permissions.assignDepartmentProjectsUsers) ||
                    Permissions.getInstance().hasPermission(Permissions.assignAllProjectsUsers)) {
                canEditable = true;
            }
        } else if (displayCategory.equals("部门项目")) {
            if (Permissions.getInstance().hasPermission(Permissions.assignDepartmentProjectsUsers) ||
                    Permissions.getInstance().hasPermission(Permissions.assignAllProjectsUsers)) {
                canEditable = true;
            }
        } else if (displayCategory.equals("公司项目")) {
            if (Permissions.getInstance().hasPermission(Permissions.assignAllProjectsUsers)) {
                canEditable = true;
            }
        }

        // A project in state CheckUtils.STATE_5 blocks editing regardless of permission. INVISIBLE
        // hides the flag but keeps its layout space.
        if (projectStatus == CheckUtils.STATE_5 || !canEditable) {
            choiceMemberLayout.setEnabled(false);
            flagImage.setVisibility(View.INVISIBLE);
        } else {
            choiceMemberLayout.setOnClickListener(this);
        }

        // Must run before the needReason check, because that check reads the name this call writes
        // into memberNameText.
        refreshViews();

        // For example, an empty name gives needReason true, so a later change is submitted without
        // a prompt; an existing name gives false, so a reason is asked for.
        if (memberNameText.getText().toString().equals("")) {
            needReason = true;
        } else {
            needReason = false;
        }

        restService = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);
    }

    private void refreshViews(){
        memberTypeText.setText(getRoleName(member));
        memberNameText.setText(JsonUtils.optNonEmptyString(member,"name",""));
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
    }

    /**
     * Returns role_name, or "" when it is absent.
     */
    private String getRoleName(JSONObject role){
        String typeName = JsonUtils.optNonEmptyString(role, "role_name", "");

        return typeName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the result code and the request code must match. If resultText fails to parse,
        // member keeps its old value, but the views are still refreshed and the dialog still
        // shown.
        if (resultCode == RESULT_OK && requestCode == this.requestCode){
            String resultText = data.getStringExtra("resultText");

            try {
                member = new JSONObject(resultText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            refreshViews();

            showChangeDialog();
        }
    }

    /**
     * The argument order matches doRequest's params[0] to params[3] as passed to
     * updateProjectWithNotes.
     */
    private void submitChange(String projectId, String roleId, String memberId, String changeReason){
        loadingDialog.show();

        // 取消上一次的提交任务
        TaskUtils.cancelTask(submitTask);
        submitTask = null;

        // 开始提交任务
        submitTask = new SubmitMemberChangeTask();
        submitTask.execute(projectId, roleId, memberId, changeReason);
    }

    @Override
    public void onClick(View view) {
        if (view == historyLayout) {
            Intent historyIntent = new Intent(MemberSelectorActivity.this,MemberHistoroyActivity.class);
            historyIntent.putExtra("memberObject",member.toString());
            historyIntent.putExtra("projectId",projectId);
            startActivity(historyIntent);
        } else if (view == choiceMemberLayout) {
            Intent intent = new Intent(MemberSelectorActivity.this, SelectMemberResultActivity.class);
            intent.putExtra("memberObject",member.toString());
            startActivityForResult(intent, requestCode);
        }
    }

    // 弹出更改成员对话框
    private void showChangeDialog() {
        // The key is the member's type plus "_id"; for example, type "x" gives "x_id", and a
        // missing type gives "_id".
        final String roleId = JsonUtils.optNonEmptyString(member, "type", "") + "_id";
        final String memberId = JsonUtils.optNonEmptyString(member, "id", "");
        // When true the change is submitted with an empty reason and no prompt; when false a
        // dialog asks for one.
        if (needReason) {
            String changeReason = "";
            submitChange(projectId, roleId, memberId, changeReason);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("系统提示");
            builder.setMessage("请输入变更原因");

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.alert_input,null);

            builder.setView(layout);
            final EditText inputText = (EditText) layout.findViewById(R.id.txt_input);

            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String changeReason = inputText.getText().toString();
                    // A blank or whitespace-only reason shows a toast and sends nothing. The
                    // dialog still closes, while the new member stays shown on screen.
                    if (changeReason.trim().equals("")) {
                        DialogUtils.showToast(MemberSelectorActivity.this,"变更原因不能为空");
                        return;
                    }

                    submitChange(projectId, roleId, memberId, changeReason);
                }
            });

            // Cancelling sends nothing, but member keeps the new selection shown in the views.
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.show();
        }
    }

    // 提交成员变更的异步任务
    class SubmitMemberChangeTask  extends HttpAsyncTask<String,Integer,String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            return restService.updateProjectWithNotes(params[0],params[1],params[2],params[3]);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();

            // 发出刷新项目成员事件
            Event event= new Event(Event.REFRESH_PROJECT_MEMBERS);
            EventBus.getDefault().post(event);

            // 返回
            finish();
        }

        @Override
        protected void onError(HttpResponse<String> httpResponse, Exception e) {
            // On failure the activity stays open with the chosen member still displayed, so the
            // user can try again.
            loadingDialog.dismiss();
            DialogUtils.handleError(MemberSelectorActivity.this,e);
        }
    }

}
