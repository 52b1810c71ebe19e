/*
 * Applies a finished list load to the boutique screen: swaps the loading view for the list,
 * enables pull gestures only after success, and puts the items into the adapter.
 */
package net.dx.boutique.lib;

import android.view.View;
import android.widget.Toast;

import net.dx.bean.lib.ResultBean;
import net.dx.boutiqueapp.R;

class BoutiqueListLoadCallback implements ListResultCallback
{
    final BoutiqueActivity activity;

    BoutiqueListLoadCallback(BoutiqueActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onListLoaded(int tabId, ResultBean ret)
    {
        activity.preshowView.setVisibility(View.GONE);
        activity.listView.setEmptyView(activity.emptyView);
        activity.listView.setVisibility(View.VISIBLE);
        if (ret.isSuccess)
        {
            activity.listView.setPullRefreshEnabled(true);
            activity.listView.setPullLoadEnabled(true);
        }
        else
        {
            activity.listView.setPullRefreshEnabled(false);
            activity.listView.setPullLoadEnabled(false);
        }
        activity.finishListLoading(activity.listView);
        // A successful but empty page shows no_more and stops further pull-loading without
        // touching page or the adapter; pkgItems must be non-null on success.
        if (ret.isSuccess && ret.pkgItems.size() == 0)
        {
            Toast.makeText(activity.context,
                activity.getString(R.string.no_more), Toast.LENGTH_SHORT).show();
            activity.listView.setPullLoadEnabled(false);
        }
        else
        {
            // Failed loads also reach here; page 1 replaces the adapter's content and later pages
            // are appended.
            activity.page = ret.currPage;
            if (activity.page == 1)
            {
                activity.adapter.setBundle(ret);
            }
            else
            {
                activity.adapter.appendBundle(ret);
            }
        }
    }
}
