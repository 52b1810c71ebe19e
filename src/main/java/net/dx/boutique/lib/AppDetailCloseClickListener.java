/*
 * Closes the detail screen by finishing the AppDetailActivity given at construction whenever the
 * view is clicked.
 */
package net.dx.boutique.lib;

import android.view.View;

class AppDetailCloseClickListener implements View.OnClickListener
{
    final AppDetailActivity activity;

    AppDetailCloseClickListener(AppDetailActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.finish();
    }
}
