/*
 * Collects a real name, gender, department and role for joining the company that arrives as a JSON
 * string extra, then submits the join through ProjectApi on an HttpAsyncTask. Gender, department
 * and role are picked in child activities started for result with request codes 1, 2 and 3, and
 * onActivityResult copies each result into a field and a label. submitJoinRequest checks these
 * values in order and runs the task only once all of them are set. When the join succeeds, the
 * task logs in again with the cached account and password, refreshes the session data, broadcasts
 * and posts join events, finishes this page and opens MainActivity.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.restful.model.Gender;
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.UserService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 申请加入企业
 *
 */
public class JoinCompanyActivity extends ToolBarActivity implements View.OnClickListener {
    @InjectView(R.id.txtCompanyName)
    private TextView companyNameView;
    @InjectView(R.id.input_name)
    private EditText nameInput;
    @InjectView(R.id.txtSex)
    private TextView sexView;
    @InjectView(R.id.txtDept)
    private TextView deptView;
    @InjectView(R.id.txtRole)
    private TextView roleView;
    @InjectView(R.id.btnJoin)
    private Button joinButton;

    @InjectView(R.id.layChoiceSex)
    private View sexLayout;
    @InjectView(R.id.layChoiceDept)
    private View deptLayout;
    @InjectView(R.id.layChoiceRole)
    private View roleLayout;
    /**
     * This is the company's JSON text: onCreate parses it into companyJson, and it is passed
     * unchanged to the department and role pickers, which read its departments and roles arrays.
     */
    @InjectExtra("companyObject")
    private String companyObject;

    /**
     * Stays null when companyObject fails to parse, because that exception is only printed.
     */
    private JSONObject companyJson;
    /**
     * The gender, department and role fields stay null until the matching picker returns
     * RESULT_OK; submitJoinRequest tests deptId and roleId for null but checks gender through its
     * label text.
     */
    private Gender gender;
    private String deptId;
    private String deptName;
    private String roleId;
    private String roleName;

    /**
     * Kept so that a new submit can hand the previous task to TaskUtils.cancelTask before
     * replacing it.
     */
    private SubmitJoinTask submitTask;
    private LoadingDialog progressDialog;
    private ProjectApi joinService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joincompany);
        showBackButton();
        setTitle("加入企业");

        try {
            // A parse failure leaves the company name label blank and companyJson null, while the
            // rest of the setup still runs.
            companyJson = new JSONObject(companyObject);
            companyNameView.setText(JsonUtils.optNonEmptyString(companyJson, "name", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        joinButton.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        deptLayout.setOnClickListener(this);
        roleLayout.setOnClickListener(this);

        // Created once for this activity; it is shown when a submit starts and dismissed in every
        // result path.
        progressDialog = new LoadingDialog(this);
        joinService = new ProjectRestClient();
    }

    /**
     * 打开性别选择器
     */
    private void openGenderSelector() {
        Intent intent = new Intent(JoinCompanyActivity.this, GenderSelectorActivity.class);
        // Preselects the current gender in the picker by reading the label; while the label still
        // shows its prompt, no gender extra is sent.
        if (sexView.getText().equals("男")) {
            intent.putExtra("gender", Gender.male);
        } else if (sexView.getText().equals("女")) {
            intent.putExtra("gender", Gender.famale);
        }
        // Request code 1 must match the gender branch of onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * 打开部门选择器
     */
    private void openDeptSelector() {
        Intent intent = new Intent(JoinCompanyActivity.this, JoinCompanyDeptActivity.class);
        intent.putExtra("companyObject", companyObject);
        // The picker reads selectDeptId as optional and ticks the row whose id equals it.
        if (deptId != null) {
            intent.putExtra("selectDeptId", deptId);
        }
        // Request code 2 must match the department branch of onActivityResult.
        startActivityForResult(intent, 2);
    }

    /**
     * 打开职务选择器
     */
    private void openRoleSelector() {
        Intent intent = new Intent(JoinCompanyActivity.this, JoinCompanyRoleActivity.class);
        intent.putExtra("companyObject", companyObject);
        if (roleId != null) {
            intent.putExtra("selectRoleId", roleId);
        }
        // Request code 3 must match the role branch of onActivityResult.
        startActivityForResult(intent, 3);
    }

    /**
     * 提交加入企业
     */
    private void submitJoinRequest() {
        String name = nameInput.getText().toString();

        // The checks run in order and only the first failing one shows a toast; for example, a
        // filled name with no gender picked shows only the gender prompt.
        if (Strings.isEmpty(name)) {
            DialogUtils.showToast(JoinCompanyActivity.this, "真实姓名不能为空");
        }  else if (sexView.getText().toString().equals("请选择性别")) {
            DialogUtils.showToast(JoinCompanyActivity.this, "请选择性别");
        } else if (deptId == null) {
            DialogUtils.showToast(JoinCompanyActivity.this, "请选择部门");
        } else if (roleId == null) {
            DialogUtils.showToast(JoinCompanyActivity.this, "请选择职务");
        } else {
            // 提交
            String companyId = JsonUtils.optNonEmptyString(companyJson, "id", "");

            progressDialog.show();
            TaskUtils.cancelTask(submitTask);
            submitTask = null;
            submitTask = new SubmitJoinTask();
            // executeRequest reads the parameters by index in this order: name, gender value as
            // text, department id, role id, company id. For example, a gender value of 1 is sent
            // as "1".
            submitTask.execute(name,"" + gender.getValue(), deptId, roleId, companyId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch runs only for RESULT_OK, so backing out of a picker keeps the earlier
        // choice.
        if (requestCode == 1 && resultCode == RESULT_OK) {  // 获取性别选择后的结果
            gender = (Gender) data.getSerializableExtra("resultGender");

            // Values 1 and 2 set the two labels; any other value leaves the label unchanged while
            // the gender field still holds what was returned.
            if (gender.getValue() == 1) {
                sexView.setText("男");
            } else if (gender.getValue() == 2) {
                sexView.setText("女");
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {  // 获取部门选择后的结果
            deptId = data.getStringExtra("deptId");
            deptName = data.getStringExtra("deptName");
            deptView.setText(deptName);
        } else if (requestCode == 3 && resultCode == RESULT_OK) {  // 获取职务选择后的结果
            roleId = data.getStringExtra("roleId");
            roleName = data.getStringExtra("roleName");
            roleView.setText(roleName);
        }
    }

    /**
     * 导航至主页
     */
    private void navigateToMain() {
        Intent intent = new Intent();
        // Sends the BROADCAST_CLOSE_MAIN action first and then starts a new MainActivity.
        intent.setAction(Event.BROADCAST_CLOSE_MAIN);
        sendBroadcast(intent);

        startActivity(new Intent(JoinCompanyActivity.this, MainActivity.class));
    }

    @Override
    public void onClick(View v) {
        if (v == joinButton) {
            submitJoinRequest();
        } else if (v == sexLayout) {
            openGenderSelector();
        } else if (v == deptLayout) {
            openDeptSelector();
        } else if (v == roleLayout) {
            openRoleSelector();
        }
    }

    /**
     * 提交加入企业异步任务
     */
    class SubmitJoinTask extends HttpAsyncTask {
        @Override
        protected void onSuccess(Object result) {
            // The response text is never inspected: any successful request leads straight to the
            // re-login in handleJoinResponse.
            handleJoinResponse((String) result);
        }

        @Override
        protected Object doRequest(Object[] params) throws Exception {
            return executeRequest(params);
        }

        protected String executeRequest(Object... params) throws Exception {
            // 执行提交
            String name = params[0].toString();
            String gender = params[1].toString();
            String dept_id = params[2].toString();
            String role_id = params[3].toString();
            String c_id = params[4].toString();
            // The string returned by createUser becomes the task result that onSuccess receives.
            return joinService.createUser(name, gender, dept_id, role_id, c_id);
        }

        protected void handleJoinResponse(String response) {
            // 加入企业成功后重新登录并刷新缓存，返回首页，提示加入成功待审核
            String user_account = AppCache.getLoginResult().getUser_account();
            String user_pwd = AppCache.getLoginResult().getUser_pwd();
            UserService userService = new UserService();
            userService.login(user_account, user_pwd, new UserService.ResultCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(Object loginResult) {
                    // The fresh login result replaces the session's copy before the reloads,
                    // broadcast and event that follow.
                    SessionCache.getInstance().put(SessionCache.KEY_LOGIN_RESULT, loginResult);

                    // Each reload is started with a null callback or none at all, so nothing here
                    // waits for them to finish.
                    new UserService().loadEmployees(null);
                    new UserService().loadSysUsers();
                    new UserService().loadGroups(null);
                    new UserService().loadGroupsAndEmployees(null);
                    new UserService().loadUserInfo(null);

                    Intent intent = new Intent();
                    intent.setAction(Event.BROADCAST_CLOSE_MAIN);
                    sendBroadcast(intent);

                    Event event = new Event(Event.JOIN_COMPANY);
                    EventBus.getDefault().post(event);


                    // The company on the session's user info is set to null and the object is
                    // stored back.
                    UserInfo uin = SessionCache.getInstance().getUserInfo();
                    uin.setCompany(null);
                    SessionCache.getInstance().setUserInfo(uin);

                    // finish is called before the dialog is dismissed and before navigation, and
                    // both of those still use this activity as their context.
                    finish();

                    progressDialog.dismiss();

                    DialogUtils.displayToast(JoinCompanyActivity.this, "申请加入企业成功，等待管理员审核", true);
                    navigateToMain();
                }

                @Override
                public void onError(Exception error) {
                    // If the re-login fails the error is shown and the user remains on this page;
                    // the join button is disabled since the request was already accepted.
                    progressDialog.dismiss();
                    joinButton.setEnabled(false);
                    DialogUtils.handleError(JoinCompanyActivity.this, error);
                }
            });

        }

        @Override
        protected void onError(HttpResponse response, Exception error) {
            // A failed join request only dismisses the dialog and shows the error, so the form
            // keeps its values and can be submitted again.
            progressDialog.dismiss();
            DialogUtils.handleError(JoinCompanyActivity.this, error);
        }

    }
}
