/*
 * Supplies a state-saving fragment pager from a list of fragments and a parallel list of titles.
 * addFragment appends to both lists together, so the title at index i labels fragment i.
 * destroyItem removes a fragment only when its position is past the current count.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * Pager adapter that holds the schedule fragments and their page titles.
 */
public class SchedulePageAdapter extends FragmentStatePagerAdapter {

    FragmentManager mFragmentManager;
    ArrayList<Fragment> mFragments;
    ArrayList<String> mTitles;

    public SchedulePageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.mFragmentManager = fragmentManager;
        mFragments = new ArrayList<Fragment>();
        mTitles = new ArrayList<String>();

    }
    /**
     * The given list is used as the fragment list and titles start empty, so these fragments have
     * no entry in mTitles and getPageTitle for their positions would be out of range.
     */
    public SchedulePageAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
        super(fragmentManager);
        this.mFragmentManager = fragmentManager;
        this.mFragments = fragments;
        mTitles = new ArrayList<String>();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * Both lists grow together, which keeps getPageTitle(i) matched with getItem(i).
     */
    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only a page whose position is at or past the fragment count is removed through its own
        // fragment manager; pages still in range are left attached, since the superclass version
        // is not called.
        if (position >= getCount()) {
            FragmentTransaction transactionManager = ((Fragment)object).getFragmentManager().beginTransaction();
            transactionManager.remove((Fragment)object);
            transactionManager.commit();
        }
    }

}
