/*
 * Holds the fixed description of the main tab bar: a label, a normal icon, a focused icon and a
 * fragment class for each of five tabs, exposed through static getters.
 */
package com.calbelio.decorationmate.app.android.activity;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.fragments.ContactsFragment;
import com.calbelio.decorationmate.app.android.fragments.MessageFragment;
import com.calbelio.decorationmate.app.android.fragments.PersonCenterFragment;
import com.calbelio.decorationmate.app.android.fragments.ProjectListFragment;
import com.calbelio.decorationmate.app.android.fragments.WorkFragment;

class TabConfig
{
    /**
     * The four arrays are parallel: index i in each describes the same tab, so adding, removing or
     * reordering a tab means changing all four at the same position.
     */
    static String labels[] =
    { "消息", "项目", "工作台", "通讯录", "我" };

    static int normalIcons[] =
    { R.mipmap.tab_msg_normal, R.mipmap.tab_project_normal, R.mipmap.tab_work_normal,
          R.mipmap.tab_contacts_normal, R.mipmap.tab_me_normal };

    static int focusIcons[] =
    { R.mipmap.tab_msg_focus, R.mipmap.tab_project_focus, R.mipmap.tab_work_focus, R.mipmap.tab_contacts_focus,
          R.mipmap.tab_me_focus };

    static Class<?> fragmentClasses[] =
    { MessageFragment.class, ProjectListFragment.class, WorkFragment.class, ContactsFragment.class,
          PersonCenterFragment.class, };

    /**
     * The getters hand out the arrays themselves, so a caller that writes into one changes it for
     * every other reader.
     */
    public static String[] getLabels()
    {
        return labels;
    }

    public static int[] getNormalIcons()
    {
        return normalIcons;
    }

    public static int[] getFocusIcons()
    {
        return focusIcons;
    }

    public static Class<?>[] getFragmentClasses()
    {
        return fragmentClasses;
    }
}
