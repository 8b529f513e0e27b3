/*
 * Resolves a Rong IM user id to display info by checking the cached role users, then the
 * department users, then all users. It matches on uniq id and returns the first hit. The portrait
 * is the employee's head image when one is present, otherwise a generated watermark image URL.
 * Unknown ids get a placeholder with the id, a generic name and no portrait.
 */
package com.calbelio.decorationmate.app.android.chat;

import android.net.Uri;

import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.ImageUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.List;

import roboguice.util.Strings;

public class UserInfoProviderImpl implements RongIM.UserInfoProvider
{

    /**
     * The signed-in user is recognised by comparing the employee id, not the uniq id, with the
     * login result's cuser_id. That user gets a secondary watermark labelled "我"; everyone else
     * gets one built from their name.
     */
    private Uri buildAvatarUri(Employee mMember)
    {
        Uri portraitUri;
        if (mMember.getId().equals(
                AppCache.getLoginResult().getCuser_id())) {
            portraitUri = Uri.parse(ImageUtils.buildWatermarkUrlSecondary("我"));
        } else {
            portraitUri = Uri.parse(ImageUtils.buildWatermarkUrl(mMember.getName()));
        }
        return portraitUri;
    }

    @Override
    public UserInfo getUserInfo(String userId)
    {
        // 1、从角色列表中查找
        List<Employee> routUserList = AppCache.getRoleUsers();
        if (routUserList != null) {
            for (Employee mMember : routUserList) {
                if (userId.equals(mMember.getUniqId())) {
                    // Strings.isEmpty covers both a null and an empty head image, so either case
                    // falls back to the generated avatar.
                    Uri portraitUri = Strings.isEmpty(mMember.getHeadImage()) ? buildAvatarUri(mMember) :
                                            Uri.parse(mMember.getHeadImage());
                    // The display name comes from getRealName, while the watermark avatar uses
                    // getName.
                    return new UserInfo(mMember.getUniqId(), mMember.getRealName(), portraitUri);
                }
            }
        }

        // 2、从部门列表查找
        List<Employee> departUserList = AppCache.getDeptUsers();
        if (departUserList != null) {
            for (Employee mMember : departUserList) {
                if (userId.equals(mMember.getUniqId())) {
                    Uri portraitUri = Strings.isEmpty(mMember.getHeadImage()) ? buildAvatarUri(mMember) :
                                            Uri.parse(mMember.getHeadImage());
                    return new UserInfo(mMember.getUniqId(), mMember.getRealName(), portraitUri);
                }
            }
        }

        // 3、从同事列表中查找
        List<Employee> userList = AppCache.getUsers();
        if (userList != null) {
            for (Employee mMember : userList) {
                if (userId.equals(mMember.getUniqId())) {
                    Uri portraitUri = Strings.isEmpty(mMember.getHeadImage()) ? buildAvatarUri(mMember) :
                                            Uri.parse(mMember.getHeadImage());
                    return new UserInfo(mMember.getUniqId(), mMember.getRealName(), portraitUri);
                }
            }
        }

        // 4、如果本地列表查找不到,返回一个缺省的UserInfo
        AppLogger.logInfo("没有找到联系人,稍后重试");
        return new UserInfo(userId, "聊天会话", null);
    }
}
