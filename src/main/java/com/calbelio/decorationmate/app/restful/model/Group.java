/*
 * Gson-filled model with no setters; id and name are set only by decoding and read through the
 * getters.
 */
package com.calbelio.decorationmate.app.restful.model;

import java.io.Serializable;

/**
 * A group from the "groups" list (id and name).
 */
public class Group implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
