/*
 * On click, opens DownloadManagerActivity, starting it from the boutique activity's context field
 * rather than from the clicked view.
 */
package net.dx.boutique.lib;

import android.content.Intent;
import android.view.View;

class BoutiqueDownloadClickListener implements View.OnClickListener
{
    final BoutiqueActivity activity;

    BoutiqueDownloadClickListener(BoutiqueActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.context.startActivity(new Intent(
            activity.context, DownloadManagerActivity.class));
    }
}
