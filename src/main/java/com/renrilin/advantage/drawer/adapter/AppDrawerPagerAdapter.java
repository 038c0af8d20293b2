/*
 * Supplies the two pages of the drawer pager: page 0 is the app grid and page 1 is the filter
 * list. Each page is built with its index and the pager. getCount fixes the count at two, so the
 * pager never requests the default branch of getItem.
 */
package com.renrilin.advantage.drawer.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renrilin.advantage.drawer.fragment.AppDrawerFilterFragment;
import com.renrilin.advantage.drawer.fragment.AppDrawerFragment;
import com.renrilin.advantage.launcher.views.LockableViewPager;

public class AppDrawerPagerAdapter extends FragmentPagerAdapter {

    private LockableViewPager pager;

    public AppDrawerPagerAdapter(Context context, FragmentManager fm, LockableViewPager pager) {
        super(fm);
        this.pager = pager;
    }

    @Override
    public Fragment getItem(int position) {
        switch(position) {
            case 0:
                return AppDrawerFragment.newInstance(position, pager);
            case 1:
                return AppDrawerFilterFragment.newInstance(position, pager);
            default:
                return AppDrawerFilterFragment.newInstance(position, pager);
        }
    }


    @Override
    public int getCount() {
        return 2;
    }

    /**
     * The empty body leaves the page's fragment attached when the pager lets it go, instead of
     * detaching it.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
