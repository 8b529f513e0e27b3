/*
 * Declares the remote calls for projects, journals, albums, check nodes, companies, announcements,
 * applications, check-ins, SMS, stories and statistics as one contract. Every method can throw
 * RequestException, and those that also declare JSONException give callers a second checked
 * failure to handle. Arguments are mostly Strings, including ids, paging values, dates and
 * coordinates, so callers convert numbers themselves. Paging is not uniform: getCommonMessages and
 * getPagedList take int page and perPage, while the company, audit, dispatch, check-in and user
 * listings take them as Strings.
 */
package com.calbelio.decorationmate.app.restful.api;

import com.calbelio.decorationmate.app.restful.model.SalesRecords;
import com.calbelio.decorationmate.commons.http.RequestException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The project, company, approval, attendance and sales calls (served by ProjectRestClient). Every
 * method except createSalesRecord and getSalesRecords returns the raw response body, leaving any
 * parsing to the caller.
 */
public interface ProjectApi {

    /**
     * Filters arrive as a JSONObject, so the accepted keys are fixed by the implementation rather
     * than by this signature.
     */
    String getProjectList(String companyId, JSONObject params) throws JSONException, RequestException;

    /**
     * Takes only a project id, as does removeTopProject below; no company id is passed.
     */
    String stickProject(String projectId) throws RequestException;

    String removeTopProject(String projectId) throws RequestException;

    /**
     * Coordinates come as two Strings with latitude before longitude, the reverse of createJournal
     * and getAddressByLocation.
     */
    String createProject(String name, String address, String type, String customerName, String mobile, String gender, String customerAddr, String locateAddrLatitude, String locateAddrlongitude) throws JSONException, RequestException;

    String submitProject(String projectId) throws RequestException;

    /**
     * Takes a JSONObject yet declares only RequestException, unlike createCheckRecord, which
     * declares JSONException too.
     */
    String updateProject(String projectId, JSONObject params) throws RequestException;

    String getHouseStyles() throws RequestException;

    String bindProjectMobile(String projectId, String mobileNumber) throws JSONException, RequestException;

    /**
     * delayDays is a String, not an int.
     */
    String delayProject(String projectId, String delayDays, String notes) throws JSONException, RequestException;

    String stopProject(String projectId, String result) throws JSONException, RequestException;

    String restartProject(String projectId, String result) throws RequestException, JSONException;

    String getProjectDurationLogs(String projectId) throws RequestException;

    String getProjectUsers(String projectId) throws RequestException;

    /**
     * Carries two field name/value pairs in one call, the first pair before the second.
     */
    String updateProjectField(String projectId, String fieldName1, String fieldValue1, String fieldName2, String fieldValue2) throws JSONException, RequestException;

    String getProjectLogs(String projectId, String userRoleId) throws RequestException;

    /**
     * Takes a role id alone, with no project id, unlike getProjectLogs above.
     */
    String getProjectUsersByRole(String userRoleId) throws RequestException;

    /**
     * Combines one field name/value pair with a result text, the single-pair counterpart of
     * updateProjectField.
     */
    String updateProjectWithNotes(String projectId, String fieldName, String fieldValue, String result) throws JSONException, RequestException;

    String getProjectAttachments(String projectId, String attachmentType) throws RequestException;

    String getProjectJournals(String projectId) throws RequestException;

    String deleteJournal(String journalId) throws RequestException;

    String getJournalComments(String projectJournalId) throws RequestException;

    /**
     * One boolean, cancel, separates the two variants of this call; the interface has no separate
     * undo method.
     */
    String thumbUpJournal(String projectJournalId, boolean cancel) throws RequestException;

    String commentOnJournal(String projectJournalId, String commentContent) throws JSONException, RequestException;

    /**
     * Addressed by comment id, whereas commentOnJournal above is addressed by journal id.
     */
    String replyToComment(String commentId, String replyContent) throws JSONException, RequestException;

    /**
     * Albums here are keyed by company id; getProjectAlbums below keys them by project id.
     */
    String getTechAlbums(String companyId) throws RequestException;

    String getTechAlbumImages(String techAlbumId) throws RequestException;

    String getProjectAlbums(String projectId) throws RequestException;

    String createProjectAlbum(String projectId, String name, String description) throws JSONException, RequestException;

    String updateProjectAlbum(String projectAlbumId, String name, String description) throws RequestException, JSONException;

    String deleteProjectAlbum(String projectAlbumId) throws RequestException;

    String getProjectAlbumImages(String projectAlbumId) throws RequestException;

    String deleteAlbumImage(String id) throws RequestException;

    String getCheckNodes(String projectId) throws RequestException;

    /**
     * checkNodes is a single String, not a list, so any grouping of several nodes is the caller's
     * encoding.
     */
    String setCheckNodes(String projectId, String checkNodes) throws RequestException;

    /**
     * Check records are keyed by project id and check node id; getCheckRecord adds the record's
     * own id as a third key.
     */
    String getCheckRecords(String projectId, String checkNodeId) throws RequestException;

    String createCheckRecord(String projectId, String checkNodeId, JSONObject details) throws RequestException, JSONException;

    String getCheckRecord(String projectId, String checkNodeId, String id) throws RequestException;

    String addProjectAttachment(String projectId, String type, String url) throws RequestException, JSONException;

    /**
     * Takes only an album id and a name; no image bytes pass through this call.
     */
    String addAlbumImage(String projectAlbumId, String name) throws JSONException, RequestException;

    /**
     * imageIds is one String, and coordinates come longitude first, then latitude.
     */
    String createJournal(String projectId, String content, String imageIds, String result, String locationDetail, String longitude, String latitude) throws JSONException, RequestException;

    String getAddressByLocation(String longitude, String latitude) throws RequestException;

    String searchPlaces(String keyword, String locateCity) throws RequestException;

    /**
     * One of only two methods here with int page and perPage.
     */
    String getCommonMessages(int page, int perPage) throws RequestException;

    /**
     * The path to page through is an argument, so the same call serves any path the caller names.
     */
    String getPagedList(String path, int page, int perPage) throws RequestException;

    String searchJournals(String projectId, String userName) throws RequestException;

    String getProjectStatus(String id) throws RequestException;

    /**
     * nextSaleStatus is an int, unlike the String status arguments elsewhere, and the result is an
     * untyped Object.
     */
    Object createSalesRecord(String projectId, String notes, String imageIds, int nextSaleStatus) throws RequestException, JSONException;

    List<SalesRecords> getSalesRecords(String projectId) throws RequestException, JSONException;

    /**
     * Latitude precedes longitude, as in createProject and updateCompany.
     */
    String createCompany(String companyName, String shortName, String contact, String address, String province, String city, String coodinateLatitude, String coodinateLongitude) throws JSONException, RequestException;

    String searchCompany(String keyword) throws RequestException;

    String createUser(String name, String gender, String departmentId, String roleId, String companyId) throws JSONException, RequestException;

    String deleteUser(String id) throws RequestException;

    String getUserById(String companyUserId) throws RequestException;

    String updateCompany(String id, String companyName, String shortName, String address, String logoUrl, String addrProvince, String addrCity, String coordinateLatitude, String coordinateLongitude) throws JSONException, RequestException;

    String getCompanyCertify(String companyId) throws RequestException;

    /**
     * The submit flag also appears on updateAnnouncement and createAnnouncement, giving each a
     * second mode in the same call.
     */
    String certifyCompany(String companyId, JSONObject certifyParams, boolean submit) throws RequestException;

    String deleteCompany(String id) throws RequestException;

    String getCurrentCompany() throws RequestException;

    /**
     * page, perPage and state are Strings here, as in the other company and audit listings.
     */
    String listCompanyPages(String companyId, String page, String perPage, String state) throws RequestException;

    String getCompanyMessages(String companyId, String page, String perPage, String readState) throws RequestException;

    String enableCompanyPage(String id) throws RequestException;

    String deleteCompanyPage(String id) throws RequestException;

    String getCompanyPageById(String id) throws RequestException;

    String updateAnnouncement(String id, JSONObject params, boolean submit) throws RequestException;

    String createAnnouncement(String companyId, JSONObject params, boolean submit) throws RequestException;

    String getProjectsByAudit(String companyId, String page, String perPage, String auditState) throws RequestException;

    String auditProject(String projectId, String reason) throws JSONException, RequestException;

    String getDispatchList(String meCompanyId, String page, String perPage, String postState) throws RequestException;

    String getCompanyUsers(String meCompanyId, String page, String mPerPage) throws RequestException;

    String bindCompanyUser(String mProjectDispatchHolder, String companyUserId) throws RequestException;

    String getApplyList(String page, String perPage) throws RequestException;

    /**
     * userIds and images are each passed as one String rather than a list.
     */
    String createApply(String applyType, String title, String content, String userIds, String images) throws JSONException, RequestException;

    String getApply(String applyId) throws RequestException;

    String deleteApply(String applyId) throws RequestException;

    String getAuditedRecords(String page, String perPage, String auditState) throws RequestException;

    /**
     * The boolean judge and the reason text travel together in one call.
     */
    String auditApply(String applyId, boolean judge, String reason) throws JSONException, RequestException;

    /**
     * startDate and endDate are Strings, so their format is set by the caller and the server, not
     * by this signature.
     */
    String getCheckinRecords(String manageDepartMeCompanyId, String companyUserId, String rule, String startDate, String endDate, String dataType) throws RequestException;

    String createCheckinRecord(String companyId, String checkinType, String checkinMode, String checkinAddr, String notes, String notesImg, String serialNumber) throws JSONException, RequestException;

    String getCheckinRules(String id) throws RequestException;

    /**
     * A rule is passed as a JSONObject; updateCheckinRule takes a rule id with a JSONObject, and
     * deleteCheckinRule needs both the rule id and a second id.
     */
    String createCheckinRule(String companyId, JSONObject checkinRule) throws RequestException;

    String deleteCheckinRule(String checkinRuleId, String id) throws RequestException;

    String updateCheckinRule(String checkinRuleId, JSONObject checkinMode) throws RequestException;

    String getDepartmentStaff(String checkedDepartmentId, String page, String mCheckedUserPerPage, String searchType, String status) throws RequestException;

    String getCheckinStaff(String meCompanyId, String showCheckinNum, String page, String mUserNoCheckinPerPage) throws RequestException;

    String auditCheckin(String id, String status) throws RequestException;

    String sendSms(String companyId, String smsContent, String smsSign) throws RequestException;

    String sendProjectNotice(String projectId) throws RequestException;

    String getProjectById(String projectId) throws RequestException;

    String createStory(JSONObject story) throws RequestException;

    String getStories(String filter) throws RequestException;

    String createPrivateStory(String name) throws JSONException, RequestException;

    String getCompanyFeeds(String mMeCompanyId, String page, String perPage) throws RequestException;

    /**
     * isRadio is a boolean, while other flags such as those of shareContent are Strings.
     */
    String createSmsTemplate(String mMeCompanyId, String smsSign, String smsName, String smsContent, boolean isRadio) throws JSONException, RequestException;

    String getSmsTemplates(String companyId, String filter) throws RequestException;

    /**
     * Templates are addressed by company id plus template id for both fetch and delete.
     */
    String getSmsTemplate(String companyId, String id) throws RequestException;

    String deleteSmsTemplate(String companyId, String id) throws RequestException;

    /**
     * isProjectCompany and isCompany are Strings, not booleans.
     */
    String shareContent(String isProjectCompany, String otherContent, String id, String isCompany) throws RequestException;

    String getStatistics(String type, String summary, String page, String startTime, String statEndDate) throws RequestException;

    String deleteShareRecord(String shareRecordId) throws RequestException;

    /**
     * status filters the listing, and approveUser sets a status, both as Strings.
     */
    String listUsers(String companyId, String status, String page, String perPage) throws RequestException;

    String approveUser(String id, String status) throws RequestException;

    String createProjectGroup(String projectId) throws RequestException;

    String getBanners() throws RequestException;

    String getSmsRecords(String companyId, String page, String perPage) throws RequestException;

}
