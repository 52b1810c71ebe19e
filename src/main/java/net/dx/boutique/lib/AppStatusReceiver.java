/*
 * Updates one cached item's download and install state when an install-status, package-added or
 * package-removed broadcast arrives, then redraws that item. The item is found in the activity's
 * itemCache by the "item_id" extra, and by the "pkg" extra only when no id was sent; with no match
 * the broadcast is ignored. Each action branch passes new values to activity.updateItemState, may
 * change ApkRecordManager's records, and ends with activity.refreshItemView.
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

/**
 * Holds the activity whose itemCache, packageHelper, downloadManager and update methods every
 * branch uses.
 */
class AppStatusReceiver extends BroadcastReceiver {

	final AppDetailActivity activity;

	AppStatusReceiver(AppDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();

		String pkgName = intent.getStringExtra("pkg");
		PkgBundleItem curBundleItem = null;
		String id = intent.getStringExtra("item_id");

		// An id wins over a package name; with neither extra the item stays null and the broadcast
		// is dropped below.
		if (id == null) {
			if (pkgName != null) {
				curBundleItem = activity.itemCache.findByPkg(pkgName);
			}
		} else {
			curBundleItem = activity.itemCache.findById(id);
		}

		if (curBundleItem == null) {
			return;
		}

		if (DownloadConfig.ACTION_PKG_INSTALL_STATUS.equals(intentAction)) {
			LogUtil.e(AppDetailActivity.TAG, "onReceive(本app安装应用)"
					+ curBundleItem.name + " , " + curBundleItem.pkg
					+ " , " + curBundleItem.versionName);

			// A missing "status" extra gives -1, which hits the default case, so only the view
			// refresh runs.
			int state = intent.getIntExtra("status", -1);

			if (curBundleItem != null) {
				switch (state) {
				// Status 2 passes progress 100 and status 2, then tells ApkRecordManager true for
				// the package state and false for its pkg/versionName record.
				case 2:
					activity.updateItemState(curBundleItem, 100,
							-1, 2, -10, -10,
							"@@@");
					ApkRecordManager.getInstance().updatePackageState(true, curBundleItem.pkg);

					ApkRecordManager.getInstance().setApkRecord(false,
							curBundleItem.pkg, curBundleItem.versionName);
					break;
				// Status 3 passes status 1 and leaves ApkRecordManager untouched.
				case 3:
					activity.updateItemState(curBundleItem, 100,
							-1, 1, -10, -10,
							"@@@");
					break;

				default:
					break;
				}
				activity.refreshItemView(curBundleItem);
			}

		} else if (DownloadConfig.ACTION_NET_APK_ADDED.equals(intentAction)) {
			if (curBundleItem != null) {
				LogUtil.e(AppDetailActivity.TAG, "onReceive(其他安装方式安装应用)"
						+ curBundleItem.name + " , " + curBundleItem.pkg
						+ " , " + curBundleItem.versionName);
				// A package added by another route gets the same values as install status 2, but
				// no ApkRecordManager change.
				activity.updateItemState(curBundleItem, 100,
						-1, 2, -10,
						-10, "@@@");
				activity.refreshItemView(curBundleItem);
			}
		} else if (DownloadConfig.ACTION_NET_APK_REMOVED.equals(intentAction)) {
			if (curBundleItem != null) {
				if (ApkRecordManager.getInstance().hasApkRecord(curBundleItem.pkg,
						curBundleItem.versionName)) {
					// Rebuilds the expected file path from downloadPath and the activity's
					// getApkFileName.
					String path = DownloadConfig.downloadPath + "/"
							+ activity.getApkFileName(curBundleItem);

					if (activity.packageHelper.isValidApkFile(path)) {
						activity.updateItemState(curBundleItem, 100,
								-1, 1, -10,
								-1, path);
						LogUtil.e(
								AppDetailActivity.TAG,
								"onReceive(卸载应用，但存在有效安装包) "
										+ curBundleItem.name
										+ " , "
										+ curBundleItem.pkg
										+ " , "
										+ curBundleItem.versionName);
					} else {
						// The recorded file is not a valid APK, so progress, status and path are
						// reset and the record is cleared below.
						activity.updateItemState(curBundleItem, 0,
								-1, 0, -1,
								-10, "");
						LogUtil.e(
								AppDetailActivity.TAG,
								"onReceive(卸载应用，但存在无效安装包，需删除下载记录与安装包) "
										+ curBundleItem.name
										+ " , "
										+ curBundleItem.pkg
										+ " , "
										+ curBundleItem.versionName);
						ApkRecordManager.getInstance().setApkRecord(false,
								curBundleItem.pkg,
								curBundleItem.versionName);
					}
				} else {
					DownloadTask task = activity.downloadManager.queryTask(
							PkgBundleItem.classIdentity,
							curBundleItem.id);
					if (task != null) {
						// status 5: download finished, waiting for install
						boolean isNeedInstall = task.status == 5;
						// Example: a task with status 5 gives progress 0, download status -1 and
						// an empty path; a task with status 2 and 4096 bytes done gives progress
						// 4096, download status 2 and the downloadPath file path.
						activity.updateItemState(curBundleItem,
								isNeedInstall ? 0
										: task.downloadedBytes,
								-1,
								0,
								isNeedInstall ? -1
										: task.status,
								-10,
								isNeedInstall ? ""
										: DownloadConfig.downloadPath
												+ "/"
												+ activity.getApkFileName(curBundleItem));
						LogUtil.e(
								AppDetailActivity.TAG,
								"onReceive(卸载应用，不存在安装包，存在下载记录)"
										+ curBundleItem.name
										+ " , "
										+ curBundleItem.pkg
										+ " , "
										+ curBundleItem.versionName);
					} else {
						// With no record and no task, progress and status go to 0 and download
						// status to -1, and "@@@" is passed as the path.
						activity.updateItemState(curBundleItem, 0,
								-1, 0, -1,
								-10, "@@@");
						LogUtil.e(AppDetailActivity.TAG, "onReceive(卸载应用，不存在安装包，不存在下载记录)"
								+ curBundleItem.name + " , "
								+ curBundleItem.pkg + " , "
								+ curBundleItem.versionName);
					}
				}

				activity.refreshItemView(curBundleItem);
			}
		}
	}

}
