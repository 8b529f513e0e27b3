/*
 * Builds a new employee from fields that child screens fill in. Department, phone, name, gender
 * and role each open their own activity with startActivityForResult and request codes 1 to 5, and
 * onActivityResult writes the returned values back into the labels or into selectedOrg and
 * selectedRole. The toolbar's right text checks those values and runs SaveEmployeeTask through the
 * LoadingDialog. The task creates the employee on the server, stores the returned id, hands the
 * employee and its department to OrgManagerActivity, closes the screen and posts ADD_USER_SUCCESS.
 * A department can also arrive preselected in the launching intent.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.inject.Inject;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.CompanyApi;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.Gender;
import com.calbelio.decorationmate.app.restful.model.OrgInfo;
import com.calbelio.decorationmate.app.restful.model.RoleInfo;
import com.calbelio.decorationmate.app.util.AppCache;

import org.greenrobot.eventbus.EventBus;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class AddUserActivity extends ToolBarActivity implements View.OnClickListener {

	@InjectView(R.id.ll_department_btn)
	private View departmentBtn;
	@InjectView(R.id.ll_phone_btn)
	private View phoneBtn;
	@InjectView(R.id.ll_name_btn)
	private View nameBtn;
	@InjectView(R.id.ll_gender_btn)
	private View genderBtn;
	@InjectView(R.id.ll_role_btn)
	private View roleBtn;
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
	@InjectView(R.id.toggleBoss)
	private ToggleButton bossToggle;
	
	/**
	 * Optional title from the caller; when it is absent, onCreate uses its default title.
	 */
	@InjectExtra(optional = true, value = "titleText")
	private String titleText;
	private OrgInfo selectedOrg;
	private RoleInfo selectedRole;
	
	@Inject
	private CompanyApi employeeApi;
	private LoadingDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_user);
		
		// 初始化
		showBackButton();
		if(titleText!=null){
			setTitle(titleText);
		}else{
			setTitle("编辑员工");
		}
		
		setRightText("完成");
		// A caller can preselect the department; it then counts as chosen for the check in
		// onRightTextClicked without the user opening the selector.
		if(getIntent().getSerializableExtra("selectedOrg")!=null){
			selectedOrg = (OrgInfo)getIntent().getSerializableExtra("selectedOrg");
		}
		if(selectedOrg!=null){
			departmentText.setText(selectedOrg.getName());
		}
		
		// 控件赋值
		departmentBtn.setOnClickListener(this);
		phoneBtn.setOnClickListener(this);
		nameBtn.setOnClickListener(this);
		genderBtn.setOnClickListener(this);
		roleBtn.setOnClickListener(this);

		loadingDialog = new LoadingDialog(this);
	}

	@Override
	public void onClick(View v) {
		if (v == departmentBtn) {
			openOrgSelector();
		} else if (v == phoneBtn) {
			openPhoneInput();
		} else if (v == nameBtn) {
			openNameInput();
		} else if (v == genderBtn) {
			openGenderSelector();
		} else if (v == roleBtn) {
			openRoleSelector();
		}
	}
	
	/** 选择性别 */
	private void openGenderSelector(){
		Intent intent = new Intent(this, GenderSelectorActivity.class);
		// The current gender is read back from the visible label, so the selector opens with it; a
		// blank label sends no gender extra.
		if(genderText.getText().equals("男"))
		{
			intent.putExtra("gender", Gender.male);
		}
		else if(genderText.getText().equals("女"))
		{
			intent.putExtra("gender", Gender.famale);
		}
		startActivityForResult(intent, 4);
	}

	/** 打开组织结构 */
	private void openOrgSelector() {
		Intent intent = new Intent(this, OrgManagerActivity.class);
		intent.putExtra("status", OrgManagerActivity.Status.Status_SingleOrg);
		// Request code 1; onActivityResult accepts this screen's answer only with result code 2,
		// not RESULT_OK.
		startActivityForResult(intent, 1);
	}

	/** 打开手机号码录入 */
	private void openPhoneInput() {
		Intent intent = new Intent(this, InputActivity.class);
		intent.putExtra("title", "手机号");
		intent.putExtra("hint", "请输入手机号");
		intent.putExtra("text", phoneText.getText());
		intent.putExtra("required", true);
		// 11 digits starting with 1, the second one of 3/4/5/7/8.
		intent.putExtra("regex", "^1[34578][0-9]{9}$");
		intent.putExtra("regexError", "请输入正确的手机号");
		intent.putExtra("rightText", "确定");
		startActivityForResult(intent, 2);
	}

	/** 打开姓名录入 */
	private void openNameInput() {
		Intent intent = new Intent(this, InputActivity.class);
		intent.putExtra("title", "真实姓名");
		intent.putExtra("hint", "请输入真实姓名");
		intent.putExtra("text", nameText.getText());
		intent.putExtra("required", true);
		intent.putExtra("message", "建议输入真实姓名");
		intent.putExtra("rightText", "确定");
		startActivityForResult(intent, 3);
	}

	/** 打开职务选择 */
	private void openRoleSelector() {
		Intent intent = new Intent(this, SelectRoleActivity.class);
		if(selectedRole!=null)
		{
			// Only the role's display name is sent, so the selector can mark the current choice;
			// the full RoleInfo comes back in "selectedRole".
			intent.putExtra("role", selectedRole.getDisplayName());
		}
		startActivityForResult(intent, 5);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each branch pairs a request code with the result code it expects. The department uses 2
		// and the others use RESULT_OK, so a cancelled child screen matches no branch and leaves
		// the fields as they were.
		if(requestCode==1 && resultCode==2)
		{
			//组织结构选择
			selectedOrg = (OrgInfo) data.getSerializableExtra("selectedOrg");
			departmentText.setText(selectedOrg.getName());
		}
		else if(requestCode==2 && resultCode==Activity.RESULT_OK)
		{
			//手机号码
			String resultText = data.getStringExtra("resultText");
			phoneText.setText(resultText);
		}
		else if(requestCode==3 && resultCode==Activity.RESULT_OK)
		{
			//真实姓名
			String resultText = data.getStringExtra("resultText");
			nameText.setText(resultText);
		}
		else if(requestCode==4 && resultCode==Activity.RESULT_OK)
		{
			//性别
			Gender gender = (Gender) data.getSerializableExtra("resultGender");
			// A gender value of 1 shows the male label and 2 the female label; any other value
			// leaves the label as it was.
			if(gender.getValue()==1)
			{
				genderText.setText("男");
			}
			else if(gender.getValue()==2)
			{
				genderText.setText("女");
			}
		}
		else if(requestCode==5 && resultCode==Activity.RESULT_OK)
		{
			//职务
			selectedRole = (RoleInfo) data.getSerializableExtra("selectedRole");
			roleText.setText(selectedRole.getDisplayName());
		}
	}

	@Override
	protected void onRightTextClicked() {
		String phone = phoneText.getText().toString();
		String name = nameText.getText().toString();
		// Manager mode is 1 when the boss toggle is checked, otherwise 0. Gender is 1 only when
		// the label reads male, so an untouched, empty gender field is sent as 2.
		int status = bossToggle.isChecked() ? 1 : 0;
		int gender = genderText.getText().equals("男") ? 1 : 2;

		// Checks run in order: phone, name, department, then role. The first one missing shows a
		// toast and stops before an Employee is built.
		if (Strings.isEmpty(phone)) {
			DialogUtils.showToast(this, "员工手机不能为空");
			return;
		}
		if (Strings.isEmpty(name)) {
			DialogUtils.showToast(this, "真实姓名不能为空");
			return;
		}
		if(selectedOrg==null){
			DialogUtils.showToast(this, "请选择部门");
			return;
		}
		if(selectedRole==null){
			DialogUtils.showToast(this, "请选择职务");
			return;
		}
		
		Employee employee = new Employee();
		employee.setMobileNumber(phone);
		employee.setName(name);
		employee.setDepartment(selectedOrg.getName());
		employee.setDepartmentId(selectedOrg.getId());
		employee.setRoleId(selectedRole.getId());
		employee.setRole(selectedRole.getName());
		employee.setManager_mode(status);
		employee.setGender(gender);
		// The task's onSuccess and onError both dismiss this same loadingDialog.
		loadingDialog.executeTask(new SaveEmployeeTask(), employee);
	}
	
	class SaveEmployeeTask extends HttpAsyncTask<Employee, Void, Employee>{
		@Override
		protected Employee doRequest(Employee... params) throws Exception {
			Employee employee = params[0];
			// createEmployee returns the new id, which is set on the same Employee that was passed
			// in, so onSuccess receives the object with its id filled in.
			String id = employeeApi.createEmployee(AppCache.getLoginResult().getCompany_id(), employee);
			employee.setId(id);
			return employee;
		}
		@Override
		protected void onSuccess(Employee employee) {
			loadingDialog.dismiss();
			
			// 回传数据
			OrgManagerActivity.postEmployeeAdded(new Object[]{employee, selectedOrg});
			
			// 关闭当前页面
			finish();
			
			// The event is posted after finish(), and the posting does not depend on the activity
			// still being shown.
			Event event=new Event(Event.ADD_USER_SUCCESS);
			EventBus.getDefault().post(event);
		}
		
		@Override
		protected void onError(HttpResponse<Employee> response, Exception exception) {
			loadingDialog.dismiss();
			DialogUtils.handleError(AddUserActivity.this, exception);
		}
	}
}
