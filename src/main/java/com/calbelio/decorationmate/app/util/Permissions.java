/*
 * Checks permissions against the current login. The string constants are auth keys, and
 * hasPermission looks for an exact match in the auth list of the LoginResult held by SessionCache.
 * The singleton has no state of its own, so each check reflects whichever login result is cached
 * at call time.
 */
package com.calbelio.decorationmate.app.util;

import java.util.List;

import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.restful.model.LoginResult;

public class Permissions {
	/**
	 * Callers pass these constants to hasPermission, where matching is case-sensitive
	 * String.equals. They are public and non-final, so a reassignment changes what every later
	 * check looks for.
	 */
	public static String companySettings = "company_settings";
	public static String operateDepartmentsUsers = "operate_departments_users";
	public static String operateRoles = "operate_roles";
	public static String showMyProjects = "show_my_projects";
	public static String createProject = "create_project";
	public static String submitProject = "submit_project";
	public static String updateProject = "update_project";
	public static String updateProjectDuration = "update_project_duration";
	public static String assignProjectUsers = "assign_project_users";
	public static String deleteProjectAttachments = "delete_project_attachments";
	public static String uploadProjectImages = "upload_project_images";
	public static String deleteProjectImages = "delete_project_images";
	public static String operateCompanyTech = "operate_company_tech";
	public static String operateCheckNodes = "operate_check_nodes";

	/**
	 * auditProjectAlias has the same value as auditProject, so both names test the same grant.
	 */
	public static String auditProject = "audit_project";
	public static String auditProjectAlias = "audit_project";

	public static String operateCheckins = "operate_checkins";
	
	public static String operateClientServices = "operate_client_services";
	public static String operateCompanyAnnounce = "operate_company_announce";
	public static String uploadProjectAttachments = "upload_project_attachments";

	public static String deleteAllProjectsImages = "delete_all_projects_images";
	public static String deleteAllProjectAttachments = "delete_all_project_attachments";
	public static String assignAllProjectsUsers = "assign_all_projects_users";
	public static String assignDepartmentProjectsUsers = "assign_department_projects_users";
	public static String updateAllProjectsDuration = "update_all_projects_duration";
	public static String updateAllProject = "update_all_project";
	public static String showDepartmentProjects = "show_department_projects";
	public static String showAllProjects = "show_all_projects";
	public static String updateDepartmentProject = "update_department_project";
	public static String updateDepartmentProjectsDuration = "update_department_projects_duration";
	public static String deleteDepartmentProjectAttachments = "delete_department_project_attachments";
	public static String deleteDepartmentProjectsImages = "delete_department_projects_images";
	public static String showCustomers = "show_customers";

	/**
	 * Created lazily on the first getInstance call. Because the class has no instance fields, any
	 * instance answers the same way.
	 */
	private static Permissions instance = null;

	public static Permissions getInstance() {
		if (instance == null) {
			instance = new Permissions();
		}
		return instance;
	}

	/**
	 * Requires a cached login result, since getAuth is called on it directly. A null auth list or
	 * no match gives false. For example, with auth ["show_customers"],
	 * hasPermission(showCustomers) is true and every other constant is false.
	 */
	public boolean hasPermission(String permission) {
		LoginResult result = SessionCache.getInstance().getLoginResult();
		List<String> rolefucntions = result.getAuth();
		if (rolefucntions != null) {
			for (String p : rolefucntions) {
				if (p.equals(permission)) {
					return true;
				}
			}
		}
		return false;
	}

}
