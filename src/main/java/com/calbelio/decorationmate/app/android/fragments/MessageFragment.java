/*
 * Runs the message tab: a RongIM conversation list embedded as a child fragment, a row of
 * message-category views and an add button that opens an action popup. onActivityCreated does the
 * setup once, attaching or reusing the ConversationListFragment, giving it its URI and registering
 * with EventBus, and onDestroy unregisters. Most EventBus events re-apply the conversation URI,
 * some only after UserService reloads data; the company-delete-user event instead clears local
 * conversations, logs in again with the cached credentials, reloads caches and opens MainActivity.
 * The create-chat menu item picks a user in OrgManagerActivity, and onActivityResult opens a
 * private chat with that user.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.AddProjectActivity;
import com.calbelio.decorationmate.app.android.activity.AddUserActivity;
import com.calbelio.decorationmate.app.android.activity.CheckWorkActivity;
import com.calbelio.decorationmate.app.android.activity.MainActivity;
import com.calbelio.decorationmate.app.android.activity.MessageListActivity;
import com.calbelio.decorationmate.app.android.activity.OrgManagerActivity;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.components.ActionPopup;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.UserService;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import roboguice.inject.InjectView;

public class MessageFragment extends CachedViewFragment implements View.OnClickListener {
    /**
     * Guards the one-time setup in onActivityCreated, so the same instance never adds listeners
     * twice or registers twice with EventBus, which throws on a duplicate registration.
     */
    private boolean loaded = false;
    /**
     * Null until onActivityCreated runs; refreshConversationUri dereferences it, so every caller
     * depends on that setup having happened.
     */
    private ConversationListFragment conversationList;

    @InjectView(R.id.btnAdd)
    private Button addButton;
    @InjectView(R.id.layMessageTypes)
    private ViewGroup messageTypesLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return this.createFragmentView(inflater, container, savedInstanceState, R.layout.fragment_message_rongyun);
    }

    @Override
    public void onResume() {
        // onActivityCreated always precedes onResume in the fragment lifecycle, so
        // conversationList is already set here.
        refreshConversationUri();
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(!loaded) {
            addButton.setOnClickListener(this);
            // Every direct child of the category layout gets this listener, and onClick recognises
            // a category by checking that its parent is this layout.
            for (int i = 0; i < messageTypesLayout.getChildCount(); i++) {
                messageTypesLayout.getChildAt(i).setOnClickListener(this);
            }

            loaded = true;

            // The add menu is offered only when the cached login result has a company; with no
            // company the button is hidden.
            if (AppCache.getLoginResult().getCompany() == null) {
                addButton.setVisibility(View.GONE);
            }
            else {
                addButton.setVisibility(View.VISIBLE);
            }

            // An instance the child fragment manager already holds in rong_content is reused, so
            // recreation does not stack a second list in the same container.
            conversationList = (ConversationListFragment) getChildFragmentManager().findFragmentById(R.id.rong_content);
            if (conversationList == null) {
                conversationList = new ConversationListFragment();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.add(R.id.rong_content, conversationList);
                transaction.commit();
            }

            // commit() is asynchronous, so the URI is set on the instance directly rather than
            // waiting for the transaction to run.
            refreshConversationUri();

            // Registration comes after conversationList exists, because most event handlers call
            // refreshConversationUri.
            EventBus.getDefault().register(this);

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshConversationUri() {
        Uri uri = Uri.parse("rong://" + this.getContext().getApplicationInfo().packageName).buildUpon()
                .appendPath("conversationlist")
                .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false") //设置私聊会话非聚合显示
                .appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false")//设置群组会话非聚合显示
                .appendQueryParameter(Conversation.ConversationType.SYSTEM.getName(), "false")//设置系统会话非聚合显示
                .appendQueryParameter(Conversation.ConversationType.PUBLIC_SERVICE.getName(), "false")//设置公共服务号会话非聚合显示
                .build();

        conversationList.setUri(uri);
    }

    @Subscribe
    public void onEvent(Event event) {
        // Events are matched by name; names with no branch are ignored, and LOAD_CONTACTS_SUCCESS
        // matches but does nothing.
        if(event.getName().equals(Event.PROJECT_GROUP_CHANGED)) {
            // The list is refreshed only once groups and employees have reloaded; on error it
            // stays as it was.
            new UserService().loadGroupsAndEmployees(new UserService.ResultCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(Object data) {
                    refreshConversationUri();
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }
        else if(event.getName().equals(Event.JOIN_COMPANY_RESULT)) {
            // After a join-company result the list is refreshed both when the user-info load
            // starts and again when it succeeds.
            new UserService().loadUserInfo(new UserService.ResultCallback() {
                @Override
                public void onStart() {
                    refreshConversationUri();
                }

                @Override
                public void onSuccess(Object data) {
                    refreshConversationUri();
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }
        else if(event.getName().equals(Event.REMOVE_CONVERSATION_ITEM_SUCCESS)) {
            refreshConversationUri();
        }
        else if(event.getName().equals(Event.LOAD_CONTACTS_SUCCESS)) {
        }
        else if(event.getName().equals(Event.LOAD_GROUP_SUCCESS)) {
            refreshConversationUri();
        }
        else if(event.getName().equals(Event.LOGIN_RONG_CLOUD_SUCCESS)) {
            refreshConversationUri();
        }
        else if(event.getName().equals(Event.COMPANY_DELETE_USER)) {
            // 清除消息
            RongIM.getInstance().clearConversations(new RongIMClient.ResultCallback() {
                @Override
                public void onSuccess(Object o) {
                    System.out.println("清除消息成功");
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    System.out.println("清除消息失败");
                }
            }, Conversation.ConversationType.GROUP,
                    Conversation.ConversationType.PRIVATE,
                    Conversation.ConversationType.SYSTEM);

            // The re-login request starts right after the clear request, not in its callback, so
            // the two run independently.
            final String user_account = SessionCache.getInstance().getLoginResult().getUser_account();
            final String user_pwd = SessionCache.getInstance().getLoginResult().getUser_pwd();
            new UserService().login(user_account, user_pwd, new UserService.ResultCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(Object data) {
                    // These loaders are called with null callbacks; the role-users cache entry is
                    // removed before user info reloads.
                    new UserService().loadEmployees(null);
                    SessionCache.getInstance().remove(SessionCache.KEY_ROLE_USERS);
                    new UserService().loadUserInfo(null);

                    new UserService().loadGroups(null);

                    new UserService().loadGroupsAndEmployees(null);

                    // The close-main broadcast goes out before navigateToMain starts a new
                    // MainActivity.
                    Intent intent = new Intent();
                    intent.setAction(Event.BROADCAST_CLOSE_MAIN);
                    getActivity().sendBroadcast(intent);

                    navigateToMain();
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }
        else if(event.getName().equals(Event.REFRESH_RONG_CHAT_LIST)) {
            refreshConversationUri();
        }
    }

    private void navigateToMain() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the create-chat picker started in showAddMenu; result code 4 carries
        // the chosen Employee under "selectedUser", whose uniq id and name become the chat target
        // and title.
        if (requestCode == 1) {
            if (resultCode == 4) {
                Employee e = (Employee)data.getSerializableExtra("selectedUser");
                RongIM.getInstance().startPrivateChat(this.getActivity(), e.getUniqId(), e.getName());
            }
        }
    }

    private void showAddMenu() {
        // Items are matched by label text; a label with no branch below does nothing.
        ActionPopup popup = new ActionPopup(getActivity());
        popup.showAt(addButton);
        popup.setOnAddItemListener(new ActionPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(String item) {
                if (item.equals("创建聊天")) {
                    Intent singleIntent = new Intent(getActivity(), OrgManagerActivity.class);
                    // Single-user mode; the pick returns to onActivityResult under request code 1.
                    singleIntent.putExtra("status", OrgManagerActivity.Status.Status_SingleUser);
                    singleIntent.putExtra("title", "创建聊天");
                    startActivityForResult(singleIntent, 1);
                }
                else if(item.equals("添加员工")) {
                    Intent intent = new Intent(getActivity(), AddUserActivity.class);
                    intent.putExtra("titleText", "添加员工");
                    startActivity(intent);
                }
                else if(item.equals("新建项目")) {
                    Intent intent = new Intent(getActivity(), AddProjectActivity.class);
                    startActivity(intent);
                }
                else if(item.equals("考勤签到")) {
                    Intent intent = new Intent(getActivity(), CheckWorkActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The add button is checked by identity first; any other view is a category only when its
        // parent is the category layout.
        if(v == addButton) {
            showAddMenu();
        }
        else if(v.getParent() == messageTypesLayout) {
            // A message category: its label is the typeName that MessageListActivity lists by.
            String typeName = ((TextView) v).getText().toString();
            Intent intent = new Intent(getActivity(), MessageListActivity.class);
            intent.putExtra("typeName", typeName);
            // The category object is built as a JSON string around the label, e.g. the label
            // Notice gives {"name":"Notice"}.
            intent.putExtra("messageCategoryObject", "{\"name\":\"" + typeName + "\"}");
            startActivity(intent);
        }
    }
}
