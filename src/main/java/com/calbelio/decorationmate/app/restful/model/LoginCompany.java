/*
 * Read-only model filled by decoding: it has no setters, and its fields and getters keep the
 * server's underscore names, so renaming a field would stop that key from decoding.
 */
package com.calbelio.decorationmate.app.restful.model;

import java.io.Serializable;

/**
 * The company part of a login answer ("company" object); field names match the server's keys.
 */
public class LoginCompany implements Serializable {
	private static final long serialVersionUID = 1L;

	private String logo_url;
	private String name;
	private String shortname;
	private boolean user_unactivated;
	private String user_mobile;
	private String user_name;

	public String getLogo_url() {
		return logo_url;
	}

	public String getName() {
		return name;
	}

	public String getShortname() {
		return shortname;
	}

	public boolean isUser_unactivated() {
		return user_unactivated;
	}

	public String getUser_mobile() {
		return user_mobile;
	}

	public String getUser_name() {
		return user_name;
	}
}
