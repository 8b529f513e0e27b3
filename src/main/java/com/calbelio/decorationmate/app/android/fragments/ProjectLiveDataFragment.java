/*
 * Shows two pages in a ViewPager, a ranking page and a live-detail page, switched by two segment
 * buttons that act as tabs. onCreateView inflates the layout and initViews wires the buttons,
 * pager and adapter. Button clicks and page swipes both go through switchTab, which moves the
 * pager and restyles both buttons so that only the current one looks selected: focused background
 * with white text, while the other shows its normal background with blue text.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.fragments.tabs.TabFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProjectLiveDataFragment extends Fragment implements View.OnClickListener{
    private boolean loaded = false;
    private Button allButton;
    private Button detailButton;
    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(!loaded) {
            loaded = true;


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews runs on every onCreateView, so each new view gets fresh listeners and a fresh
        // adapter.
        View view = inflater.inflate(R.layout.fragment_projectlive_data, null);
        initViews(view);
        return view;
    }

    private void initViews(View parent) {
        allButton = (Button)parent.findViewById(R.id.btnAll);
        detailButton = (Button)parent.findViewById(R.id.btnDetail);

        allButton.setOnClickListener(this);
        detailButton.setOnClickListener(this);

        viewPager = (ViewPager)parent.findViewById(R.id.viewPager1);
        // With only two pages, a limit of 2 keeps both pages alive while swiping between them.
        viewPager.setOffscreenPageLimit(2);

        // List order sets the page index that switchTab relies on: 0 is the ranking page and 1 is
        // the detail page.
        List<android.support.v4.app.Fragment> list = new ArrayList<android.support.v4.app.Fragment>();
        ProjectRankFragment fragment1 = new ProjectRankFragment();
        ProjectLiveDetailFragment fragment2 = new ProjectLiveDetailFragment();
        list.add(fragment1);
        list.add(fragment2);

        FragmentActivity fa = (FragmentActivity)this.getActivity();
        // The adapter uses the host activity's support fragment manager, so the host must be a
        // FragmentActivity or this cast fails.
        TabFragmentAdapter fragmentAdapter = new TabFragmentAdapter(fa.getSupportFragmentManager(), list);
        viewPager.setAdapter(fragmentAdapter);
        fragmentAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 0 maps to the all button and any other position to the detail button.
                switchTab(position == 0 ? allButton : detailButton);
            }
        });

        // The initial setCurrentItem(0) runs before the listener is attached, so this call applies
        // page 0's styling.
        switchTab(allButton);
    }

    @Override
    public void onClick(View v) {
        if (v == allButton) {
            switchTab(allButton);
        }
        else if (v == detailButton) {
            switchTab(detailButton);
        }
    }

    /**
     * Views other than the two buttons are ignored; each branch sets the page and styles both
     * buttons, so they never both look selected.
     */
    private void switchTab(View v) {
        if (v == allButton) {
            viewPager.setCurrentItem(0);

            allButton.setBackgroundResource(R.drawable.segment_checkin_left_focus_bg);
            allButton.setTextColor(getResources().getColor(R.color.WHITE));

            detailButton.setBackgroundResource(R.drawable.segment_checkin_right_normal_bg);
            detailButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
        }
        else if (v == detailButton) {
            viewPager.setCurrentItem(1);

            detailButton.setBackgroundResource(R.drawable.segment_checkin_right_focus_bg);
            detailButton.setTextColor(getResources().getColor(R.color.WHITE));

            allButton.setBackgroundResource(R.drawable.segment_checkin_left_normal_bg);
            allButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
        }
    }
}
