/*
 * Resolves a Rong IM group id to a name by searching the cached departments, then the cached
 * operate-departments list, and returns the first entry whose id matches. Unknown ids still get a
 * group object, so every call returns a non-null group.
 */
package com.calbelio.decorationmate.app.android.chat;

import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.AppLogger;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Group;

import java.util.List;

public class GroupInfoProviderImpl implements RongIM.GroupInfoProvider
{
    @Override
    public Group getGroupInfo(String groupId)
    {
        Group group = null;

        // 从部门列表中查找
        List<com.calbelio.decorationmate.app.restful.model.Group> deptDeptList = AppCache.getDepartments();

        // A null cache list is skipped rather than treated as an error.
        if (deptDeptList != null) {
            for (com.calbelio.decorationmate.app.restful.model.Group gp : deptDeptList) {
                if (groupId.equals(gp.getId())) {
                    group = new io.rong.imlib.model.Group(gp.getId(), gp.getName(), null);
                    return group;
                }
            }
        }

        // 从项目列表中查找
        List<com.calbelio.decorationmate.app.restful.model.Group> projectGroupList = AppCache.getOperateDepartments();
        if (projectGroupList != null) {

            for (com.calbelio.decorationmate.app.restful.model.Group gp : projectGroupList) {
                if (groupId.equals(gp.getId())) {
                    group = new io.rong.imlib.model.Group(gp.getId(), gp.getName(), null);
                    return group;
                }
            }
        }

        // 如果本地列表查找不到,返回一个缺省的群组对象
        AppLogger.logInfo("找不到群信息,稍后重试");
        // The fallback keeps the requested id, with a generic name and no portrait.
        group = new io.rong.imlib.model.Group(groupId, "群聊", null);

        return group;
    }
}
