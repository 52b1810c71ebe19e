/*
 * Click listener that closes the download manager screen by finishing the activity it was given.
 */
package net.dx.boutique.lib;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final DownloadManagerActivity activity;

    CloseClickListener(DownloadManagerActivity holder) {
        this.activity = holder;
    }

    public void onClick(View paramView) {
        activity.finish();
    }
}
