/*
 * Wraps each backend call of a renovation-project app in one method, covering projects, journals,
 * albums, check nodes, companies, announcements, applies, check-ins, SMS, stories and sharing.
 * Every method builds a single request through HttpClient's get, post, put or delete factory,
 * fills ":name" placeholders in the path with setPathParam, and adds query parameters with
 * addParam or a JSON body with addJson under one root key such as "project". Requests with a JSON
 * body go out through sendJson and the rest through send. Most methods hand the raw response body
 * back as a String, and only getSalesRecords parses it into objects. The class keeps no state of
 * its own, so calls can come in any order.
 */
package com.calbelio.decorationmate.app.restful.service.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calbelio.decorationmate.app.commons.http.HttpClient;
import com.calbelio.decorationmate.app.config.ApiConfig;
import com.calbelio.decorationmate.app.restful.model.SalesRecords;
import com.calbelio.decorationmate.app.restful.api.BaseRestService;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.commons.http.HttpRequest;
import com.calbelio.decorationmate.commons.http.RequestException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits resolveUrl from BaseRestService, and every backend path passes through it before
 * HttpClient sees it. The geocoder and place-search calls are the exception: they use absolute
 * URLs taken straight from ApiConfig.
 */
public class ProjectRestClient extends BaseRestService
  implements ProjectApi
{
  /**
   * Builds the project list query from a loosely shaped JSONObject. Keys read with getString
   * ("currentDisplay", "page", "per_page") must be present, because org.json throws JSONException
   * for a missing key. Keys checked with has() are optional and are simply left out of the query
   * when absent.
   */
  @Override
  public String getProjectList(String companyId, JSONObject params)
    throws JSONException, RequestException
  {
    // Each branch of the following if assigns the request, so it is never null by the time
    // parameters are added.
    HttpRequest request = null;
    // The construction view appends the status directly to the path
    if (params.getString("currentDisplay").equals("施工")) {
      // The status is joined to the resolved URL with no separator added, so it must carry its
      // own. A status of "/active" yields ".../api/v1/projects/active", and no status query
      // parameter is sent in this branch.
      request = HttpClient.get(resolveUrl("api/v1/projects") + params.getString("status"));
    } else {
      // In every other view the base list path is used, and status, when given, travels as an
      // ordinary query parameter.
      request = HttpClient.get(resolveUrl("api/v1/projects"));
      if (params.has("status")) {
        request.addParam("status", params.getString("status"));
      }
    }
    // The nested filters object is flattened into bracketed query keys.
    // {"filters":{"name":"A","type":"B"}} becomes filters[name]=A and filters[type]=B, and any
    // other keys inside filters are ignored.
    if (params.has("filters")) {
      JSONObject filters = params.getJSONObject("filters");
      if (filters.has("name")) {
        request.addParam("filters[name]", filters.getString("name"));
      }
      if (filters.has("type")) {
        request.addParam("filters[type]", filters.getString("type"));
      }
    }
    // A null companyId skips setPathParam entirely. A company id inside params is sent separately
    // as a plain query parameter further down.
    if (companyId != null) {
      request.setPathParam("company_id", companyId);
    }
    if (params.has("name")) {
      request.addParam("name", params.getString("name"));
    }
    request.addParam("page", params.getString("page"));
    request.addParam("per_page", params.getString("per_page"));
    if (params.has("user_id")) {
      request.addParam("user_id", params.getString("user_id"));
    }
    if (params.has("company_id")) {
      request.addParam("company_id", params.getString("company_id"));
    }
    if (params.has("sale_status")) {
      request.addParam("sale_status", params.getString("sale_status"));
    }
    return request.send().getBody();
  }

  /**
   * Pinning posts to sticky_top, while unpinning in removeTopProject issues a DELETE to
   * remove_top, so the two are not symmetric URLs.
   */
  @Override
  public String stickProject(String projectId) throws RequestException
  {
    return HttpClient.post(resolveUrl("api/v1/projects/:project_id/sticky_top"))
      .setPathParam("project_id", projectId).send().getBody();
  }

  @Override
  public String removeTopProject(String projectId)
    throws RequestException
  {
    return HttpClient.delete(resolveUrl("api/v1/projects/:project_id/remove_top"))
      .setPathParam("project_id", projectId).send().getBody();
  }

  @Override
  public String createProject(String name, String address, String type, String customerName, String mobile, String gender, String customerAddr, String locateAddrLatitude, String locateAddrlongitude)
    throws JSONException, RequestException
  {
    // Name and address are always put, and the remaining customer fields only when non-null, so
    // the server receives just the fields the caller supplied.
    JSONObject params = new JSONObject();
    params.put("name", name);
    // The address argument is sent under the key "src", not "address".
    params.put("src", address);
    if (type != null)
      params.put("sale_status", type);
    if (customerName != null)
      params.put("customer_name", customerName);
    if (mobile != null)
      params.put("customer_mobile", mobile);
    if (gender != null)
      params.put("gender", gender);
    if (customerAddr != null)
      params.put("customer_addr", customerAddr);
    // locate_addr puts longitude first: latitude 31.2 with longitude 121.4 becomes "121.4,31.2".
    // If either coordinate is null the key is omitted altogether.
    if ((locateAddrLatitude != null) && (locateAddrlongitude != null)) {
      params.put("locate_addr", locateAddrlongitude + "," + locateAddrLatitude);
    }

    // Uses the v2 projects endpoint, with all fields wrapped under the single root key "project".
    return HttpClient.post(resolveUrl("api/v2/projects"))
      .addJson("project", params).sendJson().getBody();
  }

  @Override
  public String submitProject(String projectId)
    throws RequestException
  {
    return HttpClient.put(resolveUrl("api/v1/projects/:project_id/submit"))
      .setPathParam("project_id", projectId).send().getBody();
  }

  /**
   * The caller's JSONObject is sent unchanged under "project", so it alone decides which fields
   * change.
   */
  @Override
  public String updateProject(String projectId, JSONObject params)
    throws RequestException
  {
    return HttpClient.put(resolveUrl("api/v1/projects/:id"))
      .setPathParam("id", projectId).addJson("project", params).sendJson().getBody();
  }

  @Override
  public String getHouseStyles()
    throws RequestException
  {
    return HttpClient.get(resolveUrl("api/v1/house_styles")).send().getBody();
  }

  @Override
  public String bindProjectMobile(String projectId, String mobileNumber)
    throws JSONException, RequestException
  {
    // Binding goes to the v2 bind endpoint, with the number nested as project.mobile_number.
    JSONObject params = new JSONObject();
    params.put("mobile_number", mobileNumber);
    return HttpClient.post(resolveUrl("api/v2/projects/:project_id/bind"))
      .setPathParam("project_id", projectId).addJson("project", params).sendJson().getBody();
  }

  @Override
  public String delayProject(String projectId, String delayDays, String notes)
    throws JSONException, RequestException
  {
    // Both values are sent as strings exactly as given. delay_days is not converted to a number
    // here.
    JSONObject params = new JSONObject();
    params.put("delay_days", delayDays);
    params.put("notes", notes);
    return HttpClient.put(resolveUrl("api/v1/projects/:project_id/delay"))
      .setPathParam("project_id", projectId).addJson("project", params).sendJson().getBody();
  }

  @Override
  public String stopProject(String projectId, String result)
    throws JSONException, RequestException
  {
    // stopProject and restartProject send the same shape, {"project":{"notes":...}}, and differ
    // only in the final path segment.
    JSONObject params = new JSONObject();
    params.put("notes", result);
    return HttpClient.put(resolveUrl("api/v1/projects/:project_id/stop"))
      .setPathParam("project_id", projectId).addJson("project", params).sendJson().getBody();
  }

  @Override
  public String restartProject(String projectId, String result)
    throws RequestException, JSONException
  {
    JSONObject params = new JSONObject();
    params.put("notes", result);
    return HttpClient.put(resolveUrl("api/v1/projects/:project_id/restart"))
      .setPathParam("project_id", projectId).addJson("project", params).sendJson().getBody();
  }

  @Override
  public String getProjectDurationLogs(String projectId) throws RequestException
  {
    return HttpClient.get(resolveUrl("api/v1/projects/:project_id/logs/duration"))
      .setPathParam("project_id", projectId).send().getBody();
  }

  @Override
  public String getProjectUsers(String projectId)
    throws RequestException
  {
    return HttpClient.get(resolveUrl("api/v1/projects/:project_id/users"))
      .setPathParam("project_id", projectId).send().getBody();
  }

  /**
   * Both pairs go into one object. If fieldName1 equals fieldName2, the second put replaces the
   * first value, so only fieldValue2 reaches the server.
   */
  @Override
  public String updateProjectField(String projectId, String fieldName1, String fieldValue1, String fieldName2, String fieldValue2)
    throws JSONException, RequestException
  {
    JSONObject params = new JSONObject();
    params.put(fieldName1, fieldValue1);
    params.put(fieldName2, fieldValue2);
    return HttpClient.put(resolveUrl("api/v1/projects/:id"))
      .setPathParam("id", projectId).addJson("project", params).sendJson().getBody();
  }

  @Override
  public String getProjectLogs(String projectId, String userRoleId)
    throws RequestException
  {
    // The role id filters the log list as the query parameter role_id.
    return HttpClient.get(resolveUrl("api/v1/projects/:project_id/logs"))
      .setPathParam("project_id", projectId).addParam("role_id", userRoleId).send().getBody();
  }

  @Override
  public String getProjectUsersByRole(String userRoleId)
    throws RequestException
  {
    // The path is not project-scoped; "src=project" plus the role id choose the user set.
    return HttpClient.get(resolveUrl("api/v1/p/users")).addParam("src", "project").addParam("role_id", userRoleId).send().getBody();
  }

  @Override
  public String updateProjectWithNotes(String projectId, String fieldName, String fieldValue, String result)
    throws JSONException, RequestException
  {
    // Notes are put after the field. A fieldName of "notes" would therefore be overwritten by
    // result.
    JSONObject params = new JSONObject();
    params.put(fieldName, fieldValue);
    params.put("notes", result);
    return HttpClient.put(resolveUrl("api/v1/projects/:id"))
      .setPathParam("id", projectId).addJson("project", params).sendJson().getBody();
  }

  @Override
  public String getProjectAttachments(String projectId, String attachmentType)
    throws RequestException
  {
    // The attachment type becomes the "type" query parameter on the project's attachment list.
    return HttpClient.get(resolveUrl("api/v1/projects/:project_id/attachments"))
      .setPathParam("project_id", projectId).addParam("type", attachmentType).send().getBody();
  }

  @Override
  public String getProjectJournals(String projectId)
    throws RequestException
  {
    return HttpClient.get(resolveUrl("api/v1/projects/:project_id/journals"))
      .setPathParam("project_id", projectId).send().getBody();
  }

  @Override
  public String deleteJournal(String journalId)
    throws RequestException
  {
    // Journals are deleted by their own id alone, without the project id in the path.
    return HttpClient.delete(resolveUrl("api/v1/projects/journals/:id"))
      .setPathParam("id", journalId).send().getBody();
  }

  @Override
  public String getJournalComments(String projectJournalId)
    throws RequestException
  {
    return HttpClient.get(resolveUrl("api/v1/projects/journals/:project_journal_id/comments"))
      .setPathParam("project_journal_id", projectJournalId).send().getBody();
  }

  @Override
  public String thumbUpJournal(String projectJournalId, boolean cancel)
    throws RequestException
  {
    // Only a cancel of true adds a parameter, and it reaches the server as the text "true". An
    // un-cancel request carries no cancel parameter at all.
    if (cancel) {
      return HttpClient.post(resolveUrl("api/v1/projects/journals/:project_journal_id/thumbup"))
        .setPathParam("project_journal_id", projectJournalId).addParam("cancel", "" + cancel).send().getBody();
    }

    return HttpClient.post(resolveUrl("api/v1/projects/journals/:project_journal_id/thumbup"))
      .setPathParam("project_journal_id", projectJournalId).send().getBody();
  }

  @Override
  public String commentOnJournal(String projectJournalId, String commentContent)
    throws JSONException, RequestException
  {
    JSONObject params = new JSONObject();
    params.put("content", commentContent);
    // A journal comment and a reply in replyToComment share the body shape
    // {"comment":{"content":...}} but post to different paths.
    return HttpClient.post(resolveUrl("api/v1/projects/journals/:project_journal_id/comments"))
      .setPathParam("project_journal_id", projectJournalId).addJson("comment", params).sendJson().getBody();
  }

  @Override
  public String replyToComment(String commentId, String replyContent)
    throws JSONException, RequestException
  {
    JSONObject params = new JSONObject();
    params.put("content", replyContent);
    return HttpClient.post(resolveUrl("api/v1/projects/journals/comments/:id/comment"))
      .setPathParam("id", commentId).addJson("comment", params).sendJson().getBody();
  }

  @Override
  public String getTechAlbums(String companyId)
    throws RequestException
  {
    return HttpClient.get(resolveUrl("api/v1/companies/:company_id/tech_albums"))
      .setPathParam("company_id", companyId).send().getBody();
  }

  @Override
  public String getTechAlbumImages(String techAlbumId)
    throws RequestException
  {
    // Album images are read under the "api/v1/p" prefix, keyed by company_tech_album_id.
    return HttpClient.get(resolveUrl("api/v1/p/tech_albums/:company_tech_album_id/images"))
      .setPathParam("company_tech_album_id", techAlbumId).send().getBody();
  }

  @Override
  public String getProjectAlbums(String projectId)
    throws RequestException
  {
    return HttpClient.get(resolveUrl("api/v1/projects/:project_id/albums"))
      .setPathParam("project_id", projectId).send().getBody();
  }

  @Override
  public String createProjectAlbum(String projectId, String name, String description)
    throws JSONException, RequestException
  {
    // Creates an album whose body is nested under "project_album"; updateProjectAlbum reuses that
    // root key.
    JSONObject params = new JSONObject();
    params.put("name", name);
    params.put("description", description);
    return HttpClient.post(resolveUrl("api/v1/projects/:project_id/albums"))
      .setPathParam("project_id", projectId).addJson("project_album", params).sendJson().getBody();
  }

  @Override
  public String updateProjectAlbum(String projectAlbumId, String name, String description)
    throws RequestException, JSONException
  {
    JSONObject params = new JSONObject();
    params.put("description", description);
    params.put("name", name);
    // The update addresses the album by its own id, not through the project path.
    return HttpClient.put(resolveUrl("api/v1/projects/albums/:id"))
      .setPathParam("id", projectAlbumId).addJson("project_album", params).sendJson().getBody();
  }

  @Override
  public String deleteProjectAlbum(String projectAlbumId)
    throws RequestException
  {
    return HttpClient.delete(resolveUrl("api/v1/projects/albums/:id"))
      .setPathParam("id", projectAlbumId).send().getBody();
  }

  @Override
  public String getProjectAlbumImages(String projectAlbumId)
    throws RequestException
  {
    return HttpClient.get(resolveUrl("api/v1/projects/albums/:project_album_id/images"))
      .setPathParam("project_album_id", projectAlbumId).send().getBody();
  }

  @Override
  public String deleteAlbumImage(String id)
    throws RequestException
  {
    return HttpClient.delete(resolveUrl("api/v1/projects/albums/images/:id"))
      .setPathParam("id", id).send().getBody();
  }

  @Override
  public String getCheckNodes(String projectId)
    throws RequestException
  {
    return HttpClient.get(resolveUrl("api/v1/projects/:project_id/check_nodes"))
      .setPathParam("project_id", projectId).send().getBody();
  }

  /**
   * The check node list goes as one query parameter string, not as JSON, so the caller must
   * already have encoded it.
   */
  @Override
  public String setCheckNodes(String projectId, String checkNodes)
    throws RequestException
  {
    return HttpClient.post(resolveUrl("api/v1/projects/:project_id/check_nodes"))
      .setPathParam("project_id", projectId).addParam("check_nodes", checkNodes).send().getBody();
  }

  @Override
  public String getCheckRecords(String projectId, String checkNodeId)
    throws RequestException
  {
    // Two placeholders are filled, the project and the company check node, to reach that node's
    // record list.
    return HttpClient.get(resolveUrl("api/v1/projects/:project_id/check_nodes/:company_check_node_id/records"))
      .setPathParam("project_id", projectId).setPathParam("company_check_node_id", checkNodeId).send().getBody();
  }

  @Override
  public String createCheckRecord(String projectId, String checkNodeId, JSONObject details)
    throws RequestException, JSONException
  {
    // The caller's details object is nested as check_record.details_attributes, two levels below
    // the root.
    JSONObject params = new JSONObject();
    params.put("details_attributes", details);
    return HttpClient.post(resolveUrl("api/v1/projects/:project_id/check_nodes/:company_check_node_id/records"))
      .setPathParam("project_id", projectId).setPathParam("company_check_node_id", checkNodeId).addJson("check_record", params).sendJson().getBody();
  }

  @Override
  public String getCheckRecord(String projectId, String checkNodeId, String id)
    throws RequestException
  {
    return HttpClient.get(resolveUrl("api/v1/projects/:project_id/check_nodes/:company_check_node_id/records/:id"))
      .setPathParam("project_id", projectId).setPathParam("company_check_node_id", checkNodeId).setPathParam("id", id).send().getBody();
  }

  @Override
  public String addProjectAttachment(String projectId, String type, String url)
    throws RequestException, JSONException
  {
    JSONObject params = new JSONObject();
    params.put("attachment_type", type);
    // Category is fixed to "image", so this method only ever registers image attachments.
    params.put("category", "image");
    params.put("url", url);
    return HttpClient.post(resolveUrl("api/v1/projects/:project_id/attachments"))
      .setPathParam("project_id", projectId).addJson("project_attachment", params).sendJson().getBody();
  }

  @Override
  public String addAlbumImage(String projectAlbumId, String name)
    throws JSONException, RequestException
  {
    JSONObject params = new JSONObject();
    params.put("name", name);
    return HttpClient.post(resolveUrl("api/v1/projects/albums/:project_album_id/images"))
      .setPathParam("project_album_id", projectAlbumId).addJson("album_image", params).sendJson().getBody();
  }

  @Override
  public String createJournal(String projectId, String content, String imageIds, String result, String locationDetail, String longitude, String latitude)
    throws JSONException, RequestException
  {
    // content and images are put without null checks. With org.json, putting a null value removes
    // the key, so a null argument simply leaves that key out.
    JSONObject params = new JSONObject();
    params.put("content", content);
    params.put("images", imageIds);
    // The result argument is stored under the key "location".
    if (result != null)
      params.put("location", result);
    if (locationDetail != null)
      params.put("location_detail", locationDetail);
    if (longitude != null)
      params.put("longitude", longitude);
    if (latitude != null) {
      params.put("latitude", latitude);
    }
    return HttpClient.post(resolveUrl("api/v1/projects/:project_id/journals"))
      .setPathParam("project_id", projectId).addJson("journal", params).sendJson().getBody();
  }

  @Override
  public String getAddressByLocation(String longitude, String latitude)
    throws RequestException
  {
    // The geocoder wants latitude first: longitude 121.4 with latitude 31.2 gives "31.2,121.4".
    // The value fills the "location" placeholder of the external URL.
    String location = latitude + "," + longitude;
    return HttpClient.get(ApiConfig.GEOCODER_URL)
      .setPathParam("location", location).send().getBody();
  }

  @Override
  public String searchPlaces(String keyword, String locateCity)
    throws RequestException
  {
    // Calls an external place-search URL from ApiConfig directly, passing the keyword as query and
    // the city as region.
    return HttpClient.get(ApiConfig.PLACE_SEARCH_URL)
      .addParam("query", keyword).addParam("region", locateCity).send().getBody();
  }

  @Override
  public String getCommonMessages(int page, int perPage)
    throws RequestException
  {
    // The int arguments become strings by concatenation: page 2 with perPage 20 sends page=2 and
    // per_page=20.
    return HttpClient.get(resolveUrl("api/v1/messages/common"))
      .addParam("page", page + "").addParam("per_page", perPage + "")
      .send().getBody();
  }

  @Override
  public String getPagedList(String path, int page, int perPage) throws RequestException
  {
    // Works for any relative path the caller supplies and adds only the two paging parameters, so
    // other filters must already be in the path.
    return HttpClient.get(resolveUrl(path))
      .addParam("page", page + "").addParam("per_page", perPage + "")
      .send().getBody();
  }

  @Override
  public String searchJournals(String projectId, String userName)
    throws RequestException
  {
    // Targets the same journals path as getProjectJournals, adding the userName argument as
    // project_journal_id.
    return HttpClient.get(resolveUrl("api/v1/projects/:project_id/journals"))
      .setPathParam("project_id", projectId).addParam("project_journal_id", userName)
      .send().getBody();
  }

  @Override
  public String getProjectStatus(String id)
    throws RequestException
  {
    // The status path comes from ApiConfig, and its :project_id placeholder receives the id.
    return HttpClient.get(resolveUrl(ApiConfig.PROJECT_STATUS_PATH)).setPathParam("project_id", id)
      .send().getBody();
  }

  @Override
  public Object createSalesRecord(String projectId, String notes, String imageIds, int nextSaleStatus)
    throws RequestException, JSONException
  {
    // sale_status is put as an int, so it is serialised as a JSON number, unlike the string fields
    // elsewhere in this file.
    JSONObject params = new JSONObject();
    params.put("content", notes);
    params.put("images", imageIds);
    params.put("sale_status", nextSaleStatus);
    return HttpClient.post(resolveUrl(ApiConfig.SALES_RECORDS_PATH))
      .setPathParam("project_id", projectId).addJson("sales_record", params).sendJson().getBody();
  }

  @Override
  public List<SalesRecords> getSalesRecords(String projectId)
    throws RequestException, JSONException
  {
    // Sent through sendJson even though no JSON body is attached.
    String result = HttpClient.get(resolveUrl(ApiConfig.SALES_RECORDS_PATH))
      .setPathParam("project_id", projectId).sendJson().getBody();

    // Parses the body, takes the "sales_records" array and serialises it back to text for Gson. A
    // missing key throws JSONException. The anonymous TypeToken subclass keeps the
    // List<SalesRecords> generic type at runtime.
    JSONObject object = new JSONObject(result);
    Gson gson = new Gson();
    List myClassList = (List)gson.fromJson(
      object.getJSONArray("sales_records").toString(), new TypeToken<List<SalesRecords>>()
    {
    }
      .getType());
    return myClassList;
  }

  @Override
  public String createCompany(String companyName, String shortName, String contact, String address, String province, String city, String coodinateLatitude, String coodinateLongitude)
    throws JSONException, RequestException
  {
    JSONObject params = new JSONObject();
    params.put("name", companyName);
    params.put("shortname", shortName);
    params.put("contact", contact);
    params.put("address", address);
    params.put("addr_province", province);
    params.put("addr_city", city);
    // The coordinate is always put, latitude first. updateCompany sends longitude first instead.
    params.put("coordinate", coodinateLatitude + "," + coodinateLongitude);

    return HttpClient.post(resolveUrl(ApiConfig.COMPANIES_PATH))
      .addJson("company", params).sendJson().getBody();
  }

  @Override
  public String searchCompany(String keyword)
    throws RequestException
  {
    // The search keyword goes to the companies path under the query key "en".
    return HttpClient.get(resolveUrl(ApiConfig.COMPANIES_PATH)).addParam("en", keyword).send().getBody();
  }

  @Override
  public String createUser(String name, String gender, String departmentId, String roleId, String companyId)
    throws JSONException, RequestException
  {
    JSONObject params = new JSONObject();
    params.put("name", name);
    params.put("gender", gender);
    params.put("department_id", departmentId);
    params.put("role_id", roleId);
    // The new user is posted into the company's path, with the four fields nested under "user".
    return HttpClient.post(resolveUrl(ApiConfig.CREATE_USER_PATH))
      .setPathParam("company_id", companyId).addJson("user", params).sendJson().getBody();
  }

  @Override
  public String deleteUser(String id)
    throws RequestException
  {
    return HttpClient.delete(resolveUrl(ApiConfig.USER_PATH)).setPathParam("id", id).send().getBody();
  }

  @Override
  public String getUserById(String companyUserId)
    throws RequestException
  {
    // Reads COMPANY_PATH with the given id filled into its :id placeholder.
    return HttpClient.get(resolveUrl(ApiConfig.COMPANY_PATH)).setPathParam("id", companyUserId)
      .send().getBody();
  }

  @Override
  public String updateCompany(String id, String companyName, String shortName, String address, String logoUrl, String addrProvince, String addrCity, String coordinateLatitude, String coordinateLongitude)
    throws JSONException, RequestException
  {
    // Only non-null arguments are put, so the PUT changes just the supplied fields and leaves the
    // rest untouched.
    JSONObject params = new JSONObject();
    if (companyName != null)
      params.put("name", companyName);
    if (shortName != null)
      params.put("shortname", shortName);
    if (address != null)
      params.put("address", address);
    if (logoUrl != null)
      params.put("logo_url", logoUrl);
    if (addrProvince != null)
      params.put("addr_province", addrProvince);
    if (addrCity != null)
      params.put("addr_city", addrCity);
    if ((coordinateLatitude != null) && (coordinateLongitude != null)) {
      // The coordinate is only sent when both parts are present, longitude first. Latitude 31.2
      // with longitude 121.4 becomes "121.4,31.2".
      params.put("coordinate", coordinateLongitude + "," + coordinateLatitude);
    }
    return HttpClient.put(resolveUrl(ApiConfig.COMPANY_PATH))
      .setPathParam("id", id).addJson("company", params).sendJson().getBody();
  }

  @Override
  public String getCompanyCertify(String companyId)
    throws RequestException
  {
    return HttpClient.get(resolveUrl(ApiConfig.COMPANY_CERTIFY_PATH))
      .setPathParam("company_id", companyId).send().getBody();
  }

  @Override
  public String certifyCompany(String companyId, JSONObject certifyParams, boolean submit)
    throws RequestException
  {
    // Both branches post the same certify body. A submit of true adds the query parameter
    // submit=1, while false sends the request without it.
    if (submit) {
      return HttpClient.post(resolveUrl(ApiConfig.COMPANY_CERTIFY_PATH))
        .setPathParam("company_id", companyId).addJson("certify", certifyParams).addParam("submit", "1").sendJson().getBody();
    }

    return HttpClient.post(resolveUrl(ApiConfig.COMPANY_CERTIFY_PATH))
      .setPathParam("company_id", companyId).addJson("certify", certifyParams).sendJson().getBody();
  }

  @Override
  public String deleteCompany(String id)
    throws RequestException
  {
    return HttpClient.delete(resolveUrl(ApiConfig.COMPANY_PATH)).setPathParam("id", id).send().getBody();
  }

  @Override
  public String getCurrentCompany()
    throws RequestException
  {
    return HttpClient.get(resolveUrl(ApiConfig.CURRENT_COMPANY_PATH)).send().getBody();
  }

  @Override
  public String listCompanyPages(String companyId, String page, String perPage, String state)
    throws RequestException
  {
    // page_type is fixed at "2", and the state argument becomes the "published" filter.
    return HttpClient.get(resolveUrl(ApiConfig.COMPANY_PAGES_PATH)).setPathParam("company_id", companyId).addParam("page", page)
      .addParam("per_page", perPage).addParam("page_type", "2").addParam("published", state).send().getBody();
  }

  @Override
  public String getCompanyMessages(String companyId, String page, String perPage, String readState)
    throws RequestException
  {
    HttpRequest request = HttpClient.get(resolveUrl(ApiConfig.ANNOUNCEMENTS_PATH)).setPathParam("company_id", companyId).addParam("page", page)
      .addParam("per_page", perPage);
    // readState must be non-null, since equals is called on it. Each of the three labels maps to
    // one filter: read=0, read=1, or status=unpublished. Any other value sends the list
    // unfiltered.
    if (readState.equals("未读"))
      request.addParam("read", "0");
    else if (readState.equals("已读"))
      request.addParam("read", "1");
    else if (readState.equals("草稿")) {
      request.addParam("status", "unpublished");
    }
    return request.send().getBody();
  }

  @Override
  public String enableCompanyPage(String id)
    throws RequestException
  {
    return HttpClient.post(resolveUrl(ApiConfig.PAGE_ENABLE_PATH)).setPathParam("id", id).send().getBody();
  }

  @Override
  public String deleteCompanyPage(String id)
    throws RequestException
  {
    return HttpClient.delete(resolveUrl(ApiConfig.ANNOUNCEMENT_PATH)).setPathParam("id", id).send().getBody();
  }

  public String getCompanyPageById(String id)
    throws RequestException
  {
    return HttpClient.get(resolveUrl(ApiConfig.ANNOUNCEMENT_PATH)).setPathParam("id", id).send().getBody();
  }

  @Override
  public String updateAnnouncement(String id, JSONObject params, boolean submit)
    throws RequestException
  {
    HttpRequest request = HttpClient.put(resolveUrl(ApiConfig.ANNOUNCEMENT_PATH));
    request.setPathParam("id", id);
    request.addJson("announcement", params);
    if (submit)
      request.addParam("publish", "1");
    return request.sendJson().getBody();
  }

  @Override
  public String createAnnouncement(String companyId, JSONObject params, boolean submit)
    throws RequestException
  {
    HttpRequest request = HttpClient.post(resolveUrl(ApiConfig.ANNOUNCEMENTS_PATH));
    request.setPathParam("company_id", companyId);
    request.addJson("announcement", params);
    if (submit)
      request.addParam("publish", "1");
    return request.sendJson().getBody();
  }

  /**
   * The status filter is baked into the URL text as repeated status[] keys before the paging
   * parameters are added. Only the two labels checked here assign a request.
   */
  @Override
  public String getProjectsByAudit(String companyId, String page, String perPage, String auditState)
    throws RequestException
  {
    HttpRequest request = null;
    if (auditState.equals("未审核"))
      request = HttpClient.get(resolveUrl("api/v1/projects") + "?status[]=auditing");
    else {
      if (auditState.equals("已审核")) {
        request = HttpClient.get(resolveUrl("api/v1/projects") + "?status[]=passed&status[]=rejected");
      }
    }

    // The company id is used twice, as a path parameter and again as the company_id query
    // parameter.
    request.setPathParam("company_id", companyId);
    request.addParam("page", page);
    request.addParam("per_page", perPage);

    request.addParam("company_id", companyId);
    return request.send().getBody();
  }

  @Override
  public String auditProject(String projectId, String reason)
    throws JSONException, RequestException
  {
    // A null reason means approval ("yes"). Any non-null reason, even an empty one, means
    // rejection ("no") with the reason attached.
    JSONObject params = new JSONObject();
    if (reason == null) {
      params.put("status", "yes");
    } else {
      params.put("status", "no");
      params.put("reject_reason", reason);
    }
    return HttpClient.put(resolveUrl(ApiConfig.PROJECT_AUDIT_PATH))
      .setPathParam("project_id", projectId).addJson("project", params).sendJson().getBody();
  }

  @Override
  public String getDispatchList(String meCompanyId, String page, String perPage, String postState)
    throws RequestException
  {
    HttpRequest request = HttpClient.get(resolveUrl(ApiConfig.DISPATCH_LIST_PATH));
    request.setPathParam("company_id", meCompanyId);
    request.addParam("page", page);
    request.addParam("per_page", perPage);
    // Only the exact unassigned label sends status=0; every other postState sends status=1.
    if (postState.equals("未指派"))
      request.addParam("status", "0");
    else {
      request.addParam("status", "1");
    }
    return request.send().getBody();
  }

  @Override
  public String getCompanyUsers(String meCompanyId, String page, String mPerPage)
    throws RequestException
  {
    // Lists company users by company id, with paging.
    return HttpClient.get(resolveUrl(ApiConfig.COMPANY_USERS_PATH))
      .addParam("company_id", meCompanyId).addParam("page", page).addParam("per_page", mPerPage).send().getBody();
  }

  @Override
  public String bindCompanyUser(String mProjectDispatchHolder, String companyUserId)
    throws RequestException
  {
    // The first argument fills :id in the dispatch bind path, and the chosen user goes as
    // company_user_id.
    return HttpClient.post(resolveUrl(ApiConfig.DISPATCH_BIND_PATH)).setPathParam("id", mProjectDispatchHolder)
      .addParam("company_user_id", companyUserId).send().getBody();
  }

  @Override
  public String getApplyList(String page, String perPage)
    throws RequestException
  {
    return HttpClient.get(resolveUrl(ApiConfig.APPLIES_PATH)).addParam("page", page)
      .addParam("per_page", perPage).send().getBody();
  }

  @Override
  public String createApply(String applyType, String title, String content, String userIds, String images)
    throws JSONException, RequestException
  {
    JSONObject params = new JSONObject();
    params.put("apply_type", applyType);
    params.put("title", title);
    params.put("content", content);
    params.put("user_ids", userIds);
    // images is optional, while the other four fields are always put.
    if (images != null) {
      params.put("images", images);
    }
    return HttpClient.post(resolveUrl(ApiConfig.APPLIES_PATH))
      .addJson("apply", params).sendJson().getBody();
  }

  @Override
  public String getApply(String applyId)
    throws RequestException
  {
    return HttpClient.get(resolveUrl(ApiConfig.APPLY_PATH)).setPathParam("id", applyId)
      .send().getBody();
  }

  @Override
  public String deleteApply(String applyId) throws RequestException
  {
    return HttpClient.delete(resolveUrl(ApiConfig.APPLY_PATH)).setPathParam("id", applyId)
      .send().getBody();
  }

  @Override
  public String getAuditedRecords(String page, String perPage, String auditState)
    throws RequestException
  {
    HttpRequest request = HttpClient.get(resolveUrl(ApiConfig.APPLY_AUDITS_PATH));
    request.addParam("page", page);
    request.addParam("per_page", perPage);
    // Only the matching label narrows the list to status=audited; any other value fetches records
    // without a status filter.
    if (auditState.equals("已审批")) {
      request.addParam("status", "audited");
    }
    return request.send().getBody();
  }

  @Override
  public String auditApply(String applyId, boolean judge, String reason)
    throws JSONException, RequestException
  {
    JSONObject params = new JSONObject();
    // true maps to status "2" and false to "3". Notes are added only when a reason is given.
    if (judge)
      params.put("status", "2");
    else {
      params.put("status", "3");
    }
    if (reason != null) {
      params.put("notes", reason);
    }
    return HttpClient.post(resolveUrl(ApiConfig.APPLY_RECORDS_PATH))
      .setPathParam("apply_id", applyId).addJson("record", params).sendJson().getBody();
  }

  @Override
  public String getCheckinRecords(String manageDepartMeCompanyId, String companyUserId, String rule, String startDate, String endDate, String dataType)
    throws RequestException
  {
    // Each filter is added only when non-null. startDate is renamed begin_date, and dataType
    // becomes "stats".
    HttpRequest request = HttpClient.get(resolveUrl(ApiConfig.CHECKIN_RECORDS_PATH));
    request.setPathParam("company_id", manageDepartMeCompanyId);
    if (companyUserId != null)
      request.addParam("company_user_id", companyUserId);
    if (rule != null)
      request.addParam("rule", rule);
    if (startDate != null)
      request.addParam("begin_date", startDate);
    if (endDate != null)
      request.addParam("end_date", endDate);
    if (dataType != null)
      request.addParam("stats", dataType);
    return request.send().getBody();
  }

  @Override
  public String createCheckinRecord(String companyId, String checkinType, String checkinMode, String checkinAddr, String notes, String notesImg, String serialNumber)
    throws JSONException, RequestException
  {
    // All six fields are put unconditionally and nested under "checkin_record".
    JSONObject params = new JSONObject();
    params.put("checkin_type", checkinType);
    params.put("checkin_mode", checkinMode);
    params.put("checkin_addr", checkinAddr);
    params.put("notes", notes);
    params.put("notes_img", notesImg);
    params.put("serial_number", serialNumber);
    return HttpClient.post(resolveUrl(ApiConfig.CHECKIN_RECORDS_PATH))
      .setPathParam("company_id", companyId).addJson("checkin_record", params).sendJson().getBody();
  }

  @Override
  public String getCheckinRules(String id)
    throws RequestException
  {
    return HttpClient.get(resolveUrl(ApiConfig.CHECKIN_RULES_PATH))
      .setPathParam("company_id", id).send().getBody();
  }

  @Override
  public String createCheckinRule(String companyId, JSONObject checkinRule)
    throws RequestException
  {
    return HttpClient.post(resolveUrl(ApiConfig.CHECKIN_RULES_PATH))
      .setPathParam("company_id", companyId).addJson("checkin_rule", checkinRule).sendJson().getBody();
  }

  @Override
  public String deleteCheckinRule(String checkinRuleId, String id)
    throws RequestException
  {
    // Deleting needs both ids: the rule fills checkin_rule_id and the mode fills id in
    // CHECKIN_MODE_PATH.
    return HttpClient.delete(resolveUrl(ApiConfig.CHECKIN_MODE_PATH))
      .setPathParam("checkin_rule_id", checkinRuleId).setPathParam("id", id).send().getBody();
  }

  @Override
  public String updateCheckinRule(String checkinRuleId, JSONObject checkinMode)
    throws RequestException
  {
    // The update posts a new checkin_mode to the rule's modes collection rather than PUTting the
    // rule itself.
    return HttpClient.post(resolveUrl(ApiConfig.CHECKIN_MODES_PATH))
      .setPathParam("checkin_rule_id", checkinRuleId).addJson("checkin_mode", checkinMode).sendJson().getBody();
  }

  @Override
  public String getDepartmentStaff(String checkedDepartmentId, String page, String mCheckedUserPerPage, String searchType, String status)
    throws RequestException
  {
    // Queries the same users path as getCompanyUsers, but by department, with src fixed to
    // "checkin" and dept and status passed through.
    return HttpClient.get(resolveUrl(ApiConfig.COMPANY_USERS_PATH))
      .addParam("department_id", checkedDepartmentId).addParam("page", page)
      .addParam("per_page", mCheckedUserPerPage).addParam("dept", searchType)
      .addParam("status", status).addParam("src", "checkin").send().getBody();
  }

  @Override
  public String getCheckinStaff(String meCompanyId, String showCheckinNum, String page, String mUserNoCheckinPerPage)
    throws RequestException
  {
    return HttpClient.get(resolveUrl(ApiConfig.COMPANY_USERS_PATH))
      .addParam("company_id", meCompanyId).addParam("status", showCheckinNum)
      .addParam("page", page).addParam("per_page", mUserNoCheckinPerPage).send().getBody();
  }

  @Override
  public String auditCheckin(String id, String status)
    throws RequestException
  {
    // The status argument is sent as the "audit" query parameter.
    return HttpClient.post(resolveUrl(ApiConfig.CHECKIN_AUDIT_PATH)).setPathParam("id", id)
      .addParam("audit", status).send().getBody();
  }

  @Override
  public String sendSms(String companyId, String smsContent, String smsSign) throws RequestException
  {
    // smsSign fills sms_template_id and smsContent fills mobile_number; both travel as query
    // parameters.
    return HttpClient.post(resolveUrl(ApiConfig.SMS_SEND_PATH))
      .setPathParam("company_id", companyId).addParam("sms_template_id", smsSign).addParam("mobile_number", smsContent).send().getBody();
  }

  @Override
  public String sendProjectNotice(String projectId)
    throws RequestException
  {
    // The project id is sent as a query parameter, not as a path placeholder.
    return HttpClient.post(resolveUrl(ApiConfig.PROJECT_NOTICE_PATH))
      .addParam("project_id", projectId).send().getBody();
  }

  /**
   * Fetches one project via the same :id path that the update methods PUT to.
   */
  public String getProjectById(String projectId) throws RequestException {
    return HttpClient.get(resolveUrl("api/v1/projects/:id")).setPathParam("id", projectId).send().getBody();
  }

  @Override
  public String createStory(JSONObject story)
    throws RequestException
  {
    return HttpClient.post(resolveUrl(ApiConfig.STORIES_PATH)).addJson("story", story).sendJson().getBody();
  }

  @Override
  public String getStories(String filter) throws RequestException
  {
    // The filter string is passed through unchanged; a null filter goes to addParam as is.
    return HttpClient.get(resolveUrl(ApiConfig.STORIES_PATH))
      .addParam("filter", filter).send().getBody();
  }

  @Override
  public String createPrivateStory(String name)
    throws JSONException, RequestException
  {
    // is_public is fixed to "0", and the name argument is sent as project_id.
    JSONObject params = new JSONObject();
    params.put("is_public", "0");
    params.put("project_id", name);
    return HttpClient.post(resolveUrl(ApiConfig.STORIES_PATH))
      .addJson("story", params).sendJson().getBody();
  }

  @Override
  public String getCompanyFeeds(String mMeCompanyId, String page, String perPage)
    throws RequestException
  {
    // The company id fills the path; paging goes in the query.
    return HttpClient.get(resolveUrl(ApiConfig.COMPANY_FEEDS_PATH))
      .addParam("page", page).addParam("per_page", perPage)
      .setPathParam("company_id", mMeCompanyId).send().getBody();
  }

  @Override
  public String createSmsTemplate(String mMeCompanyId, String smsSign, String smsName, String smsContent, boolean isRadio)
    throws JSONException, RequestException
  {
    JSONObject params = new JSONObject();
    params.put("name", smsSign);
    params.put("content", smsContent);
    params.put("notes", smsName);
    // isRadio picks sms_type: true sends "2", false sends "1". smsSign is stored as "name" and
    // smsName as "notes".
    params.put("sms_type", isRadio ? "2" : "1");
    return HttpClient.post(resolveUrl(ApiConfig.SMS_TEMPLATES_PATH))
      .setPathParam("company_id", mMeCompanyId).addJson("sms_template", params).sendJson().getBody();
  }

  @Override
  public String getSmsTemplates(String companyId, String filter) throws RequestException
  {
    HttpRequest request = HttpClient.get(resolveUrl(ApiConfig.SMS_TEMPLATES_PATH));
    request.setPathParam("company_id", companyId);
    // Without a filter, the company's full template list is requested.
    if (filter != null)
      request.addParam("filter", filter);
    return request.send().getBody();
  }

  @Override
  public String getSmsTemplate(String companyId, String id)
    throws RequestException
  {
    return HttpClient.get(resolveUrl(ApiConfig.SMS_TEMPLATE_PATH)).setPathParam("company_id", companyId)
      .setPathParam("id", id).send().getBody();
  }

  @Override
  public String deleteSmsTemplate(String companyId, String id)
    throws RequestException
  {
    return HttpClient.delete(resolveUrl(ApiConfig.SMS_TEMPLATE_PATH)).setPathParam("company_id", companyId)
      .setPathParam("id", id).send().getBody();
  }

  @Override
  public String shareContent(String isProjectCompany, String otherContent, String id, String isCompany)
    throws RequestException
  {
    HttpRequest request = HttpClient.post(resolveUrl(ApiConfig.SHARE_PATH));
    request.addParam("type", isProjectCompany);
    request.addParam("share_to", otherContent);
    // The same id is sent under one of three keys. If isProjectCompany is "1" it is project_id.
    // Otherwise, if isCompany is "true" it is company_id, and if not it is custom_page_id.
    if (isProjectCompany.equals("1"))
      request.addParam("project_id", id);
    else if (isCompany.equals("true"))
      request.addParam("company_id", id);
    else {
      request.addParam("custom_page_id", id);
    }
    return request.send().getBody();
  }

  @Override
  public String getStatistics(String type, String summary, String page, String startTime, String statEndDate)
    throws RequestException
  {
    // Arguments map to query keys as written: startTime is sent as per_page, type as stat_by,
    // summary as stat_type, and statEndDate, when non-null, as stat_page.
    HttpRequest request = HttpClient.get(resolveUrl(ApiConfig.STATISTICS_PATH))
      .addParam("page", page)
      .addParam("per_page", startTime).addParam("stat_by", type)
      .addParam("stat_type", summary);
    if (statEndDate != null) {
      request.addParam("stat_page", statEndDate);
    }
    return request.send().getBody();
  }

  @Override
  public String deleteShareRecord(String shareRecordId)
    throws RequestException
  {
    return HttpClient.delete(resolveUrl(ApiConfig.SHARE_RECORD_PATH))
      .setPathParam("id", shareRecordId).send().getBody();
  }

  /**
   * Company users filtered by status (e.g. "auditing" for pending join applications).
   */
  @Override
  public String listUsers(String companyId, String status, String page, String perPage)
    throws RequestException
  {
    return HttpClient.get(resolveUrl(ApiConfig.COMPANY_USERS_PATH))
      .addParam("company_id", companyId).addParam("status", status)
      .addParam("page", page).addParam("per_page", perPage).send().getBody();
  }

  /**
   * Approves ("yes") or rejects ("no") a pending join application.
   */
  @Override
  public String approveUser(String id, String status)
    throws RequestException
  {
    // "/:id/approve" is appended to the users path before resolveUrl, and the user id fills that
    // placeholder.
    return HttpClient.post(resolveUrl(ApiConfig.COMPANY_USERS_PATH + "/:id/approve"))
      .setPathParam("id", id).addParam("status", status).send().getBody();
  }

  /**
   * Creates the project's group chat; the answer carries the group id as "id".
   */
  @Override
  public String createProjectGroup(String projectId)
    throws RequestException
  {
    return HttpClient.post(resolveUrl("api/v1/projects/:project_id/group"))
      .setPathParam("project_id", projectId).send().getBody();
  }

  /**
   * The work tab's carousel: {"banners":[{name, url, image}]}.
   */
  @Override
  public String getBanners()
    throws RequestException
  {
    return HttpClient.get(resolveUrl("api/v1/banners")).send().getBody();
  }

  /**
   * The company's sent SMS, newest first: {"sms_records":[{mobile_number, content, created_at,
   * sms_template_name}]}.
   */
  @Override
  public String getSmsRecords(String companyId, String page, String perPage)
    throws RequestException
  {
    // Reads with GET the same path that sendSms posts to, adding paging parameters.
    return HttpClient.get(resolveUrl(ApiConfig.SMS_SEND_PATH)).setPathParam("company_id", companyId)
      .addParam("page", page).addParam("per_page", perPage).send().getBody();
  }
}
