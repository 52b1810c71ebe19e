/*
 * Supplies a FragmentPagerAdapter's pages from a fragment list given at construction. The pager
 * reads getCount and getItem, and with no list it reports zero pages.
 */
package net.dx.lx;

import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {

    public static final String tag = MainPagerAdapter.class.getSimpleName();
    private List<Fragment> fragments;

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public MainPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
        // The list is kept by reference, so later edits to it need another notifyDataSetChanged
        // call.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments == null ? null : this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments == null ? 0 : this.fragments.size();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Null observers are skipped, since the base observable throws on null.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
