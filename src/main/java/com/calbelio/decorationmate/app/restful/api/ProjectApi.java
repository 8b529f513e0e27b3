package com.calbelio.decorationmate.app.restful.api;

import com.calbelio.decorationmate.app.restful.model.SalesRecords;
import com.calbelio.decorationmate.commons.http.RequestException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method except listSalesRecords returns a String, leaving any parsing to the caller.
 */
public interface ProjectApi {

    public String getDepartment(String token) throws RequestException;

    public String getPosition(String token) throws RequestException;

    public String getCustomer(String token) throws RequestException;

    public String getContract(String token) throws RequestException;

    public String getProject(String token) throws JSONException, RequestException;

    public String getOrder(String token) throws RequestException;

    /**
     * number is the only int argument here. Other ids are passed as strings.
     */
    public Object submitForm(String token, String p, String optionId, int number) throws RequestException, JSONException;

    /**
     * Along with getPageData, postJson and getList, this takes no token, unlike most methods here.
     */
    public String getVersion() throws RequestException;

  /**
   * The parameter order is index then count. searchByPage keeps the same order after the token.
   */
  public String getPageData(int pageIndex,int pageNumber)throws RequestException;

     public String searchByPage(String token, int pageIndex, int pageNumber) throws RequestException;

    public String queryByKeyword(String token, String roomid) throws JSONException, RequestException;

    public String queryByTwoKeys(String token,String name, String order) throws JSONException, RequestException;

    public String createRecord(String token, String name, String phone, String roomId) throws JSONException, RequestException;

    public String createDetailedRecord(String token, String name, String phone, String roomname,String housekeeperno) throws JSONException, RequestException;

    public String updateRecord(String token, String roomname, String roomId ,String householdname,String telphone,String address)throws RequestException;

    public String updateDetailedRecord(String token, String roomname, String roomId, String ownername,String telphone, String residential,String ownershipName) throws JSONException, RequestException;

    public String saveRecord(String token,String name, String cIdcard, String cPhone,String roomId,String satisfaction,String acontent,String remark) throws JSONException,RequestException;

    public String saveDetailedRecord(String token, String name, String cidcard,String cPhone, String roomId,String satisfaction,String collectData,String createTime,String type)throws JSONException,RequestException;

    public String saveRecordWithFlag(String token,String name, String cIdcard, String type,boolean flag)throws JSONException,RequestException;

    public String setStatus(String token,boolean flag)throws RequestException;

    public String setStatusWithRemark(String token, boolean flag, String name)throws JSONException, RequestException;

    public String submitJsonForm(String token,String flag, JSONObject jsonObject )throws RequestException, JSONException;

    public String submitJson(String token, JSONObject jsonObject)throws JSONException,RequestException;

    public String submitJsonWithFlag(String token, JSONObject jsonObject,boolean flag) throws RequestException;

    public String postJson(JSONObject jsonObject)throws RequestException;

    public String getList()throws RequestException;

    public String   getDetail(String token) throws RequestException;

    public String getDetailByTwoKeys(String token, String ownername, String housekeepername) throws JSONException, RequestException;

    public String getDetailByKey(String token,String roomId) throws JSONException, RequestException;

    public String deleteRecord(String token, String name, String roomId, String bookTimeId)throws RequestException;

    public String deleteDetailedRecord(String token, String contractType, String name,String phone,String roomId)throws JSONException,RequestException;

    public String approveRecord(String token, String roomName, String roomId, String ownerName, String ownerPhone, String address,String projectAddress)throws JSONException,RequestException;

    public String approveDetailedRecord(String token, String roomName, String roomId, String ownerName, String ownerPhone, String address,String projectAddress, String houseStartTime, String houseEndTime)throws JSONException,RequestException;

    public String approveJson(String token,JSONObject jsonObject) throws RequestException;

    public String approveJsonWithFlag(String token, JSONObject jsonObject,boolean flag)throws RequestException;

    public String getSummary(String token) throws RequestException;

    public String cancelRecord(String token)throws RequestException;

    public String cancelByKey(String token, String roomId)throws RequestException,JSONException;

    public String cancelByTwoKeys(String token, String roomId,String roomName)throws RequestException,JSONException;

    public String reviewRecord(String token, String contractType, String oldBookTimeOneid, String oldBookTimeTwoid)throws RequestException;

    public String reviewDetailedRecord(String token, String contractType, String oldBookTimeOneid, String oldBookTimeTwoid, String timeFlag)throws JSONException,RequestException;

    public String reviewJson(String token, JSONObject jsonObject)throws RequestException;

    public String reviewJsonWithFlag(String token,JSONObject jsonObject,boolean flag)throws RequestException;

    public String getCount(String token)throws RequestException;

    public String getCountByKey(String token,String roomId) throws RequestException;

    public String exportRecords(String token,String flagTime, String roomId) throws RequestException;

    public String exportDetailed(String token, String flagTime,String ownerName,String ownerPhone)throws RequestException;

    public String exportFiltered(String token, String flagTime,String ownerName,String ownerPhone, String orderId)throws RequestException;

    public String exportJson(String token, JSONObject jsonObject)throws RequestException;

    public String getStatus(String token)throws RequestException;

    public String getStatusByKey(String token,String roomStatusId)throws RequestException;

    public String getStatusDetail(String token, String roomID, String roomAudit)throws RequestException, JSONException;

    public String getStatusFiltered(String token, String roomId, String roomAudit, String flag)throws RequestException;

    public String getStatusFull(String token, String roomId,String roomAudit,String rejectFlag,String rejectRemark)throws RequestException;

    public  String getAttachment(String token)throws RequestException;

    public String getAttachmentByKey(String token,String photoType)throws JSONException,RequestException;
    public String getAttachmentDetail(String token,String photoType,String photoId)throws RequestException;

    public String uploadAttachment(String token ,String housecardType,String housecardId,String refuseRemark)throws RequestException;

    public String getHistory(String token  )throws RequestException;

    public String getHistoryByKey(String token,String page) throws JSONException, RequestException;

    public String getHistoryDetail(String token,String id, String recordId)throws RequestException;

    public String getHistoryFiltered(String token, String id, String contractId,String attachment)throws RequestException;

    public String getComments(String token)throws RequestException;

    public String addComment(String token, String id) throws RequestException;

    public String addCommentDetail(String token, String id, String pId)throws RequestException;

    public String getTasks(String token)throws RequestException;

    public String getTasksByKey(String token,String id)throws RequestException;

    public String getTasksDetail(String token,String id ,String recordId)throws RequestException;

    public String getFlow(String token)throws RequestException;

    public String updateFlow(String token, String order) throws JSONException, RequestException;

    public  String getNotice(String token)throws RequestException;

    public String  sendNotice(String token, String id) throws RequestException;

    public  String getRemind(String token)throws RequestException;

    public String  sendRemind(String token, String id)throws RequestException;

    public String getFile(String token)throws RequestException;

    public String removeFile(String token,  String file)throws RequestException;

    public String getLog(String token)throws RequestException;

    public String writeLog(String token ,String log)throws JSONException,RequestException;

    public String getConfig(String token)throws RequestException;

    public String setConfig(String token,String config)throws RequestException;

    public String getPermission(String token)throws RequestException;

    public String setPermission(String token,String role)throws RequestException;

    public String getQuota(String token)throws RequestException;

    public String setQuota(String token,String quota)throws RequestException;

    public String queryRecords(String token,String id)throws RequestException;

    /**
     * The only method here that returns model objects instead of a String.
     */
    List<SalesRecords> listSalesRecords(String token) throws RequestException, JSONException;

    public String getSync(String token)throws RequestException;

    public String setSync(String token,String id)throws RequestException;

    public String getTemplate(String token)throws RequestException;

    public String setTemplate(String token,String template)throws RequestException;

    public String getReport(String token)throws RequestException;

    public String createReport(String token,String report)throws RequestException;

    public String getBanner(String token)throws RequestException;

    public String getMenu(String token)throws RequestException;

    public String getSetting(String token)throws RequestException;

  public String getVersionInfo(String token)throws RequestException;

  public String  getRegion(String token) throws RequestException;

}
