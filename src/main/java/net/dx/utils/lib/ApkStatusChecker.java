/*
 * Brings each bundle item's status, progress, size and path in line with installed packages, saved
 * download records and any download-manager task for the item. checkItems reloads installed
 * packages and download records from ApkRecordManager, then puts each item into one case:
 * installed, recorded with its APK file, or otherwise judged by its download task's byte counts.
 * updateItem writes the values chosen for each case, keeping existing fields where the sentinels
 * -10, -1 or "@@@" are passed. checkItem wraps one item in a shared list and runs the same check.
 */
package net.dx.utils.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.download.config.DownloadConfig;

import net.dx.utils.LogUtil;
/**
 * 应用状态检查器。
 */
public class ApkStatusChecker {

	final static String TAG = ApkStatusChecker.class.getSimpleName();

	private Context context;
	private ZPackageHelper packageHelper;
	private DownloadManager downloadManager;
	/**
	 * Reused by checkItem and cleared on every call, so it only ever holds the last single item
	 * checked.
	 */
	private ArrayList<PkgBundleItem> items;

	public ApkStatusChecker(Context context) {
		this.context = context;
		this.packageHelper = ZPackageHelper.getInstance(context);
		this.downloadManager = DownloadManager.getInstance(context);
		items = new ArrayList<PkgBundleItem>();
	}

	public void checkItem(PkgBundleItem item) {
		items.clear();
		items.add(item);
		checkItems(items);
	}

	/**
	 * 检查多个应用状态
	 */
	public void checkItems(List<PkgBundleItem> items) {
		// Both sources are reloaded before the loop so every item in the list is judged against
		// the same snapshot.
		ApkRecordManager.getInstance().loadInstalledPackages(context);
		ApkRecordManager.getInstance().loadDownloadRecords(context);
		for (int index = 0; index < items.size(); index++) {
			PkgBundleItem item = items.get(index);
			if (ApkRecordManager.getInstance().isInstalled(item.pkg)) {
				// Only status is set here; progress, size and path keep their previous values.
				item.status = PkgBundleItem.INSTALLED;
				LogUtil.e(TAG, "checkApkStatus(已安装) " + item.name + " , " + item.pkg
						+ " , " + item.versionName);
			} else if (ApkRecordManager.getInstance().hasApkRecord(item.pkg,
					item.versionName)) {
				// For example, pkg "a.b" with versionName "1.0" gives downloadPath +
				// "/a.b_1.0.apk".
				String filePath = DownloadConfig.downloadPath + "/"
						+ buildFileName(item);
				if (packageHelper.isValidApkFile(filePath)) {
					// Progress 100 and status 1 with the file path; size and download status are
					// kept and install status becomes -1.
					updateItem(
							item,
							100,
							-1,
							1,
							-10,
							-1,
							filePath);
					LogUtil.e(TAG,
							"checkApkStatus(未安装，但存在有效安装包) "
									+ item.name + " , " + item.pkg + " , "
									+ item.versionName);
				} else {
					updateItem(item, 0, -1, 0, -1,
							-10, "");
					LogUtil.e(TAG, "checkApkStatus(未安装，但存在无效安装包，需删除下载记录与安装包) "
							+ item.name + " , " + item.pkg + " , "
							+ item.versionName);
					ApkRecordManager.getInstance().setApkRecord(false, item.pkg,
							item.versionName);
				}
			} else {
				DownloadTask task = downloadManager.queryTask(
						PkgBundleItem.classIdentity, item.id);
				if (task != null) {

					// Partial download: downloaded bytes strictly between zero and the total, for
					// example 300 of 1000.
					if (task.downloadedBytes > 0
							&& task.downloadedBytes < task.totalBytes) {
						if (downloadManager.getBundleItem(task) == null) {
							updateItem(item, task.downloadedBytes,
									task.totalBytes, 0, task.status,
									-10, task.path);
							// The item is attached to the task and stored back into the caller's
							// list at the same index.
							task.bundleItem = item; 
							items.set(index, task.bundleItem);
							LogUtil.e(TAG,
									"checkApkStatus(退出程序，未安装，不存在安装包，下载记录：未下载完成) "
											+ item.name + " , " + item.pkg + " , "
											+ item.versionName);
						} else {
							LogUtil.d(TAG, "item###:  "+  task.status);
							updateItem(item, task.downloadedBytes,
									task.totalBytes, 0, task.status,
									-10, task.path); 
							task.bundleItem = item;   
							items.set(index, item);
							LogUtil.e(TAG,
									"checkApkStatus(未退出程序，未安装，不存在安装包，下载记录：未下载完成) "
											+ item.name + " , " + item.pkg + " , "
											+ item.versionName + " , " + item.download_status );
						}
					} else if (task.downloadedBytes > 0
							&& task.downloadedBytes == task.totalBytes) {
						// Finished download: downloaded bytes positive and equal to the total, so
						// progress below is the byte count rather than 100.
						String filePath = DownloadConfig.downloadPath + "/"
								+ buildFileName(item);
						if (packageHelper.isValidApkFile(filePath)) {
							updateItem(
									item,
									task.downloadedBytes,
									-1,
									1,
									-10,
									-1,
									filePath);
							LogUtil.e(TAG,
									"checkApkStatus(未安装，存在安装包，下载记录：下载完成) "
											+ item.name + " , " + item.pkg + " , "
											+ item.versionName);
						} else {
							// Passing "@@@" keeps the item's old path, while the record branch
							// above clears it with "".
							updateItem(item, 0, -1, 0,
									-1, -10, "@@@");
							LogUtil.e(TAG,
									"checkApkStatus(未安装，不存在安装包，下载记录：下载完成) "
											+ item.name + " , " + item.pkg + " , "
											+ item.versionName);
						}
					} else {
						// Reached when downloaded bytes are zero or less, or exceed the total; the
						// task's own values are copied over.
						updateItem(item, task.downloadedBytes, task.totalBytes,
								0, task.status, -10, task.path);
						task.bundleItem = item;   
						items.set(index, item);
						LogUtil.e(TAG, "checkApkStatus(未安装，不存在安装包，下载记录：未开始下载) "
								+ item.name + " , " + item.pkg + " , "
								+ item.versionName);
					}
				} else {
					// No task: progress and status become 0 and download status -1, while size,
					// install status and path are kept.
					updateItem(item, 0, -1, 0, -1,
							-10, "@@@");
					LogUtil.e(TAG, "checkApkStatus(未安装，不存在安装包，不存在下载记录) "
							+ item.name + " , " + item.pkg + " , "
							+ item.versionName);
				}
			}
		}
	}

	private String buildFileName(PkgBundleItem item) {
		return item.pkg + "_" + item.versionName + ".apk";
	}

	// 状态为 -10、大小为 -1、路径为 "@@@" 时保留原值
	void updateItem(PkgBundleItem item, long progress, final long size,
			final int status, final int download_status,
			final int install_status, final String path) {
		// Progress and status are always overwritten. For example, updateItem(item, 0, -1, 0, -1,
		// -10, "@@@") sets download status to -1 but leaves install status, size and path
		// unchanged.
		item.progress = progress;
		item.status = status;
		if (download_status != -10)
			item.download_status = download_status;
		if (install_status != -10)
			item.install_status = install_status;
		if (size != -1)
			item.size = size;
		if (!path.equals("@@@"))
			item.path = path;
	}
}
