/*
 * Feeds a view pager with fragments and tab titles from two lists, kept as passed and matched by
 * index. The page count is the fragment list's size, so titles needs an entry for every fragment
 * position. Item ids are the positions, so each page's fragment is looked up again by its index.
 */
package com.galvinor.employee.list;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public final class TabPagerAdapter extends FragmentPagerAdapter {
    private final List<String> titles;
    private final List<Fragment> fragments;

    public TabPagerAdapter(FragmentManager fragmentManager, List<String> titles, List<Fragment> fragments) {
        super(fragmentManager);
        this.titles = titles;
        this.fragments = fragments;
    }

    public final Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    public final int getCount() {
        return this.fragments.size();
    }

    public final CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }

    public final long getItemId(int position) {
        return position;
    }
}
