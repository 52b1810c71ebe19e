/*
 * Passes every changed item to the boutique screen's refreshItemView; unlike the detail listener,
 * no id filter is applied here.
 */
package net.dx.boutique.lib;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.utils.lib.ApkObserver;

class BoutiqueItemUpdateListener implements ApkObserver.ItemListener
{
    final BoutiqueActivity activity;

    BoutiqueItemUpdateListener(BoutiqueActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemChanged(PkgBundleItem item)
    {
        activity.refreshItemView(item);
    }
}
