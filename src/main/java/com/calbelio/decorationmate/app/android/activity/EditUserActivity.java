/*
 * Edits one employee, passed as the "user" extra. Each form row opens a sub-screen with its own
 * request code: 1 department, 2 phone, 3 name, 4 gender, 5 role. onActivityResult writes each
 * answer back into the matching text view or selection field. Admin employees lose every row
 * except phone and the boss toggle, and lose delete. Activated employees cannot change their
 * phone. Saving validates the texts, writes them into the same Employee object and runs
 * SaveUserTask. Delete runs DeleteUserTask after confirmation. Both report to OrgManagerActivity
 * and finish with RESULT_OK.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.inject.Inject;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.CompanyApi;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.Gender;
import com.calbelio.decorationmate.app.restful.model.OrgInfo;
import com.calbelio.decorationmate.app.restful.model.RoleInfo;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class EditUserActivity extends ToolBarActivity implements
		View.OnClickListener {
	
	
	/**
	 * Read by fillForm, onClick, save and both tasks. The save path edits this object in place.
	 */
	@InjectExtra("user")
	private Employee employee;
	
	@InjectView(R.id.ll_department_btn)
	private View departmentRow;
	@InjectView(R.id.ll_phone_btn)
	private View phoneRow;
	@InjectView(R.id.ll_name_btn)
	private View nameRow;
	@InjectView(R.id.ll_gender_btn)
	private View genderRow;
	@InjectView(R.id.ll_role_btn)
	private View roleRow;
	@InjectView(R.id.tv_department)
	private TextView departmentText;
	@InjectView(R.id.tv_phone)
	private TextView phoneText;
	@InjectView(R.id.tv_name)
	private TextView nameText;
	@InjectView(R.id.tv_gender)
	private TextView genderText;
	@InjectView(R.id.tv_role)
	private TextView roleText;
	@InjectView(R.id.ll_delete_user)
	private View deleteRow;
	@InjectView(R.id.phoneFlag)
	private ImageView phoneFlag;
	@InjectView(R.id.imgCustomerNameFlag)
	private ImageView nameFlag;
	@InjectView(R.id.imgSexFlag)
	private ImageView genderFlag;
	@InjectView(R.id.imgDeptFlag)
	private ImageView departmentFlag;
	@InjectView(R.id.imgRoleFlag)
	private ImageView roleFlag;
	@InjectView(R.id.toggleBoss)
	private ToggleButton bossToggle;
	
	
	/**
	 * Set only when the department picker returns. Save copies its name and id into the employee
	 * only when it is non-null.
	 */
	private OrgInfo selectedOrg;
	/**
	 * Set only when the role picker returns. Without it, save keeps the employee's existing role
	 * and role id.
	 */
	private RoleInfo selectedRole;
	
	@Inject
	private CompanyApi companyApi;
	private LoadingDialog loadingDialog;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_user_acitivity);
		
		showBackButton();
		setTitle("编辑员工");
		setRightText("完成");
		
		
		//点击事件
		
		departmentRow.setOnClickListener(this);
		phoneRow.setOnClickListener(this);
		nameRow.setOnClickListener(this);
		genderRow.setOnClickListener(this);
		roleRow.setOnClickListener(this);
		deleteRow.setOnClickListener(this);
		
		
		this.loadingDialog = new LoadingDialog(this);
		
		fillForm();
	}

	/**
	 * 通过页面传过来的员工给初始值
	 */
	private void fillForm() {

		// 手机
		phoneText.setText(employee.getMobileNumber());
		// 真实姓名
		nameText.setText(employee.getName());
		// 性别
		genderText.setText(employee.getGender() == 1 ? "男" : "女");
		// 部门
		departmentText.setText(employee.getDepartment());
		// 职务
		roleText.setText(employee.getRole());
		// 是否老板
		bossToggle.setChecked(employee.getManager_mode() == 1);

		// 如果激活，隐藏手机修改功能
		if (employee.getActive()) {
			// Hides the arrow icon and gives the text a 10dp right padding in its place. The admin
			// block below does the same for the other rows.
			phoneFlag.setVisibility(View.GONE);
			phoneText.setPadding(0,0,DisplayUtils.dpToPx(this, 10),0);
		}
		
		//管理员不能被编辑
		if (employee.getAdmin()) {
			nameFlag.setVisibility(View.GONE);
			genderFlag.setVisibility(View.GONE);
			departmentFlag.setVisibility(View.GONE);
			roleFlag.setVisibility(View.GONE);
			// The delete row is hidden for admins, which is why onClick applies no admin check to
			// it.
			deleteRow.setVisibility(View.GONE);
			nameText.setPadding(0,0,DisplayUtils.dpToPx(this, 10),0);
			genderText.setPadding(0,0,DisplayUtils.dpToPx(this, 10),0);
			departmentText.setPadding(0,0,DisplayUtils.dpToPx(this, 10),0);
			roleText.setPadding(0,0,DisplayUtils.dpToPx(this, 10),0);
		}
	}

	@Override
	public void onClick(View v) {

		if (v == departmentRow) {
			// Rows stay clickable for admins, so each handler checks again and silently ignores
			// the tap.
			if (!employee.getAdmin()) {
				openOrgPicker();
			}

		} else if (v == phoneRow) {
			// 激活用户不能编辑手机号码
			// 管理员不能别编辑手机号码
			if (!employee.getAdmin() && !employee.getActive()) {
				openPhoneInput();
			}

		} else if (v == nameRow) {
			if (!employee.getAdmin()) {
				openNameInput();
			}

		} else if (v == genderRow) {
			if (!employee.getAdmin()) {
				openGenderPicker();
			}

		} else if (v == roleRow) {
			if (!employee.getAdmin()) {
				openRolePicker();
			}

		} else if (v == deleteRow) {
			showDeleteConfirm();
		}
	}

	private void showDeleteConfirm() {
		DialogUtils.showDialog(this, "系统提示", "是否确定删除员工？",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadingDialog.executeTask(new DeleteUserTask());
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	private void openGenderPicker() {
		Intent intent = new Intent(this, GenderSelectorActivity.class);
		// Preselects the gender by matching the shown text. With any other text, no "gender" extra
		// is sent.
		if (genderText.getText().equals("男")) {
			intent.putExtra("gender", Gender.male);
		}else if (genderText.getText().equals("女")) {
			intent.putExtra("gender", Gender.famale);
		}
		
		startActivityForResult(intent, 4);
	}

	private void openOrgPicker() {
		Intent intent = new Intent(this, OrgManagerActivity.class);
		intent.putExtra("status", OrgManagerActivity.Status.Status_SingleOrg);
		startActivityForResult(intent, 1);
	}

	private void openPhoneInput() {
		Intent intent = new Intent(this, InputActivity.class);
		intent.putExtra("title", "手机号");
		intent.putExtra("hint", "请输入手机号");
		intent.putExtra("text", phoneText.getText());
		intent.putExtra("required", true);
		// Required 11-digit mobile number starting with 1, the second digit one of 3/4/5/7/8.
		intent.putExtra("regex", "^1[34578][0-9]{9}$");
		intent.putExtra("regexError", "请输入正确的手机号");

		// Request codes 2 to 5 all expect RESULT_OK. Only the department picker (1) uses result
		// code 2.
		startActivityForResult(intent, 2);
	}

	private void openNameInput() {

		Intent intent = new Intent(this, InputActivity.class);
		intent.putExtra("title", "真实姓名");
		intent.putExtra("hint", "请输入真实姓名");
		intent.putExtra("text", nameText.getText());
		intent.putExtra("required", true);
		intent.putExtra("message", "建议输入真实姓名");
		startActivityForResult(intent, 3);
	}

	private void openRolePicker() {
		Intent intent = new Intent(this, SelectRoleActivity.class);
		intent.putExtra("role", roleText.getText().toString());
		startActivityForResult(intent, 5);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each branch updates only the on-screen text or the selection field. Nothing reaches the
		// employee object until save.
		if (requestCode == 1 && resultCode == 2) {
			// 选择关联部门
			selectedOrg = (OrgInfo) data.getSerializableExtra("selectedOrg");
			departmentText.setText(selectedOrg.getName());

		} else if (requestCode == 2 && resultCode == RESULT_OK) {

			// 从InputActivity返回的手机号信息
			String resultText = data.getStringExtra("resultText");
			phoneText.setText(resultText);

		} else if (requestCode == 3 && resultCode == RESULT_OK) {

			// 从InputActivity返回的真实姓名信息
			String resultText = data.getStringExtra("resultText");
			nameText.setText(resultText);

		} else if (requestCode == 4 && resultCode == RESULT_OK) {

			// 从GenderSelectorActivity返回的性别信息
			Gender resultGender = (Gender) data
					.getSerializableExtra("resultGender");
			// Values other than 1 or 2 leave the shown gender unchanged.
			if (resultGender.getValue() == 1) {
				genderText.setText("男");
			} else if (resultGender.getValue() == 2) {
				genderText.setText("女");
			}

		} else if (requestCode == 5 && resultCode == RESULT_OK) {

			// 从SelectRoleActivity返回的职务信息
			selectedRole = (RoleInfo) data.getSerializableExtra("selectedRole");
			roleText.setText(selectedRole.getDisplayName());
		}
	}

	@Override
	protected void onRightTextClicked() {

		String mobile = phoneText.getText().toString();
		String name = nameText.getText().toString();
		// Gender is read back from the text, not from a stored value: "男" gives 1, anything else
		// gives 2.
		int sex = genderText.getText().equals("男") ? 1 : 2;

		// Checks run in this order, and only the first empty field gets a toast.
		if (Strings.isEmpty(mobile)) {
			DialogUtils.showToast(this, "员工手机不能为空");

		} else if (Strings.isEmpty(name)) {
			DialogUtils.showToast(this, "真实姓名不能为空");

		} else if (Strings.isEmpty(departmentText.getText())) {
			DialogUtils.showToast(this, "请选择部门");

		} else if (Strings.isEmpty(roleText.getText())) {
			DialogUtils.showToast(this, "请选择职务");

		} else {
			// This is the same reference as employee, not a copy. The setters below change the
			// activity's employee in place, so later reads of employee, such as in
			// SaveUserTask.onSuccess, see the edited values.
			Employee employeeToSave = employee;
			employeeToSave.setId(employee.getId());
			employeeToSave.setMobileNumber(mobile);
			employeeToSave.setName(name);
			// The boss toggle maps to manager_mode 1 when checked and 0 otherwise, matching how
			// fillForm reads it.
			employeeToSave.setManager_mode(bossToggle.isChecked() ? 1 : 0);
			// 只有选择了，才会传递
			if (selectedOrg != null) {
				employeeToSave.setDepartment(selectedOrg.getName());
				employeeToSave.setDepartmentId(selectedOrg.getId());
			}

			if (selectedRole != null) {
				employeeToSave.setRoleId(selectedRole.getId());
				employeeToSave.setRole(selectedRole.getDisplayName());
			}

			employeeToSave.setGender(sex);
			loadingDialog.executeTask(new SaveUserTask(), employeeToSave);
		}
	}

	class DeleteUserTask extends HttpAsyncTask<String, Void, Object> {

		@Override
		protected Object doRequest(String... args) throws Exception {
			// Deletes by the employee's id within the cached login's company. The String args are
			// not used.
			return companyApi.deleteEmployee(
					AppCache.getLoginResult().getCompany_id(), employee.getId());
		}

		@Override
		protected void onSuccess(Object data) {
			loadingDialog.dismiss();
			OrgManagerActivity.postEmployeeDeleted(employee);
			// RESULT_OK tells the launching screen that the list changed.
			setResult(RESULT_OK);
			finish();
		}

		@Override
		protected void onError(HttpResponse<Object> response, Exception e) {
			loadingDialog.dismiss();
			DialogUtils.handleError(EditUserActivity.this, e);
		}
	}

	class SaveUserTask extends HttpAsyncTask<Employee, Void, Employee> {
		@Override
		protected Employee doRequest(Employee... args) throws Exception {
			// args[0] is the object passed from onRightTextClicked. It is returned unchanged after
			// the call succeeds.
			Employee empToSave = args[0];
			companyApi.updateEmployee(AppCache.getLoginResult().getCompany_id(),
					empToSave);
			return empToSave;
		}

		@Override
		protected void onSuccess(Employee data) {
			loadingDialog.dismiss();
			// Posts employee, which is the same object that was just saved.
			OrgManagerActivity.postEmployeeUpdated(employee);
			setResult(RESULT_OK);
			finish();
		}

		@Override
		protected void onError(HttpResponse<Employee> response, Exception e) {
			loadingDialog.dismiss();
			DialogUtils.handleError(EditUserActivity.this, e);
		}
	}
}
