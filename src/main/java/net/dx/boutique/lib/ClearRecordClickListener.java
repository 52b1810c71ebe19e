/*
 * Handles a tap on a row of the downloading list. It cancels the item's download task if there is
 * one, resets the item's state through the activity and clears the task's progress, then removes
 * the row and collapses every group.
 */
package net.dx.boutique.lib;

import android.view.View;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.utils.lib.DownloadTask;

class ClearRecordClickListener implements View.OnClickListener {

	final DownloadManagerActivity.DownloadListAdapter holder;

	ClearRecordClickListener(DownloadManagerActivity.DownloadListAdapter holder) {
		this.holder = holder;
	}

	public void onClick(View v) {
		// The clicked view must carry an Integer tag, set when the row was bound, and it is used
		// as an index into downloadingItems.
		int position = (Integer) v.getTag();
		PkgBundleItem item = holder.activity.downloadingItems.get(position);
		DownloadTask task = holder.activity.findTask(item);
		if (task != null) {
			task.cancel();
		}
		holder.activity.updateItemState(item, 0L, -1L,
				0,
				-1, -10, "@@@");
		if (task != null) {
			task.status = -1;
			task.downloadedBytes = 0;
			task.bundleItem = item;
		}
		holder.activity.downloadingItems.remove(position);
		holder.activity.downloadingAdapter.notifyDataSetChanged();
		for (int i = 0; i < holder.activity.downloadingList.getCount(); i++) {
			holder.activity.downloadingList.collapseGroup(i);
		}
	}
}
