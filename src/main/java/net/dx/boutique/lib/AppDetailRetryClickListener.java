/*
 * Retries the detail load: shows the preshow view, hides the empty view, then replaces
 * activity.infoTask with a new AppInfoLoader for appId and executes it.
 */
package net.dx.boutique.lib;

import android.view.View;

class AppDetailRetryClickListener implements View.OnClickListener
{
    final AppDetailActivity activity;

    AppDetailRetryClickListener(AppDetailActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.preshowView.setVisibility(View.VISIBLE);
        activity.emptyView.setVisibility(View.GONE);
        activity.infoTask = activity.new AppInfoLoader(activity.appId);
        activity.infoTask.execute("GetAppInfoByApkId");
    }
}
