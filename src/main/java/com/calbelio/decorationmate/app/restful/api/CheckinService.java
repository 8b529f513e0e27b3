/*
 * One call lists RoleInfo entries for a user id, failing with RequestException or JSONException.
 */
package com.calbelio.decorationmate.app.restful.api;

import com.calbelio.decorationmate.app.restful.model.RoleInfo;
import com.calbelio.decorationmate.commons.http.RequestException;

import java.util.List;

import org.json.JSONException;

public interface CheckinService {

	List<RoleInfo> listRoles(String vuserid) throws RequestException, JSONException;
	
}
