/*
 * Relays item changes to the detail screen and refreshes it only when the changed item's id equals
 * activity.currentItem's id, which must already be set.
 */
package net.dx.boutique.lib;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.utils.lib.ApkObserver;

class AppDetailItemUpdateListener implements ApkObserver.ItemListener
{
    final AppDetailActivity activity;

    AppDetailItemUpdateListener(AppDetailActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemChanged(PkgBundleItem item)
    {
        if (activity.currentItem.id.equals(item.id))
        {
            activity.refreshItemView(item);
        }
    }
}
