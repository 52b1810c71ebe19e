/*
 * Handles the action button on a row of the downloaded list. It cancels any download task for the
 * item and then acts on the item's status. For status 1 it deletes the APK file, resets the item
 * and the task, and removes the row. For status 2 it asks the activity to uninstall the app.
 * Either way, every group is collapsed afterwards.
 */
package net.dx.boutique.lib;

import android.view.View;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.utils.lib.DownloadTask;

class ItemActionClickListener implements View.OnClickListener {

    final DownloadManagerActivity.DownloadListAdapter holder;

    ItemActionClickListener(DownloadManagerActivity.DownloadListAdapter holder) {
        this.holder = holder;
    }

    public void onClick(View v) {
        // The tag must be an Integer index into downloadedItems.
        int position = (Integer) v.getTag();
        PkgBundleItem item = holder.activity.downloadedItems.get(position);
        DownloadTask task = holder.activity.findTask(item);
        if (task != null) {
            task.cancel();
        }
        if (item.status == 1) {
            /**
             * 当前为下载完成状态，需删除包文件
             */
            holder.activity.deleteApkFile(item);
            holder.activity.updateItemState(item, 0L, -1L, 0, -1, -10, "@@@");
            if (task != null) {
                task.status = -1;
                task.downloadedBytes = 0;
                task.bundleItem = item;
            }
            holder.activity.downloadedItems.remove(position);
            holder.activity.downloadedAdapter.notifyDataSetChanged();
        } else if (item.status == 2) {
            /**
             * 当前为安装完成状态，需卸载应用
             */
            holder.activity.uninstallApp(item);
        }
        for (int i = 0; i < holder.activity.downloadedList.getCount(); i++) {
            holder.activity.downloadedList.collapseGroup(i);
        }
    }
}
