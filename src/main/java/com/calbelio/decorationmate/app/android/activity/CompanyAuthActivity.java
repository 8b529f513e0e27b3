/*
 * Edits the certification form for the signed-in user's company. onCreate starts LoadCompanyTask,
 * which fetches certification data for the cached company id. The response holds a "certify"
 * object with the saved values, plus the "biz_mode" and "user_amount" option arrays, which
 * fillForm uses to populate the inputs. Size and type are picked on separate chooser screens that
 * return an index into those arrays. The toolbar's right-hand text saves a draft with little
 * checking, while the next-step view requires every field and, after saving, opens
 * CompanyAuthPicActivity. A SUBMIT_COMPANY_AUTH event on the default EventBus closes this screen.
 */
package com.calbelio.decorationmate.app.android.activity;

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
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.PhoneValidator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 企业认证
 */
public class CompanyAuthActivity extends ToolBarActivity implements View.OnClickListener {

    private JSONObject companyJson;

    @InjectExtra(value = "companyObject", optional = true)
    private String companyObject;

    @InjectView(R.id.layNextStep)
    private View nextStepView;

    @InjectView(R.id.txtCompanyName)
    private EditText companyNameInput;

    @InjectView(R.id.txtShortName)
    private EditText shortNameInput;

    @InjectView(R.id.txtAddress)
    private EditText addressInput;

    @InjectView(R.id.txtLegalPerson)
    private EditText legalPersonInput;

    @InjectView(R.id.txtTelPhone)
    private EditText telephoneInput;

    @InjectView(R.id.txtCompanySize)
    private TextView companySizeText;

    @InjectView(R.id.txtCompanyType)
    private TextView companyTypeText;

    @InjectView(R.id.txtAuthNo)
    private EditText authNoInput;

    @InjectView(R.id.scrollView)
    private View scrollView;

    @InjectView(R.id.layCompanySize)
    private View companySizeLayout;

    @InjectView(R.id.layCompanyType)
    private View companyTypeLayout;

    private LoadingDialog loadingDialog;

    private ProjectApi companyApi;
    private LoadCompanyTask loadTask;
    private SaveCompanyTask saveTask;

    private JSONObject certifyJson;
    private JSONArray bizModes;
    private JSONArray userAmounts;
    /**
     * Indexes into bizModes and userAmounts; -1 means nothing chosen yet. fillForm replaces both
     * with the saved values, defaulting to 0.
     */
    private int selectedBizMode = -1;
    private int selectedUserAmount = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_auth);

        this.showBackButton();
        this.setTitle("企业认证");

        // A malformed companyObject extra is only logged, and companyJson stays null.
        try {
            if (companyObject != null) {
                this.companyJson = new JSONObject(companyObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadingDialog = new LoadingDialog(this);
        companyApi = new ProjectRestClient();
        loadCompany();
        nextStepView.setOnClickListener(this);
        companySizeLayout.setOnClickListener(this);
        companyTypeLayout.setOnClickListener(this);
        EventBus.getDefault().register(this);
    }

    private void loadCompany() {
        loadingDialog.show();
        // Cancels any earlier load before starting a new one.
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new LoadCompanyTask();
        loadTask.execute();
    }

    private void fillForm() {
        // The save text appears only after data has loaded, because fillForm runs only from
        // LoadCompanyTask.onSuccess.
        this.setRightText("保存");
        if(certifyJson != null){
            this.scrollView.setVisibility(View.VISIBLE);
            this.nextStepView.setVisibility(View.VISIBLE);
        }

        try {
            // Saved values live under "certify". A response without it throws here, and since the
            // exception is only logged, every input stays unfilled.
            JSONObject certifyObj = certifyJson.getJSONObject("certify");
            companyNameInput.setText(JsonUtils.optNonEmptyString(certifyObj,"name",""));
            shortNameInput.setText(JsonUtils.optNonEmptyString(certifyObj,"shortname",""));
            addressInput.setText(JsonUtils.optNonEmptyString(certifyObj, "addr",""));
            legalPersonInput.setText(JsonUtils.optNonEmptyString(certifyObj,"contact",""));
            telephoneInput.setText(JsonUtils.optNonEmptyString(certifyObj,"mobile_number",""));
            // An index outside the option array shows an empty field here, and the remaining
            // fields, including the selected indexes and org code, are still filled.
            companySizeText.setText(userAmounts.optString(JsonUtils.optInt(certifyObj,"user_amount",0)));
            companyTypeText.setText(bizModes.optString(JsonUtils.optInt(certifyObj,"biz_mode",0)));
            // The stored value is an index: biz_mode 2 shows bizModes[2] and keeps 2 as
            // selectedBizMode. A missing key gives index 0, the first option.
            selectedBizMode = JsonUtils.optInt(certifyObj,"biz_mode",0);
            selectedUserAmount = JsonUtils.optInt(certifyObj,"user_amount",0);
            String orgCode = JsonUtils.optNonEmptyString(certifyObj,"org_code","");
            authNoInput.setText(orgCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveCompany(boolean nextStep) {
        String companyName = companyNameInput.getText().toString();
        String shortName = shortNameInput.getText().toString();
        String address = addressInput.getText().toString();
        String legalPerson = legalPersonInput.getText().toString();
        String telephone = telephoneInput.getText().toString();
        String authNo = authNoInput.getText().toString();
        // Required-field checks apply only when nextStep is true, so a draft save from the toolbar
        // may leave fields blank. Only the first failing check shows a toast.
        if (nextStep && Strings.isEmpty(companyName)) {
            DialogUtils.showToast(this, "企业全称不能为空");
        } else if (nextStep && Strings.isEmpty(shortName)) {
            DialogUtils.showToast(this, "企业简称不能为空");
        } else if (nextStep && Strings.isEmpty(address)) {
            DialogUtils.showToast(this, "企业所在地址不能为空");
        } else if (nextStep && Strings.isEmpty(legalPerson)) {
            DialogUtils.showToast(this, "企业法人姓名不能为空");
        } else if (nextStep && Strings.isEmpty(telephone)) {
            DialogUtils.showToast(this, "企业法人电话不能为空");
        } else if (!Strings.isEmpty(telephone) && PhoneValidator.isPhoneNumber(telephone) == false) {
            DialogUtils.showToast(this, "企业法人电话号码格式错误");
        }
        else if (nextStep && Strings.isEmpty(authNo)) {
            DialogUtils.showToast(this, "企业营业执照号不能为空");
        } else {
            loadingDialog.show();
            TaskUtils.cancelTask(saveTask);
            saveTask = null;
            saveTask = new SaveCompanyTask();
            // Nine arguments, in the order doSave reads them. The two indexes go as strings such
            // as "3", and nextStep goes as a Boolean, which the raw SaveCompanyTask type accepts.
            saveTask.execute(companyName, shortName, address, legalPerson, telephone,
                    authNo, "" + selectedBizMode, "" + selectedUserAmount, nextStep);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == companySizeLayout) {
            Intent intent = new Intent(this, ChoiceCompanySizeActivity.class);
            // The option array goes to the chooser as JSON text, along with the label currently
            // shown.
            intent.putExtra("userAmounts", userAmounts.toString());
            intent.putExtra("selectValue", companySizeText.getText().toString());
            // Request code 2 means size and 1 means type; onActivityResult tells the results apart
            // by these codes.
            startActivityForResult(intent, 2);
        } else if (v == companyTypeLayout) {
            Intent intent = new Intent(this, ChoiceCompanyTypeActivity.class);
            intent.putExtra("bizModes", bizModes.toString());
            intent.putExtra("selectValue", companyTypeText.getText().toString());
            startActivityForResult(intent, 1);
        } else if (v == nextStepView) {
            saveCompany(true);
        }
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        saveCompany(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as leaving the chooser with back, keeps the
        // previous choice.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String companyType = data.getStringExtra("selectValue");
            // A missing selectIndex falls back to 0, the first option.
            int selectIndex = data.getIntExtra("selectIndex", 0);
            companyTypeText.setText(companyType);
            this.selectedBizMode = selectIndex;
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            String companySize = data.getStringExtra("selectValue");
            int selectIndex = data.getIntExtra("selectIndex", 0);
            companySizeText.setText(companySize);
            this.selectedUserAmount = selectIndex;
        }
    }

    @Subscribe
    public void onEvent(Event event) {
        // Other events are ignored.
        if (event.getName().equals(Event.SUBMIT_COMPANY_AUTH)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    class LoadCompanyTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            // The company id comes from the cached login result, the same id used when saving.
            String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();
            return companyApi.getCompanyCertify(companyId);
        }

        @Override
        protected void onSuccess(String jsonObject) {
            // The dialog is dismissed before parsing. A malformed response then leaves the form
            // unfilled with no message, because the JSONException is only logged.
            loadingDialog.dismiss();
            try {
                certifyJson = new JSONObject(jsonObject);
                // Both arrays must be present; a missing one throws before fillForm runs.
                bizModes = certifyJson.getJSONArray("biz_mode");
                userAmounts = certifyJson.getJSONArray("user_amount");
                fillForm();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onError(HttpResponse<String> responseObject, Exception e) {
            loadingDialog.dismiss();
            DialogUtils.handleError(CompanyAuthActivity.this, e);
        }
    }

    class SaveCompanyTask extends HttpAsyncTask {
        /**
         * Set in doSave from params[8] and read in showResult to decide where to go after a
         * successful save.
         */
        boolean goNextStep;

        @Override
        protected Object doRequest(Object[] params) throws Exception {
            return doSave(params);
        }

        @Override
        protected void onSuccess(Object o) {
            showResult((String) o);
        }

        protected String doSave(Object... params) throws Exception {
            String companyName = params[0].toString();
            String shortName = params[1].toString();
            String address = params[2].toString();
            String legalPerson = params[3].toString();
            String telephone = params[4].toString();
            String authNo = params[5].toString();
            String companyType = params[6].toString();
            String companySize = params[7].toString();
            // params[8] is the Boolean from saveCompany, unboxed here; any other type would make
            // this cast fail.
            goNextStep = (boolean) params[8];

            // The keys match those fillForm reads from "certify".
            JSONObject companyJson = new JSONObject();
            companyJson.put("name", companyName);
            companyJson.put("shortname", shortName);
            companyJson.put("addr", address);
            companyJson.put("contact", legalPerson);
            companyJson.put("mobile_number", telephone);
            // user_amount and biz_mode carry the selected indexes as strings, not the labels.
            companyJson.put("user_amount", companySize);
            companyJson.put("biz_mode", companyType);
            companyJson.put("org_code", authNo);

            return companyApi.certifyCompany(SessionCache.getInstance().getLoginResult().getCompany_id(),companyJson,false);
        }

        protected void showResult(String jsonString) {
            loadingDialog.dismiss();
            // Only a next-step save leaves this screen, opening the picture step. A draft save
            // stays here and shows a toast.
            if (goNextStep) {
                Intent intent = new Intent(CompanyAuthActivity.this, CompanyAuthPicActivity.class);
                CompanyAuthActivity.this.startActivity(intent);
            } else {
                DialogUtils.showToast(CompanyAuthActivity.this, "保存成功");
            }
        }

        @Override
        protected void onError(HttpResponse responseObject, Exception e) {
            loadingDialog.dismiss();
            // A failed save keeps the entered values, so the user can retry.
            DialogUtils.handleError(CompanyAuthActivity.this, e);
        }
    }
}
