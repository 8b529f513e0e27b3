package com.calbelio.decorationmate.app.restful.api;

import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.OrgInfo;
import com.calbelio.decorationmate.commons.http.RequestException;

import java.util.List;

import org.json.JSONException;

/**
 * 公司相关API
 */
public interface CompanyApi {

    /**
     * 获取公司注册的组织信息
     */
    OrgInfo getOrgInfo(String token) throws RequestException;

    /**
     * 添加公司组织信息
     * @param orgName
     * @param orgInfo
     * @throws org.json.JSONException
     * @throws com.calbelio.decorationmate.commons.http.RequestException
     */
    String addOrgInfo(String token,String orgName, OrgInfo orgInfo) throws JSONException, RequestException;

    /**
     * 更新公司组织信息
     * @param orgid
     * @param orgInfo
     * @throws JSONException
     */
    Object updateOrgInfo(String token,String orgid, OrgInfo orgInfo) throws JSONException, RequestException;

    /**
     * 查询当前用户所在公司的员工信息
     * @param pageNo
     */
    List<Employee> listEmployees(String token,String pageNo) throws RequestException, JSONException;

    /**
     * 添加一个员工
     * @param token
     * @param employee
     * @throws JSONException
     */
    String addEmployee(String token,Employee employee) throws JSONException, RequestException;

    /**
     * 根据员工ID删除一个员工
     * @param empId
     */
    Object removeEmployee(String token,String empId) throws RequestException;

    /**
     * 更新员工信息
     * @param employee
     */
    String updateEmployee(String token,Employee employee) throws JSONException, RequestException;

    /**
     * 查找员工信息
     * @param token
     * @param empId
     * @throws JSONException
     * @throws RequestException
     */
    String findEmployee(String token,String empId) throws JSONException, RequestException;
}
