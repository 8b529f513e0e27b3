/*
 * Builds the tab bar from TabConfig's labels and icons. Each tab's fragment is created by
 * reflection the first time it is selected; after that it is only shown and hidden, so fragment
 * state survives tab switches. Besides the close-main broadcast, it registers for the unread-count
 * broadcast and the EventBus. onEvent reacts to invitations, forced logout, unread counts, and
 * role or rights changes. Everything registered in onCreate is undone in onDestroy, so the two
 * must stay paired.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.chat.ChatSetup;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.restful.model.LoginResult;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.UserService;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import roboguice.inject.InjectView;

/**
 * The main screen: the five tabs of TabConfig over one content area. It closes itself on the
 * close-main broadcast, so a flow that restarts it leaves only the new instance.
 */
public class MainActivity extends ToolBarActivity implements View.OnClickListener
{
    @InjectView(R.id.layTabs)
    private LinearLayout tabsLayout;

    /**
     * Both arrays are sized once from TabConfig; index i in fragments, tabViews and TabConfig's
     * label and icon arrays always refers to the same tab.
     */
    private Fragment[] fragments = new Fragment[TabConfig.getFragmentClasses().length];
    private View[] tabViews = new View[TabConfig.getFragmentClasses().length];
    /**
     * -1 means no tab has been selected yet, so the first selectTab call has nothing to hide.
     */
    private int currentTab = -1;

    /**
     * Any instance that receives the close-main broadcast finishes itself.
     */
    private BroadcastReceiver closeMainReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            finish();
        }
    };

    private EventBroadcastReceiver eventBroadcastReceiver = new EventBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        hideBackButton();
        // every tab's fragment brings its own toolbar
        toolbar.setVisibility(View.GONE);
        // Tabs are inflated before selectTab(0), which reads tabViews.
        setupTabs();

        // The receivers and the EventBus subscription stay active until onDestroy, even while the
        // screen is in the background.
        registerReceiver(closeMainReceiver, new IntentFilter(Event.BROADCAST_CLOSE_MAIN));
        registerReceiver(eventBroadcastReceiver, new IntentFilter(Event.SET_UNREAD_COUNT));
        EventBus.getDefault().register(this);

        // The first tab opens on every create.
        selectTab(0);
        if (getIntent().getBooleanExtra("clearChat", false)) {
            // the user refused the company: its chats go
            RongIM.getInstance().clearConversations(null, Conversation.ConversationType.GROUP,
                    Conversation.ConversationType.PRIVATE, Conversation.ConversationType.SYSTEM);
        }
        ChatSetup.connect();
    }

    private void setupTabs()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        String[] labels = TabConfig.getLabels();
        for (int i = 0; i < labels.length; i++) {
            View tab = inflater.inflate(R.layout.main_tab_item, tabsLayout, false);
            ((TextView) tab.findViewById(R.id.txtTab)).setText(labels[i]);
            // The tag holds the tab index, which onClick reads back.
            tab.setTag(i);
            tab.setOnClickListener(this);
            tabsLayout.addView(tab);
            tabViews[i] = tab;
        }
    }

    @Override
    public void onClick(View v)
    {
        // The tag is the Integer stored in setupTabs; unboxing gives the index.
        selectTab((Integer) v.getTag());
    }

    private void selectTab(int index)
    {
        // Tapping the current tab again does nothing, not even a refresh.
        if (index == currentTab) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentTab >= 0) {
            transaction.hide(fragments[currentTab]);
        }
        // The first visit creates the fragment and adds it without a tag; later visits only show
        // it. Hidden fragments stay attached, so every visited tab stays in memory.
        if (fragments[index] == null) {
            fragments[index] = createFragment(TabConfig.getFragmentClasses()[index]);
            transaction.add(R.id.main_content, fragments[index]);
        } else {
            transaction.show(fragments[index]);
        }
        transaction.commit();
        // currentTab is updated right after commit, although the transaction itself runs later on
        // the main thread.
        currentTab = index;

        // Every tab's icon and text colour are reset, so exactly one tab looks focused.
        for (int i = 0; i < tabViews.length; i++) {
            boolean focused = i == index;
            ((ImageView) tabViews[i].findViewById(R.id.imgTab)).setImageResource(
                    focused ? TabConfig.getFocusIcons()[i] : TabConfig.getNormalIcons()[i]);
            ((TextView) tabViews[i].findViewById(R.id.txtTab)).setTextColor(
                    getResources().getColor(focused ? R.color.DEFAULT_BLUE_NORMAL : R.color.DEFAULT_GRAY));
        }
        // The title is set even though the toolbar was hidden in onCreate.
        setTitle(TabConfig.getLabels()[index]);
    }

    /**
     * Each TabConfig class needs an accessible no-argument constructor; reflection failures are
     * rethrown as unchecked exceptions.
     */
    private Fragment createFragment(Class<?> fragmentClass)
    {
        try {
            return (Fragment) fragmentClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * No threadMode is given, so EventBus calls this on the posting thread; the UI work below
     * needs events posted from the main thread.
     */
    @Subscribe
    public void onEvent(Event event)
    {
        // Names are compared with equals on getName, so an event must carry a non-null name.
        if (event.getName().equals(Event.INVITATION_USER)) {
            // An invitation arrived for this user: answer it on the invitation screen.
            startActivity(new Intent(this, ConfirmCompanyActivity.class));
        } else if (event.getName().equals(Event.ENFORCE_OFFLINE)) {
            DialogUtils.showToast(this, "你的账号已在其他设备登录，请重新登录。");
            AppCache.clearCache();
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK starts the login screen in a fresh task and removes every
            // activity of the old one; this one then finishes as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else if (event.getName().equals(Event.SET_UNREAD_COUNT)) {
            // the unread messages of every conversation, on the message tab's badge
            int unread = RongIMClient.getInstance().getTotalUnreadCount();
            // The badge sits on tab 0.
            TextView badge = (TextView) tabViews[0].findViewById(R.id.txtBadge);
            // Counts above 99 show as 99+: for example, 150 gives 99+ and 7 gives 7. Zero hides
            // the badge.
            badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
            badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        } else if (event.getName().equals(Event.USER_ROLE_DEPT_CHANGED)
                || event.getName().equals(Event.USER_AUTH_CHANGED)) {
            refreshSession();
        }
    }

    /**
     * Role, department or rights changed on the server: log in again with the kept credentials
     * so the cached login result carries them, then reload the user info and tell the screens.
     */
    private void refreshSession()
    {
        // Without a cached login result, nothing is refreshed.
        LoginResult loginResult = SessionCache.getInstance().getLoginResult();
        if (loginResult == null) {
            return;
        }
        // The login uses the account and password held in the cached result.
        new UserService().login(loginResult.getUser_account(), loginResult.getUser_pwd(), new UserService.ResultCallback()
        {
            @Override
            public void onStart()
            {
            }

            @Override
            public void onSuccess(Object data)
            {
                // The user-info load starts only after the login has succeeded, and
                // MODIFY_USER_INFO is posted only if this load succeeds too.
                new UserService().loadUserInfo(new UserService.ResultCallback()
                {
                    @Override
                    public void onStart()
                    {
                    }

                    @Override
                    public void onSuccess(Object data)
                    {
                        EventBus.getDefault().post(new Event(Event.MODIFY_USER_INFO));
                    }

                    @Override
                    public void onError(Exception exception)
                    {
                    }
                });
            }

            // If either step fails, the refresh ends with no message and the screens keep their
            // earlier data.
            @Override
            public void onError(Exception exception)
            {
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Each registration from onCreate is undone here, before super.onDestroy. Without the
        // unregister calls, the finished activity would stay reachable from the receivers and the
        // EventBus.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(closeMainReceiver);
        unregisterReceiver(eventBroadcastReceiver);
        super.onDestroy();
    }
}
