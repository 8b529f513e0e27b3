/*
 * Exercises the project screens end to end under Robolectric, against the test backend. Covered
 * are the project list and its filters; creating, submitting and auditing; the detail menu and
 * basic-info edits; duration changes; members; attachments; and owner binding. Each test starts
 * with adminLoggedIn, which registers a fresh mobile, creates its company, keeps a raw HTTP token
 * and signs the app in. callAs then seeds or checks backend data with that token while the test
 * drives the activities. Screens that return results are run with Jobs.start, and their result
 * intents are handed back with receiveResult, innermost screen first. The helpers at the end find
 * fragments, list rows, popup items and menu cells, and flatten views to text for assertions.
 */
package com.calbelio.decorationmate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.AddOtherMasterActivity;
import com.calbelio.decorationmate.app.android.activity.GenderSelectorActivity;
import com.calbelio.decorationmate.app.android.activity.HouseTypeEditActivity;
import com.calbelio.decorationmate.app.android.activity.InputActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectCheckActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectImageAlbumActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectMasterActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectMessageListActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectSalesRecordsActivity;
import com.calbelio.decorationmate.app.android.activity.VideoRealPlayActivity;
import com.calbelio.decorationmate.app.android.activity.AddProjectActivity;
import com.calbelio.decorationmate.app.android.activity.MainActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectApprovalInfoActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectApprovalTaskActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectDetailActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectStyleSelectorActivity;
import com.calbelio.decorationmate.app.android.activity.ActivatingValidateActivity;
import com.calbelio.decorationmate.app.android.activity.ChoiceProjectActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectSearchActivity;
import com.calbelio.decorationmate.app.android.activity.AttachmentListActivity;
import com.calbelio.decorationmate.app.android.activity.EditActivity;
import com.calbelio.decorationmate.app.android.activity.MemberHistoroyActivity;
import com.calbelio.decorationmate.app.android.activity.MemberSelectorActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectAttachmentActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectBasicInfoActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectBindingMobileActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectExtensionActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectLockoutActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectMemberActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectTermActivity;
import com.calbelio.decorationmate.app.android.activity.SelectMemberResultActivity;
import com.calbelio.decorationmate.app.android.activity.StopDelayHistoryActivity;
import com.calbelio.decorationmate.app.android.activity.UploadAttachmentActivity;
import com.calbelio.decorationmate.app.android.fragments.ProjectApprovalFragment;
import com.calbelio.decorationmate.app.android.fragments.ProjectListFragment;
import com.calbelio.decorationmate.app.util.UserService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The project jobs (list, create, submit, audit, basic info, duration, members, attachments). */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    /**
     * Counter for generated mobiles, seeded from the clock so each run starts at a different
     * number. adminLoggedIn, staff and the list test advance it by one per mobile.
     */
    private static int next = (int) (System.currentTimeMillis() % 100000);
    /**
     * Raw token of the current test's admin, which callAs sends. adminLoggedIn sets it.
     */
    private String token;
    /**
     * Mobile of that admin, needed when Jobs.member adds people to its company.
     */
    private String adminMobile;

    @Before
    public void startBackend() throws Exception {
        Jobs.backend();
    }

    @After
    public void settle() throws Exception {
        // No logout follows here. Every test in this class logs in a fresh admin through
        // adminLoggedIn anyway.
        Jobs.settle();
    }

    @Test
    public void aCreatedProjectIsSubmittedAuditedAndTheListFollows() throws Exception {
        adminLoggedIn();
        // The main screen is built directly with Robolectric. Its second tab holds the project
        // list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProjectListFragment list = projectTab(main);
        View addButton = list.getView().findViewById(R.id.btnAdd);
        assertEquals(View.VISIBLE, addButton.getVisibility());
        addButton.performClick();
        AddProjectActivity add = Jobs.start(Jobs.nextStarted(main));
        ((EditText) add.findViewById(R.id.txtProjectName)).setText("阳光花园");
        ((TextView) add.findViewById(R.id.txtCustomerName)).setText("王业主");
        ((TextView) add.findViewById(R.id.txtPhone)).setText("13812345678");
        // The source is chosen from a single-choice dialog, and 0 takes its first entry.
        add.findViewById(R.id.layChoiceSource).performClick();
        choose(0);
        add.findViewById(R.id.layAddress).performClick();
        // The address picker is never run. Its reply is faked as a selectAddress JSON with a name,
        // an address and a point.
        Intent address = Jobs.nextStarted(add);
        shadowOf(add).receiveResult(address, Activity.RESULT_OK, new Intent().putExtra("selectAddress",
                "{\"name\":\"阳光花园3号楼\",\"addr\":\"南京路1号\",\"point\":{\"x\":121.5,\"y\":31.2}}"));
        add.findViewById(R.id.right_btn).performClick();
        // Saving posts the project and closes the screen. The list then shows the name with the
        // customer in brackets, plus the prospect status.
        Jobs.waitFor(add::isFinishing);
        ListView rows = (ListView) list.getView().findViewById(R.id.listView);
        Jobs.waitFor(() -> rowText(rows, 0).contains("阳光花园(王业主)") && rowText(rows, 0).contains("潜在客户"));

        // The newest project's id comes from page one at one item per page. A start date 30 days
        // out and a 90-day duration make the row show the day count after a refresh.
        String id = new JSONObject(callAs("GET", "api/v1/projects?page=1&per_page=1", null))
                .getJSONArray("projects").getJSONObject(0).getString("id");
        callAs("PUT", "api/v1/projects/" + id, "{\"project\":{\"start_date\":\""
                + LocalDate.now().plusDays(30) + "\",\"duration\":\"90\"}}");
        list.onRefresh();
        Jobs.waitFor(() -> rowText(rows, 0).contains("共90天"));
        // Item positions include the header, so position 1 opens the first project.
        rows.performItemClick(null, 1, 0);
        ProjectDetailActivity detail = Jobs.start(Jobs.nextStarted(main));
        detail.findViewById(R.id.right_btn).performClick();
        // Confirming the submit dialog sends the project for audit. After the success toast, the
        // list row reads pending audit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> "提交项目成功!".equals(ShadowToast.getTextOfLatestToast()));
        Jobs.waitFor(() -> rowText(rows, 0).contains("待审核"));

        // The audit screen's first ProjectApprovalFragment holds the pending list. Passing the
        // project there turns its list row to approved after a refresh.
        ProjectApprovalTaskActivity audits = Robolectric.buildActivity(ProjectApprovalTaskActivity.class).setup().get();
        ListView pending = (ListView) fragment(audits, ProjectApprovalFragment.class, 0).getView().findViewById(R.id.listView);
        Jobs.waitFor(() -> rowText(pending, 0).contains("阳光花园"));
        pending.performItemClick(null, 1, 0);
        ProjectApprovalInfoActivity info = Jobs.start(Jobs.nextStarted(audits));
        info.findViewById(R.id.layPass).performClick();
        Jobs.waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        list.onRefresh();
        Jobs.waitFor(() -> rowText(rows, 0).contains("审核通过"));
    }

    @Test
    public void theListSticksAProjectToTheTopFiltersByStatusAndPicks() throws Exception {
        adminLoggedIn();
        // Creates one plain project and one under way. The second one made lists first before any
        // pinning.
        project("甲项目", false);
        project("乙项目", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProjectListFragment list = projectTab(main);
        ListView rows = (ListView) list.getView().findViewById(R.id.listView);
        Jobs.waitFor(() -> rowText(rows, 0).contains("乙项目") && rowText(rows, 1).contains("甲项目"));
        // Long-pressing position 2, which is the second project, opens an action dialog. Taking
        // its first action and confirming pins that project, so after a refresh it heads the list.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 2);
        choose(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> "项目置顶成功!".equals(ShadowToast.getTextOfLatestToast()));
        list.onRefresh();
        Jobs.waitFor(() -> rowText(rows, 0).contains("甲项目") && rowText(rows, 1).contains("乙项目"));

        list.getView().findViewById(R.id.txtSearch).performClick();
        Intent asked = Jobs.nextStarted(main);
        ProjectSearchActivity search = Jobs.start(asked);
        // The search screen's buttons are found by tag. The result the search sets is handed back
        // to the main screen, after which the list holds only the under-way project.
        search.findViewById(R.id.ll_buttons).findViewWithTag("10").performClick();
        shadowOf(main).receiveResult(asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Jobs.waitFor(() -> rowText(rows, 0).contains("乙项目") && rowText(rows, 1).isEmpty());

        // The chooser lists projects after its header rows too. So rowText index 1 and position 1
        // plus the header count both point at the second project row, and picking it returns the
        // project as JSON in projectObject.
        ChoiceProjectActivity choice = Robolectric.buildActivity(ChoiceProjectActivity.class).setup().get();
        ListView choices = (ListView) choice.findViewById(R.id.listView);
        Jobs.waitFor(() -> rowText(choices, 1).contains("乙项目"));
        choices.performItemClick(null, 1 + choices.getHeaderViewsCount(), 0);
        assertEquals("乙项目", new JSONObject(shadowOf(choice).getResultIntent().getStringExtra("projectObject"))
                .getString("name"));
    }

    @Test
    public void theListShowsMyDepartmentAndCompanyProjectsRefreshesAndLoadsMore() throws Exception {
        adminLoggedIn();
        // The company id, read from the current-company route, is used to add the members and the
        // new department.
        String companyId = new JSONObject(callAs("GET", "api/v1/current_company", null)).getString("id");
        // Twelve projects in all, with ten of them the admin's own. The page shows ten rows (row
        // 10 is empty), so the oldest two wait on a second page.
        for (int i = 1; i <= 10; i++) {
            project("自建" + i, false);
        }
        // Builds an 8-digit suffix from the counter times 7, modulo 10^8. Example: with next =
        // 12345, the product is 86415, formatted as 00086415 after the 135 prefix.
        String sun = "135" + String.format("%08d", next++ * 7 % 100000000);
        String qian = "135" + String.format("%08d", next++ * 7 % 100000000);
        Jobs.member(adminMobile, companyId, sun, "孙工");
        String qianId = Jobs.member(adminMobile, companyId, qian, "钱工");
        String department = new JSONObject(callAs("POST", "api/v1/companies/" + companyId + "/departments",
                "{\"department\":{\"name\":\"工程部\"}}")).getString("id");
        // Only the second member is moved into the new department. The first stays in the admin's
        // department.
        callAs("PUT", "api/v1/p/users/" + qianId, "{\"user\":{\"department_id\":\"" + department + "\"}}");
        // Each member creates a project with its own token, so each project is owned by that
        // member.
        Jobs.call("POST", "api/v2/projects", "{\"project\":{\"name\":\"孙家\",\"src\":\"1\"}}", Jobs.token(sun));
        Jobs.call("POST", "api/v2/projects", "{\"project\":{\"name\":\"钱家\",\"src\":\"1\"}}", Jobs.token(qian));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProjectListFragment list = projectTab(main);
        TextView title = (TextView) list.getView().findViewById(R.id.title);
        ListView rows = (ListView) list.getView().findViewById(R.id.listView);
        assertEquals("公司项目", title.getText().toString());
        // The company view is newest first. Row 0 is the second member's project and row 9 the
        // third own project, with nothing at row 10 until more is loaded.
        Jobs.waitFor(() -> rowText(rows, 0).contains("钱家") && rowText(rows, 9).contains("自建3")
                && rowText(rows, 10).isEmpty());
        // The footer of the pull-to-refresh list is the load-more control. Tapping it appends the
        // remaining rows, up to the first own project at row 11, and hides the footer.
        View more = ((com.calbelio.decorationmate.app.components.PullToRefreshSwipeMenuListView) rows).getFooterView();
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        Jobs.waitFor(() -> rowText(rows, 11).contains("自建1") && more.getVisibility() == View.GONE);
        title.performClick();
        // The title opens a filter popup. The department entry leaves out the moved member's
        // project, so the first member's project heads the list.
        popupItem(R.id.layDeptProject).performClick();
        Jobs.waitFor(() -> rowText(rows, 0).contains("孙家") && rowText(rows, 10).isEmpty());
        title.performClick();
        // My projects keeps only the ten own projects, newest first, and renames the title.
        popupItem(R.id.layMyProject).performClick();
        Jobs.waitFor(() -> rowText(rows, 0).contains("自建10") && rowText(rows, 9).contains("自建1"));
        assertEquals("我的项目", title.getText().toString());
        // A project made after the page loaded appears first only once onRefresh has run.
        project("自建11", false);
        list.onRefresh();
        Jobs.waitFor(() -> rowText(rows, 0).contains("自建11"));
    }

    @Test
    public void aProjectWithNoNameIsRefused() throws Exception {
        adminLoggedIn();
        AddProjectActivity add = Robolectric.buildActivity(AddProjectActivity.class).setup().get();
        ((TextView) add.findViewById(R.id.txtCustomerName)).setText("王业主");
        // With a customer but no name, saving shows the name-required toast and keeps the screen
        // open. The backend's project list stays empty.
        add.findViewById(R.id.right_btn).performClick();
        assertEquals("项目名称不能为空!", ShadowToast.getTextOfLatestToast());
        assertTrue(!add.isFinishing());
        assertEquals(0, new JSONObject(callAs("GET", "api/v1/projects", null)).getJSONArray("projects").length());
    }


    @Test
    public void aBasicFieldIsEditedFromTheDetail() throws Exception {
        adminLoggedIn();
        JSONObject project = project("绿地小区", false);
        ProjectDetailActivity detail = detail(project);
        // The detail header joins the project name with the customer name in brackets.
        assertTrue(text(detail.getWindow().getDecorView()).contains("绿地小区(王业主)"));
        ProjectBasicInfoActivity basic = Jobs.start(menu(detail, "基本信息"));
        basic.findViewById(R.id.desc_layout).performClick();
        Intent asked = Jobs.nextStarted(basic);
        // The edit screen's result is handed back to basic info, which saves it and shows the
        // success toast. The backend must then hold the new description.
        EditActivity edit = Jobs.start(asked);
        ((EditText) edit.findViewById(R.id.edit_content)).setText("业主要求环保材料");
        edit.findViewById(R.id.right_btn).performClick();
        shadowOf(basic).receiveResult(asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Jobs.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("业主要求环保材料", ((TextView) basic.findViewById(R.id.txtDescription)).getText().toString());
        assertEquals("业主要求环保材料", get(project).getString("description"));

        Thread.sleep(1000); // the app refuses the same PUT again within a second
        basic.findViewById(R.id.style_layout).performClick();
        asked = Jobs.nextStarted(basic);
        ProjectStyleSelectorActivity styles = Jobs.start(asked);
        ListView list = (ListView) styles.findViewById(R.id.list_view);
        Jobs.waitFor(() -> list.getAdapter().getCount() > 0);
        // Style rows are matched by text, and each matching row is tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row).contains("北欧")) {
                row.performClick();
            }
        }
        styles.findViewById(R.id.right_btn).performClick();
        shadowOf(basic).receiveResult(asked, shadowOf(styles).getResultCode(), shadowOf(styles).getResultIntent());
        // Once the selector's result is handed back, the screen and the backend both name the
        // chosen style.
        Jobs.waitFor(() -> text(basic.getWindow().getDecorView()).contains("北欧"));
        assertEquals("北欧", get(project).getString("house_style_name"));

        basic.findViewById(R.id.style_layout).performClick();
        ProjectStyleSelectorActivity kept = Jobs.start(Jobs.nextStarted(basic));
        ListView rows = (ListView) kept.findViewById(R.id.list_view);
        Jobs.waitFor(() -> rows.getAdapter().getCount() > 0);
        kept.findViewById(R.id.right_btn).performClick(); // no tap: the saved style is checked
        assertTrue(kept.isFinishing());
        // The selector's result carries the style as JSON under resultText.
        assertEquals("北欧", new JSONObject(shadowOf(kept).getResultIntent().getStringExtra("resultText")).getString("name"));
    }

    @Test
    public void theVideoKeepsTheStoredSmoothMode() throws Exception {
        adminLoggedIn();
        JSONObject project = project("万科城", false);
        // A camera record for the project is stored so the video entry has something to play.
        camera(project, "C7782");
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The play mode is stored before the video screen opens. Afterwards the same value must
        // remain, rather than the HD default that the read falls back to.
        com.calbelio.decorationmate.app.util.SharedPrefs.putString(app, "PLAY_MODE", "FLUNET");
        Jobs.start(menu(detail(get(project)), "在线视频"));
        assertEquals("FLUNET", com.calbelio.decorationmate.app.util.SharedPrefs.getString(app, "PLAY_MODE", "HD"));
    }

    @Test
    public void theDetailsMenuReachesEveryPartAndFollowsAnEdit() throws Exception {
        adminLoggedIn();
        JSONObject project = project("中海锦苑", false);
        camera(project, "C7781");
        ProjectDetailActivity detail = detail(get(project));
        // parts and labels are parallel arrays. Each label's menu cell must start the class at the
        // same index.
        Class<?>[] parts = {ProjectBasicInfoActivity.class, ProjectMemberActivity.class, ProjectAttachmentActivity.class,
                ProjectMessageListActivity.class, ProjectCheckActivity.class, ProjectImageAlbumActivity.class,
                ProjectSalesRecordsActivity.class, VideoRealPlayActivity.class};
        String[] labels = {"基本信息", "项目人员", "工程附件", "项目说说", "工程验收", "工程图片", "业务跟进", "在线视频"};
        for (int i = 0; i < parts.length; i++) {
            Intent part = menu(detail, labels[i]);
            assertEquals(parts[i].getName(), part.getComponent().getClassName());
            Jobs.start(part);
        }
        // Each part has been started. Settling and idling let their loads finish, so no toast
        // means none of them reported an error.
        Jobs.settle();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(null, ShadowToast.getTextOfLatestToast()); // each part loaded without an error
        ProjectBasicInfoActivity basic = Jobs.start(menu(detail, "基本信息"));
        // The owner field opens an input screen whose result goes back to basic info. The detail
        // header and the backend then take the new customer name.
        basic.findViewById(R.id.master_layout).performClick();
        Intent asked = Jobs.nextStarted(basic);
        InputActivity input = Jobs.start(asked);
        ((EditText) input.findViewById(R.id.edit_input)).setText("李业主");
        input.findViewById(R.id.right_btn).performClick();
        shadowOf(basic).receiveResult(asked, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        Jobs.waitFor(() -> text(detail.getWindow().getDecorView()).contains("中海锦苑(李业主)"));
        assertEquals("李业主", get(project).getString("customer_name"));
    }

    @Test
    public void aDraftsHouseTypeGenderStartDateAndDaysAreSaved() throws Exception {
        adminLoggedIn();
        JSONObject project = project("龙湖天街", false);
        ProjectBasicInfoActivity basic = Jobs.start(menu(detail(project), "基本信息"));
        basic.findViewById(R.id.shape_layout).performClick();
        Intent asked = Jobs.nextStarted(basic);
        // Only room and hall are filled in. The three fields left blank come back as 0, both in
        // the label and in the saved house_type object.
        HouseTypeEditActivity houseType = Jobs.start(asked);
        ((EditText) houseType.findViewById(R.id.txtRoom)).setText("3");
        ((EditText) houseType.findViewById(R.id.txtHall)).setText("2");
        houseType.findViewById(R.id.right_btn).performClick();
        shadowOf(basic).receiveResult(asked, shadowOf(houseType).getResultCode(), shadowOf(houseType).getResultIntent());
        Jobs.waitFor(() -> "3室2厅0厨0卫0阳台".equals(Jobs.text(basic, R.id.txtHouseShape)));

        Thread.sleep(1000); // the app refuses the same PUT again within a second
        basic.findViewById(R.id.gender_layout).performClick();
        asked = Jobs.nextStarted(basic);
        GenderSelectorActivity gender = Jobs.start(asked);
        gender.findViewById(R.id.layFemale).performClick();
        shadowOf(basic).receiveResult(asked, shadowOf(gender).getResultCode(), shadowOf(gender).getResultIntent());
        Jobs.waitFor(() -> "女".equals(Jobs.text(basic, R.id.txtSex)));

        // Spaces this save from the gender save, the same way as before it.
        Thread.sleep(1000);
        LocalDate start = LocalDate.now().plusDays(7);
        basic.findViewById(R.id.start_date_layout).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // DatePicker months run from 0 to 11, hence getMonthValue() - 1. The start a week ahead
        // must come back as ISO date text.
        picker.updateDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> start.toString().equals(Jobs.text(basic, R.id.txtStartDate)));

        Thread.sleep(1000);
        basic.findViewById(R.id.trem_layout).performClick();
        asked = Jobs.nextStarted(basic);
        // The duration is two screens deep: the term screen starts an input screen. The input's
        // result therefore goes to the term screen first, and the term's result goes to basic info
        // after.
        ProjectTermActivity term = Jobs.start(asked);
        term.findViewById(R.id.term_layout).performClick();
        Intent days = Jobs.nextStarted(term);
        InputActivity input = Jobs.start(days);
        ((EditText) input.findViewById(R.id.edit_input)).setText("120");
        input.findViewById(R.id.right_btn).performClick();
        shadowOf(term).receiveResult(days, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        shadowOf(basic).receiveResult(asked, shadowOf(term).getResultCode(), shadowOf(term).getResultIntent());
        Jobs.waitFor(() -> "120天".equals(Jobs.text(basic, R.id.txtDuration)));

        JSONObject saved = get(project);
        assertEquals("{\"room\":3,\"hall\":2,\"kitchen\":0,\"bathroom\":0,\"balcony\":0}",
                saved.getJSONObject("house_type").toString());
        // Tapping female saves gender 2.
        assertEquals(2, saved.getInt("gender"));
        assertEquals(start.toString(), saved.getString("start_date"));
        assertEquals(120, saved.getInt("duration"));
    }

    @Test
    public void aProjectIsStoppedResumedAndDelayedWithItsHistory() throws Exception {
        adminLoggedIn();
        // Uses an under-way project with a 90-day duration, which the stop, resume and extension
        // steps act on.
        JSONObject project = project("万科城", true);
        ProjectBasicInfoActivity basic = Jobs.start(menu(detail(project), "基本信息"));
        basic.findViewById(R.id.trem_layout).performClick();
        ProjectTermActivity term = Jobs.start(Jobs.nextStarted(basic));
        // The stop toggle flips on each pass. The first pass stops with one reason and the second
        // resumes with the other, each confirmed in a dialog before the screen closes.
        for (String reason : new String[] {"材料未到", "材料已到"}) {
            term.findViewById(R.id.lockout_layout).performClick();
            ProjectLockoutActivity lockout = Jobs.start(Jobs.nextStarted(term));
            ToggleButton stop = (ToggleButton) lockout.findViewById(R.id.toggleStop);
            stop.setChecked(!stop.isChecked());
            ((EditText) lockout.findViewById(R.id.txtReason)).setText(reason);
            lockout.findViewById(R.id.right_btn).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Jobs.waitFor(lockout::isFinishing);
        }
        assertEquals(4, get(project).getInt("status"));
        term.findViewById(R.id.extension_layout).performClick();
        // A 10-day extension on the 90 days gives the 100 checked below.
        ProjectExtensionActivity extension = Jobs.start(Jobs.nextStarted(term));
        ((EditText) extension.findViewById(R.id.txtExtendedCount)).setText("10");
        ((EditText) extension.findViewById(R.id.txtReason)).setText("业主加项");
        extension.findViewById(R.id.right_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(extension::isFinishing);
        assertEquals(100, get(project).getInt("duration"));
        term.findViewById(R.id.lay_action_history).performClick();
        StopDelayHistoryActivity history = Jobs.start(Jobs.nextStarted(term));
        ListView logs = (ListView) history.findViewById(R.id.list_view);
        // The history lists three actions, newest first: extension, resume, stop. Each assertion's
        // message is the row text.
        Jobs.waitFor(() -> logs.getAdapter() != null && logs.getAdapter().getCount() == 3);
        assertTrue(rowText(logs, 0), rowText(logs, 0).contains("业主加项"));
        assertTrue(rowText(logs, 1), rowText(logs, 1).contains("材料已到"));
        assertTrue(rowText(logs, 2), rowText(logs, 2).contains("材料未到"));
    }

    @Test
    public void aMemberIsChangedWithAReasonAndItsHistory() throws Exception {
        adminLoggedIn();
        JSONObject project = project("金地花园", false);
        String companyId = new JSONObject(callAs("GET", "api/v1/current_company", null)).getString("id");
        // The loop keeps the id of the last role whose name equals the literal. If no role
        // matches, managerRole stays null.
        String managerRole = null;
        org.json.JSONArray roles = new JSONObject(callAs("GET", "api/v1/companies/" + companyId + "/roles", null))
                .getJSONArray("roles");
        for (int i = 0; i < roles.length(); i++) {
            if ("项目经理".equals(roles.getJSONObject(i).getString("name"))) {
                managerRole = roles.getJSONObject(i).getString("id");
            }
        }
        // Two staff get that role, and the first is set as the project's manager through the
        // backend.
        String first = staff(companyId, "张工", managerRole);
        staff(companyId, "赵工", managerRole);
        callAs("PUT", "api/v1/projects/" + project.getString("id"),
                "{\"project\":{\"project_manager_id\":\"" + first + "\"}}");

        ProjectMemberActivity members = Jobs.start(menu(detail(get(project)), "项目人员"));
        ListView people = (ListView) members.findViewById(R.id.list_view);
        // Row 1 after the headers is the manager's row. Tapping it opens the member selector.
        Jobs.waitFor(() -> rowText(people, 1).contains("张工"));
        people.performItemClick(null, 1 + people.getHeaderViewsCount(), 0);
        MemberSelectorActivity selector = Jobs.start(Jobs.nextStarted(members));
        selector.findViewById(R.id.layChoiceMember).performClick();
        Intent asked = Jobs.nextStarted(selector);
        SelectMemberResultActivity pick = Jobs.start(asked);
        ListView departments = (ListView) pick.findViewById(R.id.depart_listView);
        // The pick screen shows one department. Opening it lists its staff, and the row with the
        // second name is tapped.
        Jobs.waitFor(() -> departments.getAdapter().getCount() == 1);
        departments.performItemClick(null, 0, 0);
        ListView staff = (ListView) pick.findViewById(R.id.member_listView);
        for (int i = 0; i < staff.getAdapter().getCount(); i++) {
            View row = staff.getAdapter().getView(i, null, staff);
            if (text(row).contains("赵工")) {
                row.performClick();
            }
        }
        pick.findViewById(R.id.right_btn).performClick();
        // Handing the pick back makes the selector ask for a reason. Confirming saves the change
        // and closes the selector, and the member row switches to the new person.
        shadowOf(selector).receiveResult(asked, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) reason.findViewById(R.id.txt_input)).setText("张工调往新项目");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(selector::isFinishing);
        Jobs.waitFor(() -> rowText(people, 1).contains("赵工"));

        people.performItemClick(null, 1 + people.getHeaderViewsCount(), 0);
        selector = Jobs.start(Jobs.nextStarted(members));
        selector.findViewById(R.id.layout_history).performClick();
        MemberHistoroyActivity history = Jobs.start(Jobs.nextStarted(selector));
        ListView logs = (ListView) history.findViewById(R.id.list_view);
        // The newest history entry carries the reason and both names.
        Jobs.waitFor(() -> rowText(logs, 0).contains("张工调往新项目"));
        assertTrue(rowText(logs, 0), rowText(logs, 0).contains("张工") && rowText(logs, 0).contains("赵工"));
    }

    @Test
    public void theProjectGroupChatIsMadeOnceAndOpenedAgain() throws Exception {
        adminLoggedIn();
        JSONObject project = project("融创府", false);
        String companyId = new JSONObject(callAs("GET", "api/v1/current_company", null)).getString("id");
        // The role at index 1 of the company's roles is given to the two new staff members.
        String role = new JSONObject(callAs("GET", "api/v1/companies/" + companyId + "/roles", null))
                .getJSONArray("roles").getJSONObject(1).getString("id");
        // The app user's own company-user id is made designer, so the admin is among the project's
        // members.
        String me = com.calbelio.decorationmate.app.commons.SessionCache.getInstance().getLoginResult().getCuser_id();
        callAs("PUT", "api/v1/projects/" + project.getString("id"), "{\"project\":{\"designer_id\":\"" + me
                + "\",\"foreman_id\":\"" + staff(companyId, "钱工", role) + "\",\"project_checker_id\":\""
                + staff(companyId, "孙工", role) + "\"}}");
        ProjectMemberActivity members = Jobs.start(menu(detail(get(project)), "项目人员"));
        TextView chat = (TextView) members.findViewById(R.id.right_btn);
        // The right button shows the group-chat label once the members have loaded.
        Jobs.waitFor(() -> "群聊".contentEquals(chat.getText()));
        String[] groups = new String[2];
        for (int i = 0; i < 2; i++) {
            Thread.sleep(700); // the toolbar drops a tap within 600 ms of the last one
            chat.performClick();
            // Each tap starts a chat intent, and its targetId is read. Both must equal the
            // project's stored group_id, so the second tap reuses the existing group.
            groups[i] = Jobs.nextStarted(members).getData().getQueryParameter("targetId");
        }
        assertEquals(get(project).getString("group_id"), groups[0]);
        assertEquals(groups[0], groups[1]);
    }

    @Test
    public void anAttachmentIsUploadedAndDeleted() throws Exception {
        adminLoggedIn();
        JSONObject project = project("保利中心", false);
        ProjectAttachmentActivity categories = Jobs.start(menu(detail(project), "工程附件"));
        // The budget count starts at 0 for a new project.
        assertEquals("0", ((TextView) categories.findViewById(R.id.txtBudgetCount)).getText().toString());
        categories.findViewById(R.id.budget_layout).performClick();
        AttachmentListActivity attachments = Jobs.start(Jobs.nextStarted(categories));
        attachments.findViewById(R.id.right_imgbtn).performClick();
        // The image picker is not run. Handing back one photo path under select_result starts the
        // upload screen.
        Intent picker = Jobs.nextStarted(attachments);
        java.util.ArrayList<String> picked = new java.util.ArrayList<>();
        picked.add(Jobs.photo());
        shadowOf(attachments).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", picked));
        UploadAttachmentActivity upload = Jobs.start(Jobs.nextStarted(attachments));
        ((android.widget.CheckBox) upload.findViewById(R.id.checkbox)).setChecked(true);
        upload.findViewById(R.id.right_btn).performClick();
        Jobs.waitFor(upload::isFinishing);
        ListView rows = (ListView) attachments.findViewById(R.id.listView);
        Jobs.waitFor(() -> rows.getAdapter().getCount() == 1);
        // Uploading adds one row and raises the category count to 1. Deleting with confirm empties
        // the list, the backend's type 1 list and the count.
        Jobs.waitFor(() -> "1".equals(((TextView) categories.findViewById(R.id.txtBudgetCount)).getText().toString()));
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> rows.getAdapter().getCount() == 0);
        assertEquals(0, new JSONObject(callAs("GET", "api/v1/projects/" + project.getString("id")
                + "/attachments?type=1", null)).getJSONArray("attachments").length());
        Jobs.waitFor(() -> "0".equals(((TextView) categories.findViewById(R.id.txtBudgetCount)).getText().toString()));
    }

    @Test
    public void anotherOwnerIsAddedFromTheOwnersPage() throws Exception {
        adminLoggedIn();
        JSONObject project = project("招商雍景", false);
        ProjectMemberActivity members = Jobs.start(menu(detail(project), "项目人员"));
        ListView people = (ListView) members.findViewById(R.id.list_view);
        // Row 0 after the headers is the owner. It opens the owner page, whose add entry starts a
        // form.
        Jobs.waitFor(() -> rowText(people, 0).contains("王业主"));
        people.performItemClick(null, people.getHeaderViewsCount(), 0);
        ProjectMasterActivity master = Jobs.start(Jobs.nextStarted(members));
        assertEquals("王业主", Jobs.text(master, R.id.txtMemberName));
        master.findViewById(R.id.layAddOtherMaster).performClick();
        AddOtherMasterActivity add = Jobs.start(Jobs.nextStarted(master));
        ((TextView) add.findViewById(R.id.txtName)).setText("李太太");
        ((TextView) add.findViewById(R.id.txtPhone)).setText("13712345678");
        add.findViewById(R.id.right_btn).performClick();
        // Saving closes both the form and the owner page. The members list shows the second owner
        // at row 1 with the mobile, which is saved as second_customer_mobile.
        Jobs.waitFor(() -> add.isFinishing() && master.isFinishing());
        Jobs.waitFor(() -> rowText(people, 1).contains("李太太") && rowText(people, 1).contains("13712345678"));
        assertEquals("13712345678", get(project).getString("second_customer_mobile"));
    }

    @Test
    public void anAuditIsRejectedWithAReasonOnly() throws Exception {
        adminLoggedIn();
        String id = project("华润城", false).getString("id");
        // A start date and a 60-day duration are set before submitting, which puts the project in
        // the audit list.
        callAs("PUT", "api/v1/projects/" + id, "{\"project\":{\"start_date\":\"" + LocalDate.now()
                + "\",\"duration\":\"60\"}}");
        callAs("PUT", "api/v1/projects/" + id + "/submit", null);
        ProjectApprovalTaskActivity audits = Robolectric.buildActivity(ProjectApprovalTaskActivity.class).setup().get();
        ListView pending = (ListView) fragment(audits, ProjectApprovalFragment.class, 0).getView().findViewById(R.id.listView);
        // Fragment 0 holds pending audits and fragment 1 finished ones.
        ListView done = (ListView) fragment(audits, ProjectApprovalFragment.class, 1).getView().findViewById(R.id.listView);
        Jobs.waitFor(() -> rowText(pending, 0).contains("华润城"));
        pending.performItemClick(null, 1, 0);
        ProjectApprovalInfoActivity info = Jobs.start(Jobs.nextStarted(audits));
        info.findViewById(R.id.layFail).performClick();
        // Confirming the reject dialog empty shows the reason-required toast and leaves status at
        // 2. With a reason, status becomes 7, the reason is stored and the project moves from
        // pending to done.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> "退回原因不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, get(new JSONObject().put("id", id)).getInt("status"));
        info.findViewById(R.id.layFail).performClick();
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) reason.findViewById(R.id.txt_input)).setText("预算表不全");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()) && info.isFinishing());
        Jobs.waitFor(() -> rowText(done, 0).contains("华润城") && rowText(pending, 0).isEmpty());
        JSONObject rejected = get(new JSONObject().put("id", id));
        assertEquals(7, rejected.getInt("status"));
        assertEquals("预算表不全", rejected.getString("reject_reason"));
    }

    @Test
    public void theOwnersMobileIsBound() throws Exception {
        adminLoggedIn();
        JSONObject project = project("碧桂园", false);
        ProjectBasicInfoActivity basic = Jobs.start(menu(detail(project), "基本信息"));
        basic.findViewById(R.id.binding_layout).performClick();
        ProjectBindingMobileActivity binding = Jobs.start(Jobs.nextStarted(basic));
        ((TextView) binding.findViewById(R.id.txtPhone)).setText("13912345678");
        binding.findViewById(R.id.binding_btn).performClick();
        // Binding asks for confirmation, then starts a validation screen. The success toast comes
        // with both screens finishing and the backend marking the project bound to the mobile.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivatingValidateActivity validate = Jobs.start(Jobs.nextStarted(binding));
        Jobs.waitFor(() -> "关联业主成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(validate.isFinishing() && binding.isFinishing());
        JSONObject bound = get(project);
        assertTrue(bound.getBoolean("is_bundled"));
        assertEquals("13912345678", bound.getString("customer_mobile"));
    }

    // ---- helpers ----

    /** A project of the admin's company made through the backend; under way: dated, submitted and passed. */
    private JSONObject project(String name, boolean underWay) throws Exception {
        // Every project gets the same customer fields. When underWay is set, the project is also
        // dated from today for 90 days, submitted and passed. The project is then refetched, so
        // the returned JSON is the stored state.
        String id = new JSONObject(callAs("POST", "api/v2/projects", "{\"project\":{\"name\":\"" + name
                + "\",\"src\":\"1\",\"customer_name\":\"王业主\",\"gender\":\"1\",\"customer_addr\":\"南京路1号\"}}"))
                .getString("id");
        if (underWay) {
            callAs("PUT", "api/v1/projects/" + id, "{\"project\":{\"start_date\":\"" + LocalDate.now()
                    + "\",\"duration\":\"90\"}}");
            callAs("PUT", "api/v1/projects/" + id + "/submit", null);
            callAs("PUT", "api/v1/projects/" + id + "/audit", "{\"project\":{\"status\":\"yes\"}}");
        }
        return get(new JSONObject().put("id", id));
    }

    private JSONObject get(JSONObject project) throws Exception {
        // Refetches by the id in the given object. A stale copy or a fresh object holding only an
        // id both yield the current stored values.
        return new JSONObject(callAs("GET", "api/v1/projects/" + project.getString("id"), null));
    }

    /** A camera of the project, in the backend's store, that the video screen plays. */
    private static void camera(JSONObject project, String serial) throws Exception {
        // The record goes straight into the backend's store rather than through a route, and links
        // to the project by id.
        Jobs.backend().store.insert("cameras", com.google.gson.JsonParser.parseString("{\"project_id\":\""
                + project.getString("id") + "\",\"serial\":\"" + serial + "\",\"deadline\":\"2099-12-31\"}").getAsJsonObject());
    }

    /** A person the admin adds to the company with a role; returns the company-user id. */
    private String staff(String companyId, String name, String roleId) throws Exception {
        // Takes a 136 mobile from the shared counter, registers it, then adds it to the company
        // with the name and role.
        String mobile = "136" + String.format("%08d", next++ * 7 % 100000000);
        Jobs.register(mobile, "secret1");
        return new JSONObject(callAs("POST", "api/v1/companies/" + companyId + "/users", "{\"user\":{\"name\":\""
                + name + "\",\"mobile_number\":\"" + mobile + "\",\"role_id\":\"" + roleId + "\"}}")).getString("id");
    }

    /** The project's detail as the company list opens it. */
    private static ProjectDetailActivity detail(JSONObject project) throws Exception {
        // The project JSON goes in as text along with the company-list category.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProjectDetailActivity.class)
                .putExtra("projectObject", project.toString()).putExtra("displayCategory", "公司项目");
        return Jobs.start(intent);
    }

    /** Taps the detail's menu cell with the label; returns the screen it starts. */
    private static Intent menu(ProjectDetailActivity detail, String label) throws Exception {
        // Cells are matched by contained text, so the first cell containing the label wins. The
        // click uses the cell index as both position and id.
        android.widget.GridView grid = (android.widget.GridView) detail.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (text(grid.getAdapter().getView(i, null, grid)).contains(label)) {
                grid.performItemClick(null, i, i);
                return Jobs.nextStarted(detail);
            }
        }
        // Fails with the text of every cell when no label matches.
        throw new AssertionError("no menu " + label + ": " + text(grid));
    }

    /** A fresh user who makes a company (its admin holds every permission), logged into the app. */
    private void adminLoggedIn() throws Exception {
        // Builds a 137 mobile the same way as the other generated mobiles. Example: next = 4000
        // gives 28000, formatted as 00028000.
        String mobile = "137" + String.format("%08d", next++ * 7 % 100000000);
        adminMobile = mobile;
        Jobs.register(mobile, "secret1");
        // The token for raw calls comes from the sessions route, and the company is then created
        // with it.
        token = new JSONObject(Jobs.call("POST", "api/v2/sessions", "{\"session\":{\"mobile_number\":\""
                + mobile + "\",\"password\":\"secret1\"}}")).getString("token");
        callAs("POST", "api/v1/companies", "{\"company\":{\"name\":\"装饰" + mobile + "\",\"shortname\":\"S"
                + mobile + "\",\"contact\":\"李经理\"}}");
        boolean[] done = new boolean[1];
        Thread.sleep(1000); // the app refuses the same POST again within a second
        // The app logs itself in through UserService. onSuccess sets the flag that waitFor polls,
        // and an error is rethrown as AssertionError.
        new UserService().login(mobile, "secret1", new UserService.ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object data) {
                done[0] = true;
            }

            @Override
            public void onError(Exception exception) {
                throw new AssertionError(exception);
            }
        });
        Jobs.waitFor(() -> done[0]);
    }

    private String callAs(String method, String path, String json) throws Exception {
        // The path is appended to the backend's base URL. The token header is always sent, so
        // token must already be set.
        HttpURLConnection c = (HttpURLConnection) new URL(Jobs.backend().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Token token=" + token);
        // A UTF-8 JSON body is written only when json is non-null.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // Codes of 300 and above read the error stream and fail with the code and body. Other
        // codes return the body.
        String text = new String(org.apache.commons.io.IOUtils.toByteArray(
                status < 300 ? c.getInputStream() : c.getErrorStream()), StandardCharsets.UTF_8);
        if (status >= 300) {
            throw new AssertionError(status + " " + text);
        }
        return text;
    }

    private static ProjectListFragment projectTab(MainActivity main) throws Exception {
        // Child 1 of the tab bar opens the project tab. The fragment and its view appear only
        // after the click, so they are polled for.
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.layTabs);
        tabs.getChildAt(1).performClick();
        ProjectListFragment[] found = new ProjectListFragment[1];
        // The one-element array lets the lambda hand back what it found.
        Jobs.waitFor(() -> (found[0] = (ProjectListFragment) fragment(main, ProjectListFragment.class, 0)) != null
                && found[0].getView() != null);
        return found[0];
    }

    private static Fragment fragment(FragmentActivity activity, Class<?> type, int index) {
        int i = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // i advances only for fragments of the wanted type, because && skips i++ otherwise. So
            // index counts matching fragments in manager order, and null is returned when there
            // are fewer.
            if (type.isInstance(f) && i++ == index) {
                return f;
            }
        }
        return null;
    }

    /** An item of the popup on show. */
    private static View popupItem(int id) {
        // Looks up the id inside the content of the latest popup window the app has shown.
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(id);
    }

    /** Picks an item of the single-choice dialog on show. */
    private static void choose(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the item at which in the latest dialog's list, as a tap would.
        dialog.getListView().performItemClick(null, which, which);
    }

    /** The texts of the list's project row at the index (after the header), joined. */
    private static String rowText(ListView list, int index) {
        ListAdapter adapter = list.getAdapter();
        // index counts from the first row after the headers. Positions at or past the footers give
        // empty text. Example: 1 header and 6 items including 1 footer; index 4 is position 5,
        // which equals 6 - 1, so the result is empty.
        int position = index + list.getHeaderViewsCount();
        if (adapter == null || position >= adapter.getCount() - list.getFooterViewsCount()) {
            return "";
        }
        return text(adapter.getView(position, null, list));
    }

    static String text(View view) {
        StringBuilder s = new StringBuilder();
        // A visible TextView adds its text and a bar. Visibility is checked on the view itself
        // only, so a visible text under a hidden parent still counts.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            s.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            // Children are appended depth-first, in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                s.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return s.toString();
    }
}
