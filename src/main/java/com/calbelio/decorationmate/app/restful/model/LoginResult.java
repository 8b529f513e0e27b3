/*
 * A serializable bean for the data returned by login: permission strings, user and company ids,
 * session tokens, company details, flags and account credentials. It is mostly plain getters and
 * setters. getAuth creates its list lazily, so it never returns null. The logo, name and
 * short-name getters return "" when no company is set. isUser_unactivated, getUserMobile and
 * getUserName read straight through company, so a company must be set before they are called.
 */
package com.calbelio.decorationmate.app.restful.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LoginResult implements Serializable {
	private static final long serialVersionUID = -3824265418577956890L;
	/**
	 * Null until setAuth is called or until the first call to getAuth.
	 */
	private List<String> auth;
	private String user_id;
	private String token;
	private String cuser_id;
	private String company_id;
	private LoginCompany company;
	private boolean first_login;
    private String user_account;
    private String user_pwd;
    private String current_role;
	private boolean is_salesman;
	private String ry_token;
	private String ry_userId;


    public String getCurrent_role() {
        return current_role;
    }

    public void setCurrent_role(String current_role) {
        this.current_role = current_role;
    }

    /**
     * On the first call with no list set, this stores a new empty list in the field, so items
     * added to the returned list stay in this object.
     */
    public List<String> getAuth() {
		if (auth == null) {
            auth = new ArrayList<String>();
        }
		return auth;
	}
	
	public void setAuth(List<String> auth) {
		this.auth = auth;
	}
	
	public String getUser_id() {
		return user_id;
	}
	
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	/**
	 * The field is a primitive boolean. The getter boxes it, and passing null to setFirst_login
	 * throws NullPointerException when it is unboxed.
	 */
	public Boolean getFirst_login() {
		return first_login;
	}

	public void setFirst_login(Boolean first_login) {
		this.first_login = first_login;
	}
	
	public String getCuser_id() {
		return cuser_id;
	}
	
	public void setCuser_id(String cuser_id) {
		this.cuser_id = cuser_id;
	}

	public String getCompany_id() {
		return company_id;
	}

	public void setCompany_id(String company_id) {
		this.company_id = company_id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public LoginCompany getCompany() {
        return company;
    }

    public void setCompany(LoginCompany company) {
        this.company = company;
    }

    public String getUser_account() {
        return user_account;
    }

    public void setUser_account(String user_account) {
        this.user_account = user_account;
    }

    public String getUser_pwd() {
        return user_pwd;
    }

    public void setUser_pwd(String user_pwd) {
        this.user_pwd = user_pwd;
    }

    /**
     * Falls back to "" only when company itself is null; a null logo inside a present company is
     * returned as null.
     */
    public String getCompanyLogoUrl() { return company != null ? company.getLogo_url() : ""; }

    public String getCompanyName() { return company != null ? company.getName() : ""; }

    public String getShortName() { return company != null ? company.getShortname() : "";}
    /**
     * Has no null guard, unlike the three getters above; with company unset it throws
     * NullPointerException.
     */
    public boolean isUser_unactivated() {
        return company.isUser_unactivated();
    }

    public String getUserMobile(){
        return company.getUser_mobile();
    }

    public String getUserName(){
        return company.getUser_name();
    }

	public boolean is_salesman() {
		return is_salesman;
	}

	public void setIs_salesman(boolean is_salesman) {
		this.is_salesman = is_salesman;
	}

	public String getRy_token()
	{
		return ry_token;
	}

	public void setRy_token(String ry_token)
	{
		this.ry_token = ry_token;
	}

	public String getRy_userId()
	{
		return ry_userId;
	}

	public void setRy_userId(String ry_userId)
	{
		this.ry_userId = ry_userId;
	}
}
