/*
 * Shows two customer lists, unassigned and assigned, as the two pages of a ViewPager, with a pair
 * of segment buttons above them. A button click and a swipe both end in switchTab, which keeps the
 * shown page and the button styles in step. The unassigned list reports its item count through
 * CountListener, and that count becomes the left button's label. A SUBMIT_BUSINESS_ASSIGN event
 * from EventBus reloads both lists. The activity registers with EventBus in onCreate and
 * unregisters in onDestroy.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.fragments.CustomerListFragment;
import com.calbelio.decorationmate.app.android.fragments.tabs.TabFragmentAdapter;
import com.calbelio.decorationmate.app.commons.Event;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

public class BusinessListActivity extends RoboActionBarActivity implements View.OnClickListener {

    @InjectView(R.id.btnUnApproval)
    private Button unApprovalButton;

    @InjectView(R.id.btnApproval)
    private Button approvalButton;

    @InjectView(R.id.viewPager)
    private ViewPager viewPager;

    @InjectView(R.id.btnBack)
    private ImageButton backButton;

    private ArrayList<Fragment> fragments;
    private TabFragmentAdapter pagerAdapter;
    /**
     * Both list fragments are kept so onEvent can reload them directly. Page 0 is the unapproved
     * list and page 1 the approved one, matching the indices used in switchTab.
     */
    private CustomerListFragment unapprovedFragment;
    private CustomerListFragment approvedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business);
        backButton.setOnClickListener(this);

        // The injected views can be used only after setContentView, so the listeners are bound
        // after it.
        bindClickListeners();
        initPager();
        // Registration comes after initPager, so onEvent never runs while the fragment fields are
        // still null.
        EventBus.getDefault().register(this);
    }

    private void bindClickListeners() {
        unApprovalButton.setOnClickListener(this);
        approvalButton.setOnClickListener(this);
    }

    /**
     * Changes the page and the button styling; a swipe on the pager reaches here through the
     * page-change listener, so the button styles follow the page shown.
     */
    private void switchTab(View button) {
        if (button == unApprovalButton) {
            viewPager.setCurrentItem(0);
            unApprovalButton.setBackgroundResource(R.drawable.segment_left_focus_bg);
            unApprovalButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));

            approvalButton.setBackgroundResource(R.drawable.segment_right_normal_bg);
            approvalButton.setTextColor(getResources().getColor(R.color.WHITE));
        } else if (button == approvalButton) {
            viewPager.setCurrentItem(1);
            approvalButton.setBackgroundResource(R.drawable.segment_right_focus_bg);
            approvalButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));

            unApprovalButton.setBackgroundResource(R.drawable.segment_left_normal_bg);
            unApprovalButton.setTextColor(getResources().getColor(R.color.WHITE));
        }
    }

    private void initPager() {
        // Keeps both fragments alive, so switching pages does not tear down and reload the other
        // list.
        viewPager.setOffscreenPageLimit(2);
        fragments = new ArrayList<>();

        unapprovedFragment = new CustomerListFragment();
        unapprovedFragment.status = "未指派";
        unapprovedFragment.setCountListener(new CountListener() {
            @Override
            public void onCountChanged(String totalCount) {
                // A count of "0" shows the bare label, and "5" shows "未指派(5)". The approved
                // button's label never changes.
                if(totalCount.equals("0"))
                {
                    unApprovalButton.setText("未指派");
                }else
                {
                    unApprovalButton.setText("未指派(" + totalCount + ")");
                }

            }
        });

        approvedFragment = new CustomerListFragment();
        approvedFragment.status = "已指派";

        fragments.add(unapprovedFragment);
        fragments.add(approvedFragment);

        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // The initial page is not passed through switchTab, so until the first switch the button
        // styles come from the layout.
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);

        // A button click calls setCurrentItem, which fires onPageSelected and so calls switchTab a
        // second time. That second call sets the same page, so no further event fires and the loop
        // ends there.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switchTab(position == 0 ? unApprovalButton : approvalButton);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == unApprovalButton || v == approvalButton) {
            switchTab(v);
        }
    }

    @Subscribe
    public void onEvent(Event event) {
        if (event.getName().equals(Event.SUBMIT_BUSINESS_ASSIGN)) {
            unapprovedFragment.loadData(true, false);
            approvedFragment.loadData(true, false);
        }
    }

    public interface CountListener {
        void onCountChanged(String totalCount);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops events from reaching a destroyed activity and its fragments.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }
}
