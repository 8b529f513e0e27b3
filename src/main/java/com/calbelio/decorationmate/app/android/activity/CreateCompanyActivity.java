/*
 * Collects a company's full name, short name, the creator's real name and a map-picked address,
 * then creates the company on a background request and re-enters the app. The address comes back
 * from SelectAddressWithPoiActivity through onActivityResult, which fills addressPoint and
 * addressComponent; submitForm refuses to send until both are set. submitForm shows the loading
 * dialog and starts a CreateCompanyTask. On success the task logs in again with the cached
 * credentials, refreshes the session and cached lists, broadcasts and posts a create-company
 * event, and opens MainActivity. The dialog is dismissed when the create request fails, when the
 * re-login fails, or when it succeeds.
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
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.UserService;

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * 创建企业
 */
public class CreateCompanyActivity extends ToolBarActivity implements View.OnClickListener {

    /**
     * RoboGuice fills these views once setContentView runs in onCreate, so they are null before
     * that call.
     */
    @InjectView(R.id.input_companyName)
    private EditText companyNameInput;
    @InjectView(R.id.input_shortName)
    private EditText shortNameInput;
    @InjectView(R.id.input_realName)
    private EditText realNameInput;
    @InjectView(R.id.txtAddress)
    private TextView addressText;
    @InjectView(R.id.btnCreate)
    private Button createButton;
    @InjectView(R.id.layAddress)
    private View addressLayout;

    /**
     * Holds the last started request so that a repeated submit can cancel it before starting
     * another.
     */
    private CreateCompanyTask createTask;
    private ProjectApi companyService;
    /**
     * Parsed JSON of the chosen place: its "name" is shown in addressText, and its "point" object
     * supplies "x" (longitude) and "y" (latitude) at submit time.
     */
    private JSONObject addressPoint;   //地址信息
    /**
     * Parsed JSON from the picker; submitForm reads "province" and "city" from it.
     */
    private JSONObject addressComponent;

    /**
     * Matched in onActivityResult so that only results from the address picker are handled.
     */
    private int addressRequestCode = 1;

    protected LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createcompany);
        setTitle("创建企业");
        showBackButton();
        createButton.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        // The task calls this client from its background thread.
        companyService = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);
    }

    private void submitForm() {
        String companyName = companyNameInput.getText().toString();
        String shortName = shortNameInput.getText().toString();
        String realName = realNameInput.getText().toString();
        String address = addressText.getText().toString();
        // Checks run in this order, and the first one that fails shows a toast and stops the
        // submit, so nothing is sent and no dialog is shown.
        if (Strings.isEmpty(companyName)) {
            DialogUtils.showToast(this, "公司名称不能为空");
            return;
        }
        if (Strings.isEmpty(shortName)) {
            DialogUtils.showToast(this, "公司简称不能为空");
            return;
        }
        // The limit is counted in Java chars: "ABCDE" passes and "ABCDEF" (6) is rejected.
        if(shortName.length() > 5){
            DialogUtils.showToast(this, "公司简称最长为5个字符");
            return;
        }
        if (Strings.isEmpty(realName)) {
            DialogUtils.showToast(this, "真实姓名不能为空");
            return;
        }
        // Both objects are set together only by a successful picker result, so a missing address
        // blocks the submit.
        if (addressPoint == null || addressComponent == null) {
            DialogUtils.showToast(this, "企业所在地址不能为空");
            return;
        }

        // Both lookups pass "" as the fallback value for a missing or empty field.
        String province = JsonUtils.optNonEmptyString(addressComponent, "province", "");
        String city = JsonUtils.optNonEmptyString(addressComponent, "city", "");

        String latitude = null, longitude = null;
        // "y" becomes latitude and "x" longitude; if either lookup throws, the values not yet read
        // stay null and are sent as they are.
        try {
            latitude = addressPoint.getJSONObject("point").getString("y");
            longitude = addressPoint.getJSONObject("point").getString("x");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // x is longitude and y latitude, in the order the API call takes them.
        String x = longitude;
        String y = latitude;

        loadingDialog.show();

        // Any earlier request is cancelled before the field is replaced by a new task.
        TaskUtils.cancelTask(createTask);
        createTask = null;
        createTask = new CreateCompanyTask();
        // The argument order must match the indices 0–7 that createCompany reads back.
        createTask.execute(companyName, shortName, realName, address, province, city, x, y);

    }

    @Override
    public void onClick(View v) {
        // One listener serves both views and tells them apart by identity.
        if (v == createButton) {
            submitForm();
        } else if (v == addressLayout) {
            selectAddress();
        }

    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * The picker receives a title and a flag asking it to show the address; its result arrives
     * under addressRequestCode.
     */
    private void selectAddress(){
        Intent intent = new Intent(this, SelectAddressWithPoiActivity.class);
        intent.putExtra("titleText", "完善企业地址");
        intent.putExtra("showAddress", true);

        startActivityForResult(intent, addressRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker does not match RESULT_OK, so the previously chosen address is kept.
        if (requestCode == addressRequestCode && resultCode == RESULT_OK) {
            String fullAddress = data.getStringExtra("selectAddress");
            String addressComponentString = data.getStringExtra("selectAddressComponent");

            try {
                addressPoint = new JSONObject(fullAddress);
                addressComponent = new JSONObject(addressComponentString);

                // Only the place's "name" is displayed; the full JSON is kept for the submit.
                addressText.setText(JsonUtils.optNonEmptyString(addressPoint, "name", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * doRequest runs createCompany off the main thread, and onSuccess receives its return value,
     * which is cast to String.
     */
    class CreateCompanyTask extends HttpAsyncTask {
        @Override
        protected Object doRequest(Object[] params) throws Exception {
            return createCompany(params);
        }

        @Override
        protected void onSuccess(Object result) {
            onCompanyCreated((String) result);
        }

        /**
         * Unpacks the eight strings in the order submitForm passed them and forwards them to the
         * REST client.
         */
        protected String createCompany(Object... params) throws Exception {
            String companyName = (String) params[0];
            String shortName = (String) params[1];
            String realName = (String) params[2];
            String address = (String) params[3];
            String province = (String) params[4];
            String city = (String) params[5];
            String x = (String) params[6];
            String y = (String) params[7];
            return companyService.createCompany(companyName, shortName, realName, address, province, city, x, y);
        }

        /**
         * The create result is not used here; instead the user logs in again with the account and
         * password stored from the earlier login.
         */
        protected void onCompanyCreated(String result){
            String account = AppCache.getLoginResult().getUser_account();
            String pwd = AppCache.getLoginResult().getUser_pwd();

            new UserService().login(account, pwd, new UserService.ResultCallback(){

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(Object item) {
                    // The new login result is stored before the loaders below run, so they see the
                    // fresh session.
                    SessionCache.getInstance().put(SessionCache.KEY_LOGIN_RESULT, item);

                    // These loads are started with null callbacks, or none, and nothing waits for
                    // them to finish.
                    new UserService().loadEmployees(null);
                    new UserService().loadSysUsers();
                    new UserService().loadGroups(null);
                    new UserService().loadGroupsAndEmployees(null);
                    new UserService().loadUserInfo(null);

                    // Asks the open main screen to close; goToMain then starts a new MainActivity.
                    Intent intent = new Intent();
                    intent.setAction(Event.BROADCAST_CLOSE_MAIN);
                    sendBroadcast(intent);

                    Event event = new Event(Event.CREATE_COMPANY);
                    EventBus.getDefault().post(event);

                    // Clears the company on the cached user info and saves it back.
                    UserInfo userInfo = SessionCache.getInstance().getUserInfo();
                    userInfo.setCompany(null);
                    SessionCache.getInstance().setUserInfo(userInfo);
                    // goToMain also calls finish, so the activity is finished twice; the toast
                    // uses this activity as its context.
                    finish();
                    loadingDialog.dismiss();
                    DialogUtils.displayToast(CreateCompanyActivity.this, "创建企业成功", true);
                    goToMain();
                }

                @Override
                public void onError(Exception e) {
                    // A failed re-login only hides the dialog and shows no message; the company
                    // has already been created at this point.
                    loadingDialog.dismiss();
                }
            });
        }

        @Override
        protected void onError(HttpResponse response, Exception ex) {
            // A failed create request hides the dialog and hands the exception to the shared error
            // handler.
            loadingDialog.dismiss();
            DialogUtils.handleError(CreateCompanyActivity.this, ex);
        }
    }

}
