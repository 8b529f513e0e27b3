/*
 * Edits one department: the parent and current department arrive as intent extras and fill the
 * form, and the label row can show a different parent picked through OrgManagerActivity. The
 * toolbar's right text validates the form and runs UpdateOrgTask under the LoadingDialog. The
 * delete row runs DeleteOrgTask after a confirmation. Both tasks use CompanyApi with the company
 * id from AppCache. On success they report the change through OrgManagerActivity's static post
 * methods and close the screen. On failure they hand the error to DialogUtils and leave the form
 * open.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.DialogInterface;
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

public class EditOrgViewActivity extends ToolBarActivity implements
		View.OnClickListener {
	
	@InjectView(R.id.tv_org)
	private TextView orgNameText;
	@InjectView(R.id.rl_select_org)
	private View selectOrgRow;
	@InjectView(R.id.rl_delete_org)
	private View deleteOrgRow;
	@InjectView(R.id.et_org_name)
	private EditText orgNameEdit;
	@InjectView(R.id.et_org_desc)
	private EditText orgDescEdit;
	
	
	//数据设置
	private OrgInfo parentOrg;		//父级部门
	/**
	 * Must be supplied as the "currentOrg" extra, because fillForm and both tasks dereference it
	 * without a null check.
	 */
	private OrgInfo currentOrg;		//当前部门
	/**
	 * Stays null until the picker returns a department. Once set, it overrides parentOrg as the
	 * parent in saveOrg and applyResult.
	 */
	private OrgInfo selectedOrg;	//选中部门


	@Inject
	private CompanyApi companyApi;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_org_view);

		showBackButton();
		setTitle("编辑部门");
		setRightText("完成");

		Intent intent = getIntent();
		parentOrg = (OrgInfo) intent.getSerializableExtra("parentOrg");
		currentOrg = (OrgInfo) intent.getSerializableExtra("currentOrg");

		this.loadingDialog = new LoadingDialog(this);
		
		selectOrgRow.setOnClickListener(this);
		deleteOrgRow.setOnClickListener(this);
		
		// 初始化数据
		fillForm();
	}

	/**
	 * 给表单赋初始值
	 */
	private void fillForm() {
		// parentOrg is optional. Without it the label keeps its layout text, and saveOrg refuses
		// to save until a parent is picked.
		if (parentOrg != null) {
			orgNameText.setText(parentOrg.getName());
		}

		orgNameEdit.setText(currentOrg.getName());
		orgDescEdit.setText(currentOrg.getDescription());
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the injected rows, so only these two rows react.
		if (v == selectOrgRow) {
			openOrgPicker();

		} else if (v == deleteOrgRow) {
			// 弹出对话框，询问是否删除部门
			showDeleteConfirm();
		}
	}

	private void showDeleteConfirm() {
		DialogUtils.showConfirm(this, "确认要删除当前部门吗?",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirm runs DeleteOrgTask under the loading dialog. Cancel only closes
						// the dialog.
						loadingDialog.executeTask(new DeleteOrgTask());
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	private void openOrgPicker() {
		Intent intent = new Intent(this, OrgManagerActivity.class);
		intent.putExtra("status", OrgManagerActivity.Status.Status_SingleOrg);
		// Request code 1 is the one onActivityResult checks to read the picked department.
		startActivityForResult(intent, 1);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request 1 with the picker's result code 2 counts as a selection. Any other result,
		// such as backing out, keeps the previous selection and label.
		if (requestCode == 1 && resultCode == 2) {
			// 选择关联部门
			selectedOrg = (OrgInfo) data.getSerializableExtra("selectedOrg");
			orgNameText.setText(selectedOrg.getName());
		}
	}

	@Override
	protected void onRightTextClicked() {
		saveOrg();
	}

	/**
	 * 从表单中获取数据
	 */
	private void saveOrg() {
		// A picked department wins, then the original parent, then null. For example, parentOrg
		// "a" with picked "b" gives "b". With neither, the first check below shows a toast and
		// nothing is sent.
		String parentId = null;
		if (selectedOrg != null) {
			parentId = selectedOrg.getId();
		} else if (parentOrg != null) {
			parentId = parentOrg.getId();
		}

		String orgName = orgNameEdit.getText().toString();
		String description = orgDescEdit.getText().toString();

		if (parentId == null) {
			DialogUtils.showToast(this, "请选中父级部门");
		} else if (TextUtils.isEmpty(orgName)) {
			DialogUtils.showToast(this, "部门名称不能为空");
		} else {
			// The three values reach UpdateOrgTask as args[0], args[1] and args[2], in this order.
			loadingDialog.executeTask(new UpdateOrgTask(), parentId, orgName,
					description);
		}
	}

	private class UpdateOrgTask extends
			HttpAsyncTask {

		@Override
		protected Object doRequest(Object[] args) throws Exception {
			return updateOrg(args);
		}

		@Override
		protected void onSuccess(Object data) {
			OrgInfo orgInfo = (OrgInfo) data;
			applyResult(orgInfo);
		}

		/**
		 * Builds the body from the name and description plus currentOrg's id, and passes the
		 * parent id separately. It returns this locally built object rather than a server reply,
		 * so onSuccess sees exactly what was sent.
		 */
		protected OrgInfo updateOrg(Object... args) throws Exception {
			OrgInfo orgInfo = new OrgInfo();
			orgInfo.setName((String) args[1]);
			orgInfo.setDescription((String) args[2]);
			orgInfo.setId(currentOrg.getId());

			companyApi.updateDepartment(AppCache.getLoginResult()
					.getCompany_id(), (String) args[0], orgInfo);
			return orgInfo;
		}

		protected void applyResult(OrgInfo orgInfo) {
			loadingDialog.dismiss();
			finish();

			// Copies the saved values into currentOrg so the object posted below carries the new
			// name and description.
			currentOrg.setName(orgInfo.getName());
			currentOrg.setDescription(orgInfo.getDescription());

			// Posts the department together with its effective parent, using the same choice as
			// saveOrg.
			OrgManagerActivity.postOrgUpdated(new Object[] { currentOrg,
					selectedOrg != null ? selectedOrg : parentOrg });
		}

		@Override
		protected void onError(HttpResponse response, Exception e) {
			loadingDialog.dismiss();
			DialogUtils.handleError(EditOrgViewActivity.this, e);
		}
	}

	class DeleteOrgTask extends HttpAsyncTask<Object, Void, Object> {
		@Override
		protected Object doRequest(Object... args) throws Exception {
			// Deletes by currentOrg's id within the cached login's company. args are not used.
			return companyApi.deleteDepartment(AppCache.getLoginResult().getCompany_id(), currentOrg.getId());
		}

		@Override
		protected void onSuccess(Object data) {
			loadingDialog.dismiss();
			OrgManagerActivity.postOrgDeleted(currentOrg);
			finish();
		}

		@Override
		protected void onError(HttpResponse<Object> response, Exception e) {
			loadingDialog.dismiss();
			DialogUtils.handleError(EditOrgViewActivity.this, e);
		}
	}
}
