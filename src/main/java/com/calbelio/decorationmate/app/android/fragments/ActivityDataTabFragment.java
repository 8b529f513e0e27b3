/*
 * Hosts a two-button segmented control over a ViewPager. Page 0 holds ActivityDataAllFragment and
 * page 1 holds ActivityDataDetailFragment. Button clicks and page swipes both end in updateTabs,
 * which moves the pager and restyles both buttons, so the highlighted button always matches the
 * shown page. The pager, its adapter and both child fragments are created anew each time
 * onCreateView runs.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.fragments.tabs.TabFragmentAdapter;

import java.util.ArrayList;

public class ActivityDataTabFragment extends Fragment implements View.OnClickListener {

    private Button allButton;
    private Button detailButton;
    private ViewPager viewPager;

    private boolean initialized = false;

    public ActivityDataTabFragment()
    {

    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (!initialized) {
            initialized = true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_activitiesdata, null);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        allButton = (Button) rootView.findViewById(R.id.btnAll);
        detailButton = (Button) rootView.findViewById(R.id.btnDetail);
        allButton.setOnClickListener(this);
        detailButton.setOnClickListener(this);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // A limit of 2 with only two pages keeps both children alive, so neither reloads its data
        // when the user switches back and forth.
        viewPager.setOffscreenPageLimit(2);

        ArrayList<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        ActivityDataAllFragment allFragment = new ActivityDataAllFragment();
        ActivityDataDetailFragment detailFragment = new ActivityDataDetailFragment();

        fragments.add(allFragment);
        fragments.add(detailFragment);

        // This cast requires the host to be a FragmentActivity. The children are managed by the
        // activity's support fragment manager.
        FragmentActivity activity = (FragmentActivity)getActivity();

        TabFragmentAdapter adapter = new TabFragmentAdapter(activity.getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        viewPager.setCurrentItem(0);

        // Swipes go through updateTabs too, so the button styling follows the page.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabs(position == 0 ? allButton : detailButton);
            }
        });

        // Applies the initial styling, since setting item 0 above does not restyle the buttons.
        updateTabs(allButton);
    }

    @Override
    public void onClick(View v) {
        if (v == allButton) {
            updateTabs(allButton);
        } else if (v == detailButton) {
            updateTabs(detailButton);
        }
    }

    /**
     * The chosen button gets the focus background and white text, and the other gets the normal
     * background and blue text. Any other view leaves everything unchanged.
     */
    private void updateTabs(View v) {
        if (v == allButton) {
            viewPager.setCurrentItem(0);
            allButton.setBackgroundResource(R.drawable.segment_checkin_left_focus_bg);
            allButton.setTextColor(getResources().getColor(R.color.WHITE));
            detailButton.setBackgroundResource(R.drawable.segment_checkin_right_normal_bg);
            detailButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
        } else if (v == detailButton) {
            viewPager.setCurrentItem(1);
            detailButton.setBackgroundResource(R.drawable.segment_checkin_right_focus_bg);
            detailButton.setTextColor(getResources().getColor(R.color.WHITE));
            allButton.setBackgroundResource(R.drawable.segment_checkin_left_normal_bg);
            allButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
