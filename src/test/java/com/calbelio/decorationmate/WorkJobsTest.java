/*
 * Robolectric end-to-end tests drive the app's work screens against a backend reached through
 * Jobs. Each test creates users and companies with Jobs calls, logs one in, opens screens, taps
 * views and feeds activity results in by hand, then checks toasts, list rows and started intents.
 * A screen opened from another is taken from the next started intent and started through Jobs,
 * because Robolectric does not launch it. Network answers are awaited with idle(), which
 * alternates Jobs.settle() with draining the main looper. Every test starts the backend in
 * startBackend and settles it in settle.
 */
package com.calbelio.decorationmate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.ActivitiesListActivity;
import com.calbelio.decorationmate.app.android.activity.ActivityInfoActivity;
import com.calbelio.decorationmate.app.android.activity.AddCustomServiceDetailActivity;
import com.calbelio.decorationmate.app.android.activity.AddNoticeActivity;
import com.calbelio.decorationmate.app.android.activity.AddSmsTemplateActivity;
import com.calbelio.decorationmate.app.android.activity.ApprovalHomeActivity;
import com.calbelio.decorationmate.app.android.activity.ApprovalTaskInfoActivity;
import com.calbelio.decorationmate.app.android.activity.ApprovalTaskListActivity;
import com.calbelio.decorationmate.app.android.activity.BannerInfoActivity;
import com.calbelio.decorationmate.app.android.activity.BusinessAssignDepartActivity;
import com.calbelio.decorationmate.app.android.activity.BusinessAssignUserActivity;
import com.calbelio.decorationmate.app.android.activity.BusinessHelperActivity;
import com.calbelio.decorationmate.app.android.activity.BusinessInfoActivity;
import com.calbelio.decorationmate.app.android.activity.BusinessListActivity;
import com.calbelio.decorationmate.app.android.activity.ChoiceSmsTemplateActivity;
import com.calbelio.decorationmate.app.android.activity.CustomServiceDetailActivity;
import com.calbelio.decorationmate.app.android.activity.CustomServiceHomeActivity;
import com.calbelio.decorationmate.app.android.activity.HeroListActivity;
import com.calbelio.decorationmate.app.android.activity.InputActivity;
import com.calbelio.decorationmate.app.android.activity.MainActivity;
import com.calbelio.decorationmate.app.android.activity.ModuleBriefInfoActivity;
import com.calbelio.decorationmate.app.android.activity.NoticeInfoActivity;
import com.calbelio.decorationmate.app.android.activity.NoticeListActivity;
import com.calbelio.decorationmate.app.android.activity.SmsHistoryListActivity;
import com.calbelio.decorationmate.app.android.activity.SmsTemplateListActivity;
import com.calbelio.decorationmate.app.android.activity.SubmitApprovalActivity;
import com.calbelio.decorationmate.app.android.fragments.WorkFragment;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.restful.model.Employee;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric so activities, toasts, dialogs, popups and the main looper are simulated
 * in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkJobsTest {

    @Before
    public void startBackend() throws Exception {
        // The property is set before Jobs.backend() so it already holds "0" when that call runs,
        // and every test sets it again.
        System.setProperty("backend.sms_review_seconds", "0");
        Jobs.backend();
    }

    @After
    public void settle() throws Exception {
        // Settles after each test so the next test does not start with this one's requests still
        // pending.
        Jobs.settle();
    }

    /** Waits until the app's queued requests, and those their answers start, have answered on the main looper. */
    private static void idle() throws Exception {
        // Two rounds are needed because the first round answers the queued requests and runs their
        // callbacks, which may queue follow-up requests, and the second round answers those. A
        // chain three requests deep would need a third round.
        for (int i = 0; i < 2; i++) {
            Jobs.settle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static <T extends Activity> T open(Class<T> type) throws Exception {
        // setup() takes the screen through create, start and resume, so its first loads are
        // queued; idle() then lets them answer before the caller reads any views.
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    /** The text of a view in the list's row (after the pull-to-refresh header). */
    private static String rowText(ListView list, int row, int id) {
        // Adapter positions count the header views first, so with one header, row 0 is position 1.
        // A null convert view makes the adapter build a fresh row from its current data.
        View view = list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void clickRow(ListView list, int row) {
        // Uses the same header offset as rowText so both address the same row. It passes no view
        // and id 0, so only the position reaches the listener.
        list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
    }

    /** The applicant submits an apply from the approvals screen, picking the approver. */
    private static void submitApply(String applicant, String approverId, String approverName)
            throws Exception {
        Jobs.logInAndStart(applicant);
        // The home screen's layApply tap starts the apply form, and Jobs.start turns that started
        // intent into a running activity.
        ApprovalHomeActivity home = open(ApprovalHomeActivity.class);
        home.findViewById(R.id.layApply).performClick();
        SubmitApprovalActivity submit = Jobs.start(Jobs.nextStarted(home));
        android.widget.LinearLayout types = (android.widget.LinearLayout) submit.findViewById(R.id.layTypes);
        // Picks the first apply type before the fields are filled.
        types.getChildAt(0).performClick();
        ((TextView) submit.findViewById(R.id.txtTitle)).setText("年假");
        ((TextView) submit.findViewById(R.id.txtContent)).setText("请三天年假");
        Intent picked = new Intent().putExtra("selectedUser", employee(approverId, approverName));
        android.widget.LinearLayout users = (android.widget.LinearLayout) submit.findViewById(R.id.layUsers);
        // Taps the head image of the last child in layUsers, which starts the picker intent
        // answered on the next line.
        users.getChildAt(users.getChildCount() - 1).findViewById(R.id.imgHead).performClick();
        // Delivers the chosen approver as if the picker had returned it, with result code 4 and an
        // Employee under "selectedUser" holding only an id and a name.
        shadowOf(submit).receiveResult(Jobs.nextStarted(submit), 4, picked);
        submit.findViewById(R.id.btnSubmit).performClick();
        // Submitting is answered asynchronously, so the helper waits for the form to finish before
        // it reads the toast.
        Jobs.waitFor(submit::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    /** The approver opens the first pending apply from the work tab's approvals. */
    private static ApprovalTaskInfoActivity openPending(String approver) throws Exception {
        Jobs.logInAndStart(approver);
        ApprovalHomeActivity home = open(ApprovalHomeActivity.class);
        home.findViewById(R.id.layMyApproval).performClick();
        ApprovalTaskListActivity tasks = Jobs.start(Jobs.nextStarted(home));
        idle();
        // Exactly one pending apply is expected, so submitApply must have run once for this
        // approver and no more.
        assertEquals("待审批(1)", ((TextView) tasks.findViewById(R.id.btnUnApproval)).getText().toString());
        // The first fragment of the task list holds the pending applies, and its first row is the
        // apply just submitted.
        clickRow(fragmentList(tasks, 0), 0);
        ApprovalTaskInfoActivity info = Jobs.start(Jobs.nextStarted(tasks));
        // idle lets the detail screen load the apply before the caller reads its fields.
        idle();
        return info;
    }

    @Test
    public void anApplyPassedByItsApproverShowsAgreedToTheApplicant() throws Exception {
        String a = "13911000001", b = "13911000002";
        String company = Jobs.company(a);
        // Jobs.member adds b to a's company under the given name, and its result is used as the id
        // by which the applicant picks b.
        String approverId = Jobs.member(a, company, b, "李审批");
        submitApply(a, approverId, "李审批");

        ApprovalTaskInfoActivity info = openPending(b);
        assertEquals("年假", ((TextView) info.findViewById(R.id.txtTitle)).getText().toString());
        info.findViewById(R.id.layPass).performClick();
        // Passing finishes the detail screen once the backend answers.
        Jobs.waitFor(info::isFinishing);

        // Logs back in as the applicant, who has only this one apply, so it is row 0 of the home
        // list.
        Jobs.logInAndStart(a);
        ApprovalHomeActivity home = open(ApprovalHomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.listView);
        assertEquals("审批同意", rowText(list, 0, R.id.txtStatus));
    }

    @Test
    public void theApprovalButtonsWorkBeforeTheFirstLoadAnswers() throws Exception {
        String a = "13911000091";
        Jobs.company(a);
        Jobs.logInAndStart(a);
        // Only create() runs and idle() is never called, so the list load is still unanswered when
        // the buttons are tapped.
        ApprovalHomeActivity home = Robolectric.buildActivity(ApprovalHomeActivity.class).create().get(); // its list has not answered yet
        home.findViewById(R.id.layApply).performClick();
        // Checked through the shadow directly, because nothing is expected to start here.
        assertNull(shadowOf(home).getNextStartedActivity());
        home.findViewById(R.id.layMyApproval).performClick();
        // layMyApproval starts the task list even while the first load is unanswered.
        assertEquals(ApprovalTaskListActivity.class.getName(), Jobs.nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void aRejectWithoutReasonIsRefused() throws Exception {
        String a = "13911000011", b = "13911000012";
        String company = Jobs.company(a);
        String approverId = Jobs.member(a, company, b, "王审批");
        submitApply(a, approverId, "王审批");

        ApprovalTaskInfoActivity info = openPending(b);
        // layFail opens a dialog for the reason, and its positive button is tapped with the reason
        // left empty.
        info.findViewById(R.id.layFail).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("拒绝原因不能为空", ShadowToast.getTextOfLatestToast());
        // The refused reject leaves the screen open and the action buttons still shown.
        assertFalse(info.isFinishing());
        assertEquals(View.VISIBLE, info.findViewById(R.id.layButtons).getVisibility());
    }

    private static Employee employee(String id, String name) {
        // Builds the Employee that these tests hand back from pickers, with only an id and a name
        // set.
        Employee e = new Employee();
        e.setId(id);
        e.setName(name);
        return e;
    }

    @Test
    public void aNoticeSentToAMemberShowsUnreadThenRead() throws Exception {
        String a = "13911000021", b = "13911000022";
        String company = Jobs.company(a);
        String readerId = Jobs.member(a, company, b, "张读者");
        Jobs.logInAndStart(a);
        NoticeListActivity list = open(NoticeListActivity.class);
        // right_btn on the notice list starts the add screen.
        list.findViewById(R.id.right_btn).performClick();
        AddNoticeActivity add = Jobs.start(Jobs.nextStarted(list));
        ((TextView) add.findViewById(R.id.txtTitle)).setText("放假通知");
        ((TextView) add.findViewById(R.id.txtContent)).setText("国庆放假七天");
        // layReceive starts the receiver picker, whose result is delivered by hand below with
        // request code 3.
        add.findViewById(R.id.layReceive).performClick();
        java.util.HashMap<String, Object> picked = new java.util.HashMap<>();
        // The picker's result is a map under "selectedUser" holding a "users" list and an "orgs"
        // list. Here orgs is left empty, so only readerId is picked.
        picked.put("users", new java.util.ArrayList<>(java.util.Collections.singletonList(employee(readerId, "张读者"))));
        picked.put("orgs", new java.util.ArrayList<>());
        shadowOf(add).receiveResult(Jobs.nextStarted(add), 3, new Intent().putExtra("selectedUser", picked));
        add.findViewById(R.id.btnSaveAndSend).performClick();
        Jobs.waitFor(add::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

        // As the reader b, the default list shows the new notice in row 0 before it is opened.
        Jobs.logInAndStart(b);
        list = open(NoticeListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        assertEquals("放假通知", rowText(rows, 0, R.id.txtTitle));
        clickRow(rows, 0);
        NoticeInfoActivity info = Jobs.start(Jobs.nextStarted(list));
        idle();
        assertEquals("国庆放假七天", ((TextView) info.findViewById(R.id.txtContent)).getText().toString());
        // A second idle lets the work queued by opening the notice answer. Afterwards the list b
        // first opened holds no data rows, counting without headers and footers.
        idle();
        assertEquals(0, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        // btnRead switches the list to read notices, where the same notice now sits in row 0.
        list.findViewById(R.id.btnRead).performClick();
        idle();
        assertEquals("放假通知", rowText(rows, 0, R.id.txtTitle));
    }

    private static ListView fragmentList(android.support.v4.app.FragmentActivity activity, int page) {
        // Treats the order of getFragments() as page order, so page 0 is the first fragment.
        // getView() is null until that fragment has built its view.
        return (ListView) activity.getSupportFragmentManager().getFragments().get(page).getView().findViewById(R.id.listView);
    }

    @Test
    public void aLeadAssignedToAMemberMovesToTheAssignedList() throws Exception {
        String a = "13911000031", b = "13911000032";
        String company = Jobs.company(a);
        Jobs.member(a, company, b, "赵销售");
        // Creates the lead directly through the backend with only a company id, a contact name and
        // a mobile number.
        Jobs.call("POST", "api/v1/dispatches", "{\"company_id\":\"" + company
                + "\",\"contact_name\":\"钱客户\",\"mobile_number\":\"13811112222\"}");
        Jobs.logInAndStart(a);
        BusinessListActivity leads = open(BusinessListActivity.class);
        // Page 0 of the lead list holds the new, unassigned lead as its first row.
        assertEquals("钱客户", rowText(fragmentList(leads, 0), 0, R.id.txtName));
        clickRow(fragmentList(leads, 0), 0);
        BusinessInfoActivity info = Jobs.start(Jobs.nextStarted(leads));
        info.findViewById(R.id.layAssign).performClick();
        BusinessAssignDepartActivity departs = Jobs.start(Jobs.nextStarted(info));
        // idle lets the departments load. The tap that follows uses position 0 with no header
        // offset.
        idle();
        ((ListView) departs.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        BusinessAssignUserActivity users = Jobs.start(Jobs.nextStarted(departs));
        ListView people = (ListView) users.findViewById(R.id.list_view);
        int row = 0;
        // Scans the user rows for the member's name. The loop ends only when the name is found, so
        // the member must be listed under the first department.
        while (!"赵销售".equals(rowText(people, row, R.id.txtUserName))) {
            row++;
        }
        people.performItemClick(null, row, 0);
        users.findViewById(R.id.right_btn).performClick();
        // The assign answer must finish all three screens before the lead list is checked.
        Jobs.waitFor(() -> users.isFinishing() && info.isFinishing() && departs.isFinishing());
        idle();

        // The unassigned tab's adapter still holds two views besides its data rows, so a count of
        // 2 means no lead is left there.
        assertEquals(0, fragmentList(leads, 0).getAdapter().getCount() - 2);
        // Page 1 lists the assigned leads, and opening its first row shows the member the lead
        // went to.
        clickRow(fragmentList(leads, 1), 0);
        BusinessInfoActivity assigned = Jobs.start(Jobs.nextStarted(leads));
        assertEquals("赵销售", ((TextView) assigned.findViewById(R.id.txtAssignedUser)).getText().toString());
    }

    /** Taps an item of the business helper's menu (已发送历史 / 模板设置) and starts the screen it opens. */
    private static <T extends Activity> T helperMenu(BusinessHelperActivity helper, int item) throws Exception {
        // right_btn opens a popup menu, and the item is looked up in the latest popup window's
        // content view.
        helper.findViewById(R.id.right_btn).performClick();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        T screen = Jobs.start(Jobs.nextStarted(helper));
        // idle lets the opened screen's list load before it is returned.
        idle();
        return screen;
    }

    @Test
    public void anSmsSentWithANewTemplateShowsInTheHistory() throws Exception {
        String a = "13911000041";
        Jobs.company(a);
        Jobs.logInAndStart(a);
        BusinessHelperActivity helper = open(BusinessHelperActivity.class);
        // The template is created through the helper's template settings before any SMS is sent.
        SmsTemplateListActivity templates = helperMenu(helper, R.id.layTemplateSettings);
        templates.findViewById(R.id.right_btn).performClick();
        AddSmsTemplateActivity add = Jobs.start(Jobs.nextStarted(templates));
        ((TextView) add.findViewById(R.id.txtTemplateName)).setText("开业优惠");
        ((TextView) add.findViewById(R.id.txtTemplateContent)).setText("本周装修套餐八折");
        add.findViewById(R.id.btnSubmit).performClick();
        Jobs.waitFor(add::isFinishing);

        helper.findViewById(R.id.layChoiceTemplate).performClick();
        // The intent is kept because the result must be delivered against the same intent that
        // started the chooser.
        Intent choose = Jobs.nextStarted(helper);
        ChoiceSmsTemplateActivity choice = Jobs.start(choose);
        // After the load, row 0 of the chooser is the only template this company has.
        idle();
        ((ListView) choice.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // Robolectric does not pass a result from one built activity to another, so the chooser's
        // result intent is handed to the helper by hand.
        shadowOf(helper).receiveResult(choose, Activity.RESULT_OK, shadowOf(choice).getResultIntent());
        assertEquals("开业优惠", ((TextView) helper.findViewById(R.id.txtTemplateName)).getText().toString());
        ((TextView) helper.findViewById(R.id.txtPhone)).setText("13822223333");
        // The phone typed just before sending is what the history row must show.
        helper.findViewById(R.id.btnSend).performClick();
        idle();
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

        // The history is opened from the same helper, so its first row is the SMS just sent.
        SmsHistoryListActivity history = helperMenu(helper, R.id.laySentHistory);
        ListView sent = (ListView) history.findViewById(R.id.listView);
        assertEquals("13822223333", rowText(sent, 0, R.id.txtPhone));
        assertEquals("本周装修套餐八折", rowText(sent, 0, R.id.txtContent));
    }

    /** Starts the main screen (as the launcher does after a login) and shows its 工作台 tab. */
    private static WorkFragment workTab() throws Exception {
        // open() idles after setup so the main screen's first loads have answered before the tab
        // is switched.
        MainActivity main = open(MainActivity.class);
        android.widget.LinearLayout tabs = (android.widget.LinearLayout) main.findViewById(R.id.layTabs);
        // The third child of layTabs is the tab that holds WorkFragment, and idle lets that tab's
        // loads answer.
        tabs.getChildAt(2).performClick();
        idle();
        // The fragment is found by type, so the order of fragments in the manager does not matter.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WorkFragment) {
                return (WorkFragment) f;
            }
        }
        throw new AssertionError("no work tab");
    }

    /** Taps the grid cell with the title and returns the intent it starts. */
    private static Intent tapCell(WorkFragment work, int grid, String title) throws Exception {
        android.widget.GridView cells = (android.widget.GridView) work.getView().findViewById(grid);
        // A cell is matched when its adapter item equals the title string. The first match is
        // tapped with its index as both position and id.
        for (int i = 0; i < cells.getAdapter().getCount(); i++) {
            if (title.equals(cells.getAdapter().getItem(i))) {
                cells.performItemClick(null, i, i);
                return Jobs.nextStarted(work.getActivity());
            }
        }
        throw new AssertionError("no cell " + title);
    }

    @Test
    public void theWorkTabOpensItsBannerAndToolsOrTheirBriefs() throws Exception {
        String a = "13911000051", c = "13911000052";
        Jobs.company(a);
        // Posts a banner, with a's token, whose url and image both point at the test backend.
        Jobs.call("POST", "api/v1/banners", "{\"banner\":{\"name\":\"新品发布\",\"url\":\"" + Jobs.backend().baseUrl()
                + "pages/1\",\"image\":\"" + Jobs.backend().baseUrl() + "files/banner.png\"}}", Jobs.token(a));
        Jobs.logInAndStart(a);
        WorkFragment work = workTab();
        // banners are the platform's, shared by every company: the tap opens the one showing
        com.youth.banner.Banner carousel = (com.youth.banner.Banner) work.getView().findViewById(R.id.banner);
        // The carousel's current position runs one ahead of the index into the banners array, so
        // position 1 reads banners[0]. The name of the banner showing is read from the backend for
        // comparison.
        String showing = new org.json.JSONObject(Jobs.call("GET", "api/v1/banners", null, Jobs.token(a)))
                .getJSONArray("banners").getJSONObject(carousel.getCurrentPosition() - 1).getString("name");
        // Tapping the carousel's first child starts the banner screen with the showing banner's
        // name as the "title" extra.
        carousel.getChildAt(0).performClick();
        Intent banner = Jobs.nextStarted(work.getActivity());
        assertEquals(BannerInfoActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals(showing, banner.getStringExtra("title"));
        assertEquals(NoticeListActivity.class.getName(),
                tapCell(work, R.id.oaGridView, "公告").getComponent().getClassName());
        assertEquals(BusinessListActivity.class.getName(),
                tapCell(work, R.id.saleGridView, "预约客户").getComponent().getClassName());

        // No company is made for the second user c in this test, and for c the 短信营销 cell starts
        // the module brief screen.
        Jobs.logInAndStart(c);
        Intent brief = tapCell(workTab(), R.id.saleGridView, "短信营销");
        assertEquals(ModuleBriefInfoActivity.class.getName(), brief.getComponent().getClassName());
        ModuleBriefInfoActivity briefInfo = Jobs.start(brief);
        // The brief screen shows the module name it was started with.
        assertEquals("短信营销", ((TextView) briefInfo.findViewById(R.id.txtModuleName)).getText().toString());
    }

    @Test
    public void aPublishedPageOpensWithTheSharersLinkAndIsShared() throws Exception {
        String a = "13911000061";
        String company = Jobs.company(a);
        // Creates a page of type "2" in a's company, using a's token.
        Jobs.call("POST", "api/v1/companies/" + company + "/pages", "{\"page\":{\"title\":\"夏季促销\",\"desc\":\"全屋定制\","
                + "\"content\":\"限时优惠\",\"page_type\":\"2\"}}", Jobs.token(a));
        // logInAndStart returns the login, whose user id must appear in the page link.
        String userId = Jobs.logInAndStart(a).getUser_id();
        ActivitiesListActivity pages = open(ActivitiesListActivity.class);
        ListView list = (ListView) pages.findViewById(R.id.listView);
        assertEquals("夏季促销", rowText(list, 0, R.id.activityTitle));
        clickRow(list, 0);
        // Built from the started intent and kept as a controller so the test can pause, stop,
        // restart and resume the page around the share.
        org.robolectric.android.controller.ActivityController<ActivityInfoActivity> shown =
                Robolectric.buildActivity(ActivityInfoActivity.class, Jobs.nextStarted(pages)).setup();
        ActivityInfoActivity page = shown.get();
        String url = shadowOf(((com.calbelio.decorationmate.app.android.controls.ProgressWebView)
                page.findViewById(R.id.progress_webview)).getWebView()).getLastLoadedUrl();
        // The link must lie under the backend's pages path, carry the sharer's user id and end
        // with the company as "a". The url itself is the failure message.
        assertTrue(url, url.startsWith(Jobs.backend().baseUrl() + "pages/") && url.contains("user_id=" + userId)
                && url.endsWith("&a=" + company));
        // right_btn starts the share.
        page.findViewById(R.id.right_btn).performClick();
        shown.pause().stop(); // WeChat, the share sheet's default, comes to the front
        assertEquals(url, cn.sharesdk.onekeyshare.OnekeyShare.getLastShare().get("url"));
        assertEquals("夏季促销", cn.sharesdk.onekeyshare.OnekeyShare.getLastShare().get("title"));
        Jobs.start(Jobs.nextStarted(page)); // WeChat hands the share back to the app's WXEntryActivity
        shown.restart().resume();
        // After the page comes back, advancing the clock by 200 ms runs the delayed work that
        // shows the share toast.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // Requests the path after the base url without a token.
        Jobs.call("GET", url.substring(Jobs.backend().baseUrl().length()), null); // a visitor opens the shared link
        HeroListActivity heroes = open(HeroListActivity.class);
        ListView ranking = (ListView) heroes.findViewById(R.id.listView);
        // The ranking names the admin by the last four digits of the number:
        // "13911000061".substring(7) is "0061".
        assertEquals("管理员" + a.substring(7), rowText(ranking, 0, R.id.txtUserName));
        // The counts are one view from the visitor's request and one share from this page.
        assertEquals("1", rowText(ranking, 0, R.id.txtCount));
        assertEquals("1", rowText(ranking, 0, R.id.txtShareCount));
    }

    @Test
    public void customServiceAsksForTheRepairsContactThroughTheInputScreen() throws Exception {
        // No login or company is made, and the screen is opened as is.
        CustomServiceHomeActivity home = open(CustomServiceHomeActivity.class);
        home.findViewById(R.id.wx_btn).performClick();
        CustomServiceDetailActivity detail = Jobs.start(Jobs.nextStarted(home));
        ListView rows = (ListView) detail.findViewById(R.id.detail_list_view);
        // The detail list shows 10 data rows, counting without headers and footers.
        assertEquals(10, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        detail.findViewById(R.id.head_btn).performClick();
        AddCustomServiceDetailActivity add = Jobs.start(Jobs.nextStarted(detail));
        // phone_layout starts the input screen with the field's title as an extra.
        add.findViewById(R.id.phone_layout).performClick();
        Intent input = Jobs.nextStarted(add);
        assertEquals(InputActivity.class.getName(), input.getComponent().getClassName());
        assertEquals("联系电话", input.getStringExtra("title"));
        // Starting the input screen checks that it opens with that intent.
        Jobs.start(input);
    }

    @Test
    public void aPickedRepairPhotoShowsInTheGridAndOpensTheGallery() throws Exception {
        // Built without open(), because nothing here waits on the backend.
        AddCustomServiceDetailActivity add = Robolectric.buildActivity(AddCustomServiceDetailActivity.class).setup().get();
        GridView grid = (GridView) add.findViewById(R.id.grid_view);
        // With no photos picked, position 0 is the add cell, and tapping it starts the picker.
        View cell = grid.getAdapter().getView(0, null, grid); // the add cell
        cell.performClick();
        Intent picker = Jobs.nextStarted(add);
        // Jobs.photo() gives the image path that is returned as the picked photo.
        String image = Jobs.photo();
        java.util.ArrayList<String> picked = new java.util.ArrayList<>();
        picked.add(image);
        // The picker's answer is a string list under "select_result" holding the one image.
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        // Asking for position 0 again, with the old cell as convert view, binds the picked photo
        // into that cell.
        View photo = grid.getAdapter().getView(0, cell, grid); // the add cell is reused for the photo
        photo.performClick();
        Intent gallery = Jobs.nextStarted(add);
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery opens at the tapped photo, which is passed as "currentSrc".
        assertEquals(image, gallery.getStringExtra("currentSrc"));
    }

    @Test
    public void thePromotionDetailListsThePagesAndTheirSharersWithMedals() throws Exception {
        String a = "13911000071";
        String company = Jobs.company(a);
        // Creates a page and keeps its id from the response for the share and the visit.
        String pageId = new org.json.JSONObject(Jobs.call("POST", "api/v1/companies/" + company + "/pages",
                "{\"page\":{\"title\":\"秋季特惠\",\"desc\":\"厨卫翻新\",\"page_type\":\"2\"}}", Jobs.token(a))).getString("id");
        // Records one share of the page, of type 2, as a.
        Jobs.call("POST", "api/v1/shares?type=2&share_to=qq&custom_page_id=" + pageId, null, Jobs.token(a));
        String userId = Jobs.logInAndStart(a).getUser_id();
        // Opens the page with a's user id, as a visitor would, counting one view for a.
        Jobs.call("GET", "pages/" + pageId + "?user_id=" + userId, null); // a visitor opens the shared link

        HeroListActivity heroes = open(HeroListActivity.class);
        heroes.findViewById(R.id.btnSaleData).performClick(); // 英雄榜's 销售数据
        com.calbelio.decorationmate.app.android.activity.SaleDataActivity sales = Jobs.start(Jobs.nextStarted(heroes));
        idle();
        // The tab is a platform fragment found through getFragmentManager(). The detail list lives
        // in a support fragment, found below through the support manager.
        android.app.Fragment tab = sales.getFragmentManager().getFragments().get(0);
        assertTrue(tab instanceof com.calbelio.decorationmate.app.android.fragments.ActivityDataTabFragment && tab.isVisible());
        tab.getView().findViewById(R.id.btnDetail).performClick();
        // btnDetail moves the tab's pager to page 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) tab.getView().findViewById(R.id.viewPager)).getCurrentItem());
        ListView pages = null;
        // Scans the support fragments for the detail fragment. The last match wins, and pages
        // stays null if there is none.
        for (android.support.v4.app.Fragment f : sales.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.calbelio.decorationmate.app.android.fragments.ActivityDataDetailFragment) {
                pages = (ListView) f.getView().findViewById(R.id.listView);
            }
        }
        assertEquals("秋季特惠", rowText(pages, 0, R.id.activityTitle));
        // The counts are one view from the visit and one share from the recorded share.
        assertEquals("浏览 1", rowText(pages, 0, R.id.txtViewCount));
        assertEquals("分享 1", rowText(pages, 0, R.id.txtShareCount));

        clickRow(pages, 0);
        // The started screen is held as a plain Activity because only its listView is read.
        Activity people = Jobs.start(Jobs.nextStarted(sales));
        idle();
        ListView users = (ListView) people.findViewById(R.id.listView);
        assertEquals("管理员" + a.substring(7), rowText(users, 1, R.id.txtUserName)); // row 0: myself
        assertEquals("1", rowText(users, 1, R.id.txtNo));
        assertEquals("1", rowText(users, 1, R.id.txtCount));
        assertEquals("1", rowText(users, 1, R.id.txtShareCount));
        // The medal shows on the ranked row. getView, with the header offset applied, builds the
        // row from current data.
        assertEquals(View.VISIBLE, users.getAdapter().getView(1 + users.getHeaderViewsCount(), null, users)
                .findViewById(R.id.imgMedal).getVisibility());
    }
}
