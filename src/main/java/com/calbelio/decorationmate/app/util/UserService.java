/*
 * Runs user and organisation requests as HttpAsyncTask subclasses and reports the outcome through
 * ResultCallback, writing parsed results into SessionCache or AppCache and posting EventBus events
 * for some of them. Each public method stores its callback in the one shared callback field,
 * cancels the previous task of the same kind through TaskUtils.cancelTask, builds a fresh task and
 * executes it with its arguments as string parameters. Tasks read that shared field only when they
 * finish, so a later call to any method redirects the outcome of tasks still running. loadCompany
 * alone keeps its own callback.
 */
package com.calbelio.decorationmate.app.util;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.UserApi;
import com.calbelio.decorationmate.app.restful.service.impl.OrgServiceImpl;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.restful.service.impl.UserServiceImpl;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.Group;
import com.calbelio.decorationmate.app.restful.model.LoginResult;
import com.calbelio.decorationmate.app.restful.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserService {
    /**
     * Set in the constructor; LoginTask recreates it if it is null before logging in.
     */
    private UserApi userApi;
    /**
     * Overwritten, even with null, by every public method except loadSysUsers and loadCompany;
     * UpdateTask, ResetPasswordTask and LoginTask call it without a null check, so those flows
     * need a non-null callback.
     */
    private ResultCallback callback;
    /**
     * Created eagerly, but loadUserInfo replaces it before each run, so this first instance is
     * only ever handed to cancelTask.
     */
    private LoadUserInfoTask loadUserInfoTask = new LoadUserInfoTask();
    private ResetPasswordTask resetPasswordTask;
    private ThirdPartyLoginTask thirdPartyLoginTask;
    private UpdateTask updateTask;

    /**
     * The five arguments travel as positional strings, and UpdateTask reads them back by the same
     * index, so the execute order must match.
     */
    public void  updateProfile(String companyId, String userId, String platform,String username,String postion,
                               final ResultCallback callback){
        this.callback = callback;
        // Cancelling before replacing keeps at most one update from this service in flight; the
        // same three steps open the other task-starting methods.
        TaskUtils.cancelTask(updateTask);
        updateTask = null;
        updateTask = new UpdateTask();
        if (callback!=null){
            callback.onStart();
        }
        updateTask.execute(companyId,userId,platform,username,postion);
    }

    class UpdateTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... strings) throws Exception {
            String companyId = strings[0];
            String userId = strings[1];
            String platform = strings[2];
            String username = strings[3];
            String postion = strings[4];
            return authApi.getStatistics(companyId,userId,platform,username,postion);
        }

        @Override
        protected void onSuccess(String result) {
            // The raw response string is passed straight through; no cache is written.
            callback.onSuccess(result);
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            callback.onError(e);
        }
    }

    public interface ResultCallback {
        void onStart();
        void onError(Exception exception);

        void onSuccess(Object data);
    }

    public void thirdPartyLogin(Platform platform, String openId, String unionId, final boolean isThirdParty, final ResultCallback callback) {
        this.callback = callback;
        // The pending login task is cancelled before the platform is checked, so an unsupported
        // platform still cancels it and then returns without calling onStart or any other callback
        // method.
        TaskUtils.cancelTask(thirdPartyLoginTask);
        thirdPartyLoginTask = null;
        thirdPartyLoginTask = new ThirdPartyLoginTask();
        String type;
        // Platform name picks the type code: Wechat or WechatMoments give "wx", QQ or QZone give
        // "qq".
        if (platform.getName().equals(Wechat.NAME) || platform.getName().equals(WechatMoments.NAME)) {
            type = "wx";
        } else if (platform.getName().equals(QQ.NAME) || platform.getName().equals(QZone.NAME)) {
            type = "qq";
        } else {
            // only WeChat and QQ platforms are supported
            return;
        }
        if (callback!=null){
            callback.onStart();
        }
        // The flag becomes a string because every task parameter is a string; a QQ login with
        // isThirdParty true runs with (openId, "qq", unionId, "true").
        thirdPartyLoginTask.execute(openId, type, unionId, isThirdParty ? "true" : "false");
    }


    class ThirdPartyLoginTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            String openId = params[0];
            String type = params[1];
            String unionId = params[2];
            String isThirdParty = params[3];
            return authApi.shareContent(openId,type,unionId,isThirdParty);
        }

        @Override
        protected void onSuccess(String result) {
            if (callback!=null){
                callback.onSuccess(result);
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            if (callback!=null){
                callback.onError(e);
            }
        }
    }

    public void resetPassword(String phone, String password, final ResultCallback callback) {
        this.callback = callback;

        TaskUtils.cancelTask(resetPasswordTask);
        resetPasswordTask = null;
        resetPasswordTask = new ResetPasswordTask();
        if (callback != null) {
            callback.onStart();
        }
        // Password goes first and phone second; ResetPasswordTask reads strings[0] and strings[1]
        // in that order and forwards them to searchUsers.
        resetPasswordTask.execute(password, phone);
    }

    class ResetPasswordTask extends HttpAsyncTask<String, Void, String> {

        @Override
        protected String doRequest(String... strings) throws Exception {
            String apikey = strings[0];
            String word = strings[1];
            return userApi.searchUsers(apikey, word);
        }

        @Override
        protected void onSuccess(String result) {
            callback.onSuccess(result);
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            callback.onError(e);
        }
    }

    public void loadUserInfo(final ResultCallback callback) {
        this.callback = callback;
        TaskUtils.cancelTask(loadUserInfoTask);
        loadUserInfoTask = null;
        loadUserInfoTask = new LoadUserInfoTask();
        if (this.callback != null) {
            callback.onStart();
        }
        loadUserInfoTask.execute();
    }

    class LoadUserInfoTask extends HttpAsyncTask<String, Void, UserInfo> {

        @Override
        protected UserInfo doRequest(String... strings) throws Exception {
            return userApi.getUserInfo();
        }

        @Override
        protected void onSuccess(UserInfo result) {
            // The user info is stored twice, as SessionCache's user-info property and under
            // KEY_USER_INFO, before the callback is told.
            SessionCache.getInstance().setUserInfo(result);
            SessionCache.getInstance().put(SessionCache.KEY_USER_INFO, result);
            if (callback != null) {
                callback.onSuccess(result);
            }
        }

        @Override
        protected void onError(HttpResponse<UserInfo> response, Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    private LoginTask loginTask = new LoginTask();

    public void login(String phone, String password, final ResultCallback callback) {
        this.callback = callback;
        TaskUtils.cancelTask(loginTask);
        loginTask = null;
        loginTask = new LoginTask();
        // Neither this method nor LoginTask checks for null, so callback must not be null.
        callback.onStart();
        loginTask.execute(phone, password);
    }

    class LoginTask extends HttpAsyncTask<String, Integer, LoginResult> {
        /**
         * Filled in by doRequest so onSuccess can copy the credentials onto the result; login
         * creates a new LoginTask each time, so these fields belong to one attempt.
         */
        String account;
        String pass;
        @Override
        protected LoginResult doRequest(String... params) throws Exception {
            account = params[0];
            pass = params[1];
            if(userApi == null){
                userApi = new UserServiceImpl();
            }
            return userApi.login(account, pass);
        }

        @Override
        protected void onSuccess(LoginResult result) {
            // Reports the sign-in to Umeng analytics with the first value from getParams().
            MobclickAgent.onProfileSignIn("calbelio" ,getParams()[0]);

             result.setUser_account(account);
             result.setUser_pwd(pass);
            // The result is cached with account and password attached before LOGIN_SUCCESS_KEY is
            // posted, so subscribers can already read it from SessionCache.
            SessionCache.getInstance().put(SessionCache.KEY_LOGIN_RESULT, result);

            Event event = new Event(Event.LOGIN_SUCCESS_KEY);
            EventBus.getDefault().post(event);
            callback.onSuccess(result);
        }

        @Override
        protected void onError(HttpResponse<LoginResult> response, Exception e) {
            callback.onError(e);
        }
    }



    private LoadSysUsersTask loadSysUsersTask;
    private LoadGroupsAndEmployeesTask loadGroupsAndEmployeesTask;
    private com.calbelio.decorationmate.app.restful.api.ProjectApi authApi;
    /**
     * Both API clients are built once here; every task reuses them except LoadEmployeesTask and
     * LoadSysUsersTask, which make their own OrgServiceImpl.
     */
    public UserService() {
        this.userApi = new UserServiceImpl();
        authApi = new ProjectRestClient();

    }

    public void loadGroupsAndEmployees(ResultCallback callback) {
        this.callback = callback;

        TaskUtils.cancelTask(loadGroupsAndEmployeesTask);
        loadGroupsAndEmployeesTask = null;
        loadGroupsAndEmployeesTask = new LoadGroupsAndEmployeesTask();
        // Here the task is executed before onStart is called, the reverse of the order in
        // updateProfile, login and the other earlier methods; loadEmployees and loadGroups follow
        // this same order.
        loadGroupsAndEmployeesTask.execute();
        if (callback != null) {
            callback.onStart();
        }
    }


    /**
     * Takes no callback. The result is only written to AppCache, and failures are dropped by the
     * empty onError.
     */
    public void loadSysUsers() {

        TaskUtils.cancelTask(loadSysUsersTask);
        loadSysUsersTask = null;
        loadSysUsersTask = new LoadSysUsersTask();
        loadSysUsersTask.execute();
    }


    private LoadEmployeesTask loadEmployeesTask;

    public void loadEmployees(ResultCallback callback) {
        this.callback = callback;

        TaskUtils.cancelTask(loadEmployeesTask);
        loadEmployeesTask = null;
        loadEmployeesTask = new LoadEmployeesTask();
        loadEmployeesTask.execute();
        if (callback != null) {
            callback.onStart();
        }
    }


    class LoadEmployeesTask extends HttpAsyncTask<Void, Void, String> {
        @Override
        protected String doRequest(Void... params) throws Exception {
            OrgServiceImpl service = new OrgServiceImpl();
            // Needs a login result already cached in AppCache to read the company id.
            String companyId = AppCache.getLoginResult().getCompany_id();
            return service.getContacts(companyId);
        }

        @Override
        protected void onSuccess(String response) {
            try {
                JSONObject json = new JSONObject(response   );

                // A missing "users" key throws JSONException, which goes to the callback's onError
                // and leaves the cached role users unchanged.
                JSONArray employeeArray = json.getJSONArray("users");
                List<Employee> users = new ArrayList<>();
                for (int i = 0; i < employeeArray.length(); i++) {
                    Employee user = new Employee();
                    JSONObject emp = employeeArray.getJSONObject(i);
                    // Absent fields fall back to "" through the default argument, and the server
                    // id fills both id and companyUserId; an entry {"id":"7","name":"Li"} gives id
                    // "7", companyUserId "7", name "Li" and empty head image, uniq id and mobile
                    // number.
                    user.setId(JsonUtils.optNonEmptyString(emp, "id", ""));
                    user.setCompanyUserId(JsonUtils.optNonEmptyString(emp, "id", ""));
                    user.setHeadImage(JsonUtils.optNonEmptyString(emp, "head_image", ""));
                    user.setName(JsonUtils.optNonEmptyString(emp, "name", ""));
                    user.setUniqId(JsonUtils.optNonEmptyString(emp, "uniq_id", ""));
                    user.setMobileNumber(JsonUtils.optNonEmptyString(emp, "mobile_number", ""));
                    users.add(user);
                }

                // Saved only after the whole array parses, so one bad entry saves nothing; the
                // cache is written before LOAD_CONTACTS_SUCCESS is posted so subscribers see the
                // new list.
                AppCache.saveRoleUsers(users);
                // 通过EventBus发布消息
                Event event = new Event(Event.LOAD_CONTACTS_SUCCESS);
                EventBus.getDefault().post(event);


                if (callback != null) {
                    // The callback receives the raw response text, not the parsed list.
                    callback.onSuccess(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e);
                }
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception exception) {
            if (callback != null) {
                callback.onError(exception);
            }
        }
    }


    private LoadGroupsTask loadGroupsTask;

    public void loadGroups(ResultCallback callback) {
        this.callback = callback;

        TaskUtils.cancelTask(loadGroupsTask);
        loadGroupsTask = null;
        loadGroupsTask = new LoadGroupsTask();
        loadGroupsTask.execute();
        if (callback != null) {
            callback.onStart();
        }
    }

    class LoadGroupsTask extends HttpAsyncTask<Void, Void, List<Group>> {

        @Override
        protected List<Group> doRequest(Void... params) throws Exception {
            return userApi.listGroups();
        }

        @Override
        protected void onSuccess(List<Group> response) {
            // Here the callback runs before LOAD_GROUP_SUCCESS is posted, the reverse of
            // LoadEmployeesTask, which posts its event first.
            AppCache.saveDepartments(response);
            if (callback != null) {
                callback.onSuccess(response);
            }
            Event event = new Event(Event.LOAD_GROUP_SUCCESS);
            EventBus.getDefault().post(event);
        }

        @Override
        protected void onError(HttpResponse<List<Group>> response, Exception exception) {
            if (callback != null) {
                callback.onError(exception);
            }
            // The error is also logged, after the callback has been told.
            AppLogger.logException("err", exception);
        }
    }


    class LoadGroupsAndEmployeesTask extends HttpAsyncTask<Void, Void, String> {

        @Override
        protected String doRequest(Void... params) throws Exception {
            // The combined groups-and-users payload comes from listProjects.
            return userApi.listProjects();
        }

        @Override
        protected void onSuccess(String response) {
            try {

                JSONObject object = new JSONObject(response);

                String groups = object.getJSONArray("groups").toString();
                JSONArray usersArray = object.getJSONArray("users");
                // The groups array is deserialised by Gson as a list of Group, while the users
                // array is copied field by field below.
                List<Group> gps = new Gson().fromJson(groups, new TypeToken<List<Group>>() {
                }.getType());
                List<Employee> users = new ArrayList<>();
                for (int i = 0; i < usersArray.length(); i++) {
                    JSONObject obj = usersArray.getJSONObject(i);
                    Employee emp = new Employee();
                    emp.setId(JsonUtils.optNonEmptyString(obj, "id", ""));
                    emp.setHeadImage(JsonUtils.optNonEmptyString(obj, "head_image", ""));
                    // Each name is a fixed label followed by customer_name, so a missing
                    // customer_name leaves only the label.
                    emp.setName("业主" + JsonUtils.optNonEmptyString(obj, "customer_name", ""));
                    emp.setUniqId(JsonUtils.optNonEmptyString(obj, "uniq_id", ""));
                    emp.setMobileNumber(JsonUtils.optNonEmptyString(obj, "mobile_number", ""));

                    users.add(emp);
                }
                // Both caches are saved only after both arrays parse; a JSONException anywhere
                // above skips both saves.
                AppCache.saveOperateDepartments(gps);
                AppCache.saveUsers(users);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // This runs even when parsing failed, so onSuccess here does not mean the caches were
            // refreshed.
            if (callback != null) {
                callback.onSuccess(response);
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception exception) {
            if (callback != null) {
                callback.onError(exception);
            }
        }
    }


    class LoadSysUsersTask extends HttpAsyncTask<Void, Void, String> {
        @Override
        protected String doRequest(Void... params) throws Exception {
            OrgServiceImpl service = new OrgServiceImpl();
            // The sys_users list is read from the response of getSystemToken.
            return service.getSystemToken();
        }

        @Override
        protected void onSuccess(String response) {


            try {

                JSONObject object = new JSONObject(response);

                JSONArray array = object.getJSONArray("sys_users");
                List<Employee> users = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    Employee emp = new Employee();
                    JSONObject obj = array.getJSONObject(i);
                    emp.setId(JsonUtils.optNonEmptyString(obj, "id", ""));
                    emp.setHeadImage(JsonUtils.optNonEmptyString(obj, "head_image", ""));
                    // System users take their name from nickname and get no mobile number.
                    emp.setName(JsonUtils.optNonEmptyString(obj, "nickname", ""));
                    emp.setUniqId(JsonUtils.optNonEmptyString(obj, "uniq_id", ""));
                    users.add(emp);
                }
                AppCache.saveDeptUsers(users);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        protected void onError(HttpResponse<String> response, Exception exception) {

        }
    }

    /**
     * Loads the signed-in user's current company (JSON text) and hands it to the callback.
     */
    public void loadCompany(final ResultCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        // No reference to this anonymous task is kept, so nothing in this class cancels it, and it
        // reports to the captured callback parameter instead of the shared field; each call starts
        // its own request.
        new HttpAsyncTask<Void, Void, String>() {
            @Override
            protected String doRequest(Void... params) throws Exception {
                return authApi.getCurrentCompany();
            }

            @Override
            protected void onSuccess(String result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            protected void onError(HttpResponse<String> response, Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        }.execute();
    }
}
