/*
 * One node of a department tree: id, name, description, child departments, a stored user count, an
 * employee list and a checked flag. getUserCount walks the tree recursively, adding up employee
 * lists and falling back to the stored count where a subtree has none.
 */
package com.calbelio.decorationmate.app.restful.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 部门信息
 */
public class OrgInfo implements Serializable {
	private static final long serialVersionUID = 3357015383147586844L;
	private String id;
	private String name;
	private String description;
	/**
	 * Both lists start empty so getUserCount can iterate them without null checks; passing null to
	 * either setter makes getUserCount throw.
	 */
	private List<OrgInfo> children = new ArrayList<OrgInfo>();
	private int users ;
	private List<Employee> userList = new ArrayList<Employee>();
	private boolean checked;
	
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

	public void setChildren(List<OrgInfo> children) {
		this.children = children;
	}
	public List<OrgInfo> getChildren() {
		return children;
	}
	
	public void setUsers(int users) {
		this.users = users;
	}
	
	public int getUsers() {
		return users;
	}
	/**
	 * Counts this node's employees plus each child's getUserCount. If the total is 0, it returns
	 * the stored users field instead. The fallback applies at every level: own list of 2 plus one
	 * child with an empty list and users=5 gives 2+5=7.
	 */
	public int getUserCount(){
		int userCount = 0;
		userCount += getUserList().size();
		for (OrgInfo org : getChildren()) {
			userCount += org.getUserCount();
		}
		if(userCount==0){
			return getUsers();
		}
		return userCount;
	}
	
	public void setUserList(List<Employee> userList) {
		this.userList = userList;
	}
	
	public List<Employee> getUserList() {
		return userList;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
