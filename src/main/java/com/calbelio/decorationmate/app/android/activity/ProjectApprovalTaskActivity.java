/*
 * Hosts two lists of projects, one awaiting review and one already reviewed, as swipeable tabs.
 * Each tab is backed by a ProjectApprovalFragment, and the two differ only in their approvalStatus
 * value. The awaiting tab's label shows the count that its fragment reports through CountListener.
 * The screen stays registered on the default EventBus while it exists. On a PROJECT_APPROVAL
 * event, such as the one posted after a successful audit, it asks both fragments to reload.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.fragments.ProjectApprovalFragment;
import com.calbelio.decorationmate.app.android.fragments.tabs.TabFragmentAdapter;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

public class ProjectApprovalTaskActivity extends RoboActionBarActivity implements View.OnClickListener {

    @InjectView(R.id.btnBack)
    private ImageButton btnBack;

    @InjectView(R.id.btnUnApproval)
    private Button unapprovedButton;

    @InjectView(R.id.btnApproval)
    private Button approvedButton;

    @InjectView(R.id.viewPager)
    private ViewPager viewPager;

    private ArrayList<Fragment> pages;
    private TabFragmentAdapter pageAdapter;

    private ProjectApprovalFragment unapprovedFragment;
    private ProjectApprovalFragment approvedFragment;

    private ProjectApi projectService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projectapproval);

        btnBack.setOnClickListener(this);

        bindTabListeners();
        initViewPager();

        projectService = new ProjectRestClient();

        // Paired with unregister in onDestroy; until then the bus holds this activity and delivers
        // events to it.
        EventBus.getDefault().register(this);
    }

    private void bindTabListeners() {

        unapprovedButton.setOnClickListener(this);
        approvedButton.setOnClickListener(this);
    }

    /**
     * Only the two tab buttons are acted on. The selected button gets the focused background and
     * blue text, and the other gets the normal background and white text.
     */
    private void switchTab(View view) {

        if (view == unapprovedButton) {
            viewPager.setCurrentItem(0);

            unapprovedButton.setBackgroundResource(R.drawable.segment_left_focus_bg);
            unapprovedButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));

            approvedButton.setBackgroundResource(R.drawable.segment_right_normal_bg);
            approvedButton.setTextColor(getResources().getColor(R.color.WHITE));
        }
        else if (view == approvedButton) {
            viewPager.setCurrentItem(1);

            approvedButton.setBackgroundResource(R.drawable.segment_right_focus_bg);
            approvedButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));

            unapprovedButton.setBackgroundResource(R.drawable.segment_left_normal_bg);
            unapprovedButton.setTextColor(getResources().getColor(R.color.WHITE));
        }
    }

    private void initViewPager() {

        // Two pages with a limit of 2 keep both fragments alive, so neither is rebuilt when
        // switching tabs.
        viewPager.setOffscreenPageLimit(2);

        pages = new ArrayList<Fragment>();

        unapprovedFragment = new ProjectApprovalFragment();
        unapprovedFragment.approvalStatus = "未审核";
        // Only the awaiting-review fragment reports a count. A count of "0" leaves the plain
        // label, and any other string is appended in parentheses, so "3" yields the label followed
        // by "(3)".
        unapprovedFragment.setCountListener(new CountListener() {

            public void onCount(String count) {

                if (count.equals("0"))  {
                    unapprovedButton.setText("未审核");
                }
                else {
                    unapprovedButton.setText("未审核(" + count + ")");
                }
            }
        });

        approvedFragment = new ProjectApprovalFragment();
        approvedFragment.approvalStatus = "已审核";

        pages.add(unapprovedFragment);
        pages.add(approvedFragment);

        pageAdapter = new TabFragmentAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(pageAdapter);
        pageAdapter.notifyDataSetChanged();
        // The page listener is attached afterwards, so this initial selection does not call
        // switchTab and the starting button styles come from the layout.
        viewPager.setCurrentItem(0);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switchTab(position == 0 ? unapprovedButton : approvedButton);
            }
        });
    }

    @Override
    public void onClick(View v) {

        if (v == btnBack) {
            finish();
        }
        else if (v == unapprovedButton || v == approvedButton) {
            switchTab(v);
        }
    }

    /**
     * Callback that a fragment uses to pass its item count back to the activity as a string.
     */
    public interface CountListener {

        public void onCount(String count);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // 订阅项目审核事件
    @Subscribe
    public void onEvent(Event event) {

        // Other event names are ignored. On PROJECT_APPROVAL, both fragments are asked to reload
        // with the same two flags.
        if (event.getName().equals(Event.PROJECT_APPROVAL)) {
            unapprovedFragment.loadProjects(true, false);
            approvedFragment.loadProjects(true, false);
        }
    }
}
