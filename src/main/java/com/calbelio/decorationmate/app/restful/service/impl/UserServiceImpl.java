/*
 * Client for the user account endpoints: login and registration, profile and password changes,
 * mobile binding, feedback, upload tokens, groups, projects, user search and logout. Each method
 * resolves a fixed or configured path and makes one HTTP call through HttpClient. Most write calls
 * pack their inputs into a JSON object nested under one body key such as user or session. Results
 * come back as typed objects mapped from the reply, as single fields pulled out of it, or as raw
 * text. The void methods discard the reply, so only a thrown exception tells the caller something
 * went wrong.
 */
package com.calbelio.decorationmate.app.restful.service.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calbelio.decorationmate.app.commons.http.HttpClient;
import com.calbelio.decorationmate.app.config.ApiConfig;
import com.calbelio.decorationmate.app.restful.api.BaseRestService;
import com.calbelio.decorationmate.app.restful.api.UserApi;
import com.calbelio.decorationmate.app.restful.model.Gender;
import com.calbelio.decorationmate.app.restful.model.Group;
import com.calbelio.decorationmate.app.restful.model.LoginResult;
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.commons.http.HttpRequest;
import com.calbelio.decorationmate.commons.http.RequestException;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserServiceImpl extends BaseRestService implements UserApi {

	@Override
	public LoginResult login(String mobile_number, String password) throws RequestException, JSONException {
		JSONObject input = new JSONObject();
		input.put("mobile_number", mobile_number);
		input.put("password", password);
		// A fixed s field is added next to the credentials on every login. The session is posted
		// to the v2 sessions path, the same path logout deletes from.
		input.put("s", "ab");
		String url = resolveUrl("api/v2/sessions");
		return HttpClient.post(url)
				.bodyParam("session", input)
				.execute()
				.asObject(LoginResult.class);
	}

	@Override
	public boolean checkUserExists(String mobile_number) throws RequestException {
		// pathParam later fills the :user_id placeholder with the mobile number.
		String url = resolveUrl("api/v1/users/:user_id/exists");
		String flag = HttpClient.get(url).pathParam("user_id", mobile_number).executeWithQuery().asString();
		// Any occurrence of true in the body counts as existing: a reply {"exists":true} gives
		// true, and {"exists":false} gives false.
		if( flag.indexOf("true") != -1 ) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public LoginResult register(String mobile_number, String password, String password_confirmation,
			String verify_code) throws JSONException, RequestException {
		JSONObject input = new JSONObject();
		input.put("mobile_number", mobile_number);
		input.put("password", password);
		input.put("password_confirmation", password_confirmation);
		input.put("verify_code", verify_code);
		String url = resolveUrl("api/v1/users");
		String result = HttpClient.post(url).bodyParam("user", input).execute().asString();
		// Only the token is read from the reply. If token is missing or JSON null, the method
		// returns null instead of a LoginResult, so callers must check for null.
		JSONObject r = new JSONObject(result);
		LoginResult object = null;
		if( r.has("token") && !r.isNull("token") ) {
			object = new LoginResult();
			object.setToken(r.getString("token"));
		}
		return object;
	}

	@Override
	public String activateUser(String company_id, String name, String invitation_code)
			throws JSONException, RequestException {
		// company_id is sent under status. name goes under reason only when it is non-null, and
		// invitation_code goes under notes only when it is non-empty.
		JSONObject input = new JSONObject();
		input.put("status", company_id);
		if( name != null ) {
			input.put("reason", name);
		}
		if( invitation_code != null && invitation_code.length() > 0 ) {
			input.put("notes", invitation_code);
		}
		String url = resolveUrl("api/v1/users/activate");
		return HttpClient.post(url).bodyParam("user", input).execute().asString();
	}

	@Override
	public Object updateProfile(String nickname, Gender gender, String intro)
			throws RequestException, JSONException {
		// Only non-null arguments become fields, so a null leaves that part of the profile out of
		// the request. A call with all three null sends an empty user object.
		JSONObject input = new JSONObject();
		if( nickname != null ) {
			input.put("nickname", nickname);
		}
		if( gender != null ) {
			// The enum's getValue() result is sent, not its name.
			input.put("gender", gender.getValue());
		}
		if( intro != null ) {
			input.put("intro", intro);
		}
		String url = resolveUrl("api/v1/users/update");
		return HttpClient.put(url).bodyParam("user", input).execute().asString();
	}

	public String getUploadToken(String target) throws RequestException, JSONException {
		String url = resolveUrl("api/v1/uptoken");
		// A null target is sent as an empty string. The reply's uptoken field is returned, and
		// JSONException is thrown if that field is absent.
		String result = HttpClient.get(url).queryParam("target", target == null ? "" : target).executeWithQuery().asString();
		JSONObject json = new JSONObject(result);
		return json.getString("uptoken");
	}

	@Override
	public void resetPassword(String password, String password_confirmation, String mobile_number, String code)
			throws RequestException, JSONException {
		JSONObject input = new JSONObject();
		input.put("mobile_number", mobile_number);
		input.put("password", password);
		input.put("password_confirmation", password_confirmation);
		input.put("code", code);
		String url = resolveUrl("api/v1/users/forgot_pwd");
		// The reset is authorised by the code instead of the old password, and the reply is
		// discarded.
		HttpClient.put(url).bodyParam("user", input).execute();
	}

	@Override
	public UserInfo getUserInfo() throws RequestException {
		String url = resolveUrl("api/v1/users/info");
		// Unlike the other GETs here, this one calls execute() instead of executeWithQuery() and
		// adds no parameters.
		return HttpClient.get(url).execute().asObject(UserInfo.class);
	}

	@Override
	public void submitFeedback(String contactInfo, String content) throws RequestException, JSONException {
		JSONObject input = new JSONObject();
		input.put("contact_info", contactInfo);
		input.put("content", content);
		// src is fixed to android on every feedback.
		input.put("src", "android");
		String url = resolveUrl("api/v1/feedbacks");
		HttpClient.post(url).bodyParam("feedback", input).execute();
	}

	@Override
	public void verifyPassword(String password) throws RequestException {
		String url = resolveUrl("api/v1/users/verify");
		// The password is sent as a top-level body field, not wrapped in a user object.
		HttpClient.post(url).bodyParam("password", password).execute();
	}

	@Override
	public void changePassword(String old_password, String password, String password_confirmation)
			throws RequestException, JSONException {
		JSONObject input = new JSONObject();
		input.put("old_password", old_password);
		input.put("password", password);
		input.put("password_confirmation", password_confirmation);
		String url = resolveUrl("api/v1/users/:id");
		// changeMobile sends a PUT to the same path; only the keys inside the user object differ
		// between the two calls.
		HttpClient.put(url).bodyParam("user", input).execute();
	}

	@Override
	public void unbindMobile(String password, String reason, String notes) throws RequestException, JSONException {
		JSONObject input = new JSONObject();
		input.put("password", password);
		// reason and notes are stored as given, and a null value drops its key from the object.
		input.put("reason", reason);
		input.put("notes", notes);
		String url = resolveUrl("api/v1/users/unbind");
		HttpClient.post(url).bodyParam("user", input).execute();
	}

	@Override
	public void changeMobile(String password, String newMobile, String code) throws JSONException, RequestException {
		JSONObject input = new JSONObject();
		input.put("password", password);
		input.put("new_mobile", newMobile);
		input.put("code", code);
		String url = resolveUrl("api/v1/users/:id");
		HttpClient.put(url).bodyParam("user", input).execute();
	}

	@Override
	public List<Group> listGroups() throws JSONException, RequestException {
		String url = resolveUrl(ApiConfig.groupsPath);
		// The groups array is unwrapped and mapped with Gson in the same way as the other list
		// methods; a missing groups key throws JSONException.
		String result = HttpClient.get(url).executeWithQuery().asString();
		JSONObject json = new JSONObject(result);
		String arrayString = json.getJSONArray("groups").toString();
		Gson gson = new Gson();
		Type collectionType = new TypeToken<List<Group>>() {
		}.getType();
		List<Group> groups = gson.fromJson(arrayString, collectionType);
		return groups;
	}

	@Override
	public String listProjects() throws RequestException {
		String url = resolveUrl(ApiConfig.groupsPath);
		// Uses the same groups path as listGroups, narrowed by type=project and user=1, and
		// returns the reply as raw text.
		return HttpClient.get(url).queryParam("type", "project").queryParam("user", "1").executeWithQuery().asString();	}

	@Override
	public String searchUsers(String name, String mobile_number) throws RequestException {
		String url = resolveUrl(ApiConfig.userByNamePath);
		HttpRequest request = HttpClient.get(url);
		// Both arguments target the same user placeholder; when both are given, mobile_number is
		// applied second.
		if( name != null ) {
			request.pathParam("user", name);
		}
		if( mobile_number != null ) {
			request.pathParam("user", mobile_number);
		}
		// type=search is added whichever argument was supplied.
		request.queryParam("type", "search");
		return request.executeWithQuery().asString();
	}

	@Override
	public void logout(String vuserid) throws RequestException {
		// Ends the session of the login token the request carries.
		String url = resolveUrl("api/v2/sessions/:id");
		// vuserid fills the :id segment of the session path.
		HttpClient.delete(url).pathParam("id", vuserid).execute();
	}
}
