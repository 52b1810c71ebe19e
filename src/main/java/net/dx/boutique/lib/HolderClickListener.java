/*
 * Forwards a click to the list adapter's handleDownloadClick and passes along the clicked view for
 * it to inspect.
 */
package net.dx.boutique.lib;

import android.view.View;

class HolderClickListener implements View.OnClickListener {

	final DownloadManagerActivity.DownloadListAdapter holder;

	HolderClickListener(DownloadManagerActivity.DownloadListAdapter holder) {
		this.holder = holder;
	}

	public void onClick(View v) {
		holder.handleDownloadClick(v);
	}
}
