/*
 * Fetches a company's roles with a GET on the company roles path, always passing nosuper=1. The
 * JSON reply is unwrapped from its roles array and mapped by Gson into RoleInfo objects.
 */
package com.calbelio.decorationmate.app.restful.service.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calbelio.decorationmate.app.commons.http.HttpClient;
import com.calbelio.decorationmate.app.config.ApiConfig;
import com.calbelio.decorationmate.app.restful.api.BaseRestService;
import com.calbelio.decorationmate.app.restful.api.CheckinService;
import com.calbelio.decorationmate.app.restful.model.RoleInfo;
import com.calbelio.decorationmate.commons.http.RequestException;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RoleServiceImpl extends BaseRestService implements CheckinService {

	@Override
	public List<RoleInfo> listRoles(String company_id) throws RequestException, JSONException {
		String url = resolveUrl(ApiConfig.companyRolesPath);
		String result = HttpClient.get(url)
				.pathParam("company_id", company_id)
				.queryParam("nosuper", "1")
				.executeWithQuery()
				.asString();
		// getJSONArray throws JSONException if roles is absent. The anonymous TypeToken keeps the
		// List<RoleInfo> element type so Gson can build typed objects.
		JSONObject json = new JSONObject(result);
		String arrayString = json.getJSONArray("roles").toString();
		Gson gson = new Gson();
		Type collectionType = new TypeToken<List<RoleInfo>>() {
		}.getType();
		List<RoleInfo> roles = gson.fromJson(arrayString, collectionType);
		return roles;
	}
}
