/*
 * Receives Rong IM messages and reacts to command messages (object name "RC:CmdMsg") by turning
 * each known command name into an EventBus event. Some commands work on the app's caches first. A
 * join-audit result either logs in again with the cached account and reloads user info, or adds
 * the approved person to the cached role users. A create-user command logs in again before
 * deciding whether to post the invitation event. Other message types return false so other
 * listeners can handle them.
 */
package com.calbelio.decorationmate.app.android.chat;

import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.UserService;
import com.calbelio.decorationmate.app.util.UserService.ResultCallback;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.CommandMessage;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandMessageListener implements RongIMClient.OnReceiveMessageListener
{
    @Override
    public boolean onReceived(final Message message, int left)
    {
        // Set to true for every command message, including names not matched below; all other
        // messages leave it false.
        boolean isHandlerMsg = false;

        if (message.getObjectName().equals("RC:CmdMsg")) {

            if (message.getContent() instanceof CommandMessage) {
                System.out.println("接收到来自融云的命令通知");
                CommandMessage commandMessage = (CommandMessage) message.getContent();

                String name = commandMessage.getName();
                // newPrjGroup and refreshGroup both produce the same PROJECT_GROUP_CHANGED event,
                // with no data.
                if (name.equals("newPrjGroup")) {
                    Event event = new Event(Event.PROJECT_GROUP_CHANGED);
                    EventBus.getDefault().post(event);
                } else if (name.equals("refreshGroup")) {
                    Event event = new Event(Event.PROJECT_GROUP_CHANGED);
                    EventBus.getDefault().post(event);
                } else if (name.equals("auditUsrResult")) {

                    try {
                        // Built before the branch but filled and stored only on the path where the
                        // person is not a newly joined user.
                        Employee employee = new Employee();

                        String data = commandMessage.getData();
                        JSONObject jsonObject = new JSONObject(data);
                        // A missing new_join_user key counts as false, which sends the payload
                        // down the add-to-cache path.
                        boolean isInvationUser = JsonUtils.optBoolean(jsonObject, "new_join_user", false);

                        if (isInvationUser) {
                            // Logging in again reuses the account and password kept in AppCache's
                            // login result.
                            String userName = AppCache.getLoginResult().getUser_account();
                            String password = AppCache.getLoginResult().getUser_pwd();

                            new UserService().login(userName, password, new ResultCallback()
                            {
                                @Override
                                public void onSuccess(Object data)
                                {
                                    //重新加载所有信息
                                    new UserService().loadUserInfo(new ResultCallback()
                                    {

                                        @Override
                                        public void onSuccess(Object data)
                                        {
                                            Event event = new Event(Event.JOIN_COMPANY_RESULT);
                                            EventBus.getDefault().post(event);
                                        }

                                        @Override
                                        public void onStart()
                                        {
                                        }

                                        @Override
                                        public void onError(Exception e)
                                        {
                                        }
                                    });

                                }

                                @Override
                                public void onStart()
                                {
                                }

                                @Override
                                public void onError(Exception e)
                                {
                                }
                            });
                        } else {
                            // The payload's id fills both the id and the company user id, and each
                            // field is given "" as its default.
                            employee.setId(JsonUtils.optNonEmptyString(jsonObject, "id", ""));
                            employee.setCompanyUserId(JsonUtils.optNonEmptyString(jsonObject, "id", ""));
                            employee.setHeadImage(JsonUtils.optNonEmptyString(jsonObject, "head_image", ""));
                            employee.setName(JsonUtils.optNonEmptyString(jsonObject, "name", ""));
                            employee.setUniqId(JsonUtils.optNonEmptyString(jsonObject, "uniq_id", ""));
                            employee.setMobileNumber(JsonUtils.optNonEmptyString(jsonObject, "mobile_number", ""));

                            // The new employee is added to the cached list and the whole list is
                            // saved back, so UserInfoProviderImpl can resolve the user by uniq_id
                            // once the refresh event is handled.
                            List<Employee> roleUsers = AppCache.getRoleUsers();
                            // When the cache has no list yet, a fresh one is started and stored.
                            if (roleUsers == null) {
                                roleUsers = new ArrayList<Employee>();
                            }

                            roleUsers.add(employee);
                            AppCache.saveRoleUsers(roleUsers);

                            Event event = new Event(Event.REFRESH_RONG_CHAT_LIST);
                            EventBus.getDefault().post(event);
                        }

                    } catch (JSONException e) {
                        // Malformed data is only printed: no event is posted and nothing is
                        // cached.
                        e.printStackTrace();
                    }

                } else if (name.equals("createUsr")) {

                    String userName = AppCache.getLoginResult().getUser_account();
                    String password = AppCache.getLoginResult().getUser_pwd();

                    new UserService().login(userName, password, new ResultCallback()
                    {
                        @Override
                        public void onSuccess(Object data)
                        {
                            // The check reads the login result from SessionCache, not AppCache,
                            // and posts the invitation event only when that result has a company
                            // and marks the user as unactivated.
                            if (SessionCache.getInstance().getLoginResult().getCompany() != null &&
                                            SessionCache.getInstance().getLoginResult().isUser_unactivated()) {
                                Event event = new Event(Event.INVITATION_USER);
                                EventBus.getDefault().post(event);
                            }
                        }

                        @Override
                        public void onStart()
                        {
                        }

                        @Override
                        public void onError(Exception e)
                        {
                        }
                    });

                } else if (name.equals("delGroup")) {
                    String jsonData = commandMessage.getData();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        // getJSONArray throws when group_ids is missing or is not an array, which
                        // lands in the catch and posts nothing.
                        JSONArray groupIds = jsonObject.getJSONArray("group_ids");
                        Event event = new Event(Event.REMOVE_CONVERSATION_ITEM);
                        // Listeners receive the raw JSONArray of ids as the event data.
                        event.setData(groupIds);
                        EventBus.getDefault().post(event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (name.equals("delCUser")) {
                    // The remaining commands carry no payload here; each maps straight to one
                    // event.
                    Event event = new Event(Event.COMPANY_DELETE_USER);
                    EventBus.getDefault().post(event);
                } else if (name.equals("updateUsr")) {
                	Event event = new Event(Event.USER_ROLE_DEPT_CHANGED);
                    EventBus.getDefault().post(event);
                } else if (name.equals("updateAuth")) {
                	Event event = new Event(Event.USER_AUTH_CHANGED);
                    EventBus.getDefault().post(event);
                } else if (name.equals("enforceOffline")) {
                	Event event = new Event(Event.ENFORCE_OFFLINE);
                    EventBus.getDefault().post(event);
                }

                isHandlerMsg = true;
            }

        }
        return isHandlerMsg;
    }
}
