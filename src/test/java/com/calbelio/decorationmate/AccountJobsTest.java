/*
 * Drives the account screens end to end under Robolectric: registration, password retrieval,
 * login, the main screen's 我 tab, profile edits, settings and logout, the about page's upgrade
 * check, feedback and the web pages. A test types into views and clicks, then takes the intent the
 * screen started, checks its target and starts it as the next screen, so a flow runs screen by
 * screen. Results are checked both on screen and in the backend's store, reached through
 * Jobs.backend(). Each test uses its own mobile number, so users stored by one test don't meet
 * another's.
 */
package com.calbelio.decorationmate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.AboutActivity;
import com.calbelio.decorationmate.app.android.activity.CheckWorkActivity;
import com.calbelio.decorationmate.app.android.activity.CompanyInfoActivity;
import com.calbelio.decorationmate.app.android.activity.CreateCompanyActivity;
import com.calbelio.decorationmate.app.android.activity.FeedbackActivity;
import com.calbelio.decorationmate.app.android.activity.GenderSelectorActivity;
import com.calbelio.decorationmate.app.android.activity.HelpActivity;
import com.calbelio.decorationmate.app.android.activity.InputActivity;
import com.calbelio.decorationmate.app.android.activity.LoginActivity;
import com.calbelio.decorationmate.app.android.activity.MainActivity;
import com.calbelio.decorationmate.app.android.activity.PersonInfoActivity;
import com.calbelio.decorationmate.app.android.activity.RegisterActivity;
import com.calbelio.decorationmate.app.android.activity.RegisterSetPasswordActivity;
import com.calbelio.decorationmate.app.android.activity.RegisterSuccessActivity;
import com.calbelio.decorationmate.app.android.activity.RetrievePwdActivity;
import com.calbelio.decorationmate.app.android.activity.RetrieveSetPasswordActivity;
import com.calbelio.decorationmate.app.android.activity.RetrieveValidateActivity;
import com.calbelio.decorationmate.app.android.activity.SettingsActivity;
import com.calbelio.decorationmate.app.android.activity.WeChatAuthInfoActivity;
import com.calbelio.decorationmate.app.android.activity.WebViewActivity;
import com.calbelio.decorationmate.app.android.fragments.PersonCenterFragment;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.Event;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cn.sharesdk.onekeyshare.OnekeyShare;

import static com.calbelio.decorationmate.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Runs before every test and uses the same accessor the helpers below use to reach the store.
     */
    @Before
    public void startBackend() throws Exception {
        Jobs.backend();
    }

    @After
    public void settle() throws Exception {
        Jobs.settle();
    }

    /**
     * Sets the text directly, as if typed; the id must name an EditText or the cast fails.
     */
    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Reads the code the backend stored for this number, so a test can enter it without receiving
     * it.
     */
    private static String code(String mobile) throws Exception {
        return Jobs.backend().store.codes.get(mobile);
    }

    /**
     * First stored user whose mobile_number equals the given one; registerRefusesAShortPassword
     * expects null when none was stored.
     */
    private static JsonObject user(String mobile) throws Exception {
        return Jobs.backend().store.first("users", u -> mobile.equals(u.get("mobile_number").getAsString()));
    }

    /**
     * Fails early if a flow went to a different screen, then starts the one it did go to.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent intent = Jobs.nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Jobs.start(intent);
    }

    /**
     * Waits through Jobs.waitFor because the toast may come only after background work has
     * finished.
     */
    private static void waitForToast(String expected) throws Exception {
        Jobs.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in on the launcher and opens the main screen's 我 tab. */
    private static PersonCenterFragment meTab(String mobile, String password) throws Exception {
        Thread.sleep(1000); // the app refuses the same call again within a second
        com.calbelio.decorationmate.app.util.AppCache.clearCache(); // no login kept from before
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_mobile, mobile);
        type(login, R.id.input_password, password);
        click(login, R.id.btnLogin);
        // next also asserts that the login left for MainActivity and did not stay on the login
        // screen.
        MainActivity main = next(login, MainActivity.class);
        // Waits for this number's user specifically, so user info left over from an earlier login
        // can't end the wait.
        Jobs.waitFor(() -> SessionCache.getInstance().getUserInfo() != null
                && mobile.equals(SessionCache.getInstance().getUserInfo().getMobile_number()));
        ((LinearLayout) main.findViewById(R.id.layTabs)).getChildAt(4).performClick();
        // One-element array so the lambda can hand back the fragment it finds; a lambda can only
        // capture effectively final locals.
        PersonCenterFragment[] tab = new PersonCenterFragment[1];
        Jobs.waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Only a visible PersonCenterFragment counts, so a tab fragment that exists but is
                // hidden doesn't end the wait early.
                if (f instanceof PersonCenterFragment && f.isVisible()) {
                    tab[0] = (PersonCenterFragment) f;
                }
            }
            return tab[0] != null;
        });
        return tab[0];
    }

    private static String meText(PersonCenterFragment tab, int id) {
        // Reads from the fragment's own view tree, which must already have been created.
        return ((TextView) tab.getView().findViewById(id)).getText().toString();
    }

    /** Starts what a click on the 我 tab's row opens. */
    private static <T extends Activity> T openFromMe(PersonCenterFragment tab, int row, Class<T> type) throws Exception {
        // The click goes to the fragment's row, but the started intent belongs to the activity
        // that hosts the fragment.
        tab.getView().findViewById(row).performClick();
        return next(tab.getActivity(), type);
    }

    @Test
    public void registerFromLoginToMain() throws Exception {
        // Starts from a bare login screen and walks the whole sign-up: agreement, code, password,
        // skipped profile, success screen, main screen.
        String mobile = "13950000001";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.txtRegister);
        RegisterActivity register = next(login, RegisterActivity.class);

        click(register, R.id.protocol_btn);
        // The protocol link is checked but not started, so the register screen stays the current
        // one.
        Intent protocol = shadowOf(register).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), protocol.getComponent().getClassName());
        assertEquals("用户协议", protocol.getStringExtra("title"));
        // The agreement box begins checked: the first tap disables next and the second enables it
        // again.
        click(register, R.id.imgAgree);
        assertFalse(register.findViewById(R.id.next_btn).isEnabled());
        click(register, R.id.imgAgree);
        assertTrue(register.findViewById(R.id.next_btn).isEnabled());

        type(register, R.id.input_edit, mobile);
        click(register, R.id.btnValidateCode);
        // Waiting for the label to end in 秒 waits for the code request to go through before the
        // stored code is read.
        Jobs.waitFor(() -> text(register, R.id.btnValidateCode).endsWith("秒"));
        type(register, R.id.input_validateCode, code(mobile));
        click(register, R.id.next_btn);
        RegisterSetPasswordActivity password = next(register, RegisterSetPasswordActivity.class);

        type(password, R.id.et_password, "pass123");
        type(password, R.id.et_confirm_password, "pass123");
        click(password, R.id.register_btn);
        PersonInfoActivity info = next(password, PersonInfoActivity.class);
        // Opened from registration, the profile screen puts a skip button in its right_btn slot.
        assertEquals("跳过", text(info, R.id.right_btn));

        click(info, R.id.right_btn);
        RegisterSuccessActivity success = next(info, RegisterSuccessActivity.class);
        click(success, R.id.btnCreateCompany);
        // Create company is only checked, not followed, so the next click on the success screen
        // still leads to the main screen.
        assertEquals(CreateCompanyActivity.class.getName(),
                shadowOf(success).getNextStartedActivity().getComponent().getClassName());
        Thread.sleep(700); // the tool bar takes one tap in 600 ms
        click(success, R.id.right_btn);
        next(success, MainActivity.class);
        // The login result's account equals the new number, showing that registration also logged
        // the user in.
        assertEquals(mobile, SessionCache.getInstance().getLoginResult().getUser_account());
    }

    @Test
    public void registerRefusesAShortPassword() throws Exception {
        String mobile = "13950000002";
        // Requests a code straight from the backend, then opens the password step with the mobile
        // and validateCode extras it reads.
        Jobs.call("POST", "api/v1/codes", "{\"mobile_number\":\"" + mobile + "\"}");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.application, RegisterSetPasswordActivity.class)
                .putExtra("mobile", mobile).putExtra("validateCode", code(mobile));
        RegisterSetPasswordActivity password = Jobs.start(intent);
        // Five characters, one short of the six the toast names.
        type(password, R.id.et_password, "abc12");
        type(password, R.id.et_confirm_password, "abc12");
        click(password, R.id.register_btn);
        assertEquals("密码长度不能少于6位", ShadowToast.getTextOfLatestToast());
        // Nothing is started and no user is stored for the number.
        assertNull(shadowOf(password).getNextStartedActivity());
        assertNull(user(mobile));
    }

    @Test
    public void retrievePasswordThenLogInWithTheNewOne() throws Exception {
        String mobile = "13950000003";
        Jobs.register(mobile, "oldpw1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.txtForgetPwd);
        RetrievePwdActivity retrieve = next(login, RetrievePwdActivity.class);
        type(retrieve, R.id.code_edit, mobile);
        click(retrieve, R.id.next_btn);
        RetrieveValidateActivity validate = next(retrieve, RetrieveValidateActivity.class);
        assertEquals(mobile, text(validate, R.id.tv_mobile));
        type(validate, R.id.code_edit, code(mobile)); // six characters submit by themselves
        RetrieveSetPasswordActivity reset = next(validate, RetrieveSetPasswordActivity.class);
        type(reset, R.id.et_password, "newpw22");
        type(reset, R.id.et_confirm_password, "newpw22");
        click(reset, R.id.register_btn);
        // A successful reset goes back to the login screen with a toast; that intent is then
        // started to show that the new password logs in.
        Intent back = Jobs.nextStarted(reset);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("密码重置成功,请重新登录", ShadowToast.getTextOfLatestToast());

        LoginActivity again = Jobs.start(back);
        type(again, R.id.input_mobile, mobile);
        type(again, R.id.input_password, "newpw22");
        click(again, R.id.btnLogin);
        // Reaching MainActivity is the proof; the old password is not tried.
        next(again, MainActivity.class);
    }

    @Test
    public void retrieveRefusesMismatchedPasswords() throws Exception {
        String mobile = "13950000004";
        Jobs.register(mobile, "oldpw1");
        // A fresh code is requested because the reset screen gets it as an extra.
        Jobs.call("POST", "api/v1/codes", "{\"mobile_number\":\"" + mobile + "\"}");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.application, RetrieveSetPasswordActivity.class)
                .putExtra("mobile", mobile).putExtra("validateCode", code(mobile));
        RetrieveSetPasswordActivity reset = Jobs.start(intent);
        type(reset, R.id.et_password, "newpw22");
        // Differs from the first entry in its last digit only.
        type(reset, R.id.et_confirm_password, "newpw23");
        click(reset, R.id.register_btn);
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reset).getNextStartedActivity());
        // The stored password is still the registration one, so the mismatch changed nothing on
        // the backend.
        assertEquals("oldpw1", user(mobile).get("password").getAsString());
    }

    @Test
    public void profileEditsReachTheServerAndTheMeTab() throws Exception {
        String mobile = "13950000005";
        Jobs.register(mobile, "secret5");
        PersonCenterFragment tab = meTab(mobile, "secret5");
        PersonInfoActivity info = openFromMe(tab, R.id.person_layout, PersonInfoActivity.class);

        // Robolectric does not pass results between activities by itself, so the input screen is
        // started by hand and its result intent is handed to the profile screen with
        // receiveResult.
        click(info, R.id.nick_name_layout);
        Intent askName = shadowOf(info).getNextStartedActivity();
        InputActivity input = Jobs.start(askName);
        type(input, R.id.edit_input, "王小明");
        click(input, R.id.right_btn);
        shadowOf(info).receiveResult(askName, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        // The name must show both on the main activity's 我 tab and on the profile screen itself.
        Jobs.waitFor(() -> "王小明".equals(meText(tab, R.id.tv_nick_name)));
        assertEquals("王小明", text(info, R.id.tv_nick_name));

        Thread.sleep(1000); // the app refuses the same call again within a second
        click(info, R.id.gender_layout);
        Intent askGender = shadowOf(info).getNextStartedActivity();
        GenderSelectorActivity gender = Jobs.start(askGender);
        // The female row is stored as gender 2, which the check at the end reads back.
        click(gender, R.id.layFemale);
        shadowOf(info).receiveResult(askGender, Activity.RESULT_OK, shadowOf(gender).getResultIntent());
        Jobs.waitFor(() -> "女".equals(text(info, R.id.tv_gender)));

        click(info, R.id.head_layout);
        Intent pick = shadowOf(info).getNextStartedActivity();
        // The picked file only needs to exist; it is empty.
        java.io.File picked = java.io.File.createTempFile("head", ".jpg");
        // The image picker answers with a list of paths under select_result.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(java.util.Arrays.asList(picked.getPath()))));
        // A picked image leads to the platform crop intent, not straight to an upload.
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap cropped = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        // The crop answers with a 30 by 30 bitmap in the data extra; uploading it shows the
        // success toast.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        waitForToast("头像上传成功");
        // All three edits are read back from the stored user: nickname, gender 2 and a head image
        // path containing /files/.
        JsonObject user = user(mobile);
        assertEquals("王小明", user.get("nickname").getAsString());
        assertEquals(2, user.get("gender").getAsInt());
        assertTrue(user.get("head_image").getAsString().contains("/files/"));
    }

    @Test
    public void meTabShowsTheUserAndOpensItsEntries() throws Exception {
        String mobile = "13950000006";
        Jobs.register(mobile, "secret6");
        PersonCenterFragment tab = meTab(mobile, "secret6");
        // With no nickname set, the tab shows the mobile number in its place and a default line
        // for the missing signature.
        assertEquals(mobile, meText(tab, R.id.tv_nick_name));
        assertEquals("未填写个性签名", meText(tab, R.id.tv_desc));
        // A user without a company sees the create row and not the my-company row.
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.layCreateCompany).getVisibility());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.layMyCompany).getVisibility());

        // Each row is tapped from the same tab and its screen is started in turn.
        openFromMe(tab, R.id.feedback_layout, FeedbackActivity.class);
        openFromMe(tab, R.id.ll_help, HelpActivity.class);
        openFromMe(tab, R.id.layWeChat, WeChatAuthInfoActivity.class);
        openFromMe(tab, R.id.layCreateCompany, CreateCompanyActivity.class);
        // The share goes through OnekeyShare, whose last share must carry the app's share link in
        // its text.
        tab.getView().findViewById(R.id.ll_share).performClick();
        waitForToast("分享成功");
        assertTrue(OnekeyShare.getLastShare().get("text").toString().contains("http://share.example/app"));
        Jobs.start(Jobs.nextStarted(tab.getActivity())); // WeChat hands the share back to the app

        // The company is created straight on the backend as this user; the tab learns of it only
        // from the CREATE_COMPANY event posted next.
        String token = Jobs.callAs(mobile, "secret6", "POST", "api/v1/companies",
                "{\"company\":{\"name\":\"明日装饰有限公司\",\"shortname\":\"明日\",\"contact\":\"王明\"}}");
        EventBus.getDefault().post(new Event(Event.CREATE_COMPANY));
        // The event makes the tab reload, so the my-company row appears and the join row hides.
        Jobs.waitFor(() -> tab.getView().findViewById(R.id.layMyCompany).getVisibility() == View.VISIBLE);
        assertEquals("未认证", meText(tab, R.id.txtAuthStatus));
        assertEquals(View.GONE, tab.getView().findViewById(R.id.layJoinCompany).getVisibility());
        // callAs returns the response body, here expected to contain an id.
        assertTrue(token.contains("id"));

        PersonCenterFragment member = meTab(mobile, "secret6"); // the + menu follows the login's company
        openFromMe(member, R.id.layMyCompany, CompanyInfoActivity.class);
        member.getView().findViewById(R.id.btnAdd).performClick();
        // The + button opens a PopupWindow, and Robolectric's application shadow keeps the latest
        // one so its content can be clicked.
        android.widget.PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.application).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.layCheckWork).performClick();
        assertEquals(CheckWorkActivity.class.getName(),
                shadowOf(member.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsOpensAboutAndLogsOut() throws Exception {
        String mobile = "13950000007";
        Jobs.register(mobile, "secret7");
        PersonCenterFragment tab = meTab(mobile, "secret7");
        // The token is taken before logout so that its removal from the backend's sessions can be
        // checked afterwards.
        String token = SessionCache.getInstance().getLoginResult().getToken();
        SettingsActivity settings = openFromMe(tab, R.id.settings_layout, SettingsActivity.class);
        click(settings, R.id.layAbout);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        click(settings, R.id.layLogout);
        // Logout asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent back = Jobs.nextStarted(settings);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK on the login intent drops the back stack, so back can't return
        // to a logged-in screen.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(SessionCache.getInstance().getLoginResult());
        // The local login result is already null, but the backend session goes later, hence the
        // wait.
        Jobs.waitFor(() -> !Jobs.backend().store.sessions.containsKey(token));
        LoginActivity login = Jobs.start(back);
        assertFalse(login.isFinishing());
    }

    @Test
    public void aboutChecksForANewerVersionAndDownloadsIt() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = text(about, R.id.txtVersion);
        // The label is the app version with a leading v.
        assertEquals("v1.0", version);
        click(about, R.id.layProtocol);
        assertEquals("隐私条款", shadowOf(about).getNextStartedActivity().getStringExtra("title"));

        // The backend is told to offer one step above the current version: v1.0 becomes 1.0.1,
        // which must count as newer.
        System.setProperty("backend.app.version", version.substring(1) + ".1");
        // The apk is served by the same backend.
        System.setProperty("backend.app.apk_url", Jobs.backend().baseUrl() + "files/app.apk");
        try {
            click(about, R.id.layCheckUpgrading);
            Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForToast("后台正在下载更新，可在通知栏查看进度。");
            android.app.DownloadManager downloads = (android.app.DownloadManager) about.getSystemService(
                    android.content.Context.DOWNLOAD_SERVICE);
            // The download id is kept in shared preferences under a key named for the current
            // version, and it is read back to find the DownloadManager request and its URI.
            assertEquals(Jobs.backend().baseUrl() + "files/app.apk",
                    shadowOf(shadowOf(downloads).getRequest(
                    com.calbelio.decorationmate.app.util.SharedPrefs.getLong(about, "apkDownloadId_1.0"))).getUri().toString());
        } finally {
            // Cleared in finally so later tests see the backend's default version even if an
            // assert fails.
            System.clearProperty("backend.app.version");
            System.clearProperty("backend.app.apk_url");
        }
    }

    @Test
    public void feedbackIsStoredAndAnEmptyOneRefused() throws Exception {
        String mobile = "13950000008";
        Jobs.register(mobile, "secret8");
        PersonCenterFragment tab = meTab(mobile, "secret8");
        FeedbackActivity feedback = openFromMe(tab, R.id.feedback_layout, FeedbackActivity.class);
        type(feedback, R.id.et_contact, "wang@example.com");
        // A submit with only a contact is refused with the empty-content toast.
        click(feedback, R.id.right_btn);
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        Thread.sleep(700); // the tool bar takes one tap in 600 ms
        type(feedback, R.id.et_content, "考勤页面希望能导出报表");
        click(feedback, R.id.right_btn);
        waitForToast("谢谢您宝贵的意见,我们将根据您的意见改进产品!");
        // A successful submit finishes the screen.
        assertTrue(feedback.isFinishing());
        // Exactly one stored feedback matches both fields, so a second submit would fail the test.
        assertTrue(Jobs.backend().store.find("feedbacks", f -> "考勤页面希望能导出报表".equals(
                f.get("content").getAsString()) && "wang@example.com".equals(f.get("contact_info").getAsString())).size() == 1);
    }

    @Test
    public void webPagesLoadTheirAddressAndReloadOnRefresh() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.application, WebViewActivity.class)
                .putExtra("title", "用户协议").putExtra("url", Jobs.backend().baseUrl() + "files/none.html");
        WebViewActivity page = Jobs.start(intent);
        assertEquals("用户协议", text(page, R.id.title));
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals(Jobs.backend().baseUrl() + "files/none.html", shadowOf(web).getLastLoadedUrl());
        // Error code -2 is WebViewClient's host lookup failure; calling the client directly brings
        // up the failed-load layout.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.load_failed_layout).getVisibility());
        // Refresh loads the same URL again and hides the failure layout.
        click(page, R.id.refresh_btn);
        assertEquals(Jobs.backend().baseUrl() + "files/none.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.load_failed_layout).getVisibility());

        // The help screen sets its own title and loads a page ending in help.html.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("帮助", text(help, R.id.title));
        assertTrue(shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/help.html"));
    }
}
