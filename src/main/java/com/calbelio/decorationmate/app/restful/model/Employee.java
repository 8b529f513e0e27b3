/*
 * Holds one company member as the user lists decode it, with plain getters and setters and
 * getRealName to pick a display name. Gson matches fields that lack @SerializedName by their own
 * names, so manager_mode must keep its underscore to keep decoding. admin and active have getters
 * but no setters, so only decoding sets them.
 */
package com.calbelio.decorationmate.app.restful.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A company member as the user lists carry it; Gson maps the server's snake_case keys. checked,
 * pinYin and headColor are kept by the screens, not sent by the server.
 */
public class Employee implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String nickname;
	@SerializedName("mobile_number")
	private String mobileNumber;
	@SerializedName("head_image")
	private String headImage;
	@SerializedName("uniq_id")
	private String uniqId;
	private String department;
	@SerializedName("department_id")
	private String departmentId;
	private String role;
	@SerializedName("role_id")
	private String roleId;
	/**
	 * Kept as the server's number; Gender.getValue gives the numbers 1 and 2.
	 */
	private int gender;
	private String intro;
	private int manager_mode;
	private boolean admin;
	private boolean active;
	@SerializedName("company_user_id")
	private String companyUserId;
	/**
	 * Not sent by the server, so after decoding checked is false, pinYin is null and headColor is
	 * 0 until a screen sets them.
	 */
	private boolean checked;
	private String pinYin;
	private int headColor;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The name to show: the name, else the nickname (system users carry only a nickname).
	 */
	public String getRealName() {
		// An empty name counts as missing, and with neither name nor nickname set the result is ""
		// rather than null. For example, name null with nickname "admin" gives "admin".
		return name != null && name.length() > 0 ? name : (nickname != null ? nickname : "");
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getHeadImage() {
		return headImage;
	}

	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}

	public String getUniqId() {
		return uniqId;
	}

	public void setUniqId(String uniqId) {
		this.uniqId = uniqId;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public int getManager_mode() {
		return manager_mode;
	}

	public void setManager_mode(int manager_mode) {
		this.manager_mode = manager_mode;
	}

	/**
	 * Named getAdmin rather than isAdmin, and there is no matching setter.
	 */
	public boolean getAdmin() {
		return admin;
	}

	public boolean getActive() {
		return active;
	}

	public String getCompanyUserId() {
		return companyUserId;
	}

	public void setCompanyUserId(String companyUserId) {
		this.companyUserId = companyUserId;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getPinYin() {
		return pinYin;
	}

	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}

	public int getHeadColor() {
		return headColor;
	}

	public void setHeadColor(int headColor) {
		this.headColor = headColor;
	}
}
