/*
 * Sends a marketing SMS, based on a chosen template, to one phone number. The template row opens
 * ChoiceSmsTemplateActivity for a result, and onActivityResult parses the returned templateObject
 * and shows its name. The send button runs sendSms, which checks the template, a non-empty phone
 * number and the phone format in that order. It then starts SendSmsTask with the session's company
 * id, the phone number and the template id. The overridden onRightTextClicked opens a popup that
 * leads to the sent-history and template-settings screens.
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
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.components.BusinessHelperPopup;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.PhoneValidator;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class BusinessHelperActivity extends ToolBarActivity implements View.OnClickListener{
    /**
     * Used to match the template picker's reply in onActivityResult.
     */
    private static int requestCode = 1;

    @InjectView(R.id.txtPhone)
    private EditText phoneInput;

    @InjectView(R.id.layChoiceTemplate)
    private View templateLayout;

    @InjectView(R.id.txtTemplateName)
    private TextView templateNameView;

    @InjectView(R.id.btnSend)
    private Button sendButton;


    /**
     * Null until a template comes back from the picker. sendSms refuses to send while it is null.
     */
    private JSONObject selectedTemplate;

    //////////////////////////////////////////////////////////////////////////////
    // Services
    //////////////////////////////////////////////////////////////////////////////
    private SendSmsTask sendTask;
    private LoadingDialog loadingDialog;
    private ProjectApi businessApi;

    //////////////////////////////////////////////////////////////////////////////////////
    // Activity methods
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_business_helper);

        showBackButton();
        setTitle("短信营销");
        showRightImageButton(R.drawable.top_more_bg);

        businessApi = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);

        sendButton.setOnClickListener(this);
        templateLayout.setOnClickListener(this);
    }

    private void showActionMenu(){
        // A new popup is built on each press, and its listener is attached after show.
        BusinessHelperPopup actionPopup = new BusinessHelperPopup(this);
        actionPopup.show(toolbar);
        actionPopup.setActionListener(new BusinessHelperPopup.ActionListener() {
            @Override
            public void onActionSelected(String title) {
                // Matches on the displayed titles, so these strings must equal the popup's entries
                // exactly.
                if (title.equals("已发送历史")){
                    Intent intent = new Intent(BusinessHelperActivity.this, SmsHistoryListActivity.class);
                    startActivity(intent);
                } else if (title.equals("模板设置")){
                    Intent intent = new Intent(BusinessHelperActivity.this, SmsTemplateListActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onRightTextClicked(){
        super.onRightTextClicked();
        showActionMenu();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    /////////////////////////////////////////////////////////////////////////////////////////////
    private void sendSms(){
        // Checks run in a fixed order and stop at the first failure, each showing its own toast.
        if (selectedTemplate == null){
            DialogUtils.showToast(this, "请选择短信模板");
            return;
        }

        // The number is trimmed, so input made only of spaces counts as empty.
        String phoneNumber = phoneInput.getText().toString().trim();
        if (Strings.isEmpty(phoneNumber)){
            DialogUtils.showToast(this, "电话号码不能为空");
            return;
        }

        if (!PhoneValidator.isPhoneNumber(phoneNumber)){
            DialogUtils.showToast(this, "手机号码格式错误");
            return;
        }

        loadingDialog.show();
        // Cancels any earlier send before the new task replaces it.
        TaskUtils.cancelTask(sendTask);
        sendTask = null;
        sendTask = new SendSmsTask();
        // The phone number travels as the task parameter, and doRequest reads it as strings[0].
        sendTask.execute(phoneNumber);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Events
    //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {
        // Views are compared by identity, since this activity is the click listener for both.
        if (v == sendButton){
            sendSms();
        } else if (v == templateLayout){
            Intent intent = new Intent(this, ChoiceSmsTemplateActivity.class);
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data){
        super.onActivityResult(request, result, data);
        // Only an OK result for this request code is handled. A cancelled picker keeps the
        // previous template.
        if (request == requestCode && result == RESULT_OK){
            String json = data.getStringExtra("templateObject");
            try{
                // If parsing fails, the assignment never happens, so the earlier template stays
                // selected.
                this.selectedTemplate = new JSONObject(json);

                String templateName = JsonUtils.optNonEmptyString(this.selectedTemplate, "name", "");
                this.templateNameView.setText(templateName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Async Tasks
    /////////////////////////////////////////////////////////////////////////////////////////////
    class SendSmsTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... strings) throws Exception {
            String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();
            String phone = strings[0];
            // The template is read when the request is built, so it reflects the selection at that
            // moment.
            String template_id = JsonUtils.optNonEmptyString(selectedTemplate, "id", "");

            return businessApi.sendSms(companyId, phone, template_id);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();
            // Only the phone field is cleared. The template stays selected so another number can
            // be sent right away.
            phoneInput.setText("");
            DialogUtils.showToast(BusinessHelperActivity.this, "发送成功");
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            loadingDialog.dismiss();

            DialogUtils.handleError(BusinessHelperActivity.this, e);
        }
    }
}
