/*
 * Backs a ViewPager with fragments and titles registered through addFragment, kept in two parallel
 * lists that stay aligned by index. getItem, getCount and getPageTitle read those lists by
 * position. destroyItem removes a fragment only when its position is no longer within the list, so
 * pages that scroll out of view keep their fragments.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class AbsencePageAdapter extends FragmentStatePagerAdapter {

    /**
     * Kept so destroyItem can run its own remove transaction.
     */
    FragmentManager mFragmentManager;

    ArrayList<Fragment> mFragments;
    ArrayList<String> mTitles;


    public AbsencePageAdapter(FragmentManager fm) {
        super(fm);
        this.mFragmentManager=fm;
        mFragments=new ArrayList<>();
        mTitles=new ArrayList<>();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * Appends to both lists together, so the fragment and title at each index belong to the same
     * page. It does not call notifyDataSetChanged.
     */
    public  void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return  mTitles.get(position);
    }

    /**
     * Does not call super, so in-range pages are never removed. For example, with 3 pages,
     * position 1 is kept and position 3 is removed; the commit is asynchronous.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (position >= getCount()) {
            FragmentTransaction trans = mFragmentManager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commit();
        }
    }
}
