/*
 * Shows one project's details in two swipeable tabs, base info and attachments, and lets the user
 * pass the project or send it back when its status equals CheckUtils.STATE_2. The project arrives
 * as a JSON string extra and is parsed once in onCreate. That same JSONObject is handed to both
 * tab fragments and is later read for the id sent with the audit. Passing submits a null reply,
 * while sending back first asks for a non-blank reason in a dialog. A successful audit posts a
 * PROJECT_APPROVAL event on the default EventBus and closes the screen, which lets subscribed
 * screens reload their lists.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.android.fragments.ProjectAttachmentFragment;
import com.calbelio.decorationmate.app.android.fragments.ProjectBaseInfoFragment;
import com.calbelio.decorationmate.app.android.fragments.tabs.TabFragmentAdapter;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProjectApprovalInfoActivity extends RoboActionBarActivity implements View.OnClickListener {

    @InjectExtra(value = "projectObject", optional = true)
    private String projectJson;

    /**
     * Starts as an empty object so the status check and the fragments still get a non-null value
     * when the extra is absent or cannot be parsed.
     */
    private JSONObject projectInfo = new JSONObject();

    @InjectView(R.id.btnBack)
    private ImageButton backButton;

    @InjectView(R.id.layPass)
    private View passLayout;

    @InjectView(R.id.layFail)
    private View failLayout;

    @InjectView(R.id.layButtons)
    private View buttonsLayout;

    @InjectView(R.id.line)
    private View dividerLine;

    @InjectView(R.id.btnBaseInfo)
    private Button baseInfoButton;

    @InjectView(R.id.btnAttach)
    private Button attachButton;

    @InjectView(R.id.viewPager)
    private ViewPager viewPager;

    private ArrayList<Fragment> pages;
    private TabFragmentAdapter pageAdapter;

    private ProjectBaseInfoFragment baseInfoFragment;
    private ProjectAttachmentFragment attachmentFragment;

    private LoadingDialog loadingDialog;

    private ProjectApi projectService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projectapprovalinfo);

        backButton.setOnClickListener(this);
        passLayout.setOnClickListener(this);
        failLayout.setOnClickListener(this);

        // If the extra is missing or not valid JSON, the exception is only printed and projectInfo
        // stays empty, so every later read of it goes through JsonUtils with a default.
        try {
            if (projectJson != null) {
                projectInfo = new JSONObject(projectJson);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // The pass/fail bar and its divider appear only for the single status value
        // CheckUtils.STATE_2. A missing status reads as 0 and hides them.
        if (JsonUtils.optInt(projectInfo, "status", 0) == CheckUtils.STATE_2) {
            this.buttonsLayout.setVisibility(View.VISIBLE);
            this.dividerLine.setVisibility(View.VISIBLE);
        }
        else {
            this.buttonsLayout.setVisibility(View.GONE);
            this.dividerLine.setVisibility(View.GONE);
        }

        bindTabListeners();
        // Must run after projectInfo is parsed, because each fragment is given a reference to the
        // object held at that moment. A later reassignment of projectInfo would not reach the
        // fragments.
        initViewPager();

        projectService = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);
    }

    private void bindTabListeners() {

        baseInfoButton.setOnClickListener(this);
        attachButton.setOnClickListener(this);
    }

    private void initViewPager() {

        // With only two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // rebuild either one.
        viewPager.setOffscreenPageLimit(2);

        pages = new ArrayList<Fragment>();

        baseInfoFragment = new ProjectBaseInfoFragment();
        baseInfoFragment.project = this.projectInfo;

        attachmentFragment = new ProjectAttachmentFragment();
        attachmentFragment.project = this.projectInfo;

        pages.add(baseInfoFragment);
        pages.add(attachmentFragment);

        pageAdapter = new TabFragmentAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(pageAdapter);
        pageAdapter.notifyDataSetChanged();
        // The page listener is attached only after this call, so the initial selection does not go
        // through switchTab and the first tab's look comes from the layout.
        viewPager.setCurrentItem(0);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes reach the same styling code as tab clicks, which keeps the segment
                // buttons in step with the visible page.
                switchTab(position == 0 ? baseInfoButton : attachButton);
            }
        });
    }

    /**
     * Any view other than the two tab buttons is ignored. The chosen button gets the focused
     * background and blue text, and the other button goes back to the normal background and white
     * text.
     */
    private void switchTab(View view) {

        if (view == baseInfoButton) {
            viewPager.setCurrentItem(0);

            baseInfoButton.setBackgroundResource(R.drawable.segment_left_focus_bg);
            baseInfoButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));

            attachButton.setBackgroundResource(R.drawable.segment_right_normal_bg);
            attachButton.setTextColor(getResources().getColor(R.color.WHITE));
        }
        else if (view == attachButton) {
            viewPager.setCurrentItem(1);

            attachButton.setBackgroundResource(R.drawable.segment_right_focus_bg);
            attachButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));

            baseInfoButton.setBackgroundResource(R.drawable.segment_left_normal_bg);
            baseInfoButton.setTextColor(getResources().getColor(R.color.WHITE));
        }
    }

    /**
     * Holds the one audit request in flight; each call to submitApproval replaces it.
     */
    private SubmitApprovalTask submitTask;

    private void submitApproval(String reply) {

        loadingDialog.show();
        // Cancels an earlier request that is still running, so repeated taps leave only the newest
        // audit call active.
        TaskUtils.cancelTask(submitTask);
        submitTask = null;
        submitTask = new SubmitApprovalTask();
        submitTask.execute(reply);
    }

    class SubmitApprovalTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {

            String reply = params[0];
            // An absent or empty id becomes "", and that value is sent to auditProject as is.
            String id = JsonUtils.optNonEmptyString(projectInfo, "id", "");

            // The reply is null for a pass and the typed reason for a send-back, so it is the only
            // value that differs between the two decisions.
            return projectService.auditProject(id, reply);
        }

        @Override
        protected void onSuccess(String result) {

            loadingDialog.dismiss();
            DialogUtils.showToast(ProjectApprovalInfoActivity.this, "操作成功");

            // ProjectApprovalTaskActivity subscribes to this event and reloads both of its lists
            // once this screen closes.
            Event event = new Event(Event.PROJECT_APPROVAL);
            EventBus.getDefault().post(event);

            ProjectApprovalInfoActivity.this.finish();
        }

        @Override
        protected void onError(HttpResponse<String> result, Exception exception) {

            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectApprovalInfoActivity.this, exception);
        }
    }

    @Override
    public void onClick(View v) {

        if (v == backButton) {
            finish();
        }
        else if (v == baseInfoButton || v == attachButton) {
            switchTab(v);
        }
        else if (v == passLayout) {
            // A pass sends no reason.
            submitApproval(null);
        }
        else if (v == failLayout) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("系统提示");
            alertDialog.setMessage("请输入退回原因");

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The dialog body comes from the alert_input layout, and its txt_input field holds the
            // reason that is read when the confirm button is pressed.
            LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.alert_input, null);
            alertDialog.setView(layout);

            final EditText input = (EditText)layout.findViewById(R.id.txt_input);

            alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    String reply = input.getText().toString();

                    // A reason made only of spaces counts as empty. In that case a toast is shown,
                    // the dialog closes and nothing is sent, so the user must tap the fail area
                    // again.
                    if (reply.trim().equals("")) {
                        DialogUtils.showToast(ProjectApprovalInfoActivity.this, "退回原因不能为空");
                    }
                    else {
                        submitApproval(reply);
                    }
                }
            });
            alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            alertDialog.show();
        }
    }
}
