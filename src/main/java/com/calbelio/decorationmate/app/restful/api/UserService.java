package com.calbelio.decorationmate.app.restful.api;

import com.calbelio.decorationmate.app.restful.model.Gender;
import com.calbelio.decorationmate.app.restful.model.Group;
import com.calbelio.decorationmate.app.restful.model.LoginResult;
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.commons.http.RequestException;

import java.util.List;

import org.json.JSONException;

/**
 * Methods identify the user differently. Some take token, some vuserid, and updateGender,
 * uploadAvatar and saveSettings take both. Pass each one as declared.
 */
public interface UserService {

    /**
     * Neither getToken nor requestCode takes a token or a vuserid.
     */
    String getToken() throws RequestException;
    String requestCode(String mobile,String gravatar) throws RequestException;
    
    /**
     * Both login paths return a LoginResult. login takes an account and password, while
     * loginWithCode takes a code plus mobile and zoneid.
     */
    LoginResult loginWithCode(String code,String mobile,String zoneid,String gravatar) throws JSONException, RequestException;
    void uploadAvatar(String vuserid, String gravatar,String token) throws RequestException, JSONException;
    LoginResult login(String account, String password) throws  RequestException, JSONException;

    /**
     * 获取当前登录用户的信息
     */
    UserInfo getCurrentUser() throws RequestException;

    /**
     * 更新用户性别
     * @param gender
     */
    Object updateGender(String token,final Gender gender,String vuserid) throws RequestException, JSONException;

    /**
     * 修改密码
     * @param userName 用户名
     * @param oldPwd 原密码
     * @param password 新密码
     */
    String changePassword(final String userName, String oldPwd, String password) throws JSONException, RequestException;

    /**
     * 校验登录账号是否存在
     */
    boolean checkAccount(String account) throws RequestException;

    /**
     * 获取组列表
     */
    List<Group> listGroups() throws JSONException, RequestException;

    /**
     * 注销登录
     */
    void logout(String vuserid) throws RequestException;

    /**
     * 设置昵称
     * @param text
     */
    void setNickname(String vuserid,String text) throws RequestException, JSONException;

    /**
     * 修改用户资料
     * @param vuserid
     * @param username
     */
    void updateProfile(String vuserid,String username , String addr) throws RequestException, JSONException;

    /**
     * 保存相关设置
     * @param key
     * @param value
     */
    void saveSettings(String token,String key, String value,String vuserid) throws RequestException, JSONException;

    /**
     * 重置密码
     * @param account 用户名
     * @param code 验证码
     * @param password 新密码
     */
    void resetPassword(final String account, String code,  String password) throws RequestException, JSONException;


}
