package com.calbelio.decorationmate.app.restful.api;

import com.calbelio.decorationmate.app.restful.model.Gender;
import com.calbelio.decorationmate.app.restful.model.Group;
import com.calbelio.decorationmate.app.restful.model.LoginResult;
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.commons.http.RequestException;

import java.util.List;

import org.json.JSONException;

/**
 * Account, profile and group calls (served by UserServiceImpl). The current user is the one whose
 * login token the request carries.
 */
public interface UserService {

    /**
     * Logs in with mobile number and password.
     */
    LoginResult login(String mobile_number, String password) throws RequestException, JSONException;

    /**
     * 校验登录账号是否存在
     */
    boolean checkUserExists(String mobile_number) throws RequestException;

    /**
     * Registers an account with a verified SMS code; null when the answer carries no token.
     */
    LoginResult register(String mobile_number, String password, String password_confirmation, String verify_code) throws JSONException, RequestException;

    String activateUser(String company_id, String name, String invitation_code) throws JSONException, RequestException;

    /**
     * 修改用户资料; null arguments are left unchanged.
     */
    Object updateProfile(String nickname, Gender gender, String intro) throws RequestException, JSONException;

    String getUploadToken(String target) throws RequestException, JSONException;

    /**
     * 重置密码
     */
    void resetPassword(String password, String password_confirmation, String mobile_number, String code) throws RequestException, JSONException;

    /**
     * 获取当前登录用户的信息
     */
    UserInfo getUserInfo() throws RequestException;

    void submitFeedback(String contactInfo, String content) throws RequestException, JSONException;

    void verifyPassword(String password) throws RequestException;

    /**
     * 修改密码
     */
    void changePassword(String old_password, String password, String password_confirmation) throws RequestException, JSONException;

    void unbindMobile(String password, String reason, String notes) throws RequestException, JSONException;

    void changeMobile(String password, String newMobile, String code) throws JSONException, RequestException;

    /**
     * 获取组列表
     */
    List<Group> listGroups() throws JSONException, RequestException;

    String listProjects() throws RequestException;

    String searchUsers(String name, String mobile_number) throws RequestException;

    /**
     * 注销登录
     */
    void logout(String vuserid) throws RequestException;
}
