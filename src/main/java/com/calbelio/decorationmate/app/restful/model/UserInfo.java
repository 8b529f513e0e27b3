/*
 * A serializable user profile: nickname, gender code, avatar, admin flag, intro, mobile number and
 * an auditing flag. It nests a Company record with company name, person name, department, role,
 * phone, QQ and a status code. Both classes are plain field holders with getters and setters. The
 * outer class reaches the company data only through its company field.
 */
package com.calbelio.decorationmate.app.restful.model;

import java.io.Serializable;

/**
 * 用户信息
 */
public class UserInfo implements Serializable{
	private static final long serialVersionUID = -2664099575083467542L;
	private String nickname; //	string	名称
	/**
	 * An int code; which values mean which gender is not defined here.
	 */
	private int gender; //	int	性别
	private String head_image; //	string	头像
	private boolean is_admin; //	bool	是否是管理员
	private Company company; //      公司信息
	private String intro;
	/**
	 * Separate from Company.mobile_number; setting one does not update the other.
	 */
	private String mobile_number;
	private boolean auditing;
	
	public void setMobile_number(String mobile_number) {
		this.mobile_number = mobile_number;
	}
	
	public String getMobile_number() {
		return mobile_number;
	}
	
	public boolean isAuditing() {
		return auditing;
	}
	
	public void setAuditing(boolean auditing) {
		this.auditing = auditing;
	}
	
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public String getNickname() {
		return nickname;
	}
	
	public void setGender(int gender) {
		this.gender = gender;
	}
	
	public int getGender() {
		return gender;
	}
	
	public void setHead_image(String head_image) {
		this.head_image = head_image;
	}
	
	public String getHead_image() {
		return head_image;
	}
	
	public void setIs_admin(boolean is_admin) {
		this.is_admin = is_admin;
	}
	
	public boolean getIs_admin() {
		return is_admin;
	}
	
	public void setCompany(Company company) {
		this.company = company;
	}
	
	public Company getCompany() {
		return company;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}
	
	/**
	 * A non-static inner class, so each Company keeps a hidden reference to a UserInfo. It can
	 * only be built from an instance (userInfo.new Company()), and serializing a Company also
	 * serializes that enclosing UserInfo.
	 */
	public class Company implements Serializable {
		private static final long serialVersionUID = -959059536264797602L;
		private String company_name; //	string	公司名称
		/**
		 * Distinct from company_name; the two are set and read independently.
		 */
		private String name;
		private String department; //	string	部门
		private String role; //	string	角色
		private String mobile_number; //	string	电话
		private String qq; //	string	qq
		/**
		 * A raw int status; its values are not interpreted in this class.
		 */
		private int status;
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		public void setCompany_name(String company_name) {
			this.company_name = company_name;
		}
		
		public String getCompany_name() {
			return company_name;
		}
		
		public void setDepartment(String department) {
			this.department = department;
		}
		
		public String getDepartment() {
			return department;
		}
		
		public void setRole(String role) {
			this.role = role;
		}
		
		public String getRole() {
			return role;
		}
		
		public void setMobile_number(String mobile_number) {
			this.mobile_number = mobile_number;
		}
		
		public String getMobile_number() {
			return mobile_number;
		}
		
		public void setQq(String qq) {
			this.qq = qq;
		}
		
		public String getQq() {
			return qq;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}
	}
}
