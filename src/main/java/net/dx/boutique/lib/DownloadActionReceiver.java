/*
 * Updates cached items when a broadcast reports an install from outside this app, an uninstall, or
 * an install status from this app. For each one it looks up the matching item, pushes a new state
 * into the activity with updateItemState, and then redraws that item. The item is found by the
 * "item_id" extra. The "pkg" extra is used only when no id is sent. A broadcast for an item that
 * is not in the activity's cache is ignored.
 */
package net.dx.boutique.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.download.config.DownloadConfig;
import net.dx.utils.lib.ApkRecordManager;
import net.dx.utils.lib.DownloadTask;
import net.dx.utils.LogUtil;

class DownloadActionReceiver extends BroadcastReceiver {
	
	final DownloadManagerActivity activity;

    DownloadActionReceiver(DownloadManagerActivity activity)
    {
        this.activity = activity;
    }
	
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		PkgBundleItem item = null;
		String itemId = intent.getStringExtra("item_id");
		String pkg = intent.getStringExtra("pkg");
		if (itemId == null) {
			if (pkg != null) {
				item = activity.itemCache.findByPkg(pkg);
			}
		} else {
			item = activity.itemCache.findById(itemId);
		}
		// This early return runs before any action is checked, so no branch below sees a null
		// item.
		if (item == null) {
			return;
		}
		if (DownloadConfig.ACTION_NET_APK_ADDED.equals(action)) {
			// 网络应用安装成功，这时需要修改item相关属性
			if (item != null) {
				LogUtil.e(DownloadManagerActivity.TAG, "onReceive(其他安装方式安装应用)" +  item.name + " , "+ item.pkg  + " , " +item.versionName);
				activity.updateItemState(item, 100L, -1L, 2, -10, -10, "@@@");
				activity.refreshItemView(item);
			}
		} else if (DownloadConfig.ACTION_NET_APK_REMOVED.equals(action)) {
		    // 网络应用卸载应用，这时需要修改item相关属性
			if (item != null) {
				// When an APK record exists for this package and version, the file on disk decides
				// the outcome. A valid APK gives the item status 1 with that file path. An invalid
				// one resets the item and clears the record in ApkRecordManager.
				if (ApkRecordManager.getInstance().hasApkRecord(item.pkg, item.versionName)) {
					// 用户卸载了该应用,但存在安装包，设置状态为可安装；反之则修改
					String fileName = DownloadConfig.downloadPath + "/" + activity.getApkFileName(item);
					if (activity.packageHelper.isValidApkFile(fileName)) {
						activity.updateItemState(item, 100L, -1L, 1, -10, -1, fileName);
						LogUtil.e(DownloadManagerActivity.TAG, "onReceive(卸载应用，但存在有效安装包) " +  item.name + " , "+ item.pkg  + " , " +item.versionName);	
					} else {
						activity.updateItemState(item, 0L, -1L, 0, -1, -10, "");
						LogUtil.e(DownloadManagerActivity.TAG, "onReceive(卸载应用，但存在无效安装包，需删除下载记录与安装包) " +  item.name + " , "+ item.pkg  + " , " +item.versionName);	
						ApkRecordManager.getInstance().setApkRecord(false, item.pkg, item.versionName);
					}
				} else {
					// With no APK record, the item's download task, if the download manager still
					// has one, restores its progress instead of resetting the item to zero.
					DownloadTask task = activity.downloadManager.queryTask(PkgBundleItem.classIdentity, item.id);
					if (task != null) {
						boolean isInvalid = false;
						if (task.status == 5) {
							isInvalid = true;
						}
						// A task in status 5 gives progress 0, a download status of -1 and an
						// empty path. Any other status keeps the task's downloadedBytes, its
						// status and the expected APK path.
						activity.updateItemState(item, isInvalid?0L:task.downloadedBytes, -1L, 0, isInvalid?-1:task.status, -10, isInvalid?"":DownloadConfig.downloadPath + "/" + activity.getApkFileName(item));
						LogUtil.e(DownloadManagerActivity.TAG, "onReceive(卸载应用，不存在安装包，存在下载记录)" +  item.name + " , "+ item.pkg  + " , " +item.versionName);	
					} else {
						activity.updateItemState(item, 0L, -1L, 0, -1, -10, "@@@");
						LogUtil.e(DownloadManagerActivity.TAG, "onReceive(卸载应用，不存在安装包，不存在下载记录)" +  item.name + " , "+ item.pkg  + " , " +item.versionName);	
					}
				}
				// Only the uninstall branch calls refreshItems before redrawing the single item.
				activity.refreshItems();
				activity.refreshItemView(item);
			}
		} else if (DownloadConfig.ACTION_PKG_INSTALL_STATUS.equals(action)) {
			// 本APP安装，这时需要修改item相关属性
			LogUtil.e(DownloadManagerActivity.TAG, "onReceive(本app安装应用)" +  item.name + " , "+ item.pkg  + " , " +item.versionName);	
			// A missing "status" extra defaults to -1. No case matches it, so the item is only
			// redrawn.
			int status = intent.getIntExtra("status", -1);
			if (item != null) {
				switch (status) {
				// Case 2 updates the item, marks the package installed in ApkRecordManager and
				// clears its APK record. Case 3 only updates the item, with status 1 instead of 2.
				case 2:
					activity.updateItemState(item, 100L, -1L, 2, -10, -10, "@@@");
					ApkRecordManager.getInstance().updatePackageState(true, item.pkg);
					ApkRecordManager.getInstance().setApkRecord(false, item.pkg, item.versionName);
					break;
				case 3:
					activity.updateItemState(item, 100L, -1L, 1, -10, -10, "@@@");
					break;
				}
				activity.refreshItemView(item);
			}
		}
	}
}
