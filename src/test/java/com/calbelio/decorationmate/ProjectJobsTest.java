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

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.AddProjectActivity;
import com.calbelio.decorationmate.app.android.activity.MainActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectApprovalInfoActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectApprovalTaskActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectDetailActivity;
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

/** Issue 9: the project jobs, part 1 (list, create, submit, audit, basic info, duration, members, attachments). */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    private static int next = (int) (System.currentTimeMillis() % 100000);
    private String token;

    @Before
    public void startBackend() throws Exception {
        Jobs.backend();
    }

    @After
    public void settle() throws Exception {
        Jobs.settle();
    }

    @Test
    public void aCreatedProjectIsSubmittedAuditedAndTheListFollows() throws Exception {
        adminLoggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProjectListFragment list = projectTab(main);
        View addButton = list.getView().findViewById(R.id.btnAdd);
        assertEquals(View.VISIBLE, addButton.getVisibility());
        addButton.performClick();
        AddProjectActivity add = Jobs.start(Jobs.nextStarted(main));
        ((EditText) add.findViewById(R.id.txtProjectName)).setText("阳光花园");
        ((TextView) add.findViewById(R.id.txtCustomerName)).setText("王业主");
        ((TextView) add.findViewById(R.id.txtPhone)).setText("13812345678");
        add.findViewById(R.id.layChoiceSource).performClick();
        choose(0);
        add.findViewById(R.id.layAddress).performClick();
        Intent address = Jobs.nextStarted(add);
        shadowOf(add).receiveResult(address, Activity.RESULT_OK, new Intent().putExtra("selectAddress",
                "{\"name\":\"阳光花园3号楼\",\"addr\":\"南京路1号\",\"point\":{\"x\":121.5,\"y\":31.2}}"));
        add.findViewById(R.id.right_btn).performClick();
        Jobs.waitFor(add::isFinishing);
        ListView rows = (ListView) list.getView().findViewById(R.id.listView);
        Jobs.waitFor(() -> rowText(rows, 0).contains("阳光花园(王业主)") && rowText(rows, 0).contains("潜在客户"));

        String id = new JSONObject(callAs("GET", "api/v1/projects?page=1&per_page=1", null))
                .getJSONArray("projects").getJSONObject(0).getString("id");
        callAs("PUT", "api/v1/projects/" + id, "{\"project\":{\"start_date\":\""
                + LocalDate.now().plusDays(30) + "\",\"duration\":\"90\"}}");
        list.onRefresh();
        Jobs.waitFor(() -> rowText(rows, 0).contains("共90天"));
        rows.performItemClick(null, 1, 0);
        ProjectDetailActivity detail = Jobs.start(Jobs.nextStarted(main));
        detail.findViewById(R.id.right_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> "提交项目成功!".equals(ShadowToast.getTextOfLatestToast()));
        Jobs.waitFor(() -> rowText(rows, 0).contains("待审核"));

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
    public void aProjectWithNoNameIsRefused() throws Exception {
        adminLoggedIn();
        AddProjectActivity add = Robolectric.buildActivity(AddProjectActivity.class).setup().get();
        ((TextView) add.findViewById(R.id.txtCustomerName)).setText("王业主");
        add.findViewById(R.id.right_btn).performClick();
        assertEquals("项目名称不能为空!", ShadowToast.getTextOfLatestToast());
        assertTrue(!add.isFinishing());
        assertEquals(0, new JSONObject(callAs("GET", "api/v1/projects", null)).getJSONArray("projects").length());
    }

    // ---- helpers ----

    /** A fresh user who makes a company (its admin holds every permission), logged into the app. */
    private void adminLoggedIn() throws Exception {
        String mobile = "137" + String.format("%08d", next++ * 7 % 100000000);
        Jobs.register(mobile, "secret1");
        token = new JSONObject(Jobs.call("POST", "api/v2/sessions", "{\"session\":{\"mobile_number\":\""
                + mobile + "\",\"password\":\"secret1\"}}")).getString("token");
        callAs("POST", "api/v1/companies", "{\"company\":{\"name\":\"装饰" + mobile + "\",\"shortname\":\"S"
                + mobile + "\",\"contact\":\"李经理\"}}");
        boolean[] done = new boolean[1];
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
        HttpURLConnection c = (HttpURLConnection) new URL(Jobs.backend().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Token token=" + token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        String text = new String(org.apache.commons.io.IOUtils.toByteArray(
                status < 300 ? c.getInputStream() : c.getErrorStream()), StandardCharsets.UTF_8);
        if (status >= 300) {
            throw new AssertionError(status + " " + text);
        }
        return text;
    }

    private static ProjectListFragment projectTab(MainActivity main) throws Exception {
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.layTabs);
        tabs.getChildAt(1).performClick();
        ProjectListFragment[] found = new ProjectListFragment[1];
        Jobs.waitFor(() -> (found[0] = (ProjectListFragment) fragment(main, ProjectListFragment.class, 0)) != null
                && found[0].getView() != null);
        return found[0];
    }

    private static Fragment fragment(FragmentActivity activity, Class<?> type, int index) {
        int i = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && i++ == index) {
                return f;
            }
        }
        return null;
    }

    /** Picks an item of the single-choice dialog on show. */
    private static void choose(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, which, which);
    }

    /** The texts of the list's project row at the index (after the header), joined. */
    private static String rowText(ListView list, int index) {
        ListAdapter adapter = list.getAdapter();
        int position = index + list.getHeaderViewsCount();
        if (adapter == null || position >= adapter.getCount() - list.getFooterViewsCount()) {
            return "";
        }
        return text(adapter.getView(position, null, list));
    }

    static String text(View view) {
        StringBuilder s = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            s.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                s.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return s.toString();
    }
}
