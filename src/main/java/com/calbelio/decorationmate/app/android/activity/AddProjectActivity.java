/*
 * Screen that creates a project from a form of project name, customer name, phone, picked address,
 * business source, optional progress and sex. Source and progress come from single-choice dialogs
 * that store the chosen index as the text view's tag. Address and sex come back from child screens
 * through onActivityResult, using request codes 1 and 2. On save the fields are checked in a fixed
 * order, then sent to ProjectApi.createProject through SubmitProjectTask. Success posts
 * REFRESH_PROJECT_LIST on EventBus and closes the screen; errors dismiss the loading dialog and go
 * to DialogUtils.handleError.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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
import com.calbelio.decorationmate.app.restful.model.Gender;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.PhoneValidator;

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * 新增项目页面
 */
public class AddProjectActivity extends ToolBarActivity implements View.OnClickListener {
    @InjectView(R.id.txtProjectName)
    private EditText etProjectName;     //项目名称

    @InjectView(R.id.layChoiceSource)
    private View sourceLayout;          //业务来源点击区域

    @InjectView(R.id.layChoiceProgress)
    private View progressLayout;        //业务进展点击区域

    @InjectView(R.id.txtSource)
    private TextView sourceText;        //业务来源文本

    @InjectView(R.id.txtProgress)
    private TextView progressText;      //当前进展文本

    @InjectView(R.id.txtCustomerName)
    private TextView customerNameText;  //客户姓名文本输入框

    @InjectView(R.id.txtPhone)
    private TextView phoneText;         //手机号文本输入框

    @InjectView(R.id.txtAddress)
    private TextView addressText;       //地址文本输入框

    @InjectView(R.id.layAddress)
    private View addressLayout;         //地址点击区域

    @InjectView(R.id.laySex)
    private View sexLayout;             //性别选择点击区域

    @InjectView(R.id.txtSex)
    private TextView sexText;           //性别文本区域

    private ProjectApi projectApi;
    private SubmitProjectTask submitTask;
    private LoadingDialog loadingDialog;
    /**
     * Set only from the address picker's result; submit refuses to proceed while it is null, and
     * reads "name" and a nested "point" object with "x" and "y" from it.
     */
    private JSONObject pointJson;   //选择的地址结点JSON对象
    /**
     * Only preselects the radio item when the source dialog reopens; submit reads the chosen index
     * from sourceText's tag, not from this field.
     */
    private int sourceIndex = 0;    //业务来源选中的区域
    /**
     * Same role for the progress dialog; submit reads progressText's tag instead.
     */
    private int progressIndex = 0;  //业务进展选中的区域

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_add_project);
        this.showBackButton();
        this.setTitle("创建项目");
        this.setRightText("保存");
        // The API client and loading dialog are created here, before any click can reach
        // onRightTextClicked or the task callbacks that use them.
        projectApi = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);

        //绑定点击事件
        sourceLayout.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
    }

    //提交保存项目
    private void submitProject(String projectName, String source, String progress, String customerName, String phone, String sex,
                               String address, String pointY, String pointX) {
        loadingDialog.show();
        // Any previous submit task is handed to TaskUtils.cancelTask and replaced, so a fresh task
        // object is built for each save.
        TaskUtils.cancelTask(submitTask);
        submitTask = null;
        submitTask = new SubmitProjectTask();
        // The parameter order here must match the indices read in SubmitProjectTask.doRequest,
        // with pointY before pointX.
        submitTask.execute(projectName, source, progress, customerName, phone, sex, address, pointY, pointX);
    }

    /**
     * Checks run in order: trimmed project name, customer name, phone present, phone format,
     * address chosen, then source chosen. The first failure shows a toast and stops. Progress and
     * sex are never rejected.
     */
    @Override
    protected void onRightTextClicked() {
        //1.判断项目名称不能为空
        String projectName = etProjectName.getText().toString().trim();
        if (projectName.equals("")) {
            DialogUtils.showToast(this, "项目名称不能为空!");
        } else {
            //2.判断姓名不能为空
            String customerName = customerNameText.getText().toString();
            if (Strings.isEmpty(customerName)) {
                DialogUtils.showToast(this, "业主姓名不能为空");
            } else {
                //3.判断手机号码不能为空
                String phone = phoneText.getText().toString();
                if (Strings.isEmpty(phone)) {
                    DialogUtils.showToast(this, "业主手机号码不能为空");
                } else {
                    //4.判断手机号码格式是否正确
                    if (!PhoneValidator.isPhoneNumber(phone)) {
                        DialogUtils.showToast(this, "手机号码格式错误");
                    } else if (pointJson == null) {
                        DialogUtils.showToast(this, "请指定小区地址");
                    } else {

                        //取得业务来源
                        if (sourceText.getText().toString().equals("必选")) {
                            DialogUtils.showToast(this, "请选择业务来源!");
                        } else {
                            String[] sourceValues = this.getResources().getStringArray(R.array.project_sources_value);
                            String source = sourceValues[((int) sourceText.getTag())];

                            //取得业务进展
                            String progress = null;
                            // Progress is optional: while the "可选" placeholder remains it stays
                            // null and is passed as null; a missing tag falls back to index 0.
                            if (!progressText.getText().toString().equals("可选")) {
                                String[] progressValues = this.getResources().getStringArray(R.array.business_progress_value);
                                Object progressObj = progressText.getTag();
                                progress = progressValues[(progressObj == null ? 0 : (int) progressObj)];
                            }

                            //取得性别
                            String sex = sexText.getText().toString().equals("男") ? "1" : "2";

                            //取得位置信息
                            try {
                                // getJSONObject throws if the picked address has no "point"
                                // object; the catch below only logs it, so nothing is submitted
                                // and no loading dialog appears.
                                String pointX = JsonUtils.optNonEmptyString(pointJson.getJSONObject("point"), "x", "");
                                String pointY = JsonUtils.optNonEmptyString(pointJson.getJSONObject("point"), "y", "");
                                String address = JsonUtils.optNonEmptyString(pointJson, "name", "");
                                // The argument order is y before x, matching the parameter order
                                // of submitProject.
                                this.submitProject(projectName, source, progress, customerName, phone, sex, address, pointY, pointX);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    //显示业务来源选择对话框
    private void showSourceDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择业务来源");
        //监听事件
        builder.setSingleChoiceItems(R.array.project_sources, sourceIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sourceIndex = which;
                String[] sources = getResources().getStringArray(R.array.project_sources);
                sourceText.setText(sources[which]);
                sourceText.setTag(which);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    //显示业务进展选择对话框
    private void showProgressDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择业务进展");
        //监听事件
        builder.setSingleChoiceItems(R.array.business_progress, progressIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressIndex = which;
                String[] progress = getResources().getStringArray(R.array.business_progress);
                progressText.setText(progress[which]);
                progressText.setTag(which);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the address picker. Its "selectAddress" extra is a JSON string; if
        // parsing fails the old pointJson and address text are kept.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String jsonPoint = data.getStringExtra("selectAddress");
            try {
                pointJson = new JSONObject(jsonPoint);
                addressText.setText(JsonUtils.optNonEmptyString(pointJson, "name", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            Gender gender = (Gender) data.getSerializableExtra("resultGender");
            sexText.setText(gender.getValue() == 1 ? "男" : "女");
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the injected click areas registered in onCreate.
        if (v == sourceLayout) {
            this.showSourceDialog();
        } else if (v == progressLayout) {
            this.showProgressDialog();
        } else if (v == addressLayout) {
            Intent intent = new Intent(this, SelectAddressWithPoiActivity.class);
            intent.putExtra("titleText", "完善工程地址");
            this.startActivityForResult(intent, 1);
        } else if (v == sexLayout) {
            Intent intent = new Intent(this, GenderSelectorActivity.class);
            // The current sex is derived from the label so the picker can be told what is
            // selected; since gender is always 1 or 2, one of the two extras is always set.
            int gender = sexText.getText().toString().equals("男") ? 1 : 2;  //取得当前性别
            if (gender == 1) {
                intent.putExtra("gender", Gender.male);
            } else if (gender == 2) {
                intent.putExtra("gender", Gender.famale);
            }
            this.startActivityForResult(intent, 2);
        }
    }

    /**
     * doRequest unpacks the nine strings by position, as they were passed to execute, and calls
     * createProject. Both callbacks dismiss the loading dialog shown by submitProject.
     */
    class SubmitProjectTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            String name = params[0];
            String source = params[1];
            String progress = params[2];
            String customerName = params[3];
            String phone = params[4];
            String sex = params[5];
            String address = params[6];
            String pointY = params[7];
            String pointX = params[8];
            return projectApi.createProject(name, source, progress, customerName, phone, sex, address, pointY, pointX);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();
            //发出事件通知
            Event event = new Event(Event.REFRESH_PROJECT_LIST);
            // Broadcast on the default EventBus so any subscriber to REFRESH_PROJECT_LIST can
            // reload before this screen finishes.
            EventBus.getDefault().post(event);
            finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception error) {
            loadingDialog.dismiss();
            DialogUtils.handleError(AddProjectActivity.this, error);
        }
    }
}
