/*
 * Each test logs in as the admin of a new company, named after a mobile number no other test uses,
 * and builds departments and employees through the backend's routes. It then drives MainActivity,
 * OrgManagerActivity and the screens they start, checking both what the lists draw and what the
 * backend then holds. A screen opened for a result is started by hand from the caller's recorded
 * intent, and its result is handed back with receiveResult, as the answer helper does. rows reads
 * a list's texts through its adapter. The after-step settles the app's tasks and logs out, because
 * the login lives in static caches.
 */
package com.calbelio.decorationmate;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.ContactInfoActivity;
import com.calbelio.decorationmate.app.android.activity.MainActivity;
import com.calbelio.decorationmate.app.android.activity.OrgManagerActivity;
import com.calbelio.decorationmate.app.android.fragments.ContactsFragment;
import com.calbelio.decorationmate.app.util.AppCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The contacts tab, the organisation tree and its pickers, departments, employees, contact info, phone contacts, groups. */
@RunWith(RobolectricTestRunner.class)
public class OrgJobsTest {

    /**
     * The backend session token of the current test's admin, set by adminOfNewCompany.
     */
    private String token;
    /**
     * The company id of the current test, taken from the app's stored login.
     */
    private String companyId;

    @Before
    public void startBackend() throws Exception {
        // Starts the shared backend and sets api.base before any screen is built.
        Jobs.backend();
    }

    @After
    public void settle() throws Exception {
        // Drains the app's tasks first, then clears the session and the chat relay, so none of
        // them carries into the next test.
        Jobs.settle();
        Jobs.logOut();
    }

    /** A logged-in start as the admin of a fresh company. */
    private void adminOfNewCompany(String mobile) throws Exception {
        token = Jobs.logInAdmin(mobile);
        // Read from the app's stored login result, which logInAdmin took after the company was
        // made.
        companyId = AppCache.getLoginResult().getCompany_id();
    }

    /** Adds a department through the backend's own route; returns its id. */
    private String department(String name) throws Exception {
        // The department goes directly under the company's root; the answer's id is what
        // employee() files people under.
        return new JSONObject(Jobs.callAs(token, "POST", "api/v1/companies/" + companyId + "/departments",
                "{\"department\":{\"name\":\"" + name + "\"}}")).getString("id");
    }

    /** Adds an employee (the company's last role) through the backend's own route. */
    private void employee(String name, String mobile, String departmentId) throws Exception {
        org.json.JSONArray roles = new JSONObject(Jobs.callAs(token, "GET",
                "api/v1/companies/" + companyId + "/roles?nosuper=1", null)).getJSONArray("roles");
        // The last role in the list, so with three roles it is index 2; Jobs.member takes the
        // first role instead.
        String roleId = roles.getJSONObject(roles.length() - 1).getString("id");
        Jobs.callAs(token, "POST", "api/v1/companies/" + companyId + "/users", "{\"user\":{\"mobile_number\":\""
                + mobile + "\",\"name\":\"" + name + "\",\"department_id\":\"" + departmentId + "\",\"role_id\":\"" + roleId + "\"}}");
    }

    /** The texts of a list's rows as the adapter draws them (section headers and names). */
    static List<String> rows(ListView list) {
        // Unwrapping drops the header and footer views, so index 0 here is the first data row,
        // unlike the positions that performItemClick takes.
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row view is built for each position, with no convert view, so nothing is
            // reused between rows.
            View row = adapter.getView(i, null, list);
            // Texts are taken in this id order: a section row yields its letter, and a person or
            // department row yields its name.
            for (int id : new int[] {R.id.tv_header, R.id.tv_org_name, R.id.tv_employee_name}) {
                TextView text = (TextView) row.findViewById(id);
                if (text != null && shownIn(row, text) && text.getText().length() > 0) {
                    texts.add(text.getText().toString());
                }
            }
        }
        return texts;
    }

    /** Whether the view and its parents up to the row are visible. */
    private static boolean shownIn(View row, View view) {
        // Walks from the view up through its parents to the row, so the view must sit inside the
        // row.
        for (View v = view; v != row; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return row.getVisibility() == View.VISIBLE;
    }

    static ContactsFragment contactsTab(MainActivity main) throws Exception {
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.layTabs);
        // The fourth tab opens the contacts fragment.
        tabs.getChildAt(3).performClick();
        ContactsFragment[] found = new ContactsFragment[1];
        Jobs.waitFor(() -> {
            // The fragment manager is searched again on each try, until a contacts fragment exists
            // with its view made.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof ContactsFragment && f.getView() != null) {
                    found[0] = (ContactsFragment) f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void contactsTabGroupsThePeopleByPinyinInitialAndOpensTheirInfo() throws Exception {
        adminOfNewCompany("13970000001");
        // The departments route answers with the root department, whose id the two employees are
        // filed under.
        String root = new JSONObject(Jobs.callAs(token, "GET", "api/v1/companies/" + companyId + "/departments", null)).getString("id");
        // These two are only added, never activated, and the list shows each of them with a suffix
        // that the admin's row lacks.
        employee("张三", "13970000011", root);
        employee("李四", "13970000012", root);
        MainActivity main = Jobs.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ContactsFragment contacts = contactsTab(main);
        ListView list = (ListView) contacts.getView().findViewById(R.id.list_view);
        // Waits for the last person to appear, so the list holds its full data before it is
        // compared.
        Jobs.waitFor(() -> rows(list).contains("张三(未激活)"));
        // Section letters and names are separate rows: G above the admin, then L and Z above the
        // two employees, ordered by the pinyin initial of each name.
        assertEquals(java.util.Arrays.asList("G", "管理员", "L", "李四(未激活)", "Z", "张三(未激活)"), rows(list));
        assertEquals(View.VISIBLE, contacts.getView().findViewById(R.id.btn_admin).getVisibility());

        // a row (after the pull-refresh header and the contacts header) opens the person's info
        list.performItemClick(null, 2 + 3, 0);
        // Position 5 minus the two header views is row 3 of the wrapped adapter, which rows()
        // reads as the employee after section L.
        Intent info = Jobs.nextStarted(main);
        assertEquals(ContactInfoActivity.class.getName(), info.getComponent().getClassName());
        Activity shown = Jobs.start(info);
        // The info screen shows the bare name, without the suffix.
        assertEquals("李四", ((TextView) shown.findViewById(R.id.tv_name)).getText().toString());
    }

    /** The OrgView on top of the organisation screen's stack, once the tree has loaded. */
    static ListView topLevel(OrgManagerActivity org, int depth) throws Exception {
        FrameLayout levels = (FrameLayout) org.findViewById(R.id.layout_org_views);
        Jobs.waitFor(() -> levels.getChildCount() == depth);
        return (ListView) levels.getChildAt(depth - 1).findViewById(R.id.lv_org);
    }

    @Test
    public void organisationOpensADepartmentsLevelAndFindsAPersonByPinyin() throws Exception {
        adminOfNewCompany("13970000002");
        // The department gets one employee, so the tree shows it with a count of 1.
        employee("王五", "13970000021", department("设计部"));
        MainActivity main = Jobs.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ContactsFragment contacts = contactsTab(main);
        // Waits for the tab's people to load before the organisation entry is clicked.
        Jobs.waitFor(() -> contacts.getEmployees() != null);
        // The entry sits in the list's header view, so it is reached through the list rather than
        // the adapter.
        contacts.getView().findViewById(R.id.list_view).findViewById(R.id.ll_org).performClick();
        OrgManagerActivity org = Jobs.start(Jobs.nextStarted(main));

        ListView root = topLevel(org, 1);
        assertEquals(java.util.Arrays.asList("子部门", "设计部(1)", "员工", "管理员"), rows(root));
        // Position 1 is the department row, after the section row at 0.
        root.performItemClick(null, 1, 0);
        // Opening the department pushes a second level onto the stack, holding its one employee.
        assertEquals(java.util.Arrays.asList("员工", "王五"), rows(topLevel(org, 2)));

        org.findViewById(R.id.btn_search).performClick();
        View search = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) search.findViewById(R.id.edit_search)).setText("ww");
        // Advances the main looper's clock by 600 ms, so work that the text change posted with a
        // delay runs; "ww" is the name's pinyin initials.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        ListView results = (ListView) search.findViewById(R.id.lv_org);
        assertEquals(java.util.Collections.singletonList("王五"), rows(results));
        // The results list has no headers, so position 0 is the only match.
        results.performItemClick(null, 0, 0);
        assertEquals(ContactInfoActivity.class.getName(), Jobs.nextStarted(org).getComponent().getClassName());
    }

    @Test
    public void chatPickerReturnsTheSingleUserPickedToItsCaller() throws Exception {
        adminOfNewCompany("13970000003");
        // Registered first, unlike the plain employees, so this person has an account of their
        // own.
        Jobs.register("13970000031", "secret1");
        employee("赵六", "13970000031", department("工程部"));
        MainActivity main = Jobs.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The first fragment is the tab shown at start; once its add button is visible, it opens
        // the popup with the create-chat entry.
        Fragment messages = main.getSupportFragmentManager().getFragments().get(0);
        Jobs.waitFor(() -> messages.getView() != null && messages.getView().findViewById(R.id.btnAdd).getVisibility() == View.VISIBLE);
        messages.getView().findViewById(R.id.btnAdd).performClick();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layCreateChat).performClick();
        // Kept so that the picker's result can be handed back against this same request.
        Intent pick = Jobs.nextStarted(main);
        OrgManagerActivity picker = Jobs.start(pick);
        assertEquals("创建聊天", ((TextView) picker.findViewById(R.id.title)).getText().toString());

        topLevel(picker, 1).performItemClick(null, 1, 0); // the department opens its level
        ListView level = topLevel(picker, 2);
        assertEquals(java.util.Arrays.asList("员工", "赵六"), rows(level));
        // Picking a person in this mode ends the picker at once.
        level.performItemClick(null, 1, 0);
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver the result by itself, so it is passed to main by hand.
        Shadows.shadowOf(main).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        Intent chat = Jobs.nextStarted(main);
        // The chat opens through a URI whose last segment names the conversation type and whose
        // title query holds the person's name.
        assertEquals("private", chat.getData().getLastPathSegment());
        assertEquals("赵六", chat.getData().getQueryParameter("title"));
        assertEquals(4, Shadows.shadowOf(picker).getResultCode());
    }

    /** Starts the screen that the caller started for a result, lets it act, and hands its result back. */
    private static Activity answer(Activity caller, java.util.function.Consumer<Activity> act) throws Exception {
        // Taken before the screen starts, because receiveResult must be given this same request
        // intent.
        Intent request = Jobs.nextStarted(caller);
        Activity screen = Jobs.start(request);
        act.accept(screen);
        // After act, the screen must finish by itself within waitFor's limit.
        Jobs.waitFor(screen::isFinishing);
        Shadows.shadowOf(caller).receiveResult(request, Shadows.shadowOf(screen).getResultCode(),
                Shadows.shadowOf(screen).getResultIntent());
        return screen;
    }

    /**
     * Used by the single-field input screens: it types the text and saves with the title bar's
     * right button.
     */
    private static void input(Activity inputScreen, String text) {
        ((EditText) inputScreen.findViewById(R.id.edit_input)).setText(text);
        inputScreen.findViewById(R.id.right_btn).performClick();
    }

    /** Adds an employee (the first role) to the open level of the tree through its add screen; returns that screen. */
    private static Activity addInTree(OrgManagerActivity org, String mobile, String name) throws Exception {
        org.findViewById(R.id.rl_add_employee).performClick();
        Activity addUser = Jobs.start(Jobs.nextStarted(org));
        // Each field opens its own input screen for a result, answered in turn: phone, then name,
        // then role.
        addUser.findViewById(R.id.ll_phone_btn).performClick();
        answer(addUser, screen -> input(screen, mobile));
        addUser.findViewById(R.id.ll_name_btn).performClick();
        answer(addUser, screen -> input(screen, name));
        addUser.findViewById(R.id.ll_role_btn).performClick();
        answer(addUser, screen -> {
            ListView roles = (ListView) screen.findViewById(R.id.lv_role);
            // A Consumer cannot throw checked exceptions, so the one waitFor may throw is wrapped
            // in an AssertionError.
            try {
                Jobs.waitFor(() -> roles.getAdapter().getCount() > 0);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // The first role, once the list has loaded.
            roles.performItemClick(null, 0, 0);
        });
        // Saves the new person, then waits for the add screen to finish.
        addUser.findViewById(R.id.right_btn).performClick();
        Jobs.waitFor(addUser::isFinishing);
        return addUser;
    }

    @Test
    public void adminAddsADepartmentAndAnEmployeeUnderItSeenInTheTreeAndTheContactsTab() throws Exception {
        adminOfNewCompany("13970000004");
        MainActivity main = Jobs.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ContactsFragment contacts = contactsTab(main);
        Jobs.waitFor(() -> contacts.getEmployees() != null);
        // The admin button lives in the list's header, so it is reached through the list.
        contacts.getView().findViewById(R.id.list_view).findViewById(R.id.btn_admin).performClick();
        OrgManagerActivity org = Jobs.start(Jobs.nextStarted(main));
        ListView root = topLevel(org, 1);

        org.findViewById(R.id.rl_add_department).performClick();
        Activity addOrg = Jobs.start(Jobs.nextStarted(org));
        // The parent shown is the company's root, which logInAdmin named after the mobile.
        assertEquals("公司13970000004", ((TextView) addOrg.findViewById(R.id.tv_org)).getText().toString());
        ((EditText) addOrg.findViewById(R.id.et_org_name)).setText("市场部");
        addOrg.findViewById(R.id.right_btn).performClick();
        Jobs.waitFor(addOrg::isFinishing);
        // The new department appears with a count of 0 once the tree reloads.
        Jobs.waitFor(() -> rows(root).contains("市场部(0)"));

        // Row 1 is now the new department; the employee is added inside its opened level.
        root.performItemClick(null, 1, 0);
        ListView level = topLevel(org, 2);
        Activity addUser = addInTree(org, "13970000041", "钱七");
        // The add screen took its department from the open level.
        assertEquals("市场部", ((TextView) addUser.findViewById(R.id.tv_department)).getText().toString());

        Jobs.waitFor(() -> rows(level).contains("钱七"));
        // The contacts tab picks up the new person too, with the not-activated suffix.
        Jobs.waitFor(() -> rows((ListView) contacts.getView().findViewById(R.id.list_view)).contains("钱七(未激活)"));
        // The backend lists the new person second, filed under the department.
        assertEquals("市场部", new JSONObject(Jobs.callAs(token, "GET", "api/v1/p/users?src=contacts", null))
                .getJSONArray("users").getJSONObject(1).getString("department"));
    }

    /** Opens the person's info from the admin tree and its edit screen. */
    private static Activity editFromTree(OrgManagerActivity org, ListView level, int row) throws Exception {
        // In admin mode the tree opens the info screen with editUser set to true; right_btn on
        // that screen opens the edit screen, which the caller takes with nextStarted(info).
        level.performItemClick(null, row, 0);
        Intent infoIntent = Jobs.nextStarted(org);
        assertTrue(infoIntent.getBooleanExtra("editUser", false));
        Activity info = Jobs.start(infoIntent);
        info.findViewById(R.id.right_btn).performClick();
        return info;
    }

    @Test
    public void adminEditsAndDeletesAnEmployeeAddedInTheOpenTreeAndFindsThemBySearch() throws Exception {
        adminOfNewCompany("13970000005");
        // The tree is started in admin mode directly, without going through the contacts tab.
        OrgManagerActivity org = adminTree();
        ListView level = topLevel(org, 1);
        addInTree(org, "13970000051", "孙八");
        // With no departments, the root level holds the section row, the admin and the new person,
        // so the new person is row 2.
        Jobs.waitFor(() -> rows(level).equals(java.util.Arrays.asList("员工", "管理员", "孙八")));
        org.findViewById(R.id.btn_search).performClick();
        View search = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) search.findViewById(R.id.edit_search)).setText("sb");
        // "sb" is the new name's pinyin initials; the 600 ms advance lets the delayed search run.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(java.util.Collections.singletonList("孙八"), rows((ListView) search.findViewById(R.id.lv_org)));

        Activity info = editFromTree(org, level, 2);
        // The edit screen's name field opens an input screen, answered inside the outer act; its
        // checked exception is wrapped, since the Consumer cannot throw one.
        Activity edit = answer(info, screen -> {
            screen.findViewById(R.id.ll_name_btn).performClick();
            try {
                answer(screen, input -> input(input, "孙九"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            screen.findViewById(R.id.right_btn).performClick();
        });
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());
        // A saved edit also closes the info screen it came from.
        assertTrue(info.isFinishing());
        Jobs.waitFor(() -> rows(level).contains("孙九"));

        Thread.sleep(1000); // the app refuses the same call again within a second
        // A second info screen from the same row and its edit screen, this time used to delete.
        Activity edit2 = Jobs.start(Jobs.nextStarted(editFromTree(org, level, 2)));
        edit2.findViewById(R.id.ll_delete_user).performClick();
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog sends the delete.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(edit2::isFinishing);
        Jobs.waitFor(() -> rows(level).equals(java.util.Arrays.asList("员工", "管理员")));
        // Only the admin is left on the backend.
        assertEquals(1, new JSONObject(Jobs.callAs(token, "GET", "api/v1/p/users?src=contacts", null)).getJSONArray("users").length());
        org.findViewById(R.id.btn_search).performClick();
        View found = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) found.findViewById(R.id.edit_search)).setText("孙");
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // Searching the surname no longer finds the deleted person.
        assertEquals(java.util.Collections.emptyList(), rows((ListView) found.findViewById(R.id.lv_org)));
    }

    private static OrgManagerActivity adminTree() throws Exception {
        // The Status_Admin extra starts the tree in admin mode, where rows open the info screen
        // with editUser set to true.
        Intent admin = new Intent(RuntimeEnvironment.getApplication(), OrgManagerActivity.class);
        admin.putExtra("status", OrgManagerActivity.Status.Status_Admin);
        return Jobs.start(admin);
    }

    @Test
    public void adminMovesADepartmentWithItsPeopleAndDeletesAnEmptyOne() throws Exception {
        adminOfNewCompany("13970000006");
        employee("周一", "13970000061", department("研发部"));
        department("测试部");
        department("空部门");
        OrgManagerActivity org = adminTree();
        ListView root = topLevel(org, 1);
        // Departments are listed in the order they were made, each with its count of people.
        assertEquals(java.util.Arrays.asList("子部门", "研发部(1)", "测试部(0)", "空部门(0)", "员工", "管理员"), rows(root));

        root.performItemClick(null, 1, 0);
        topLevel(org, 2);
        // With the department's level open, its setting opens the edit screen for that department.
        org.findViewById(R.id.rl_department_setting).performClick();
        Activity edit = Jobs.start(Jobs.nextStarted(org));
        edit.findViewById(R.id.rl_select_org).performClick();
        answer(edit, picker -> {
            try {
                ListView top = topLevel((OrgManagerActivity) picker, 1);
                top.getAdapter().getView(1, null, top).findViewById(R.id.tv_next).performClick(); // the company's level
                // Position 2 of the company's level is the second department, the target of the
                // move.
                topLevel((OrgManagerActivity) picker, 2).performItemClick(null, 2, 0);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The chosen parent shows on the edit screen before anything is saved.
        assertEquals("测试部", ((TextView) edit.findViewById(R.id.tv_org)).getText().toString());
        edit.findViewById(R.id.right_btn).performClick();
        Jobs.waitFor(edit::isFinishing);
        // The department is moved under the other one, whose count now includes the moved person.
        Jobs.waitFor(() -> rows(root).equals(java.util.Arrays.asList("子部门", "测试部(1)", "空部门(0)", "员工", "管理员")));
        // The root's children[0] is now the target department, and that department's children[0]
        // is the moved one.
        JSONObject moved = new JSONObject(Jobs.callAs(token, "GET", "api/v1/companies/" + companyId + "/departments", null))
                .getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertEquals("研发部", moved.getString("name"));
        assertEquals("周一", moved.getJSONArray("userList").getJSONObject(0).getString("name"));

        // A fresh tree is opened for the delete, so the first tree's open levels play no part.
        OrgManagerActivity again = adminTree();
        ListView top = topLevel(again, 1);
        // Row 2 is now the empty department, after the section row and the target.
        top.performItemClick(null, 2, 0);
        topLevel(again, 2);
        again.findViewById(R.id.rl_department_setting).performClick();
        Activity delete = Jobs.start(Jobs.nextStarted(again));
        delete.findViewById(R.id.rl_delete_org).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(delete::isFinishing);
        Jobs.waitFor(() -> rows(top).equals(java.util.Arrays.asList("子部门", "测试部(1)", "员工", "管理员")));
        // After the delete, the tree is back to its root level alone.
        assertEquals(1, ((FrameLayout) again.findViewById(R.id.layout_org_views)).getChildCount());
    }

    @Test
    public void aDepartmentWithNoNameIsRefused() throws Exception {
        adminOfNewCompany("13970000007");
        OrgManagerActivity org = adminTree();
        topLevel(org, 1);
        org.findViewById(R.id.rl_add_department).performClick();
        Activity addOrg = Jobs.start(Jobs.nextStarted(org));
        // Saves with the name field left empty.
        addOrg.findViewById(R.id.right_btn).performClick();
        assertEquals("部门名称不能为空", ShadowToast.getTextOfLatestToast());
        // Drains pending work, so a late finish or a late backend call would show in the checks
        // below.
        Jobs.settle();
        assertTrue(!addOrg.isFinishing());
        // The company still has no departments on the backend.
        assertEquals(0, new JSONObject(Jobs.callAs(token, "GET", "api/v1/companies/" + companyId + "/departments", null))
                .getJSONArray("children").length());
    }

    @Test
    public void contactInfoShowsThePersonAndCallsAfterConfirmOrOpensTheChat() throws Exception {
        adminOfNewCompany("13970000008");
        Jobs.register("13970000081", "secret1");
        employee("吴二", "13970000081", department("工程部"));
        // Without the status extra, the tree opens in its plain mode.
        OrgManagerActivity org = Jobs.start(new Intent(RuntimeEnvironment.getApplication(), OrgManagerActivity.class));
        topLevel(org, 1).performItemClick(null, 1, 0);
        topLevel(org, 2).performItemClick(null, 1, 0);
        Intent infoIntent = Jobs.nextStarted(org);
        // The default here is true, so the check also fails when the extra is absent.
        assertTrue(!infoIntent.getBooleanExtra("editUser", true));
        Activity info = Jobs.start(infoIntent);
        // The expected texts pair by index with the view ids on the next line.
        String[] shown = {"吴二", "未填写个性签名", "13970000081", "员工", "工程部"};
        int[] ids = {R.id.tv_name, R.id.tv_info, R.id.tv_phone, R.id.tv_role, R.id.tv_org};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], ((TextView) info.findViewById(ids[i])).getText().toString());
        }
        // There is no edit button outside admin mode.
        assertEquals(View.GONE, info.findViewById(R.id.right_btn).getVisibility());

        // Grants the manifest's permissions, when the target is below 23, before the call is
        // tried.
        Jobs.install();
        info.findViewById(R.id.tv_phone).performClick();
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("将会呼叫吴二(13970000081)，确认继续吗？", Shadows.shadowOf(confirm).getMessage().toString());
        // The call intent is started only after the dialog is confirmed.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = Jobs.nextStarted(info);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13970000081", call.getDataString());

        // The send button opens a private chat with the person, the same kind the chat picker
        // leads to.
        info.findViewById(R.id.btn_send).performClick();
        Intent chat = Jobs.nextStarted(info);
        assertEquals("private", chat.getData().getLastPathSegment());
        assertEquals("吴二", chat.getData().getQueryParameter("title"));
    }

    /** The device's contacts provider, as a test stand-in: the phone rows inserted through the content resolver, read only with READ_CONTACTS. */
    public static class PhoneContacts extends android.content.ContentProvider {
        /**
         * Rows are kept in insertion order until a query sorts them; each holds the columns that
         * phoneContact puts.
         */
        private final List<android.content.ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The permission is checked on every query, so granting READ_CONTACTS later makes
            // later queries answer.
            if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.READ_CONTACTS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return null; // the device refuses, and its AsyncQueryHandler hands on no cursor
            }
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            // Sorted in place by SORT_KEY_PRIMARY, compared as Java strings; the order the screen
            // shows still comes from its own letter sections.
            rows.sort(java.util.Comparator.comparing(r -> r.getAsString(Phone.SORT_KEY_PRIMARY)));
            for (android.content.ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                // Columns are copied by projection name, and a column the row lacks comes out
                // null.
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // The id is set before the add to what the row count will be after it, so the first
            // insert gets _ID 1 and a URI ending in 1.
            values.put(Phone._ID, rows.size() + 1);
            rows.add(values);
            return android.content.ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(android.net.Uri uri) {
            return Phone.CONTENT_TYPE;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            // delete and update change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void phoneContact(long id, String name, String number) {
        // The name doubles as the sort key, and the id fills CONTACT_ID and makes up the lookup
        // key.
        android.content.ContentValues row = new android.content.ContentValues();
        row.put(Phone.DISPLAY_NAME, name);
        row.put(Phone.NUMBER, number);
        row.put(Phone.SORT_KEY_PRIMARY, name);
        row.put(Phone.CONTACT_ID, id);
        row.put(Phone.PHOTO_ID, 0L);
        row.put(Phone.LOOKUP_KEY, "key" + id);
        // Goes through the content resolver, so it reaches PhoneContacts once that provider is
        // registered under the contacts authority.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, row);
    }

    @Test
    public void phoneContactsShowInLetterSectionsAndCallAfterConfirm() throws Exception {
        Jobs.install(); // the permissions the manifest asks for, granted as installing the app grants them
        // Registered under ContactsContract.AUTHORITY, so inserts and queries on Phone.CONTENT_URI
        // reach this provider.
        org.robolectric.Robolectric.setupContentProvider(PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
        // Inserted out of letter order, so the sections below show the screen's own ordering.
        phoneContact(1, "陈一", "13800000001");
        phoneContact(2, "Bob", "13800000002");
        phoneContact(3, "安心", "13800000003");
        adminOfNewCompany("13970000009");
        MainActivity main = Jobs.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ContactsFragment contacts = contactsTab(main);
        contacts.getView().findViewById(R.id.list_view).findViewById(R.id.ll_mobile_contacts).performClick();
        Activity book = Jobs.start(Jobs.nextStarted(main));
        ListView list = (ListView) book.findViewById(R.id.list_view);
        Jobs.waitFor(() -> list.getAdapter().getCount() > 0);
        // Section letters and names are separate rows, six in all.
        assertEquals(java.util.Arrays.asList("A", "安心", "B", "Bob", "C", "陈一"), rows(list));

        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Wrapped index 5 is the last row, 陈一's; its call button is clicked on a freshly made row
        // view.
        adapter.getView(5, null, list).findViewById(R.id.callPhone).performClick();
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("将呼叫“陈一”,您确认继续吗?", Shadows.shadowOf(confirm).getMessage().toString());
        // Confirming starts the call intent.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = Jobs.nextStarted(book);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000001", call.getDataString());
    }

    @Test
    public void myGroupsOpenTheGroupChatAndANewGroupUploadsItsImage() throws Exception {
        adminOfNewCompany("13970000010");
        MainActivity main = Jobs.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ContactsFragment contacts = contactsTab(main);
        contacts.getView().findViewById(R.id.list_view).findViewById(R.id.ll_group).performClick();
        Activity groups = Jobs.start(Jobs.nextStarted(main));
        ListView list = (ListView) groups.findViewById(R.id.list_view);
        Jobs.waitFor(() -> list.getAdapter().getCount() > 0);
        // The first group is the company's own, named after the mobile by logInAdmin.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("公司13970000010", ((TextView) row.findViewById(R.id.tv_group_name)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent chat = Jobs.nextStarted(groups);
        assertEquals("group", chat.getData().getLastPathSegment());
        // The group chat's target is the company's root department id.
        assertEquals(new JSONObject(Jobs.callAs(token, "GET", "api/v1/companies/" + companyId + "/departments", null))
                .getString("id"), chat.getData().getQueryParameter("targetId"));

        // The title bar's right button opens the new-group screen.
        groups.findViewById(R.id.right_btn).performClick();
        Activity addGroup = Jobs.start(Jobs.nextStarted(groups));
        addGroup.findViewById(R.id.ll_group_header).performClick();
        Intent pick = Jobs.nextStarted(addGroup);
        java.io.File image = java.io.File.createTempFile("group", ".png");
        // A small temp file whose path is handed back as the picked image.
        java.nio.file.Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // select_result holds the list of picked paths, with one path here.
        Intent picked = new Intent().putStringArrayListExtra("select_result",
                new ArrayList<>(java.util.Collections.singletonList(image.getPath())));
        Shadows.shadowOf(addGroup).receiveResult(pick, Activity.RESULT_OK, picked);
        // Waits for the toast that reports the upload.
        Jobs.waitFor(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
