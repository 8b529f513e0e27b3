/*
 * A serializable role record: id, name, alias, role name, description, category, superuser value,
 * modify/disable permissions, disabled flag and a parent role id. All members are plain accessors
 * except getDisplayName, which picks the label to show by preferring the alias and falling back to
 * the name.
 */
package com.calbelio.decorationmate.app.restful.model;

import java.io.Serializable;

import roboguice.util.Strings;

/**
 * 角色信息
 */
public class RoleInfo implements Serializable {
	private static final long serialVersionUID = -5530420337045179723L;
	private String id;
	private String name;
	private String description;
	/**
	 * Stored as a raw int; this class gives no meaning to its values.
	 */
	private int category;
	private String alias_name;
	private String role_name;
	/**
	 * An int rather than a boolean; its values are not interpreted here.
	 */
	private int superuser;
	private boolean allow_modify;
	private boolean allow_disable;
	private boolean disabled;
	/**
	 * Holds only the id string; no parent lookup or hierarchy walk is done in this class.
	 */
	private String parent_role_id;
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setCategory(int category) {
		this.category = category;
	}
	
	public int getCategory() {
		return category;
	}
	
	public void setAlias_name(String alias_name) {
		this.alias_name = alias_name;
	}
	
	public String getAlias_name() {
		return alias_name;
	}
	
	public void setRole_name(String role_name) {
		this.role_name = role_name;
	}
	
	public String getRole_name() {
		return role_name;
	}
	
	public void setSuperuser(int superuser) {
		this.superuser = superuser;
	}
	
	public int getSuperuser() {
		return superuser;
	}
	
	public void setAllow_modify(boolean allow_modify) {
		this.allow_modify = allow_modify;
	}
	
	public boolean getAllow_modify() {
		return allow_modify;
	}
	
	public void setAllow_disable(boolean allow_disable) {
		this.allow_disable = allow_disable;
	}
	
	public boolean getAllow_disable() {
		return allow_disable;
	}
	
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	
	public boolean getDisabled() {
		return disabled;
	}
	
	public void setParent_role_id(String parent_role_id) {
		this.parent_role_id = parent_role_id;
	}
	
	public String getParent_role_id() {
		return parent_role_id;
	}
	
	/**
	 * Returns alias_name unless roboguice's Strings.isEmpty reports it empty, in which case it
	 * returns name. For example, alias "" and name "Manager" give "Manager", while alias "Boss"
	 * gives "Boss". If both are empty, the name is returned as it is, which may be null.
	 */
	public String getDisplayName() {
		String alias = getAlias_name();
		if (Strings.isEmpty(alias)) {
			alias = getName();
		}
		
		return alias;
	}
}
