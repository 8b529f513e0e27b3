/*
 * Client for the company organisation endpoints: departments, employees, contacts and a system
 * token. Each method resolves a configured path with the inherited resolveUrl, fills path
 * placeholders through pathParam and adds query or body parameters, then makes one HTTP call
 * through HttpClient. Reads either map the reply straight to a model with asObject, or unwrap a
 * named JSON array and let Gson build a typed list. Creates parse the reply to return only the new
 * record's id, and the other calls hand back the raw response text.
 */
package com.calbelio.decorationmate.app.restful.service.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calbelio.decorationmate.app.commons.http.HttpClient;
import com.calbelio.decorationmate.app.config.ApiConfig;
import com.calbelio.decorationmate.app.restful.api.BaseRestService;
import com.calbelio.decorationmate.app.restful.api.CompanyApi;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.OrgInfo;
import com.calbelio.decorationmate.commons.http.RequestException;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.Strings;

public class OrgServiceImpl extends BaseRestService implements CompanyApi {

	/* (non-Javadoc)
	 * @see com.calbelio.decorationmate.app.restful.api.CompanyApi#getOrgInfo(java.lang.String)
	 */
	@Override
	public OrgInfo getOrgInfo(String company_id) throws RequestException {
		// The same departments path serves this GET and the POST in createDepartment; pathParam
		// fills its company_id segment.
		String url = resolveUrl(ApiConfig.companyDepartmentsPath);
		return HttpClient.get(url)
				.pathParam("company_id", company_id)
				.executeWithQuery()
				.asObject(OrgInfo.class);
	}

	/* (non-Javadoc)
	 * @see com.calbelio.decorationmate.app.restful.api.CompanyApi#listEmployees(java.lang.String, java.lang.String)
	 */
	@Override
	public List<Employee> listEmployees(String company_id, String group) throws RequestException, JSONException {
		// Uses the same users path as getContacts and differs only in the src value, which here is
		// the caller's group.
		String url = resolveUrl(ApiConfig.platformUsersPath);
		String result = HttpClient.get(url)
				.queryParam("company_id", company_id)
				.queryParam("src", group)
				.executeWithQuery()
				.asString();
		// The reply is an object wrapping the list. getJSONArray throws JSONException if there is
		// no users key, and the array is turned back into text so Gson can parse it on its own.
		JSONObject json = new JSONObject(result);
		String arrayString = json.getJSONArray("users").toString();
		Gson gson = new Gson();
		// The anonymous TypeToken subclass keeps the generic List<Employee> type that erasure
		// would otherwise drop, so Gson builds Employee objects instead of generic maps.
		Type collectionType = new TypeToken<List<Employee>>() {
		}.getType();
		List<Employee> employees = gson.fromJson(arrayString, collectionType);
		return employees;
	}

	@Override
	public String getContacts(String company_id) throws RequestException {
		// Unlike listEmployees, src is fixed to contacts and the reply is returned unparsed.
		String url = resolveUrl(ApiConfig.platformUsersPath);
		return HttpClient.get(url)
				.queryParam("company_id", company_id)
				.queryParam("src", "contacts")
				.executeWithQuery()
				.asString();
	}

	/* (non-Javadoc)
	 * @see com.calbelio.decorationmate.app.restful.api.CompanyApi#createDepartment(java.lang.String, java.lang.String, com.calbelio.decorationmate.app.restful.model.OrgInfo)
	 */
	@Override
	public String createDepartment(String company_id, String parent_id, OrgInfo department)
			throws JSONException, RequestException {
		// The department fields are nested under a department key, while company_id goes into the
		// path. org.json drops any key whose value is null, so a missing description is left out
		// of the body.
		JSONObject json = new JSONObject();
		json.put("parent_id", parent_id);
		json.put("name", department.getName());
		json.put("description", department.getDescription());
		String url = resolveUrl(ApiConfig.companyDepartmentsPath);
		String result = HttpClient.post(url)
				.pathParam("company_id", company_id)
				.bodyParam("department", json)
				.execute()
				.asString();
		// Only the new department's id is returned; getString throws JSONException if the reply
		// has no id field.
		JSONObject r = new JSONObject(result);
		return r.getString("id");
	}

	/* (non-Javadoc)
	 * @see com.calbelio.decorationmate.app.restful.api.CompanyApi#updateDepartment(java.lang.String, java.lang.String, com.calbelio.decorationmate.app.restful.model.OrgInfo)
	 */
	@Override
	public Object updateDepartment(String company_id, String parent_id, OrgInfo department)
			throws JSONException, RequestException {
		JSONObject json = new JSONObject();
		json.put("parent_id", parent_id);
		json.put("name", department.getName());
		json.put("description", department.getDescription());
		// The department's own id fills the path, so department.getId() must be set. Here
		// company_id moves out of the path and into the body.
		String url = resolveUrl(ApiConfig.departmentByIdPath);
		return HttpClient.put(url)
				.pathParam("id", department.getId())
				.bodyParam("company_id", company_id)
				.bodyParam("department", json)
				.execute()
				.asString();
	}

	/* (non-Javadoc)
	 * @see com.calbelio.decorationmate.app.restful.api.CompanyApi#deleteDepartment(java.lang.String, java.lang.String)
	 */
	@Override
	public Object deleteDepartment(String company_id, String department_id) throws RequestException {
		// company_id travels in the query string: a DELETE sends no body.
		String url = resolveUrl(ApiConfig.departmentByIdPath);
		return HttpClient.delete(url)
				.pathParam("id", department_id)
				.queryParam("company_id", company_id)
				.execute()
				.asString();
	}

	/* (non-Javadoc)
	 * @see com.calbelio.decorationmate.app.restful.api.CompanyApi#createEmployee(java.lang.String, com.calbelio.decorationmate.app.restful.model.Employee)
	 */
	@Override
	public String createEmployee(String company_id, Employee employee) throws JSONException, RequestException {
		// Fields whose getters return null vanish from the object, because org.json removes a key
		// when it is given null.
		JSONObject json = new JSONObject();
		json.put("mobile_number", employee.getMobileNumber());
		json.put("name", employee.getName());
		json.put("department", employee.getDepartment());
		json.put("department_id", employee.getDepartmentId());
		json.put("role_id", employee.getRoleId());
		json.put("gender", employee.getGender());
		// Concatenating with an empty string sends manager_mode as its text form, not as a JSON
		// number or boolean.
		json.put("manager_mode", employee.getManager_mode() + "");
		// Creation posts to the company-scoped users path, while updateEmployee and deleteEmployee
		// address the user by id on the platform path.
		String url = resolveUrl(ApiConfig.companyUsersPath);
		String result = HttpClient.post(url)
				.pathParam("company_id", company_id)
				.bodyParam("user", json)
				.execute()
				.asString();
		JSONObject r = new JSONObject(result);
		return r.getString("id");
	}

	/* (non-Javadoc)
	 * @see com.calbelio.decorationmate.app.restful.api.CompanyApi#updateEmployee(java.lang.String, com.calbelio.decorationmate.app.restful.model.Employee)
	 */
	@Override
	public String updateEmployee(String company_id, Employee employee) throws JSONException, RequestException {
		JSONObject json = new JSONObject();
		json.put("mobile_number", employee.getMobileNumber());
		json.put("name", employee.getName());
		// The department name and id are sent together, and only when the id is not empty by
		// Strings.isEmpty. An update without a department leaves both keys out, and role_id
		// follows the same rule.
		if( !Strings.isEmpty(employee.getDepartmentId())) {
			json.put("department", employee.getDepartment());
			json.put("department_id", employee.getDepartmentId());
		}
		if( !Strings.isEmpty(employee.getRoleId())) {
			json.put("role_id", employee.getRoleId());
		}
		json.put("gender", employee.getGender());
		json.put("manager_mode", employee.getManager_mode() + "");
		String url = resolveUrl(ApiConfig.platformUserByIdPath);
		// employee.getId() must be set for the path; company_id goes in the body next to the
		// nested user object.
		return HttpClient.put(url)
				.pathParam("id", employee.getId())
				.bodyParam("company_id", company_id)
				.bodyParam("user", json)
				.execute()
				.asString();
	}

	/* (non-Javadoc)
	 * @see com.calbelio.decorationmate.app.restful.api.CompanyApi#deleteEmployee(java.lang.String, java.lang.String)
	 */
	@Override
	public String deleteEmployee(String company_id, String employee_id) throws JSONException, RequestException {
		String url = resolveUrl(ApiConfig.platformUserByIdPath);
		// Follows the pattern of deleteDepartment: the id goes in the path and the company in the
		// query string.
		return HttpClient.delete(url)
				.pathParam("id", employee_id)
				.queryParam("company_id", company_id)
				.execute()
				.asString();
	}

	@Override
	public String getSystemToken() throws RequestException {
		// Asks for the token with type=sys and returns the reply text unparsed.
		String url = resolveUrl(ApiConfig.systemTokenPath);
		return HttpClient.get(url)
				.queryParam("type", "sys")
				.executeWithQuery()
				.asString();
	}
}
