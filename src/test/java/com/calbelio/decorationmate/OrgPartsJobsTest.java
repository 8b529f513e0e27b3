/*
 * Drives the contacts tab, the organisation picker and the project-member screens under
 * Robolectric, against the test backend that Jobs brings up before every test. Each test first
 * seeds users, companies, departments or projects through direct backend calls. It then starts
 * screens with intents, taps views and passes result intents between activities by hand, checking
 * both the views and the backend. The token and companyId fields tie the employee and
 * rootDepartment helpers to whichever admin a test set up, so a test must assign them before
 * calling those helpers. After each test, pending work is settled and the app user is logged out.
 */
package com.calbelio.decorationmate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.AddNoticeActivity;
import com.calbelio.decorationmate.app.android.activity.CreateCompanyActivity;
import com.calbelio.decorationmate.app.android.activity.CustomerInfoActivity;
import com.calbelio.decorationmate.app.android.activity.MainActivity;
import com.calbelio.decorationmate.app.android.activity.OrgManagerActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectMemberActivity;
import com.calbelio.decorationmate.app.android.fragments.ContactsFragment;
import com.calbelio.decorationmate.app.components.RightBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static com.calbelio.decorationmate.Jobs.text;
import static org.junit.Assert.assertEquals;

/** The contacts tab without a company and pending, its index bar, the multi-user picker, a project owner's info. */
@RunWith(RobolectricTestRunner.class)
public class OrgPartsJobsTest {

    /**
     * Session token of the test's admin. employee and rootDepartment send it, so a test sets it
     * before using either helper.
     */
    private String token;
    /**
     * Company whose roles, users and departments the helpers address. It is set together with
     * token.
     */
    private String companyId;

    @Before
    public void startBackend() throws Exception {
        // Makes the backend ready before the test seeds any data through it.
        Jobs.backend();
    }

    @After
    public void settle() throws Exception {
        // Outstanding work finishes before the logout, so the next test begins with no signed-in
        // user.
        Jobs.settle();
        Jobs.logOut();
    }

    private static MainActivity main() throws Exception {
        // Starts the main screen for the user currently logged in. The contacts tab is reached
        // from here.
        return Jobs.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Adds an employee (the company's last role) under the department through the backend's own route; returns its id. */
    private String employee(String name, String mobile, String departmentId) throws Exception {
        // Roles are listed with nosuper=1 and the last one is taken. With an empty list the index
        // would be -1, and getJSONObject would throw.
        org.json.JSONArray roles = new JSONObject(Jobs.callAs(token, "GET",
                "api/v1/companies/" + companyId + "/roles?nosuper=1", null)).getJSONArray("roles");
        // The body is built by string concatenation, so name and mobile must hold no quote or
        // backslash. The reply's id is the new company-user id.
        return new JSONObject(Jobs.callAs(token, "POST", "api/v1/companies/" + companyId + "/users", "{\"user\":{\"mobile_number\":\""
                + mobile + "\",\"name\":\"" + name + "\",\"department_id\":\"" + departmentId + "\",\"role_id\":\""
                + roles.getJSONObject(roles.length() - 1).getString("id") + "\"}}")).getString("id");
    }

    private String rootDepartment() throws Exception {
        // The departments route answers with a single object, and its id is used as the root
        // department.
        return new JSONObject(Jobs.callAs(token, "GET", "api/v1/companies/" + companyId + "/departments", null)).getString("id");
    }

    @Test
    public void contactsTabWithNoCompanyOffersCreateAndJoinByCode() throws Exception {
        // The owner's company uuid is the code a newcomer types to join. A second mobile, which
        // has no company, then opens the app.
        String owner = "13971000001";
        String code = new JSONObject(Jobs.callAs(Jobs.token(owner), "GET", "api/v1/companies/" + Jobs.company(owner), null))
                .getString("uuid");
        Jobs.logIn("13971000002");
        MainActivity main = main();
        View tab = OrgJobsTest.contactsTab(main).getView();
        // The tab fills in after its request returns, so the test polls for the no-company panel.
        // The contacts list must then be hidden.
        Jobs.waitFor(() -> tab.findViewById(R.id.layNoneCompanyContainer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.findViewById(R.id.layContacts).getVisibility());

        // Create only starts CreateCompanyActivity. Its intent is checked but never run.
        tab.findViewById(R.id.btnCreateCompany).performClick();
        assertEquals(CreateCompanyActivity.class.getName(), Jobs.nextStarted(main).getComponent().getClassName());
        tab.findViewById(R.id.btnJoinCompany).performClick();
        // Join opens an input dialog. Confirming it with the code starts the join screen, which
        // must show the fixed prefix followed by the owner's mobile as the company name.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txt_input)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity join = Jobs.start(Jobs.nextStarted(main));
        assertEquals("公司" + owner, text(join, R.id.txtCompanyName));
    }

    @Test
    public void contactsTabOfAnApplicantShowsThePendingPanel() throws Exception {
        // The applicant posts to the company's users with its own token and only a name. The tab
        // then shows this state as the approval panel.
        String companyId = Jobs.company("13971000003");
        Jobs.callAs(Jobs.token("13971000004"), "POST", "api/v1/companies/" + companyId + "/users", "{\"user\":{\"name\":\"申请人\"}}");
        Jobs.logIn("13971000004");
        View tab = OrgJobsTest.contactsTab(main()).getView();
        // Both other panels must stay hidden while the approval panel is shown.
        Jobs.waitFor(() -> tab.findViewById(R.id.layCompanyApprovalContainer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.findViewById(R.id.layContacts).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.layNoneCompanyContainer).getVisibility());
    }

    @Test
    public void theIndexBarJumpsTheContactsToTheTouchedLetter() throws Exception {
        // logInAdmin returns the admin's token. The company id comes from the app's cached login
        // result, so both helpers address the same company.
        token = Jobs.logInAdmin("13971000005");
        companyId = com.calbelio.decorationmate.app.util.AppCache.getLoginResult().getCompany_id();
        String root = rootDepartment();
        employee("李一", "13971000051", root);
        // Seven more employees are added, for i from 2 to 8, each with a mobile ending in i. This
        // gives the Z section several rows.
        for (int i = 2; i <= 8; i++) {
            employee("张" + i, "1397100005" + i, root);
        }
        ContactsFragment contacts = OrgJobsTest.contactsTab(main());
        ListView list = (ListView) contacts.getView().findViewById(R.id.list_view);
        // The test waits for the last-added name, shown with its not-activated suffix, so that
        // every row has loaded.
        Jobs.waitFor(() -> OrgJobsTest.rows(list).contains("张8(未激活)"));
        // Rows open with a letter header, then the admin, the next header and the single L
        // employee. That puts the L header at row 2.
        assertEquals(Arrays.asList("G", "管理员", "L", "李一(未激活)", "Z"), OrgJobsTest.rows(list).subList(0, 5));

        RightBar bar = (RightBar) contacts.getView().findViewById(R.id.rb_index);
        // Item height of the index bar, in pixels.
        float row = RuntimeEnvironment.getApplication().getResources().getDimension(R.dimen.rightBarItemHeight);
        // The (int) cast binds to row before the multiply, so y is the truncated height times 12,
        // plus 2. That lands 2 px into the bar item at index 12; for example, with a 20 px height,
        // y = 242.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, (int) row * 12 + 2, 0)); // 'L'
        assertEquals("L", ((TextView) contacts.getView().findViewById(R.id.tv_dialog)).getText().toString());
        // Running the main looper's queued tasks lets the list's jump take effect before its
        // position is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Positions count header views. The L header is the third row after them (G at 0, the
        // admin at 1), hence the header count plus 2.
        assertEquals(list.getHeaderViewsCount() + 2, list.getFirstVisiblePosition()); // the "L" header on top
    }

    @Test
    public void noticeReceiversPickADepartmentAndPeopleRemovedInTheSelectedViewAndComeBackChecked() throws Exception {
        String mobile = "13971000006";
        companyId = Jobs.company(mobile);
        token = Jobs.token(mobile);
        // Creates a new department. One employee goes into it and another into the root
        // department; the root employee's id is kept for the later extras check.
        String design = new JSONObject(Jobs.callAs(token, "POST", "api/v1/companies/" + companyId + "/departments",
                "{\"department\":{\"name\":\"设计部\"}}")).getString("id");
        employee("王五", "13971000061", design);
        String lisi = employee("李四", "13971000062", rootDepartment());
        Jobs.logInAndStart(mobile);
        // Tapping the receiver row starts the picker. Its intent is kept so the picker's result
        // can be handed back against it.
        AddNoticeActivity notice = Jobs.start(new Intent(RuntimeEnvironment.getApplication(), AddNoticeActivity.class));
        notice.findViewById(R.id.layReceive).performClick();
        Intent pick = Jobs.nextStarted(notice);
        OrgManagerActivity picker = Jobs.start(pick);
        ListView root = OrgJobsTest.topLevel(picker, 1);
        // The top level lists a sub-department header, the new department with its head count, a
        // staff header, the admin and the root employee.
        assertEquals(Arrays.asList("子部门", "设计部(1)", "员工", "管理员0006", "李四"), OrgJobsTest.rows(root));
        // Positions 1, 3 and 4 pick the department and both people. Header rows 0 and 2 are
        // skipped.
        for (int row : new int[] {1, 3, 4}) {
            root.performItemClick(null, row, 0);
        }
        assertEquals("已选择:1个部门,2个员工", text(picker, R.id.tv_selected_text));

        // Tapping the summary opens the selected-items popup, a second view over the same
        // selection.
        picker.findViewById(R.id.tv_selected_text).performClick();
        View selected = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView chosen = (ListView) selected.findViewById(R.id.lv_org);
        assertEquals(Arrays.asList("子部门", "设计部(1)", "员工", "管理员0006", "李四"), OrgJobsTest.rows(chosen));
        // Deleting row 3 (the admin) in the popup must update both the popup's label and the
        // picker's own summary. This shows the two views share one selection.
        chosen.getAdapter().getView(3, null, chosen).findViewById(R.id.tv_user_delete).performClick();
        assertEquals("已选择:1个部门,1个员工", ((TextView) selected.findViewById(R.id.txtBack)).getText().toString());
        assertEquals("已选择:1个部门,1个员工", text(picker, R.id.tv_selected_text));
        selected.findViewById(R.id.back_btn).performClick();
        picker.findViewById(R.id.btn_done_mulitple).performClick();
        // The picker finishes with result code 3. The test hands the picker's result intent to the
        // notice screen itself.
        assertEquals(3, Shadows.shadowOf(picker).getResultCode());
        Shadows.shadowOf(notice).receiveResult(pick, 3, Shadows.shadowOf(picker).getResultIntent());
        // The count is two receivers: the department's one member plus the remaining root
        // employee.
        assertEquals("2人", text(notice, R.id.txtReceiverCount));

        // Reopening the picker must carry the saved choice as id lists: the department, and the
        // employee who was kept.
        notice.findViewById(R.id.layReceive).performClick();
        Intent again = Jobs.nextStarted(notice);
        assertEquals(Arrays.asList(design), again.getSerializableExtra("checkedOrgs"));
        assertEquals(Arrays.asList(lisi), again.getSerializableExtra("checkedUsers"));
        OrgManagerActivity repick = Jobs.start(again);
        OrgJobsTest.topLevel(repick, 1);
        // The new picker restores the same summary once its rows have loaded.
        Jobs.waitFor(() -> "已选择:1个部门,1个员工".equals(text(repick, R.id.tv_selected_text)));
    }

    @Test
    public void aProjectOwnersDetailsOpenFromTheMemberList() throws Exception {
        // The admin's token drives the setup. A second mobile gets its own token to set the
        // nickname and intro that the info screen later shows.
        token = Jobs.logInAdmin("13971000007");
        String owner = Jobs.token("13971000071");
        Jobs.callAs(owner, "PUT", "api/v1/users/update", "{\"user\":{\"nickname\":\"陈先生\",\"intro\":\"喜欢简约\"}}");
        // The project is created with a customer name, then bound to the second mobile so that
        // account becomes its owner.
        String id = new JSONObject(Jobs.callAs(token, "POST", "api/v2/projects", "{\"project\":{\"name\":\"碧水湾\","
                + "\"src\":\"1\",\"customer_name\":\"陈业主\",\"gender\":\"1\",\"customer_addr\":\"南京路1号\"}}")).getString("id");
        Jobs.callAs(token, "POST", "api/v2/projects/" + id + "/bind", "{\"project\":{\"mobile_number\":\"13971000071\"}}");
        // The project JSON is fetched and passed as text in the intent, along with its id and the
        // category.
        String project = Jobs.callAs(token, "GET", "api/v1/projects/" + id, null);
        ProjectMemberActivity members = Jobs.start(new Intent(RuntimeEnvironment.getApplication(), ProjectMemberActivity.class)
                .putExtra("projectId", id).putExtra("projectObject", project).putExtra("displayCategory", "公司项目"));
        ListView people = (ListView) members.findViewById(R.id.list_view);
        // Rows load asynchronously. The first row after the headers is the owner.
        Jobs.waitFor(() -> people.getAdapter().getCount() > people.getHeaderViewsCount());
        View ownerRow = people.getAdapter().getView(people.getHeaderViewsCount(), null, people);
        assertEquals("陈业主", ((TextView) ownerRow.findViewById(R.id.txtMemberName)).getText().toString());
        // Tapping the phone opens an item dialog, and item 2 is the details entry.
        ownerRow.findViewById(R.id.txtMemberPhone).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 查看详情

        Activity info = Jobs.start(Jobs.nextStarted(members));
        assertEquals(CustomerInfoActivity.class, info.getClass());
        // The info screen shows a fixed prefix plus the owner's nickname, then the intro and the
        // mobile.
        assertEquals("业主陈先生", text(info, R.id.tv_name));
        assertEquals("喜欢简约", text(info, R.id.tv_info));
        assertEquals("13971000071", text(info, R.id.tv_phone));
        // Send starts a chat whose URI ends in private and whose title query parameter matches the
        // info screen's name.
        info.findViewById(R.id.btn_send).performClick();
        Intent chat = Jobs.nextStarted(info);
        assertEquals("private", chat.getData().getLastPathSegment());
        assertEquals("业主陈先生", chat.getData().getQueryParameter("title"));
    }
}
