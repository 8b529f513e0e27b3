/*
 * Shows one applicant's details from the JSON handed over by the list screen and sends an approve
 * or reject decision for them. onCreate parses the object extra into userJson. bindUserInfo fills
 * the fields and wires the phone number to a confirmed call. A tap on either decision layout runs
 * ApprovalTask with the applicant id and "yes" or "no". On success SUBMIT_PERSON_APPROVAL_SUCCESS
 * is posted so the list reloads, then the screen closes.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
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
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * 人员审批详情，通过或者拒绝
 */
public class PersonApprovalInfoActivity extends ToolBarActivity implements View.OnClickListener
{
    /**
     * JSON text of one row from the applicant list.
     */
    @InjectExtra(value = "object" , optional = true)
    private String objectJson;

    /**
     * Parsed form of objectJson, read by bindUserInfo and submitApproval.
     */
    private JSONObject userJson;

    @InjectView(R.id.txtUserName)
    private TextView nameView;
    @InjectView(R.id.txtSex)
    private TextView genderView;
    @InjectView(R.id.txtDept)
    private TextView deptView;
    @InjectView(R.id.txtRole)
    private TextView roleView;
    @InjectView(R.id.txtPhone)
    private TextView phoneView;
    @InjectView(R.id.txtDateTime)
    private TextView dateView;

    @InjectView(R.id.layPass)
    private View passLayout;
    @InjectView(R.id.layFail)
    private View failLayout;

    private ProjectApi userApi;
    private ApprovalTask approvalTask;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personapprovalinfo);
        showBackButton();

        try
        {
            userJson = new JSONObject(objectJson);
            setTitle(JsonUtils.optNonEmptyString(userJson, "name", "") + "的申请");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        passLayout.setOnClickListener(this);
        failLayout.setOnClickListener(this);

        userApi = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);
        bindUserInfo();
    }

    private void bindUserInfo()
    {
        // Underlined to mark the number as tappable.
        phoneView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        phoneView.getPaint().setAntiAlias(true);

        nameView.setText(JsonUtils.optNonEmptyString(userJson, "name", ""));
        // Gender 1 shows 男, 2 shows 女, and anything else, including a missing field read as 0,
        // shows 不详.
        int gender = JsonUtils.optInt(userJson, "gender", 0);
        String sex = "不详";
        if(gender == 1) sex = "男";
        else if(gender == 2) sex = "女";
        genderView.setText(sex);

        deptView.setText(JsonUtils.optNonEmptyString(userJson, "department", ""));
        roleView.setText(JsonUtils.optNonEmptyString(userJson, "role", ""));
        phoneView.setText(JsonUtils.optNonEmptyString(userJson, "mobile_number", ""));
        dateView.setText(JsonUtils.getFormattedDate(userJson, "created_at", "" , "yyyy-MM-dd HH:mm:ss"));

        phoneView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The number is read again at tap time; an empty one stops before any dialog is
                // shown.
                final String phone = JsonUtils.optNonEmptyString(userJson , "mobile_number" , "");
                if(phone.equals(""))
                {
                    DialogUtils.showToast(PersonApprovalInfoActivity.this , "电话号码为空,无法拨打电话");
                    return;
                }

                String message = "将呼叫“" + phone + "”,您确认继续吗?";
                AlertDialog.Builder builder = new AlertDialog.Builder(PersonApprovalInfoActivity.this);
                builder.setTitle("系统提示");
                builder.setMessage(message);
                builder.setPositiveButton("继续", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        Intent intent = new Intent(Intent.ACTION_CALL , Uri.parse("tel:" + phone));
                        // The permission is only checked after the user confirms; if it is
                        // missing, a toast is shown and no call is started.
                        int permissionCheck = ActivityCompat.checkSelfPermission(PersonApprovalInfoActivity.this , Manifest.permission.CALL_PHONE);
                        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
                        {
                            DialogUtils.showToast(PersonApprovalInfoActivity.this, "授权失败");
                            return;
                        }
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.show();
            }
        });
    }

    private void submitApproval(View view)
    {
        loadingDialog.show();

        // The decision comes from which layout was tapped: passLayout sends "yes" and failLayout
        // sends "no".
        final String decision = view == passLayout ? "yes" : "no";
        // The applicant row's id, or an empty string if the field is missing.
        final String relation = JsonUtils.optNonEmptyString(userJson , "id", "");
        
        // Cancels a previous decision request so a second tap does not send two results.
        TaskUtils.cancelTask(approvalTask);
        approvalTask = null;
        approvalTask = new ApprovalTask();
        approvalTask.execute(relation , decision);
    }

    @Override
    public void onClick(View view)
    {
        // Taps on any other view are ignored.
        if(view == passLayout || view == failLayout)
            submitApproval(view);
    }

    // 处理审批的任务
    class ApprovalTask extends HttpAsyncTask<String, Integer, String>
    {
        @Override
        protected String doRequest(String... params) throws Exception
        {
            // The parameters are the applicant id and the decision, in the order passed by
            // submitApproval.
            return userApi.approveUser(params[0] , params[1]);
        }

        @Override
        protected void onSuccess(String s)
        {
            loadingDialog.dismiss();
            DialogUtils.showToast(PersonApprovalInfoActivity.this , "操作成功！");
            // Posted before finish so the list screen, still registered, reloads.
            Event event = new Event(Event.SUBMIT_PERSON_APPROVAL_SUCCESS);
            EventBus.getDefault().post(event);
            finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e)
        {
            // The screen stays open after an error, so the user can try the decision again.
            loadingDialog.dismiss();
            DialogUtils.handleError(PersonApprovalInfoActivity.this , e);
        }
    }
}
