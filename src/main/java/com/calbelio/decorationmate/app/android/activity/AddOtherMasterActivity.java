/*
 * Adds another contact, a name and a phone number, to a project by writing two project fields
 * through the REST client. otherMemberCount chooses the slot: with no other members the
 * second-customer fields are used, otherwise the third-customer fields. Tapping "保存" validates the
 * input and runs SaveOtherMasterTask. On success the task posts a close event and a refresh event
 * and finishes the activity.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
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
import com.calbelio.decorationmate.app.util.PhoneValidator;

import org.greenrobot.eventbus.EventBus;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class AddOtherMasterActivity extends ToolBarActivity {

    /**
     * Optional extra; it is passed to the update call unchecked.
     */
    @InjectExtra(value = "projectId", optional = true)
    private String projectId;
    /**
     * If the extra is missing, the int keeps 0, so the second-customer fields are chosen.
     */
    @InjectExtra(value = "otherMemberCount", optional = true)
    private int otherMemberCount;

    @InjectView(R.id.txtName)
    private TextView nameView;
    @InjectView(R.id.txtPhone)
    private TextView phoneView;

    private SaveOtherMasterTask saveTask;
    private LoadingDialog progressDialog;
    private ProjectApi apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addothermaster);

        showBackButton();
        setTitle("更多联系人");
        setRightText("保存");
        progressDialog = new LoadingDialog(this);
        apiService = new ProjectRestClient();
    }

    private void saveOtherMaster(String name, String phone) {
        String otherNameId, otherPhoneId;
        // Only two slots exist: a count of 0 writes the second-customer fields, and any other
        // count, such as 1 or 5, writes the third-customer fields.
        if (otherMemberCount == 0) {
            otherNameId = "second_customer_name";
            otherPhoneId = "second_customer_mobile";
        } else {
            otherNameId = "third_customer_name";
            otherPhoneId = "third_customer_mobile";
        }
        progressDialog.show();
        // Any save still running is cancelled before the new one starts.
        TaskUtils.cancelTask(saveTask);
        saveTask = null;
        saveTask = new SaveOtherMasterTask();
        // Order is project id, then a field-name/value pair for the name and another for the
        // phone; doRequest passes them by position.
        saveTask.execute(
                projectId,
                otherNameId, name,
                otherPhoneId, phone);
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        // Input is trimmed, so a value made only of spaces counts as empty.
        String name = nameView.getText().toString().trim();
        String phone = phoneView.getText().toString().trim();
        if (name.equals("")) {
            DialogUtils.showToast(AddOtherMasterActivity.this, "姓名不能为空");
        } else if (phone.equals("")) {
            DialogUtils.showToast(AddOtherMasterActivity.this, "手机号码不能为空");
        } else if (!PhoneValidator.isPhoneNumber(phone)) {
            DialogUtils.showToast(AddOtherMasterActivity.this, "手机号码格式错误");
        } else {
            saveOtherMaster(name, phone);
        }

    }

    class SaveOtherMasterTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            // Arguments are project id, name field, name, phone field and phone, in the order
            // saveOtherMaster passed them.
            return apiService.updateProjectField(params[0], params[1], params[2], params[3], params[4]);
        }

        @Override
        protected void onSuccess(String result) {
            progressDialog.dismiss();
            // The close event is posted before the refresh event; then this activity finishes too.
            Event closeEvent = new Event(Event.CLOSE_PROJECT_MASTER_ACTIVITY);
            Event refreshEvent = new Event(Event.REFRESH_PROJECT_MEMBERS);
            EventBus.getDefault().post(closeEvent);
            EventBus.getDefault().post(refreshEvent);
            AddOtherMasterActivity.this.finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            progressDialog.dismiss();
            DialogUtils.handleError(AddOtherMasterActivity.this, e);
        }
    }

}
