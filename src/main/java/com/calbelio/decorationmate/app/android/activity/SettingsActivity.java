/*
 * Settings screen with two rows. The about row opens AboutActivity. The logout row asks for
 * confirmation, then runs LogoutTask under the loading dialog with the cached user id. Whatever
 * the server answers, the task dismisses the dialog and calls logoutToLogin, which wipes local
 * session state and restarts at login.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.UserService;
import com.google.inject.Inject;
import com.calbelio.decorationmate.app.util.AppCache;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import roboguice.inject.InjectView;

/**
 * Settings, opened from the "我" tab: the about page and logging out.
 */
public class SettingsActivity extends ToolBarActivity implements View.OnClickListener
{
    @InjectView(R.id.layAbout)
    private View aboutLayout;

    @InjectView(R.id.layLogout)
    private View logoutLayout;

    /**
     * Filled in by RoboGuice injection before onCreate's body uses it.
     */
    @Inject
    private UserService accountApi;

    /**
     * Created in onCreate and dismissed by LogoutTask in both outcomes.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        loadingDialog = new LoadingDialog(this);
        setTitle("设置");
        showBackButton();
        aboutLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if (v == aboutLayout) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (v == logoutLayout) {
            new AlertDialog.Builder(this)
                    .setTitle("系统提示")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("退出", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The user id is read when the button is pressed, while the cache
                            // still holds the login. logoutToLogin clears the cache later.
                            loadingDialog.executeTask(new LogoutTask(),
                                    AppCache.getLoginResult().getUser_id());
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Drops the cached session and the user's chats, closes the main screen and starts login as a new
     * task, so back cannot return into the logged-out screens.
     */
    private void logoutToLogin()
    {
        // Cleared first, so nothing started after this point reads the old login.
        AppCache.clearCache();
        // Only group, private and system conversations are cleared. The null callback means the
        // outcome is not observed.
        RongIM.getInstance().clearConversations(null, Conversation.ConversationType.GROUP,
                Conversation.ConversationType.PRIVATE, Conversation.ConversationType.SYSTEM);
        Intent intent = new Intent();
        intent.setAction(Event.BROADCAST_CLOSE_MAIN);
        // The main screen is asked by broadcast to close; this activity does not finish it
        // directly.
        sendBroadcast(intent);
        Intent loginActivity = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity already in the task before
        // login appears. The finish call below then closes this screen too.
        loginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginActivity);
        finish();
    }

    /**
     * Ends the session on the server; the way back to login is taken either way.
     */
    class LogoutTask extends HttpAsyncTask<String, Void, Void>
    {
        @Override
        protected Void doRequest(String... params) throws Exception
        {
            accountApi.logout(params[0]);
            return null;
        }

        @Override
        protected void onSuccess(Void result)
        {
            loadingDialog.dismiss();
            logoutToLogin();
        }

        @Override
        protected void onError(HttpResponse<Void> response, Exception e)
        {
            // A failed request ends the same way as success, so the user is logged out locally
            // even when the server call fails.
            loadingDialog.dismiss();
            logoutToLogin();
        }
    }
}
