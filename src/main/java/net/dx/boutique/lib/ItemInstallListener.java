/*
 * Connects ApkObserver's item-change callback to the activity, redrawing the changed item's view
 * every time one is reported.
 */
package net.dx.boutique.lib;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.utils.lib.ApkObserver;

class ItemInstallListener implements ApkObserver.ItemListener {

	final DownloadManagerActivity activity;

	ItemInstallListener(DownloadManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemChanged(PkgBundleItem item) {
		activity.refreshItemView(item);
	}
}
