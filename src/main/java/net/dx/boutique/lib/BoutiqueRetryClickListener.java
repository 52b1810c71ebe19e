/*
 * Retry handler: hides the empty view, shows the loading view and reloads the current
 * activity.page.
 */
package net.dx.boutique.lib;

import android.view.View;

class BoutiqueRetryClickListener implements View.OnClickListener
{
    final BoutiqueActivity activity;

    BoutiqueRetryClickListener(BoutiqueActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.emptyView.setVisibility(View.GONE);
        activity.preshowView.setVisibility(View.VISIBLE);
        activity.loadPage(activity.page);
    }
}
