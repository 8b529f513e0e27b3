package com.calbelio.decorationmate.app.restful.api;

import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.OrgInfo;
import com.calbelio.decorationmate.commons.http.RequestException;

import java.util.List;

import org.json.JSONException;

/**
 * 公司相关API: the company's departments and employees (served by OrgServiceImpl).
 */
public interface CompanyApi {

    /**
     * 获取公司注册的组织信息 (the department tree)
     */
    OrgInfo getOrgInfo(String company_id) throws RequestException;

    /**
     * 查询公司的员工信息; group selects which user list ("src") the server returns.
     */
    List<Employee> listEmployees(String company_id, String group) throws RequestException, JSONException;

    String getContacts(String company_id) throws RequestException;

    /**
     * 添加公司组织信息; returns the new department's id.
     */
    String createDepartment(String company_id, String parent_id, OrgInfo department) throws JSONException, RequestException;

    /**
     * 更新公司组织信息
     */
    Object updateDepartment(String company_id, String parent_id, OrgInfo department) throws JSONException, RequestException;

    Object deleteDepartment(String company_id, String department_id) throws RequestException;

    /**
     * 添加一个员工; returns the new employee's id.
     */
    String createEmployee(String company_id, Employee employee) throws JSONException, RequestException;

    /**
     * 更新员工信息
     */
    String updateEmployee(String company_id, Employee employee) throws JSONException, RequestException;

    /**
     * 根据员工ID删除一个员工
     */
    String deleteEmployee(String company_id, String employee_id) throws JSONException, RequestException;

    String getSystemToken() throws RequestException;
}
