/*
 * Static configuration shared across the download code: protocol and database constants, broadcast
 * action names, and paths and limits set at runtime. init must run before any path field is read;
 * until then rootPath, storagePath, downloadPath, cachePath and logPath stay null.
 */
package net.dx.download.config;

import net.dx.imagecache.utils.ImageCacheManager;
import net.dx.utils.StorageUtil;

public class DownloadConfig {

	public static final String PREFIX = "NETZDM";
	public static final int PROTOCOL_VERSION = 11;
	public static final String DB_NAME = "dx_net_download.db";
	public static final int DB_VERSION = 1;

	// broadcast
	public static final String ACTION_UPDATE_DOWNLOAD_PROGRESS = "net.dengxian.action.UPDATE_DOWNLOAD_PROGRESS";
	public static final String ACTION_DOWNLOAD_FINISHED = "net.dengxian.action.DOWNLOAD_FINISHED";
	public static final String ACTION_DOWNLOAD_CANCEL = "net.dengxian.action.DOWNLOAD_CANCLE";
	public static final String ACTION_NOT_INSTALL = "net.dengxian.action.ACTION_NOT_INSTALL";
	public static final String ACTION_APP_INSTALLED = "net.dengxian.action.APP_INSTALLED";

	public static final String ACTION_PKG_INSTALL_STATUS = "ACTION_PKG_INSTALL_STATUS";
	public static final String ACTION_NET_APK_ADDED = "ACTION_NET_APK_ADDED";
	public static final String ACTION_NET_APK_REMOVED = "ACTION_NET_APK_REMOVED";

	public static final String TAG = DownloadConfig.class.getSimpleName();

	public static String appKey;
	public static String rootPath;
	public static String storagePath;
	public static String downloadPath;
	public static String cachePath;
	public static String logPath;

	// max download count
	public static int downloadLimit = -1;

	/**
	 * The download and log directories sit under the storage path that StorageUtil resolves from
	 * the root. The cache directory sits directly under the root. For example, root "/r" gives
	 * cachePath "/r/cache".
	 */
	public static void init(String appRootPath) {
		rootPath = appRootPath;

		// If the resolved storage path differs from rootPath, downloads and logs end up in a
		// different tree than the cache.
		storagePath = StorageUtil.getStoragePath(rootPath);
		downloadPath = storagePath + "/download";
		cachePath = rootPath + "/cache";
		logPath = storagePath + "/log";

		// for image cache
		ImageCacheManager.setCacheDirName(cachePath);
	}

	public static void setAppKey(String key) {
		appKey = key;
	}

	public static void setDownloadLimit(int limit) {
		downloadLimit = limit;
	}
}
