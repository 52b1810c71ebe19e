/*
 * On an ApkObserver refresh, recounts downloads on the boutique screen through
 * updateDownloadCount.
 */
package net.dx.boutique.lib;

import net.dx.utils.lib.ApkObserver;

class BoutiqueRefreshListener implements ApkObserver.RefreshListener
{
    final BoutiqueActivity activity;

    BoutiqueRefreshListener(BoutiqueActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onRefresh()
    {
        activity.updateDownloadCount();
    }
}
