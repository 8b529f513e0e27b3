/*
 * Hosts two ApprovalListFragment pages, pending ("待审批") and approved ("已审批"), in a ViewPager
 * driven by a two-button segment control. Button clicks and page swipes both go through switchTab,
 * which moves the pager and swaps the segment backgrounds and text colours. Only the pending page
 * reports a count, which is shown in its button label. The activity is registered on EventBus from
 * onCreate until onDestroy and reloads both lists when an audit submission succeeds.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.fragments.ApprovalListFragment;
import com.calbelio.decorationmate.app.android.fragments.tabs.TabFragmentAdapter;
import com.calbelio.decorationmate.app.commons.Event;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

/**
 * 点击审批UI
 */
public class ApprovalTaskListActivity extends RoboActionBarActivity implements View.OnClickListener {

    @InjectView(R.id.btnUnApproval)
    private Button btnUnApproval;
    @InjectView(R.id.btnApproval)
    private Button btnApproval;
    @InjectView(R.id.viewPager)
    private ViewPager viewPager;
    @InjectView(R.id.btnBack)
    private ImageButton btnBack;

    private ArrayList<Fragment> fragments;
    private TabFragmentAdapter pagerAdapter;
    private ApprovalListFragment unApprovedFragment;
    private ApprovalListFragment approvedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval_list);

        // The buttons must be wired before the pager exists, and the back button is wired
        // separately.
        initClickListeners();
        initViewPager();

        btnBack.setOnClickListener(this);

        // 注册事件监听
        EventBus.getDefault().register(this);
    }

    private void initClickListeners() {
        btnUnApproval.setOnClickListener(this);
        btnApproval.setOnClickListener(this);
    }

    private void switchTab(View view) {
        if (view == btnUnApproval) {
            // If the page actually changes, this triggers onPageSelected, which calls switchTab
            // again for the same button. The second pass reapplies the same styles.
            viewPager.setCurrentItem(0);
            btnUnApproval.setBackgroundResource(R.drawable.segment_left_focus_bg);
            btnUnApproval.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
            btnApproval.setBackgroundResource(R.drawable.segment_right_normal_bg);
            btnApproval.setTextColor(getResources().getColor(R.color.WHITE));

        } else if (view == btnApproval) {
            viewPager.setCurrentItem(1);
            btnApproval.setBackgroundResource(R.drawable.segment_right_focus_bg);
            btnApproval.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
            btnUnApproval.setBackgroundResource(R.drawable.segment_left_normal_bg);
            btnUnApproval.setTextColor(getResources().getColor(R.color.WHITE));
        }
    }

    private void initViewPager() {
        // A limit of 2 keeps both pages alive, so switching tabs never recreates a fragment.
        viewPager.setOffscreenPageLimit(2);
        fragments = new ArrayList<Fragment>();
        // 待审批Fragment
        unApprovedFragment = new ApprovalListFragment();
        // The from label tells the fragment which list it shows.
        unApprovedFragment.from = "待审批";
        unApprovedFragment.setCountListener(new OnCountChangedListener() {
            @Override
            public void onCountChanged(String count) {
                // A count of "0" drops the suffix, while "5" gives "待审批(5)".
                if (count.equals("0")) {
                    btnUnApproval.setText("待审批");
                } else {
                    btnUnApproval.setText("待审批(" + count + ")");
                }
            }
        });
        // 已审批fragment
        approvedFragment = new ApprovalListFragment();
        approvedFragment.from = "已审批";
        fragments.add(unApprovedFragment);
        fragments.add(approvedFragment);
        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        // The page listener is attached only after this call, so selecting page 0 here triggers no
        // switchTab.
        viewPager.setCurrentItem(0);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switchTab(position == 0 ? btnUnApproval : btnApproval);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            finish();
        } else if (v == btnUnApproval || v == btnApproval) {
            switchTab(v);
        }
    }

    /**
     * EventBus事件
     */
    @Subscribe
    public void onEvent(Event event) {
        String name = event.getName();
        // Only a successful audit triggers a reload; REVOKE_APPROVAL_SUCCESS and other events are
        // ignored here.
        if (name.equals(Event.SUBMIT_APPROVAL_RESULT_SUCCESS)) {
            unApprovedFragment.loadData(true, false);
            approvedFragment.loadData(true, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops events from reaching fragments whose activity is being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Callback through which a list fragment reports its item count as a string.
     */
    public interface OnCountChangedListener {
        void onCountChanged(String count);

    }
}
