/*
 * Static facade over the SessionCache singleton. Typed save and get pairs store employee and
 * department lists under fixed SessionCache keys, so different screens can share them within a
 * session. clearCache drops part of that state and resets ErrorReporter.
 */
package com.calbelio.decorationmate.app.util;

import com.analytics.agent.ErrorReporter;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.Group;
import com.calbelio.decorationmate.app.restful.model.LoginResult;

import java.util.List;

public class AppCache {
	public static LoginResult getLoginResult() {
		return SessionCache.getInstance().getLoginResult();
	}

	public static void saveRoleUsers(List<Employee> data) {
		SessionCache.getInstance().put(SessionCache.KEY_ROLE_USERS, data);
	}

	/**
	 * The cast is unchecked. The getter returns whatever object was last put under the key, so a
	 * list holding another element type fails only when its elements are read as Employee.
	 */
	public static List<Employee> getRoleUsers() {
		return (List<Employee>) SessionCache.getInstance().get(
				SessionCache.KEY_ROLE_USERS);
	}

	public static void saveDeptUsers(List<Employee> data) {
		SessionCache.getInstance().put(SessionCache.KEY_DEPT_USERS, data);
	}

	public static List<Employee> getDeptUsers() {
		return (List<Employee>) SessionCache.getInstance().get(
				SessionCache.KEY_DEPT_USERS);
	}

	public static void saveDepartments(List<Group> data) {
		SessionCache.getInstance().put(SessionCache.KEY_DEPARTMENTS, data);
	}

	public static List<Group> getDepartments() {
		return (List<Group>) SessionCache.getInstance().get(
				SessionCache.KEY_DEPARTMENTS);
	}

	public static void saveOperateDepartments(List<Group> data) {
		SessionCache.getInstance().put(SessionCache.KEY_OPERATE_DEPARTMENTS, data);
	}

	public static List<Group> getOperateDepartments() {
		return (List<Group>) SessionCache.getInstance().get(
				SessionCache.KEY_OPERATE_DEPARTMENTS);
	}
	
	public static void saveUsers(List<Employee> data) {
		SessionCache.getInstance().put(SessionCache.KEY_USERS, data);
	}

	public static List<Employee> getUsers() {
		return (List<Employee>) SessionCache.getInstance().get(
				SessionCache.KEY_USERS);
	}
	
	/**
	 * Removes only the entry under 1, the login result and the role users. The department,
	 * operate-department, dept-user and user lists stay cached. ErrorReporter is reset afterwards.
	 */
	public static void clearCache() {
		SessionCache.getInstance().remove(1);
		SessionCache.getInstance().remove(SessionCache.KEY_LOGIN_RESULT);
		SessionCache.getInstance().remove(SessionCache.KEY_ROLE_USERS);
		ErrorReporter.reset();
	}
}
