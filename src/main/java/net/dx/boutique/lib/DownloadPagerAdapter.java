/*
 * Supplies the activity's pageViews to a ViewPager. Each time a page is created, it finds that
 * page's ExpandableListView and wires it to the matching adapter and empty view. Position 0
 * becomes the downloading list and any other position becomes the downloaded list. The list is
 * stored back into activity fields that the click listeners and the receiver later read, so those
 * fields stay null until the page has been instantiated.
 */
package net.dx.boutique.lib;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import net.dx.boutiqueapp.R;

class DownloadPagerAdapter extends PagerAdapter {

    final DownloadManagerActivity activity;

    DownloadPagerAdapter(DownloadManagerActivity activity)
    {
        this.activity = activity;
    }

    public boolean isViewFromObject(View view, Object obj) {
        // Each page object is the page view itself, so comparing identity is enough.
        return view == obj;
    }

    public int getCount() {
        return activity.pageViews.size();
    }

    public void destroyItem(ViewGroup view, int position, Object object) {
        ((ViewPager) view).removeView(activity.pageViews.get(position));
    }

    public Object instantiateItem(ViewGroup view, int position) {
        View lv = activity.pageViews.get(position);
        // Group indicators are removed, and the empty view set here shows in place of the list
        // when its adapter has no rows.
        if (position == 0) {
            activity.downloadingList = (ExpandableListView) lv.findViewById(R.id.vp_downloading_lv);
            activity.downloadingList.setGroupIndicator(null);
            activity.downloadingList.setEmptyView(activity.downloadingEmptyView);
            activity.downloadingList.setAdapter(activity.downloadingAdapter);
        } else {
            activity.downloadedList = (ExpandableListView) lv.findViewById(R.id.vp_downloaded_lv);
            activity.downloadedList.setGroupIndicator(null);
            activity.downloadedList.setEmptyView(activity.downloadedEmptyView);
            activity.downloadedList.setAdapter(activity.downloadedAdapter);
        }
        ((ViewPager) view).addView(activity.pageViews.get(position));
        return activity.pageViews.get(position);
    }
}
