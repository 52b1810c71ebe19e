/*
 * Forwards a click to the list adapter's handleInstallClick and passes along the clicked view
 * unchanged.
 */
package net.dx.boutique.lib;

import android.view.View;

class HolderSecondaryClickListener implements View.OnClickListener {
	final DownloadManagerActivity.DownloadListAdapter holder;

	HolderSecondaryClickListener(DownloadManagerActivity.DownloadListAdapter holder) {
		this.holder = holder;
	}

	public void onClick(View v) {
		holder.handleInstallClick(v);
	}
}
