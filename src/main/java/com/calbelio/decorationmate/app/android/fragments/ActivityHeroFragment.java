/*
 * Hosts a segmented control of two buttons and a back button over a ViewPager. Page 0 holds
 * ActivityDataAllFragment and page 1 holds ActivityDataDetailFragment. Clicks on the two buttons
 * and page swipes both go through updateTabs, which selects the page and restyles both buttons so
 * that styling and page stay matched. The back button finishes the host activity. The pager and
 * both child fragments are rebuilt whenever onCreateView runs.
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

public class ActivityHeroFragment extends Fragment implements View.OnClickListener {

    private Button allButton;
    private Button detailButton;
    private View backButton;
    private ViewPager viewPager;

    private boolean initialized = false;

    public ActivityHeroFragment()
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
        View rootView = inflater.inflate(R.layout.fragment_activitieshero, null);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        allButton = (Button) rootView.findViewById(R.id.btnAll);
        detailButton = (Button) rootView.findViewById(R.id.btnDetail);
        // The back control is held as a plain View, so any view type with this id works.
        backButton = rootView.findViewById(R.id.btnBack);
        allButton.setOnClickListener(this);
        detailButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // With only two pages, a limit of 2 keeps both children in memory, so their loaded lists
        // survive switching.
        viewPager.setOffscreenPageLimit(2);

        ArrayList<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        ActivityDataAllFragment allFragment = new ActivityDataAllFragment();
        ActivityDataDetailFragment detailFragment = new ActivityDataDetailFragment();

        fragments.add(allFragment);
        fragments.add(detailFragment);

        // The host must be a FragmentActivity; its support fragment manager owns the two child
        // fragments.
        FragmentActivity activity = (FragmentActivity) getActivity();

        TabFragmentAdapter adapter = new TabFragmentAdapter(activity.getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        viewPager.setCurrentItem(0);

        // Swiping keeps the buttons in step by routing the new position into updateTabs.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabs(position == 0 ? allButton : detailButton);
            }
        });

        // Styles the first button as selected to match the item set above.
        updateTabs(allButton);
    }

    @Override
    public void onClick(View v) {
        if (v == allButton) {
            updateTabs(allButton);
        } else if (v == detailButton) {
            updateTabs(detailButton);
        } else if (v == backButton) {
            // Finishing the activity closes this whole screen, not just this fragment.
            getActivity().finish();
        }
    }

    /**
     * The colours here are the reverse of the data tab screen: the selected button gets blue text
     * on the focus background, and the other gets white text on the normal background.
     */
    private void updateTabs(View v) {
        if (v == allButton) {
            viewPager.setCurrentItem(0);
            allButton.setBackgroundResource(R.drawable.segment_left_focus_bg);
            allButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
            detailButton.setBackgroundResource(R.drawable.segment_right_normal_bg);
            detailButton.setTextColor(getResources().getColor(R.color.WHITE));
        } else if (v == detailButton) {
            viewPager.setCurrentItem(1);
            detailButton.setBackgroundResource(R.drawable.segment_right_focus_bg);
            detailButton.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
            allButton.setBackgroundResource(R.drawable.segment_left_normal_bg);
            allButton.setTextColor(getResources().getColor(R.color.WHITE));
        } else if (v == backButton) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
