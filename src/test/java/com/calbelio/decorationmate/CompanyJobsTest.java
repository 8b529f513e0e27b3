package com.calbelio.decorationmate;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.MainActivity;
import com.calbelio.decorationmate.app.android.activity.SelectAddressWithPoiActivity;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.restful.model.LoginResult;
import com.calbelio.decorationmate.app.util.UserService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompanyJobsTest {

    private static final String PASSWORD = "secret6";

    @Before
    public void startBackend() throws Exception {
        Jobs.backend();
    }

    @After
    public void settle() throws Exception {
        Jobs.settle();
    }

    @Test
    public void createCompanyShowsItOnTheMeTab() throws Exception {
        logIn("13960000001");
        MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        main.findViewById(R.id.layCreateCompany).performClick();
        Activity create = Jobs.start(Jobs.nextStarted(main));
        type(create, R.id.input_companyName, "示例装饰13960000001");
        type(create, R.id.input_shortName, "示例装饰");
        type(create, R.id.input_realName, "张三");
        create.findViewById(R.id.layAddress).performClick();
        Intent picker = Jobs.nextStarted(create);
        assertEquals(SelectAddressWithPoiActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("selectAddress", "{\"name\":\"人民路1号\",\"point\":{\"x\":\"116.40\",\"y\":\"39.90\"}}")
                .putExtra("selectAddressComponent", "{\"province\":\"北京市\",\"city\":\"北京市\"}"));
        create.findViewById(R.id.btnCreate).performClick();

        MainActivity again = meTab(Jobs.start(Jobs.nextStarted(create)));
        assertEquals("创建企业成功", ShadowToast.getTextOfLatestToast());
        Jobs.waitFor(() -> again.findViewById(R.id.layMyCompany).isShown());
        assertEquals("未认证", ((TextView) again.findViewById(R.id.txtAuthStatus)).getText().toString());
        assertEquals("示例装饰", SessionCache.getInstance().getLoginResult().getCompany().getShortname());
    }

    @Test
    public void aShortNameOverFiveCharactersIsRefused() throws Exception {
        logIn("13960000002");
        MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        main.findViewById(R.id.layCreateCompany).performClick();
        Activity create = Jobs.start(Jobs.nextStarted(main));
        type(create, R.id.input_companyName, "示例装饰13960000002");
        type(create, R.id.input_shortName, "示例装饰公司");
        type(create, R.id.input_realName, "李四");
        create.findViewById(R.id.btnCreate).performClick();
        assertEquals("公司简称最长为5个字符", ShadowToast.getTextOfLatestToast());
        Jobs.settle();
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    // ---- helpers ----

    /** Registers the mobile and logs it in through the app's own login and user-info loads. */
    private static LoginResult logIn(String mobile) throws Exception {
        Jobs.register(mobile, PASSWORD);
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
        new UserService().login(mobile, PASSWORD, callback);
        Jobs.waitFor(() -> done[0] != null);
        Object login = done[0];
        done[0] = null;
        new UserService().loadUserInfo(callback);
        Jobs.waitFor(() -> done[0] != null);
        return (LoginResult) login;
    }

    /** Opens the main screen's 我 tab. */
    private static MainActivity meTab(MainActivity main) throws Exception {
        ((LinearLayout) main.findViewById(R.id.layTabs)).getChildAt(4).performClick();
        Jobs.waitFor(() -> main.findViewById(R.id.layCreateCompany) != null);
        return main;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
