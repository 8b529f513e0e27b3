/*
 * Tests chat through the app's own screens in Robolectric: private text between two members, an
 * approval card, group and project changes that add or remove conversations, and paging of the
 * notice list. Tests create data with Jobs.call, enter MainActivity as a user, and poll with
 * Jobs.waitFor. After each tap they read the next started Intent and launch it with Jobs.start.
 * The find helper returns the first view of a class in depth-first tree order, and conversations,
 * send and the message checks all depend on that first match.
 */
package com.calbelio.decorationmate;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.ApprovalTaskInfoActivity;
import com.calbelio.decorationmate.app.android.activity.ConversationActivity;
import com.calbelio.decorationmate.app.android.activity.MainActivity;
import com.calbelio.decorationmate.app.android.activity.MessageListActivity;
import com.calbelio.decorationmate.app.android.activity.TextMessageInfoActivity;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.util.AppCache;

import io.rong.imkit.RongIM;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Called before every test, so each test can create its accounts and company.
     */
    @Before
    public void startBackend() throws Exception {
        Jobs.backend();
    }

    /**
     * Runs after each test, including ones that failed.
     */
    @After
    public void settle() throws Exception {
        Jobs.settle();
    }

    /** The first view of the type under the root. */
    private static <T extends View> T find(View root, Class<T> type) {
        // Root is checked before its children, so a root of the requested type is returned itself;
        // null only when nothing in the subtree matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The messages tab's conversation list. */
    private static ListView conversations(MainActivity main) {
        // Null when rong_content holds no ListView; callers then fail on getAdapter.
        return find(main.findViewById(R.id.rong_content), ListView.class);
    }

    /** A row of a list as its adapter draws it. */
    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row instead of reusing one.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row of the conversation list and opens the chat screen it asks for. */
    private static ConversationActivity open(MainActivity main, int position) throws Exception {
        ListView list = conversations(main);
        // The position is also passed as the item id.
        list.performItemClick(row(list, position), position, position);
        Intent intent = Jobs.nextStarted(main);
        // Before setClass makes the intent explicit, the package manager must resolve it to
        // ConversationActivity; otherwise an intent aimed at another screen would pass unnoticed.
        assertEquals(ConversationActivity.class.getName(),
                main.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Jobs.start(intent.setClass(main, ConversationActivity.class));
    }

    /**
     * Types into the first EditText in the chat window and clicks the first Button under that
     * EditText's parent, so the send button must share the input's parent. It does not wait for
     * delivery.
     */
    private static void send(Activity chat, String text) {
        EditText input = find(chat.getWindow().getDecorView(), EditText.class);
        input.setText(text);
        find((View) input.getParent(), Button.class).performClick();
    }

    @Test
    public void textReachesTheOtherUserUnreadAndShowsInTheirConversation() throws Exception {
        String a = "13800080001", b = "13800080002";
        Jobs.member(a, Jobs.company(a), b, "乙工");
        MainActivity mainA = Jobs.enter(a);
        // The one-element array lets the lambda keep the matching Employee. The assignment inside
        // anyMatch is never null, so it only stores the employee and does not change the result.
        Employee[] picked = new Employee[1];
        Jobs.waitFor(() -> AppCache.getRoleUsers() != null && AppCache.getRoleUsers().stream()
                .anyMatch(e -> "乙工".equals(e.getName()) && (picked[0] = e) != null));

        // + → 创建聊天 → the single-user picker → its result opens the private chat
        mainA.findViewById(R.id.btnAdd).performClick();
        // The latest popup window is the menu that btnAdd opened.
        shadowOf(mainA.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layCreateChat).performClick();
        Intent picker = shadowOf(mainA).getNextStartedActivity();
        // The picker screen is never launched: its result is delivered with request code 4 and the
        // picked employee in selectedUser.
        shadowOf(mainA).receiveResult(picker, 4, new Intent().putExtra("selectedUser", picked[0]));
        Intent chatIntent = Jobs.nextStarted(mainA);
        // The chat intent's data URI carries the title as a query parameter, and it must be the
        // picked user's name.
        assertEquals("乙工", chatIntent.getData().getQueryParameter("title"));
        ConversationActivity chatA = Jobs.start(chatIntent.setClass(mainA, ConversationActivity.class));
        send(chatA, "今晚七点开会");
        // Settles before switching to user b, so a's send has run first.
        Jobs.settle();

        MainActivity mainB = Jobs.enter(b);
        // The wait needs both conditions at the same moment: one conversation and a visible badge.
        Jobs.waitFor(() -> conversations(mainB).getAdapter().getCount() == 1
                && ((TextView) mainB.findViewById(R.id.txtBadge)).isShown());
        assertEquals("1", ((TextView) mainB.findViewById(R.id.txtBadge)).getText().toString());
        LinearLayout row = (LinearLayout) row(conversations(mainB), 0);
        // Child 0 of the row is the title, ending in (1) for one unread message; child 1 is the
        // last message's text.
        assertTrue(((TextView) row.getChildAt(0)).getText().toString().endsWith("(1)"));
        assertEquals("今晚七点开会", ((TextView) row.getChildAt(1)).getText().toString());

        ConversationActivity chatB = open(mainB, 0);
        ListView messages = find(chatB.getWindow().getDecorView(), ListView.class);
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals("今晚七点开会", ((TextView) ((LinearLayout) row(messages, 0)).getChildAt(1)).getText().toString());
        // After b opens the conversation, the badge must hide.
        Jobs.waitFor(() -> !((TextView) mainB.findViewById(R.id.txtBadge)).isShown());
    }

    @Test
    public void submittedApplyReachesTheApproverAsACardThatOpensIt() throws Exception {
        String a = "13800080011", b = "13800080012";
        String approver = Jobs.member(a, Jobs.company(a), b, "审批人");
        // Created with a's token, naming the approver in user_ids; the returned id is compared
        // with what the card opens later.
        String applyId = new JSONObject(Jobs.call("POST", "api/v1/applies", "{\"apply\":{\"apply_type\":\"1\","
                + "\"title\":\"请假一天\",\"content\":\"家中有事\",\"user_ids\":\"" + approver + "\"}}", Jobs.token(a))).getString("id");

        MainActivity main = Jobs.enter(b);
        Jobs.waitFor(() -> conversations(main).getAdapter().getCount() == 1);
        String summary = ((TextView) ((LinearLayout) row(conversations(main), 0)).getChildAt(1)).getText().toString();
        // Only the suffix is checked; the start of the summary is not asserted.
        assertTrue(summary, summary.endsWith("的请假审批待你处理"));

        ConversationActivity chat = open(main, 0);
        ListView messages = find(chat.getWindow().getDecorView(), ListView.class);
        View card = ((LinearLayout) row(messages, 0)).getChildAt(1);
        assertEquals("请假一天", ((TextView) card.findViewById(R.id.tv_content)).getText().toString());
        card.performClick();
        Intent approval = Jobs.nextStarted(chat);
        assertEquals(ApprovalTaskInfoActivity.class.getName(), approval.getComponent().getClassName());
        // The approval screen gets the apply as JSON in approvalObject, and its id must equal the
        // id the server returned.
        assertEquals(applyId, new JSONObject(approval.getStringExtra("approvalObject")).getString("id"));
    }

    @Test
    public void delGroupNewPrjGroupAndDelCUserFollowTheStaffsChanges() throws Exception {
        String a = "13800080021", b = "13800080022";
        String company = Jobs.company(a);
        String staff = Jobs.member(a, company, b, "丙工");
        String admin = Jobs.token(a);
        // The departments call returns an object whose id is used as the parent of the two new
        // departments.
        String root = new JSONObject(Jobs.call("GET", "api/v1/companies/" + company + "/departments", null, admin)).getString("id");
        String[] depts = new String[2];
        for (int i = 0; i < 2; i++) {
            depts[i] = new JSONObject(Jobs.call("POST", "api/v1/companies/" + company + "/departments",
                    "{\"department\":{\"parent_id\":\"" + root + "\",\"name\":\"部门" + i + "\"}}", admin)).getString("id");
        }
        // A template with %s for the department id; the same PUT moves staff into department 0 and
        // later into department 1.
        String move = "{\"company_id\":\"" + company + "\",\"user\":{\"department_id\":\"%s\"}}";
        Jobs.call("PUT", "api/v1/p/users/" + staff, String.format(move, depts[0]), admin);

        MainActivity main = Jobs.enter(b);
        // Starts a group chat using depts[0] as the group target id.
        RongIM.getInstance().startGroupChat(main, depts[0], "部门0");
        send(Jobs.start(Jobs.nextStarted(main).setClass(main, ConversationActivity.class)), "图纸已更新");
        Jobs.waitFor(() -> conversations(main).getAdapter().getCount() == 1);

        Jobs.call("PUT", "api/v1/p/users/" + staff, String.format(move, depts[1]), admin);
        // Moving staff to department 1 must remove the department 0 conversation, so the count
        // drops to zero.
        Jobs.waitFor(() -> conversations(main).getAdapter().getCount() == 0);

        // newPrjGroup: the new project group's conversation bears the project's name
        String project = new JSONObject(Jobs.call("POST", "api/v2/projects", "{\"project\":{\"name\":\"融创府\",\"src\":\"1\","
                + "\"customer_name\":\"王业主\",\"gender\":\"1\",\"customer_addr\":\"南京路1号\"}}", admin)).getString("id");
        // Sets both designer and foreman; the foreman, 戊工, is a second member created inline.
        Jobs.call("PUT", "api/v1/projects/" + project, "{\"project\":{\"designer_id\":\"" + staff + "\",\"foreman_id\":\""
                + Jobs.member(a, company, "13800080023", "戊工") + "\"}}", admin);
        // POST with no body to the project's group returns the group id.
        String group = new JSONObject(Jobs.call("POST", "api/v1/projects/" + project + "/group", null, admin)).getString("id");
        RongIM.getInstance().startGroupChat(main, group, "项目群聊");
        send(Jobs.start(Jobs.nextStarted(main).setClass(main, ConversationActivity.class)), "明天开工");
        ListView list = conversations(main);
        // Checks every row, because other conversations may be in the list. A row matches when its
        // title (child 0) equals the project name, not the title passed to startGroupChat.
        Jobs.waitFor(() -> java.util.stream.IntStream.range(0, list.getAdapter().getCount()).anyMatch(i ->
                "融创府".contentEquals(((TextView) ((LinearLayout) row(list, i)).getChildAt(0)).getText())));

        // delCUser: the app logs in again, closes the main screen and starts it again: it runs, without the company
        Jobs.call("DELETE", "api/v1/p/users/" + staff, null, admin);
        // Deleting staff must make the current MainActivity finish.
        Jobs.waitFor(main::isFinishing);
        // A freshly built MainActivity must have btnAdd GONE.
        assertEquals(View.GONE, Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btnAdd).getVisibility());
    }

    @Test
    public void noticeListPagesOlderMessagesOnScrollToTop() throws Exception {
        String a = "13800080031", b = "13800080032";
        String company = Jobs.company(a);
        String staff = Jobs.member(a, company, b, "丁工");
        // Six published announcements, all addressed to staff.
        for (int i = 1; i <= 6; i++) {
            Jobs.call("POST", "api/v1/companies/" + company + "/announcements", "{\"publish\":\"1\",\"announcement\":"
                    + "{\"name\":\"通知" + i + "\",\"content\":\"内容" + i + "\",\"user_ids\":\"" + staff + "\"}}", Jobs.token(a));
        }
        MainActivity main = Jobs.enter(b);
        ((ViewGroup) main.findViewById(R.id.layMessageTypes)).getChildAt(0).performClick(); // 公告通知
        MessageListActivity list = Jobs.start(Jobs.nextStarted(main));
        ListView listView = (ListView) list.findViewById(R.id.listView);
        // The first page must show 5 of the 6 notices.
        Jobs.waitFor(() -> listView.getAdapter().getCount() == 5);

        // The list's scroll listener is read by reflection, and an IDLE state change is sent to it
        // without any real scrolling; after that the count must reach 6.
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) field(listView, "mOnScrollListener");
        scroll.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Jobs.waitFor(() -> listView.getAdapter().getCount() == 6);

        listView.performItemClick(row(listView, 0), 0, 0);
        Intent info = Jobs.nextStarted(list);
        assertEquals(TextMessageInfoActivity.class.getName(), info.getComponent().getClassName());
        // Row 0 must be 通知1, the first one created, so the older page is placed at the top.
        assertEquals("通知1", new JSONObject(info.getStringExtra("messageObject")).getString("name"));
    }

    private static Object field(Object target, String name) throws Exception {
        // The field is looked up on AbsListView, not on the target's class, so only fields
        // declared in AbsListView can be read; setAccessible removes the private access check.
        java.lang.reflect.Field f = AbsListView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
