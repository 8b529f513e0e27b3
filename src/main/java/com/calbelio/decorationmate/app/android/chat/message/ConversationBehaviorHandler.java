/*
 * Handles taps on user portraits in private and group conversations by resolving the tapped user
 * to a profile screen. Tapping the current user's own portrait opens PersonInfoActivity. Anyone
 * else is looked up in three cached employee lists to find a mobile number and, from the role list
 * only, a company user id. The chosen identifier goes to openUserInfo, which fetches the profile
 * through UserService. It then opens the contact screen for company members or the customer screen
 * for others. The other callbacks return false.
 */
package com.calbelio.decorationmate.app.android.chat.message;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calbelio.decorationmate.app.android.activity.ContactInfoActivity;
import com.calbelio.decorationmate.app.android.activity.CustomerInfoActivity;
import com.calbelio.decorationmate.app.android.activity.PersonInfoActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.UserService;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话界面事件处理
 */
public class ConversationBehaviorHandler implements RongIM.ConversationBehaviorListener {
    @Override
    public boolean onUserPortraitClick(Context context, Conversation.ConversationType ct, UserInfo userinfo) {
        // For any other conversation type nothing happens, but the method still returns true.
        if (ct == Conversation.ConversationType.PRIVATE||ct == Conversation.ConversationType.GROUP) {

            // Compares against the logged-in user's IM id; when that id is null the self check is
            // skipped.
            String userId = AppCache.getLoginResult().getRy_userId();
            if (userId!=null && userId.equals(userinfo.getUserId())) {
                Intent intent = new Intent(context, PersonInfoActivity.class);
                context.startActivity(intent);
                return true;
            }

            String mobileNumber = null;
            String uniqId = null;
            // The three lists are scanned in order, and every match overwrites mobileNumber, so
            // the last list that contains the user wins. For example, a user found in both the
            // role and the plain user list gets the number from the user list but keeps the
            // company id from the role list.
            List<Employee> roles = AppCache.getRoleUsers();
            if(roles != null) {
                for (Employee employee : roles) {
                    if(userinfo.getUserId().equals(employee.getUniqId())) {
                        mobileNumber = employee.getMobileNumber();
                        // Only the role list supplies a company user id; the department and user
                        // lists set just the number.
                        uniqId = employee.getCompanyUserId();
                    }
                }
            }

            List<Employee> depts = AppCache.getDeptUsers();
            if(depts != null) {
                for (Employee employee : depts) {
                    if(userinfo.getUserId().equals(employee.getUniqId())) {
                        mobileNumber = employee.getMobileNumber();
                    }
                }
            }

            List<Employee> users = AppCache.getUsers();
            if(users != null) {
                for (Employee employee : users) {
                    if(userinfo.getUserId().equals(employee.getUniqId())) {
                        mobileNumber = employee.getMobileNumber();
                    }
                }
            }

            // If no list matched, a toast is shown. Otherwise the company user id is preferred for
            // the lookup, and the mobile number is used only when no id was found.
            if (mobileNumber == null) {
                DialogUtils.showToast(context, "无法查看该人员信息");
            } else {
                if(uniqId != null) {
                    openUserInfo(context, null, uniqId);
                }else {
                    openUserInfo(context, mobileNumber, null);
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType ct, UserInfo userinfo) {
        return false;
    }

    @Override
    public boolean onMessageClick(Context context, View view, Message message) {
        return false;
    }

    @Override
    public boolean onMessageLinkClick(Context context, String s) {
        return false;
    }

    @Override
    public boolean onMessageLongClick(Context context, View view, Message message) {
        return false;
    }

    /**
     * Called with either a mobile number (id) or a company user id (userId), the other being null.
     * Both are passed to UserService.resetPassword, whose callback receives the profile JSON that
     * picks the screen to open.
     */
    private void openUserInfo(final Context context, String id, String userId) {
        final LoadingDialog dialog = new LoadingDialog(context);
        new UserService().resetPassword(id, userId, new UserService.ResultCallback() {
            @Override
            public void onStart() {
                // The loading dialog stays visible from onStart until onSuccess or onError
                // dismisses it.
                dialog.show();
            }

            @Override
            public void onSuccess(Object result) {
                dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    Employee employee = new Employee();
                    // A "disabled" flag, treated as false when absent, stops here with a toast
                    // instead of opening a profile.
                    Boolean disabled =JsonUtils.optBoolean(jsonObject, "disabled", false);
                    if(disabled){
                        DialogUtils.displayToast(context,"当前人员已离职，无法查看详细信息",true);
                    }else {
                        // A non-null "company" object marks a company member. Name, role,
                        // department and manager_mode come from that object, while head image,
                        // mobile number, intro and uniq_id come from the top level. Missing
                        // strings become empty, and manager_mode defaults to 0.
                        if (jsonObject.has("company") && !jsonObject.isNull("company")) {
                            JSONObject jso = jsonObject.getJSONObject("company");
                            employee.setName(JsonUtils.optNonEmptyString(jso, "name", ""));
                            employee.setHeadImage(JsonUtils.optNonEmptyString(jsonObject, "head_image", ""));
                            employee.setManager_mode(JsonUtils.optInt(jso, "manager_mode", 0));
                            employee.setMobileNumber(JsonUtils.optNonEmptyString(jsonObject, "mobile_number", ""));
                            employee.setIntro(JsonUtils.optNonEmptyString(jsonObject, "intro", ""));
                            employee.setRole(JsonUtils.optNonEmptyString(jso, "role", ""));
                            employee.setDepartment(JsonUtils.optNonEmptyString(jso, "department", ""));
                            employee.setUniqId(JsonUtils.optNonEmptyString(jsonObject, "uniq_id", ""));
                            Intent intent = new Intent(context, ContactInfoActivity.class);
                            intent.putExtra("user",employee);
                            context.startActivity(intent);
                        } else {
                            // Without company data the user is shown as a customer, whose name is
                            // a fixed prefix followed by the nickname.
                            employee.setName("业主" + JsonUtils.optNonEmptyString(jsonObject, "nickname", ""));
                            employee.setHeadImage(JsonUtils.optNonEmptyString(jsonObject, "head_image", ""));
                            employee.setMobileNumber(JsonUtils.optNonEmptyString(jsonObject, "mobile_number", ""));
                            employee.setIntro(JsonUtils.optNonEmptyString(jsonObject, "intro", ""));
                            employee.setUniqId(JsonUtils.optNonEmptyString(jsonObject, "uniq_id", ""));
                            Intent intent = new Intent(context, CustomerInfoActivity.class);
                            intent.putExtra("user",employee);
                            context.startActivity(intent);

                        }
                    }
                } catch (JSONException e) {
                    // A parse error is only printed, and no profile screen opens.
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                DialogUtils.handleError(context, e);
            }
        });

    }
}
