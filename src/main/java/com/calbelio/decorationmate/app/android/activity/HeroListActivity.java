/*
 * Hosts three ranking fragments in one container and switches between them by showing one and
 * hiding the other two, so each keeps its state and loaded data across tab changes. onCreate first
 * looks the fragments up by their class-name tags, which recovers instances the FragmentManager
 * restored after recreation. showTab then creates and adds any that are still missing, in the same
 * transaction that sets visibility. The fourth button is not a tab: it starts a separate activity.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.fragments.ActivityHeroFragment;
import com.calbelio.decorationmate.app.android.fragments.CompanyHeroFragment;
import com.calbelio.decorationmate.app.android.fragments.ProjectLiveHeroFragment;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

/**
 * The staff rankings (WorkFragment "英雄榜"): 裂变推广, 工地直播 and 企业首页 rankings, one
 * fragment each, picked from the tab bar at the bottom, whose last button opens the sales data
 * (SaleDataActivity). Each fragment brings its own title bar
 * with a back button that closes this screen. Every fragment is added once and the others are
 * hidden, as in SaleDataActivity.
 */
public class HeroListActivity extends RoboActionBarActivity implements View.OnClickListener {
    @InjectView(R.id.btnActivityHero)
    private Button activityHeroButton;
    @InjectView(R.id.btnProjectLiveHero)
    private Button projectLiveHeroButton;
    @InjectView(R.id.btnCompanyHero)
    private Button companyHeroButton;
    @InjectView(R.id.btnSaleData)
    private Button saleDataButton;

    /**
     * This is the platform (android.app) fragment manager, not the support one, so the three
     * fragment classes have to be android.app.Fragment subclasses, as the cast in showTab
     * requires.
     */
    private FragmentManager fragmentManager;
    private ActivityHeroFragment activityHeroFragment;
    private ProjectLiveHeroFragment projectLiveHeroFragment;
    private CompanyHeroFragment companyHeroFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hero_list);
        activityHeroButton.setOnClickListener(this);
        projectLiveHeroButton.setOnClickListener(this);
        companyHeroButton.setOnClickListener(this);
        saleDataButton.setOnClickListener(this);
        fragmentManager = getFragmentManager();
        // Lookup by tag returns the instance restored from saved state after recreation, or null
        // on a first start; without it a second copy would be added on top of the restored one.
        activityHeroFragment = (ActivityHeroFragment) fragmentManager.findFragmentByTag(ActivityHeroFragment.class.getName());
        projectLiveHeroFragment = (ProjectLiveHeroFragment) fragmentManager.findFragmentByTag(ProjectLiveHeroFragment.class.getName());
        companyHeroFragment = (CompanyHeroFragment) fragmentManager.findFragmentByTag(CompanyHeroFragment.class.getName());
        // The first tab is selected on every create, even if another tab was showing before
        // recreation.
        showTab(activityHeroButton);
    }

    private void showTab(Button tab) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Fragments are added only while their reference is null, so after the first call every
        // later call just toggles visibility.
        if (activityHeroFragment == null) {
            activityHeroFragment = new ActivityHeroFragment();
            transaction.add(R.id.layContainer, activityHeroFragment, ActivityHeroFragment.class.getName());
        }
        if (projectLiveHeroFragment == null) {
            projectLiveHeroFragment = new ProjectLiveHeroFragment();
            transaction.add(R.id.layContainer, projectLiveHeroFragment, ProjectLiveHeroFragment.class.getName());
        }
        if (companyHeroFragment == null) {
            companyHeroFragment = new CompanyHeroFragment();
            transaction.add(R.id.layContainer, companyHeroFragment, CompanyHeroFragment.class.getName());
        }
        // Buttons and fragments are matched by index; keep both arrays in the same order when
        // adding a tab.
        Button[] buttons = {activityHeroButton, projectLiveHeroButton, companyHeroButton};
        Fragment[] fragments = {activityHeroFragment, projectLiveHeroFragment, companyHeroFragment};
        for (int i = 0; i < buttons.length; i++) {
            // The chosen fragment is shown and its button coloured blue; the other two are hidden
            // and greyed.
            if (buttons[i] == tab) {
                transaction.show(fragments[i]);
                buttons[i].setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
            } else {
                transaction.hide(fragments[i]);
                buttons[i].setTextColor(getResources().getColor(R.color.DEFAULT_GRAY));
            }
        }
        // commit() is asynchronous: the adds and visibility changes take effect when the main
        // thread next runs the transaction, not before this returns.
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        // Sales data opens a new screen, so the current tab and the button colours stay as they
        // were.
        if (v == saleDataButton) {
            startActivity(new Intent(this, SaleDataActivity.class));
        } else {
            // Only the three tab buttons reach this branch, so the cast to Button holds.
            showTab((Button) v);
        }
    }
}
