/*
 * Pager adapter that serves pages from a fixed fragment list and titles from an optional string
 * array.
 */
package net.dx.lx.file.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TabFragmentPagerAdapter extends FragmentPagerAdapter {


    public static final String TAG = TabFragmentPagerAdapter.class.getSimpleName();


    private List<Fragment> fragments;
    private String titles[];

    public void setTitles(String... titles) {
        this.titles = titles;
    }

    /**
     * With this constructor the fragment list stays null, so the count is 0 and getItem returns
     * null.
     */
    public TabFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public TabFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    /**
     * 得到每个页面
     */
    @Override
    public Fragment getItem(int position) {
        return fragments == null ? null : fragments.get(position);
    }

    /**
     * 每个页面的title
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are indexed by page position, so the array needs at least as many entries as
        // there are pages; without titles, the superclass title is used.
        return titles != null ? titles[position] : super.getPageTitle(position);
    }

    /**
     * 页面的总个数
     */
    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }
}
