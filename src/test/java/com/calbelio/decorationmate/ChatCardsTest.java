/*
 * Drives the app in Robolectric and checks what user b sees when server-side events happen:
 * message cards, command messages that start screens, and the clearing of chat. Each test creates
 * accounts and a company with Jobs helpers, enters MainActivity as the receiving user, and polls
 * with Jobs.waitFor until the conversation list under rong_content reaches a count. It then taps
 * rows or cards and compares the next started Intent's class name with the screen it expects. The
 * list and text helpers search the view tree depth-first, so every check uses the first ListView
 * in tree order.
 */
package com.calbelio.decorationmate;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.AttachmentListActivity;
import com.calbelio.decorationmate.app.android.activity.CheckWorkActivity;
import com.calbelio.decorationmate.app.android.activity.ConfirmCompanyActivity;
import com.calbelio.decorationmate.app.android.activity.ConversationActivity;
import com.calbelio.decorationmate.app.android.activity.LoginActivity;
import com.calbelio.decorationmate.app.android.activity.MainActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectApprovalInfoActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectImagesActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectMemberActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectMessageViewInfoActivity;
import com.calbelio.decorationmate.app.android.activity.RefusedCompanyActivity;
import com.calbelio.decorationmate.app.android.activity.WebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's message cards, its command messages and the clearing of chat, through the relay. */
@RunWith(RobolectricTestRunner.class)
public class ChatCardsTest {

    /**
     * Runs before every test, so Jobs.backend has been called before any account is made; each
     * test uses its own pair of phone numbers.
     */
    @Before
    public void startBackend() throws Exception {
        Jobs.backend();
    }

    /**
     * JUnit runs this after each test even when an assertion failed, so Jobs.settle is always
     * called before the next test starts.
     */
    @After
    public void settle() throws Exception {
        Jobs.settle();
    }

    /**
     * Checks root before its children and returns the first ListView found among the children in
     * index order, recursing into nested groups, or null if there is none. A ListView nested
     * inside another ListView is never returned, because the outer one matches first.
     */
    private static ListView list(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = list(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int conversations(MainActivity main) {
        // Throws NullPointerException if rong_content holds no ListView.
        return list(main.findViewById(R.id.rong_content)).getAdapter().getCount();
    }

    /**
     * Returns "" when the card has no view with that id, so a card that lacks a name or a content
     * field still gives a string to search. A view with that id that is not a TextView throws
     * ClassCastException.
     */
    private static String text(View card, int id) {
        View v = card.findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /**
     * b is a member of a's company and becomes the designer of a's new project. Every call below
     * uses a's token, and the test expects each one to add one card to the single conversation b
     * has, in the order of the cards table.
     */
    @Test
    public void projectAndCompanyEventsReachTheirPeopleAsCardsThatOpenTheirScreens() throws Exception {
        String a = "13800081001", b = "13800081002";
        String company = Jobs.company(a);
        String staff = Jobs.member(a, company, b, "戊工");
        String t = Jobs.token(a);
        MainActivity main = Jobs.enter(b);
        String id = new JSONObject(Jobs.call("POST", "api/v2/projects", "{\"project\":{\"name\":\"绿城3栋\",\"src\":\"1\","
                + "\"start_date\":\"2030-01-01\",\"duration\":\"60\"}}", t)).getString("id");
        String p = "api/v1/projects/" + id;
        // Making staff (戊工) the designer is what puts that name in the first card's text.
        Jobs.call("PUT", p, "{\"project\":{\"designer_id\":\"" + staff + "\"}}", t);
        Jobs.call("PUT", p + "/submit", "{}", t);
        Jobs.call("PUT", p + "/audit", "{\"project\":{\"status\":\"yes\"}}", t);
        Jobs.call("POST", p + "/attachments", "{\"project_attachment\":{\"attachment_type\":\"2\",\"url\":\"http://f/a.png\"}}", t);
        // The album id is read from the reply so that two comma-joined image names can be added to
        // it; this is the 2 images the fifth card reports.
        String album = new JSONObject(Jobs.call("POST", p + "/albums", "{\"project_album\":{\"name\":\"水电\"}}", t)).getString("id");
        Jobs.call("POST", "api/v1/projects/albums/" + album + "/images", "{\"project_id\":\"" + id
                + "\",\"album_image\":{\"name\":\"http://f/1.png,http://f/2.png\"}}", t);
        Jobs.call("POST", p + "/journals", "{\"journal\":{\"content\":\"今天铺地砖\"}}", t);
        Jobs.call("PUT", p + "/stop", "{\"project\":{\"notes\":\"材料未到\"}}", t);
        Jobs.call("POST", "api/v1/companies/" + company + "/checkin_rules", "{\"checkin_rule\":{\"workday\":\"1,2,3,4,5\","
                + "\"on_time\":\"09:00\",\"off_time\":\"18:00\",\"is_remind\":\"1\"}}", t);
        Jobs.call("POST", "api/v1/banners", "{\"banner\":{\"name\":\"新版上线\",\"url\":\"http://f/new\",\"image\":\"http://f/b.png\"}}", t);

        // each card as its provider draws it, and the screen its tap opens (null: none)
        Object[][] cards = {
                {"把设计师变更为戊工", ProjectMemberActivity.class},
                {"刚才提交了一个新项目，请您尽快审核", ProjectApprovalInfoActivity.class},
                {"项目审核通过", null},
                {"上传了1个施工图纸", AttachmentListActivity.class},
                {"上传了2张图片到水电", ProjectImagesActivity.class},
                {"发表了说说：今天铺地砖", ProjectMessageViewInfoActivity.class},
                {"项目已停工", null},
                {"请按时考勤签到：上班09:00，下班18:00", CheckWorkActivity.class},
                {"新版上线", WebViewActivity.class}};
        // All events go to one conversation, so the list must hold exactly one row before it is
        // opened.
        Jobs.waitFor(() -> conversations(main) == 1);
        ListView rows = list(main.findViewById(R.id.rong_content));
        // The row view comes from the adapter with no recycled view; both position and id are 0.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // setClass makes the row tap's intent name ConversationActivity explicitly before it is
        // launched; the chat window holds the message list.
        Activity chat = Jobs.start(Jobs.nextStarted(main).setClass(main, ConversationActivity.class));
        ListView messages = list(chat.getWindow().getDecorView());
        // Uses >= so that messages beyond the nine do not fail the wait; only the first nine
        // positions are checked.
        Jobs.waitFor(() -> messages.getAdapter().getCount() >= cards.length);
        for (int i = 0; i < cards.length; i++) {
            // Each message row is a LinearLayout, and its child at index 1 is the card that is
            // read and tapped.
            View card = ((LinearLayout) messages.getAdapter().getView(i, null, messages)).getChildAt(1);
            // Name and content are joined with a space so the expected phrase can be in either
            // field.
            String shown = text(card, R.id.tv_name) + " " + text(card, R.id.tv_content);
            assertTrue(shown, shown.contains((String) cards[i][0]));
            card.performClick();
            // For cards with no target, Jobs.settle runs before asserting that nothing started, so
            // a start made later in settled work would still be seen.
            if (cards[i][1] == null) {
                Jobs.settle();
                assertNull(shadowOf(chat).getNextStartedActivity());
            } else {
                assertEquals(((Class<?>) cards[i][1]).getName(), Jobs.nextStarted(chat).getComponent().getClassName());
            }
        }
    }

    /**
     * b has a token but no company. Adding b as a user of a's company must start
     * ConfirmCompanyActivity on b's main screen, and resetting b's password must start
     * LoginActivity and finish MainActivity.
     */
    @Test
    public void invitationOpensTheConfirmScreenAndAPasswordResetSendsTheAppToLogin() throws Exception {
        String a = "13800081011", b = "13800081012";
        String company = Jobs.company(a);
        Jobs.token(b);
        MainActivity main = Jobs.enter(b);
        Thread.sleep(1100); // the command's login would repeat the app's own within a second
        // The new member gets the first role listed with nosuper=1.
        String roleId = new JSONObject(Jobs.call("GET", "api/v1/companies/" + company + "/roles?nosuper=1", null, Jobs.token(a)))
                .getJSONArray("roles").getJSONObject(0).getString("id");
        Jobs.call("POST", "api/v1/companies/" + company + "/users", "{\"user\":{\"name\":\"己工\",\"mobile_number\":\"" + b
                + "\",\"role_id\":\"" + roleId + "\"}}", Jobs.token(a));
        assertEquals(ConfirmCompanyActivity.class.getName(), Jobs.nextStarted(main).getComponent().getClassName());

        // The verify code is read straight from the codes reply and passed to forgot_pwd with
        // matching password and confirmation.
        String code = new JSONObject(Jobs.call("POST", "api/v1/codes", "{\"mobile_number\":\"" + b + "\"}")).getString("verify_code");
        Jobs.call("PUT", "api/v1/users/forgot_pwd", "{\"user\":{\"mobile_number\":\"" + b + "\",\"code\":\"" + code
                + "\",\"password\":\"secret2\",\"password_confirmation\":\"secret2\"}}");
        assertEquals(LoginActivity.class.getName(), Jobs.nextStarted(main).getComponent().getClassName());
        // The main screen must be closing after it starts the login screen.
        assertTrue(main.isFinishing());
    }

    /**
     * b first gets a text message from a so that one conversation exists. b is then invited and
     * refuses, and the MainActivity started after the refusal must end with an empty list.
     */
    @Test
    public void refusingTheCompanyClearsTheChat() throws Exception {
        String a = "13800081021", b = "13800081022";
        String company = Jobs.company(a);
        // chat/connect, called with b's token, returns b's chat user id, which becomes the target
        // of the private message.
        String bId = new JSONObject(Jobs.call("GET", "chat/connect", null, Jobs.token(b))).getString("user_id");
        MainActivity main = Jobs.enter(b);
        // The content is the JSON text as UTF-8 bytes, encoded as Base64 on a single line because
        // of NO_WRAP.
        Jobs.call("POST", "chat/messages", "{\"target_type\":\"private\",\"target_id\":\"" + bId + "\",\"object_name\":\"RC:TxtMsg\","
                + "\"content\":\"" + android.util.Base64.encodeToString("{\"content\":\"欢迎加入\"}".getBytes("UTF-8"),
                android.util.Base64.NO_WRAP) + "\"}", Jobs.token(a));
        Jobs.waitFor(() -> conversations(main) == 1);
        // Waits past one second for the same reason as the pause in the invitation test.
        Thread.sleep(1100);
        String roleId = new JSONObject(Jobs.call("GET", "api/v1/companies/" + company + "/roles?nosuper=1", null, Jobs.token(a)))
                .getJSONArray("roles").getJSONObject(0).getString("id");
        Jobs.call("POST", "api/v1/companies/" + company + "/users", "{\"user\":{\"name\":\"庚工\",\"mobile_number\":\"" + b
                + "\",\"role_id\":\"" + roleId + "\"}}", Jobs.token(a));
        Jobs.nextStarted(main); // the invitation screen, whose 拒绝 leads to the reasons

        // RefusedCompanyActivity is built directly, not reached through the invitation screen's
        // buttons.
        RefusedCompanyActivity refuse = Robolectric.buildActivity(RefusedCompanyActivity.class).setup().get();
        // layNelson is tapped first, then right_btn; the intent started by right_btn must carry
        // clearChat set to true.
        refuse.findViewById(R.id.layNelson).performClick();
        refuse.findViewById(R.id.right_btn).performClick();
        Intent next = Jobs.nextStarted(refuse);
        assertTrue(next.getBooleanExtra("clearChat", false));
        // Starting that intent creates a new MainActivity, and its list must fall to zero
        // conversations.
        MainActivity after = Jobs.start(next);
        Jobs.waitFor(() -> conversations(after) == 0);
    }
}
