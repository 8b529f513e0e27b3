/*
 * Hosts three statistics fragments in one container and switches between them by showing one and
 * hiding the other two, instead of replacing them. The toolbar title opens a CategoryPopup, and
 * the chosen name becomes both the title text and currentTab, which showCurrentTab matches against
 * three fixed tab names. The fragments are created once and tagged, so after the activity is
 * recreated the existing ones are found by tag instead of being added a second time.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.fragments.ActivityDataTabFragment;
import com.calbelio.decorationmate.app.android.fragments.CompanyDataFragment;
import com.calbelio.decorationmate.app.android.fragments.ProjectLiveDataFragment;
import com.calbelio.decorationmate.app.components.CategoryPopup;
import com.calbelio.decorationmate.app.util.DisplayUtils;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

public class SaleDataActivity extends RoboActionBarActivity implements View.OnClickListener {

    @InjectView(R.id.layTitle)
    private View titleLayout;
    @InjectView(R.id.title)
    private TextView titleText;
    @InjectView(R.id.btnBack)
    private ImageButton backButton;
    @InjectView(R.id.toolbar)
    private Toolbar toolbar;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;

    private ActivityDataTabFragment promoteFragment;
    private ProjectLiveDataFragment liveFragment;
    private CompanyDataFragment homeFragment;

    /**
     * Must equal one of the names compared in showCurrentTab and sent by the popup; it starts on
     * the first tab each time the activity is created.
     */
    private String currentTab = "裂变推广";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saledata);
        titleLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);

        fragmentManager = getFragmentManager();
        // Only a recreated activity can already hold these fragments; on a fresh start all three
        // stay null and are added below.
        if (savedInstanceState != null) {
            promoteFragment = (ActivityDataTabFragment) fragmentManager.findFragmentByTag("promote");
            liveFragment = (ProjectLiveDataFragment) fragmentManager.findFragmentByTag("live");
            homeFragment = (CompanyDataFragment) fragmentManager.findFragmentByTag("home");
        }
        showCurrentTab();
    }

    private void showCurrentTab() {
        transaction = fragmentManager.beginTransaction();
        // Adding any missing fragments and choosing the visible one happen in one transaction, so
        // the first commit both adds all three and shows only the current tab.
        if (promoteFragment == null) {
            promoteFragment = new ActivityDataTabFragment();
            transaction.add(R.id.layContainer, promoteFragment, "promote");
        }
        if (liveFragment == null) {
            liveFragment = new ProjectLiveDataFragment();
            transaction.add(R.id.layContainer, liveFragment, "live");
        }
        if (homeFragment == null) {
            homeFragment = new CompanyDataFragment();
            transaction.add(R.id.layContainer, homeFragment, "home");
        }
        // A name that matches none of the three leaves the visibility as it was.
        if (currentTab.equals("裂变推广")) {
            transaction.show(promoteFragment);
            transaction.hide(liveFragment);
            transaction.hide(homeFragment);
        } else if (currentTab.equals("工地直播")) {
            transaction.show(liveFragment);
            transaction.hide(promoteFragment);
            transaction.hide(homeFragment);
        } else if (currentTab.equals("企业首页")) {
            transaction.show(homeFragment);
            transaction.hide(promoteFragment);
            transaction.hide(liveFragment);
        }
        transaction.commit();
    }

    private void showTabPopup() {
        CategoryPopup categoryPopup = new CategoryPopup(this);
        // The offset centres a popup about a third of the screen wide plus 60 px: on a 1080 px
        // screen the width is 420 and the left offset is (1080 - 420) / 2 = 330.
        int width = (DisplayUtils.getScreenWidth(this) / 3) + 60;
        int paddingLeft = (DisplayUtils.getScreenWidth(this) - width) / 2;
        // The negative y offset of 7 dp moves the popup up so it slightly overlaps the toolbar's
        // bottom edge.
        categoryPopup.showAsDropDown(toolbar, paddingLeft, DisplayUtils.dpToPx(this, -7));
        categoryPopup.setOnSaledataItemListener(new CategoryPopup.CategoryListener() {
            @Override
            public void onItemSelected(String name) {
                titleText.setText(name);
                currentTab = name;
                showCurrentTab();
            }
        });
    }


    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == titleLayout) {
            showTabPopup();
        }
    }
}
