/*
 * Checks what happens right after launch under Robolectric. A user registered through Jobs logs in
 * and reaches the main screen, and each of its five tabs shows only its own fragment when tapped.
 * A wrong password keeps the user on the login screen with an error toast and starts nothing.
 */
package com.calbelio.decorationmate;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.LoginActivity;
import com.calbelio.decorationmate.app.android.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void startBackend() throws Exception {
        Jobs.backend();
    }

    @After
    public void settle() throws Exception {
        Jobs.settle();
    }

    /**
     * Builds a fresh login screen, fills both fields and taps login; the caller decides whether to
     * follow or inspect what was started.
     */
    private static LoginActivity loginWith(String mobile, String password) throws InterruptedException {
        Thread.sleep(1000); // the app refuses the same call again within a second
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        ((Button) login.findViewById(R.id.btnLogin)).performClick();
        return login;
    }

    @Test
    public void loginLandsOnMainWithItsFiveTabs() throws Exception {
        Jobs.register("13900000001", "secret1");
        Intent next = Jobs.nextStarted(loginWith("13900000001", "secret1"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Jobs.start(next);
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.layTabs);
        // Labels in tab order; the strip must have exactly these five children.
        String[] labels = {"消息", "项目", "工作台", "通讯录", "我"};
        assertEquals(labels.length, tabs.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) tabs.getChildAt(i).findViewById(R.id.txtTab)).getText().toString());
            tabs.getChildAt(i).performClick();
            // Copy of i for the lambda, which can only capture effectively final locals.
            int tab = i;
            Jobs.waitFor(() -> shown(main, tab));
        }
    }

    /**
     * Simple class names in the same order as the labels, so a fragment's index in this list is
     * its tab.
     */
    private static final String[] TAB_FRAGMENTS = {"MessageFragment", "ProjectListFragment", "WorkFragment",
            "ContactsFragment", "PersonCenterFragment"};

    /** Whether the tab's fragment shows and the other tabs' fragments don't. */
    private static boolean shown(MainActivity main, int tab) {
        boolean shown = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Fragments not in the list get -1 and are ignored.
            int index = java.util.Arrays.asList(TAB_FRAGMENTS).indexOf(f.getClass().getSimpleName());
            boolean visible = f.isVisible() && f.getView().isShown();
            // Any tab fragment whose visibility disagrees with being the chosen tab ends the check
            // at once; for tab 2, WorkFragment must show and the other four must be hidden.
            if (index >= 0 && visible != (index == tab)) {
                return false;
            }
            // Stays false until the chosen tab's fragment exists and shows, so the wait keeps
            // going.
            shown |= index == tab && visible;
        }
        return shown;
    }

    @Test
    public void wrongPasswordIsRefusedOnTheLoginScreen() throws Exception {
        Jobs.register("13900000002", "secret2");
        LoginActivity login = loginWith("13900000002", "wrong22");
        // The toast comes only after the login call returns, so the test waits for any toast
        // before comparing its text.
        Jobs.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
        assertTrue(!login.isFinishing());
    }
}
