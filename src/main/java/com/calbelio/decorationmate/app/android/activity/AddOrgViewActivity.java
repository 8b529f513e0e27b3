/*
 * Form for creating a department under a parent department. The parent comes either from the
 * optional "parentOrg" extra or from OrgManagerActivity in single-department mode, and a picked
 * department takes precedence. Tapping "完成" validates the form and runs CreateOrgTask. That task
 * sends the company id, the parent id, and a new OrgInfo holding the name and description, then
 * stores the returned id on the OrgInfo. On success the screen closes and reports the new
 * department and its parent through OrgManagerActivity.postOrgAdded.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.CompanyApi;
import com.calbelio.decorationmate.app.restful.model.OrgInfo;
import com.calbelio.decorationmate.app.util.AppCache;

import roboguice.inject.InjectView;

/**
 * 新建部门
 */
public class AddOrgViewActivity extends ToolBarActivity implements View.OnClickListener {
    @InjectView(R.id.tv_org)
    private TextView orgNameView;

    @InjectView(R.id.et_org_name)
    private EditText orgNameInput;

    @InjectView(R.id.et_org_desc)
    private EditText orgDescInput;

    @InjectView(R.id.rl_select_org)
    private View orgSelectLayout;

    /**
     * Injected by RoboGuice; CreateOrgTask uses it for the create call.
     */
    @Inject private CompanyApi orgService;

    /**
     * Parent passed in by the caller; it may be null, in which case a department must be picked.
     */
    private OrgInfo parentOrg;
    /**
     * Parent picked on this screen; when set it overrides parentOrg.
     */
    private OrgInfo selectedOrg;

    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_org_view);

        showBackButton();
        setTitle("添加部门");
        setRightText("完成");

        progressDialog = new LoadingDialog(this);
        parentOrg = (OrgInfo) getIntent().getSerializableExtra("parentOrg");

        orgSelectLayout.setOnClickListener(this);

        fillParentOrg();
    }

    private void fillParentOrg() {
        if (parentOrg != null) {
            orgNameView.setText(parentOrg.getName());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == orgSelectLayout) {
            Intent intent = new Intent(AddOrgViewActivity.this, OrgManagerActivity.class);
            intent.putExtra("status", OrgManagerActivity.Status.Status_SingleOrg);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 marks a department chosen in single-department mode.
        if (requestCode == 1 && resultCode == 2) {
            selectedOrg = (OrgInfo) data.getSerializableExtra("selectedOrg");
            orgNameView.setText(selectedOrg.getName());
        }
    }

    @Override
    protected void onRightTextClicked() {
        submitOrg();
    }

    private void submitOrg() {
        String parentOrgId;

        // Precedence is the picked department, then the passed-in parent, otherwise none, which
        // blocks submission.
        if (selectedOrg != null) {
            parentOrgId = selectedOrg.getId();
        } else if (parentOrg != null) {
            parentOrgId = parentOrg.getId();
        } else {
            parentOrgId = null;
        }
        String orgName = orgNameInput.getText().toString();
        String orgDesc = orgDescInput.getText().toString();

        if (parentOrgId == null) {
            DialogUtils.showToast(AddOrgViewActivity.this, "请选中父级部门");
        } else if (TextUtils.isEmpty(orgName)) {
            DialogUtils.showToast(AddOrgViewActivity.this, "部门名称不能为空");
        } else {
            // The argument order (parent id, name, description) matches params[0] to params[2] in
            // createOrg; the description may be empty.
            progressDialog.executeTask(new CreateOrgTask(), parentOrgId, orgName, orgDesc);
        }
    }

    private class CreateOrgTask extends HttpAsyncTask {

        @Override
        protected Object doRequest(Object[] params) throws Exception {
            return createOrg(params);
        }

        @Override
        protected void onSuccess(Object result) {
            onCreated((OrgInfo) result);
        }

        protected OrgInfo createOrg(Object... params) throws Exception{
            OrgInfo org = new OrgInfo();
            org.setName((String) params[1]);
            org.setDescription((String) params[2]);
            // The server returns the new department's id, which is copied onto the local object so
            // the result is complete.
            String orgId = orgService.createDepartment(AppCache.getLoginResult().getCompany_id(), (String)params[0], org);
            org.setId(orgId);
            return org;
        }

        protected void onCreated(OrgInfo result){
            progressDialog.dismiss();
            finish();
            // The second array element is the parent actually used, with the same precedence as in
            // submitOrg.
            OrgManagerActivity.postOrgAdded(new Object[]{result, AddOrgViewActivity.this.selectedOrg != null ? AddOrgViewActivity.this.selectedOrg : AddOrgViewActivity.this.parentOrg});
        }

        @Override
        protected void onError(HttpResponse response, Exception e){
            progressDialog.dismiss();
            DialogUtils.handleError(AddOrgViewActivity.this, e);
        }
    }
}
