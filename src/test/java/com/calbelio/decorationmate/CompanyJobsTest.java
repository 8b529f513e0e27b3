/*
 * Drives the app's company flows end to end under Robolectric against a backend started before
 * each test: creating, certifying, deleting, joining, approving, refusing, quitting, editing,
 * inviting and sharing. Each test first builds its users and companies straight through the
 * backend with the api, logIn and signIn helpers, then clicks through real activities. Every
 * intent the app starts is taken from Jobs.nextStarted and either run with Jobs.start or answered
 * with receiveResult, as a picker would. Assertions check both the screen and the backend's JSON,
 * so the two must agree. Each test registers its own mobile numbers.
 */
package com.calbelio.decorationmate;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.ClearCompanyActivity;
import com.calbelio.decorationmate.app.android.activity.CompanyInfoActivity;
import com.calbelio.decorationmate.app.android.activity.HeroListActivity;
import com.calbelio.decorationmate.app.android.activity.InvitedUserActivity;
import com.calbelio.decorationmate.app.android.activity.LoginActivity;
import com.calbelio.decorationmate.app.android.activity.MainActivity;
import com.calbelio.decorationmate.app.android.activity.PersonApplyActivity;
import com.calbelio.decorationmate.app.android.activity.SelectAddressWithPoiActivity;
import com.calbelio.decorationmate.app.android.controls.ProgressWebView;
import com.calbelio.decorationmate.app.android.fragments.CompanyDataFragment;
import com.calbelio.decorationmate.app.android.fragments.CompanyHeroFragment;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.config.ApiConfig;
import com.calbelio.decorationmate.app.restful.model.LoginResult;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.UserService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import cn.sharesdk.onekeyshare.OnekeyShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SessionCache and AppCache hold the logged-in user that the app's screens read, and signIn
 * replaces it, so the order of signIn calls in a test decides whose session the next screen sees.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyJobsTest {

    /**
     * One password for every account registered here; the login form, the password dialogs and
     * Jobs.callAs all send it, and only the wrong-password test sends anything else.
     */
    private static final String PASSWORD = "secret6";

    @Before
    public void startBackend() throws Exception {
        // Jobs.backend() is also called later for its baseUrl, which the api and read helpers and
        // the home page address build on.
        Jobs.backend();
    }

    @After
    public void settle() throws Exception {
        // The company home page test sets this property to choose a share platform; clearing it
        // keeps that choice from reaching the next test.
        System.clearProperty("share.platform");
        Jobs.settle();
    }

    @Test
    public void createCompanyShowsItOnTheMeTab() throws Exception {
        // A fresh user with no company, so the me tab offers the create entry.
        logIn("13960000001");
        MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        main.findViewById(R.id.layCreateCompany).performClick();
        // The click started the create screen; Jobs.start runs the intent the main screen
        // recorded.
        Activity create = Jobs.start(Jobs.nextStarted(main));
        type(create, R.id.input_companyName, "示例装饰13960000001");
        type(create, R.id.input_shortName, "示例装饰");
        type(create, R.id.input_realName, "张三");
        create.findViewById(R.id.layAddress).performClick();
        // The address picker is never run: its intent is checked and a result is handed straight
        // back, with the place as JSON (name and x/y point) and the province and city as a second
        // JSON extra.
        Intent picker = Jobs.nextStarted(create);
        assertEquals(SelectAddressWithPoiActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("selectAddress", "{\"name\":\"人民路1号\",\"point\":{\"x\":\"116.40\",\"y\":\"39.90\"}}")
                .putExtra("selectAddressComponent", "{\"province\":\"北京市\",\"city\":\"北京市\"}"));
        create.findViewById(R.id.btnCreate).performClick();

        // On success the create screen starts the main screen again, and the checks are made on
        // that new instance.
        MainActivity again = meTab(Jobs.start(Jobs.nextStarted(create)));
        assertEquals("创建企业成功", ShadowToast.getTextOfLatestToast());
        // The company section appears only after the app reloads the user, which is asynchronous,
        // hence the wait.
        Jobs.waitFor(() -> again.findViewById(R.id.layMyCompany).isShown());
        assertEquals("未认证", ((TextView) again.findViewById(R.id.txtAuthStatus)).getText().toString());
        // The session now carries the short name typed into the form.
        assertEquals("示例装饰", SessionCache.getInstance().getLoginResult().getCompany().getShortname());
    }

    @Test
    public void certifyWithThreePhotosShowsReviewing() throws Exception {
        LoginResult owner = companyOwner("13960000003");
        MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The my-company row is shown only once the owner's company has loaded.
        Jobs.waitFor(() -> main.findViewById(R.id.layMyCompany).isShown());
        main.findViewById(R.id.layMyCompany).performClick();
        Activity info = Jobs.start(Jobs.nextStarted(main));
        // The label is a six-character prefix followed by the company code (see
        // companyInfoAndANewLogo), so a length over 6 means the code has arrived.
        Jobs.waitFor(() -> ((TextView) info.findViewById(R.id.txtCompanyNo)).getText().length() > 6);
        info.findViewById(R.id.layCompanyAuth).performClick();
        Activity auth = Jobs.start(Jobs.nextStarted(info));
        Jobs.waitFor(() -> ((TextView) auth.findViewById(R.id.txtCompanySize)).getText().length() > 0);
        auth.findViewById(R.id.layCompanySize).performClick();
        // Picker row 2 is what the backend later reports as user_amount 2.
        choose(auth, 2);
        type(auth, R.id.txtAuthNo, "91110000123456789X");
        auth.findViewById(R.id.layNextStep).performClick();
        Activity pics = Jobs.start(Jobs.nextStarted(auth));
        type(pics, R.id.txtUserName, "张三");
        type(pics, R.id.txtUserCard, "110101199001011234");
        // Each upload button starts an image picker; its result is a one-item list under
        // select_result, and all three must arrive before submit.
        for (int upload : new int[] {R.id.txtUploadCompanyAuth, R.id.txtUploadCardA, R.id.txtUploadCardB}) {
            pics.findViewById(upload).performClick();
            shadowOf(pics).receiveResult(Jobs.nextStarted(pics), Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result",
                            new ArrayList<>(Collections.singletonList(Jobs.photo()))));
        }
        Thread.sleep(1000); // the draft save just posted to the same address
        pics.findViewById(R.id.laySubmit).performClick();
        Jobs.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        // The main screen opened at the start is checked, so the status must refresh on the
        // earlier activity, not a new one.
        Jobs.waitFor(() -> "认证审核中".equals(((TextView) main.findViewById(R.id.txtAuthStatus)).getText().toString()));
        JSONObject certify = new JSONObject(api("GET", "api/v1/companies/" + owner.getCompany_id() + "/certify",
                null, owner)).getJSONObject("certify");
        assertEquals(2, certify.getInt("user_amount"));
        // Applicant image b must have been uploaded and stored as a URL, not left as a local path.
        assertTrue(certify.getString("applicant_image_b").startsWith("http"));
    }

    @Test
    public void deleteTheCompanyLeavesNone() throws Exception {
        companyOwner("13960000004");
        // The owner's session is already set by companyOwner, so the info screen can be built
        // directly.
        Activity info = Robolectric.buildActivity(CompanyInfoActivity.class).setup().get();
        // An owner sees the deregister label; a plain member sees the quit label instead (see
        // quitTheCompanyLeavesNone).
        Jobs.waitFor(() -> "注销企业".equals(((TextView) info.findViewById(R.id.txtExitCompany)).getText().toString()));
        info.findViewById(R.id.layExitCompany).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm click posts the password dialog to the main looper; idling it makes that
        // dialog the latest one before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.txt_input)).setText(PASSWORD);
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting ends on a new main screen, whose me tab must offer creating a company again.
        MainActivity main = meTab(Jobs.start(Jobs.nextStarted(info)));
        assertEquals("企业注销成功", ShadowToast.getTextOfLatestToast());
        Jobs.waitFor(() -> main.findViewById(R.id.layCreateCompany).isShown());
        assertNull(SessionCache.getInstance().getLoginResult().getCompany());
    }

    @Test
    public void joinWithACodeLeavesTheRequestPending() throws Exception {
        // The code is read as the owner; logIn then swaps the session to the applicant.
        String code = companyCode(companyOwner("13960000005"));
        logIn("13960000006");
        MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        main.findViewById(R.id.layJoinCompany).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txt_input)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A valid code opens the join form already filled with the company's name.
        Activity join = Jobs.start(Jobs.nextStarted(main));
        assertEquals("示例装饰13960000005", ((TextView) join.findViewById(R.id.txtCompanyName)).getText().toString());
        type(join, R.id.input_name, "王五");
        join.findViewById(R.id.layChoiceDept).performClick();
        choose(join, 0);
        join.findViewById(R.id.layChoiceRole).performClick();
        choose(join, 0);
        // The first tap has no gender chosen, so the form stays and asks for one by toast.
        join.findViewById(R.id.btnJoin).performClick();
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
        join.findViewById(R.id.layChoiceSex).performClick();
        // Unlike choose, the gender picker is really run, and its own result code and intent are
        // handed back to the join form.
        Intent genderPicker = Jobs.nextStarted(join);
        Activity gender = Jobs.start(genderPicker);
        gender.findViewById(R.id.layFemale).performClick();
        shadowOf(join).receiveResult(genderPicker, shadowOf(gender).getResultCode(), shadowOf(gender).getResultIntent());
        join.findViewById(R.id.btnJoin).performClick();

        // The pending request shows the auditing label and hides the create entry.
        MainActivity again = meTab(Jobs.start(Jobs.nextStarted(join)));
        assertEquals("申请加入企业成功，等待管理员审核", ShadowToast.getTextOfLatestToast());
        Jobs.waitFor(() -> again.findViewById(R.id.txtAuditing).isShown());
        assertEquals(View.GONE, again.findViewById(R.id.layCreateCompany).getVisibility());
    }

    @Test
    public void anAdminApprovesAnApplicant() throws Exception {
        LoginResult owner = companyOwner("13960000007");
        // Looked up by code, the company lists departments and roles as arrays of pairs;
        // getJSONArray(0).getString(1) takes the second item of the first pair as the id to send.
        JSONObject company = new JSONObject(api("GET", "api/v1/companies?en=" + companyCode(owner), null, owner));
        LoginResult applicant = logIn("13960000008");
        // The applicant posts the join request directly as themselves, skipping the join screen.
        api("POST", "api/v1/companies/" + company.getString("id") + "/users", "{\"user\":{\"name\":\"赵六\",\"gender\":\"1\","
                + "\"department_id\":\"" + company.getJSONArray("departments").getJSONArray(0).getString(1)
                + "\",\"role_id\":\"" + company.getJSONArray("roles").getJSONArray(0).getString(1) + "\"}}", applicant);
        // Back to the owner's session, without registering again, so the apply list shows the
        // owner's applicants.
        signIn("13960000007");

        Activity list = Robolectric.buildActivity(PersonApplyActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        // Exactly one applicant row, from the request just posted.
        Jobs.waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(null, 0, 0);
        Activity info = Jobs.start(Jobs.nextStarted(list));
        assertEquals("赵六", ((TextView) info.findViewById(R.id.txtUserName)).getText().toString());
        info.findViewById(R.id.layPass).performClick();
        Jobs.waitFor(() -> "操作成功！".equals(ShadowToast.getTextOfLatestToast()));
        // An approved applicant leaves the pending list.
        Jobs.waitFor(() -> rows.getAdapter().getCount() == 0);
        // The applicant's own token now sees the company, proving the approval reached the
        // backend.
        assertEquals("示例装饰13960000007", new JSONObject(api("GET", "api/v1/users/info", null, applicant))
                .getJSONObject("company").getString("company_name"));
    }

    @Test
    public void refuseAnInvitationEndsAtLogin() throws Exception {
        // Leaves the invitee with a pending invitation, which is what makes their login open the
        // confirm screen.
        invite(companyOwner("13960000009"), "13960000010");
        Thread.sleep(1000); // the app refuses the same call again within a second
        AppCache.clearCache(); // the owner's session: logged out
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_mobile, "13960000010");
        type(login, R.id.input_password, PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // Because of the pending invitation, logging in leads to the confirm screen rather than
        // straight to the main screen.
        Activity confirm = Jobs.start(Jobs.nextStarted(login));
        assertEquals("示例装饰13960000009", ((TextView) confirm.findViewById(R.id.txtCompanyName)).getText().toString());
        confirm.findViewById(R.id.btnRefused).performClick();
        Activity refuse = Jobs.start(Jobs.nextStarted(confirm));
        refuse.findViewById(R.id.layNotMember).performClick();
        type(refuse, R.id.txtDescription, "不认识这家公司");
        // right_btn submits the refusal with the reason picked and the text typed.
        refuse.findViewById(R.id.right_btn).performClick();
        // a first login goes back to the login form
        assertTrue(Jobs.start(Jobs.nextStarted(refuse)).findViewById(R.id.btnLogin).isShown());
        // Checked with a new login by mobile and password, since the app's session was dropped.
        assertTrue(new JSONObject(Jobs.callAs("13960000010", PASSWORD, "GET", "api/v1/users/info", null)).isNull("company"));
    }

    @Test
    public void quitTheCompanyLeavesNone() throws Exception {
        // memberOf leaves the member, not the owner, in the session.
        memberOf(companyOwner("13960000011"), "13960000012");
        MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        Jobs.waitFor(() -> main.findViewById(R.id.layMyCompany).isShown());
        main.findViewById(R.id.layMyCompany).performClick();
        Activity info = Jobs.start(Jobs.nextStarted(main));
        Jobs.waitFor(() -> ((TextView) info.findViewById(R.id.txtCompanyNo)).getText().length() > 6);
        assertEquals("退出企业", ((TextView) info.findViewById(R.id.txtExitCompany)).getText().toString());
        info.findViewById(R.id.layExitCompany).performClick();
        // For a member, the exit row opens the quit screen rather than the owner's delete dialogs.
        Activity clear = Jobs.start(Jobs.nextStarted(info));
        enterPassword(clear, PASSWORD);
        // The right password leads on to the reason screen, where a reason is picked and sent.
        Activity reason = Jobs.start(Jobs.nextStarted(clear));
        reason.findViewById(R.id.layNelson).performClick();
        reason.findViewById(R.id.right_btn).performClick();
        MainActivity again = meTab(Jobs.start(Jobs.nextStarted(reason)));
        Jobs.waitFor(() -> again.findViewById(R.id.layCreateCompany).isShown());
        // Quitting clears the company from the session as well as from the screen.
        assertNull(SessionCache.getInstance().getLoginResult().getCompany());
    }

    @Test
    public void aWrongPasswordOnQuitIsRefused() throws Exception {
        memberOf(companyOwner("13960000013"), "13960000014");
        // The member's session from memberOf is in place, so the quit screen can be built
        // directly.
        Activity clear = Robolectric.buildActivity(ClearCompanyActivity.class).setup().get();
        enterPassword(clear, "wrong66");
        Jobs.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused password starts no further screen.
        assertNull(shadowOf(clear).getNextStartedActivity());
        // The backend still lists the member in the company.
        assertEquals("示例装饰13960000013", new JSONObject(api("GET", "api/v1/users/info", null,
                SessionCache.getInstance().getLoginResult())).getJSONObject("company").getString("company_name"));
    }

    @Test
    public void companyInfoAndANewLogo() throws Exception {
        LoginResult owner = companyOwner("13960000015");
        Activity info = Robolectric.buildActivity(CompanyInfoActivity.class).setup().get();
        Jobs.waitFor(() -> ((TextView) info.findViewById(R.id.txtCompanyNo)).getText().length() > 6);
        // The label is the prefix plus the uuid the backend returns for the company.
        assertEquals("示例企业号：" + companyCode(owner), ((TextView) info.findViewById(R.id.txtCompanyNo)).getText().toString());
        // With only the owner in the company, the count shows 1.
        assertEquals("1", ((TextView) info.findViewById(R.id.txtCount)).getText().toString());
        info.findViewById(R.id.layCompanySetting).performClick();
        Activity settings = Jobs.start(Jobs.nextStarted(info));
        settings.findViewById(R.id.layHead).performClick();
        // The first started activity is the image picker, answered with one photo path.
        shadowOf(settings).receiveResult(Jobs.nextStarted(settings), Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<>(Collections.singletonList(Jobs.photo()))));
        // The picker's result starts a second activity, answered with a 30×30 bitmap under data,
        // which the screen then uploads and saves.
        shadowOf(settings).receiveResult(Jobs.nextStarted(settings), Activity.RESULT_OK, new Intent().putExtra("data",
                android.graphics.Bitmap.createBitmap(30, 30, android.graphics.Bitmap.Config.ARGB_8888)));
        Jobs.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // After saving, the backend holds the logo as a URL.
        assertTrue(new JSONObject(api("GET", "api/v1/companies/" + owner.getCompany_id(), null, owner))
                .getString("logo_url").startsWith("http"));
    }

    @Test
    public void inviteColleaguesSharesTheJoinLink() throws Exception {
        LoginResult owner = companyOwner("13960000016");
        Activity invite = Robolectric.buildActivity(InvitedUserActivity.class).setup().get();
        invite.findViewById(R.id.ll_sms_invited).performClick();
        // OnekeyShare.getLastShare returns what the app last passed to the share call: its
        // platform, url and text.
        Map<String, Object> share = OnekeyShare.getLastShare();
        assertEquals("ShortMessage", share.get("platform"));
        // The join link carries the owner's cuser id, not the user id used elsewhere.
        assertEquals("https://www.invite-host.example/oa/view/user/join.html?userId=" + owner.getCuser_id(),
                share.get("url"));
        assertTrue(share.get("text").toString().contains("示例装饰13960000016"));
    }

    @Test
    public void companyHomePageOpensItsLinksAndRecordsTheShare() throws Exception {
        LoginResult owner = companyOwner("13960000017");
        String companyId = owner.getCompany_id();
        // Points the home page at the backend's page, so the web view and read() fetch the same
        // content.
        ApiConfig.COMPANY_HOME_URL = Jobs.backend().baseUrl() + "page.html";
        System.setProperty("share.platform", "QQ"); // the platform picked in the share sheet
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) main.findViewById(R.id.layTabs)).getChildAt(2).performClick();
        // The grid view may not exist until the tab is built, so both its presence and its items
        // are waited for.
        Jobs.waitFor(() -> main.findViewById(R.id.saleGridView) != null
                && ((AdapterView<?>) main.findViewById(R.id.saleGridView)).getCount() > 0);
        ((AdapterView<?>) main.findViewById(R.id.saleGridView)).performItemClick(null, 0, 0); // 企业首页
        Activity home = Jobs.start(Jobs.nextStarted(main));
        WebView web = ((ProgressWebView) home.findViewById(R.id.progress_webview)).getWebView();
        String url = shadowOf(web).getLastLoadedUrl();
        // The app appends the company id twice (a and c), s=b, the owner's user id and f=homepage,
        // in that order.
        assertEquals(ApiConfig.COMPANY_HOME_URL + "?a=" + companyId + "&s=b&user_id=" + owner.getUser_id()
                + "&c=" + companyId + "&f=homepage", url);
        String page = read(url); // a visitor opens the page
        assertTrue(page.contains("<h1>示例装饰13960000017</h1>"));
        // With (?s) the dot spans newlines, and the greedy leading .* makes this pick the last
        // href on the page.
        String link = page.replaceFirst("(?s).*href=\"([^\"]*)\".*", "$1");
        // Returning true means the app handles the link itself, by starting a second web screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Activity second = Jobs.start(Jobs.nextStarted(home));
        String secondUrl = shadowOf(((ProgressWebView) second.findViewById(R.id.progress_webview)).getWebView())
                .getLastLoadedUrl();
        // The app appends its own a, s and user_id parameters to the link, so visits are credited
        // to the owner.
        assertTrue(secondUrl, secondUrl.startsWith(link + "&a=" + companyId + "&s=b&user_id="));
        assertTrue(read(secondUrl).contains("联系人：张三"));

        // Sharing uses the platform set in share.platform above.
        home.findViewById(R.id.right_imgbtn).performClick();
        Jobs.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        // Lets the app's background share record finish before the statistics are read.
        Jobs.settle();
        JSONObject myself = new JSONObject(api("GET", "api/v1/statistics?stat_by=user&stat_type=3", null, owner))
                .getJSONObject("myself");
        // One share, from the tap above.
        assertEquals(1, myself.getInt("shared_count"));
        assertEquals(2, myself.getInt("view_count")); // the home page and its intro page
    }

    @Test
    public void companyDataRanksTheSharersMyselfFirst() throws Exception {
        LoginResult owner = companyOwner("13960000018");
        memberOf(owner, "13960000019");
        LoginResult member = SessionCache.getInstance().getLoginResult();
        // Visits are credited to whichever user id the page address carries.
        String page = Jobs.backend().baseUrl() + "page.html?a=" + owner.getCompany_id() + "&user_id=";
        // Two visits for the owner, one for the member, then one share by the owner through the
        // API.
        read(page + owner.getUser_id());
        read(page + owner.getUser_id());
        read(page + member.getUser_id());
        api("POST", "api/v1/shares?type=3&share_to=qq&company_id=" + owner.getCompany_id(), null, owner);

        Activity heroes = Robolectric.buildActivity(HeroListActivity.class).setup().get();
        heroes.findViewById(R.id.btnCompanyHero).performClick();
        // The current user, the member, comes first as their own row (rank 2, 1 visit, 0 shares),
        // then the full ranking: owner rank 1 with 2 visits and 1 share, member rank 2.
        String[][] ranking = {{"孙七", "2", "1", "0"}, {"张三", "1", "2", "1"}, {"孙七", "2", "1", "0"}};
        assertRanking(heroes, CompanyHeroFragment.class, ranking);
        heroes.findViewById(R.id.btnSaleData).performClick();
        Activity sales = Jobs.start(Jobs.nextStarted(heroes));
        sales.findViewById(R.id.layTitle).performClick();
        // The title opens a popup menu; its company page item switches the sales screen to the
        // company ranking.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layCompanyPage).performClick();
        assertRanking(sales, CompanyDataFragment.class, ranking);

        memberOf(owner, "13960000020"); // no visits or shares of their own: no own row
        Activity others = Robolectric.buildActivity(HeroListActivity.class).setup().get();
        others.findViewById(R.id.btnCompanyHero).performClick();
        // A member with no visits or shares gets no own row, so only the two ranked rows remain.
        assertRanking(others, CompanyHeroFragment.class, new String[][] {{"张三", "1", "2", "1"}, {"孙七", "2", "1", "0"}});
    }

    // ---- helpers ----

    /** The company ranking in the activity's fragment, row by row: name, rank (with a medal), visits, shares. */
    private static void assertRanking(Activity activity, Class<?> type, String[][] expected) throws Exception {
        // The fragment of the given type is searched among all attached ones; if several match,
        // the last one found wins.
        ListView list = null;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                list = (ListView) f.getView().findViewById(R.id.listView);
            }
        }
        ListView rows = list;
        // Header and footer views are counted by the list, so they are taken off before comparing
        // with the expected rows.
        Jobs.waitFor(() -> rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == expected.length);
        for (int i = 0; i < expected.length; i++) {
            // Rows are built straight from the adapter, offset past the headers, so they need not
            // be on screen.
            View row = rows.getAdapter().getView(i + rows.getHeaderViewsCount(), null, rows);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.txtUserName)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.txtNo)).getText().toString());
            assertEquals(expected[i][2], ((TextView) row.findViewById(R.id.txtCount)).getText().toString());
            assertEquals(expected[i][3], ((TextView) row.findViewById(R.id.txtShareCount)).getText().toString());
            // Every ranked row, including the own row, shows a medal.
            assertEquals(View.VISIBLE, row.findViewById(R.id.imgMedal).getVisibility());
        }
    }

    /** Opens the address as a visitor's browser would; returns the page. */
    private static String read(String url) throws Exception {
        // A plain HTTP GET with no token, as a visitor would send.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            // The \A delimiter makes the whole stream one token; an empty body would make next()
            // throw.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Registers the mobile and logs it in through the app's own login and user-info loads. */
    private static LoginResult logIn(String mobile) throws Exception {
        // Registration alone does not log in; signIn then does it through the app's UserService.
        Jobs.register(mobile, PASSWORD);
        return signIn(mobile);
    }

    private static LoginResult signIn(String mobile) throws Exception {
        Thread.sleep(1000); // the app refuses the same call again within a second
        // A one-slot array lets the anonymous callback hand back either the result or the
        // exception.
        final Object[] done = new Object[1];
        UserService.ResultCallback callback = new UserService.ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object item) {
                done[0] = item;
            }

            @Override
            public void onError(Exception e) {
                done[0] = e;
            }
        };
        // Login first, then the user info load, each waited for before the next starts.
        new UserService().login(mobile, PASSWORD, callback);
        Jobs.waitFor(() -> done[0] != null);
        Object login = done[0];
        // Clearing the slot makes the second wait depend on loadUserInfo, not on the login already
        // stored.
        done[0] = null;
        new UserService().loadUserInfo(callback);
        Jobs.waitFor(() -> done[0] != null);
        // Only the login result is returned; if login failed, the slot holds an Exception and this
        // cast throws.
        return (LoginResult) login;
    }

    /** Registers, logs in, creates a company through the backend and logs in again with it. */
    private static LoginResult companyOwner(String mobile) throws Exception {
        // The company is created through the backend, not the app's screens.
        LoginResult login = logIn(mobile);
        api("POST", "api/v1/companies", "{\"company\":{\"name\":\"示例装饰" + mobile + "\",\"shortname\":\"示例\","
                + "\"contact\":\"张三\",\"address\":\"人民路1号\",\"addr_province\":\"北京市\",\"addr_city\":\"北京市\"}}", login);
        // Signing in again gives a login result that carries the new company id, which the callers
        // rely on.
        return signIn(mobile);
    }

    /** Registers the mobile and has the owner add it to the company (an invitation not yet answered). */
    private static void invite(LoginResult owner, String mobile) throws Exception {
        Jobs.register(mobile, PASSWORD);
        // The company is looked up by code only to read its first role id.
        JSONObject company = new JSONObject(api("GET", "api/v1/companies?en=" + companyCode(owner), null, owner));
        // The owner adds the mobile with a name and role but no department, leaving an invitation
        // the invitee has not answered.
        api("POST", "api/v1/companies/" + owner.getCompany_id() + "/users", "{\"user\":{\"name\":\"孙七\","
                + "\"mobile_number\":\"" + mobile + "\",\"role_id\":\""
                + company.getJSONArray("roles").getJSONArray(0).getString(1) + "\"}}", owner);
    }

    /** Invites the mobile, accepts through the backend and logs it in as a member. */
    private static void memberOf(LoginResult owner, String mobile) throws Exception {
        invite(owner, mobile);
        // The invitee accepts with their own token, from a fresh sign-in.
        api("POST", "api/v1/users/activate", "{\"user\":{\"status\":\"yes\"}}", signIn(mobile));
        // A second sign-in reloads the session so it shows the membership just accepted.
        signIn(mobile);
    }

    /** Taps the screen's quit button and answers the password dialog. */
    private static void enterPassword(Activity clear, String password) {
        // The quit button opens a dialog asking for the password; its positive button sends it.
        clear.findViewById(R.id.btn_exit_company).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txt_input)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The company code (uuid) of the login's company, from the backend. */
    private static String companyCode(LoginResult login) throws Exception {
        // The uuid field is the code other users enter to join.
        return new JSONObject(api("GET", "api/v1/companies/" + login.getCompany_id(), null, login)).getString("uuid");
    }

    /** Calls the backend as the logged-in user. */
    private static String api(String method, String path, String json, LoginResult login) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                Jobs.backend().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // Authenticates as the given login's token, whoever the app's session holds.
        c.setRequestProperty("Authorization", "Token token=" + login.getToken());
        // A body is sent only when JSON is given; GETs pass null.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes("UTF-8"));
        }
        // Any status of 300 or more fails the test before the body is read.
        assertTrue(c.getResponseCode() < 300);
        // Reads the whole response body as one string.
        return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Picks the row at the position in the list picker the caller started, and hands its result back. */
    private static void choose(Activity caller, int position) throws Exception {
        // The caller has just started the picker; it is run so its list rows exist.
        Intent intent = Jobs.nextStarted(caller);
        Activity picker = Jobs.start(intent);
        ListView list = (ListView) picker.findViewById(R.id.list_view);
        // Clicking with no view, and with the position used as the id, is enough for the picker's
        // item listener.
        list.performItemClick(null, position, position);
        // The picker's own result is handed back to the caller, as the system would on finish.
        shadowOf(caller).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Opens the main screen's 我 tab. */
    private static MainActivity meTab(MainActivity main) throws Exception {
        ((LinearLayout) main.findViewById(R.id.layTabs)).getChildAt(4).performClick();
        // Waits until the me tab's content has been inflated.
        Jobs.waitFor(() -> main.findViewById(R.id.layCreateCompany) != null);
        return main;
    }

    /**
     * Sets the text directly, with no focus change or key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
