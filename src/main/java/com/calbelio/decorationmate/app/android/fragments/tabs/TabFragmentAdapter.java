/*
 * Supplies a ViewPager with pages from a caller-supplied list of fragments: the page count is the
 * list size, and each position returns the fragment stored at that index.
 */
package com.calbelio.decorationmate.app.android.fragments.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TabFragmentAdapter extends FragmentPagerAdapter
{
    private List<Fragment> fragments;

    public TabFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount()
    {
        return this.fragments.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        // The position must lie between 0 and size minus 1; List.get throws for any other value.
        return this.fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object)
    {
        return super.getItemPosition(object);
    }
}
