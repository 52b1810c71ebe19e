/*
 * Reports whether external storage is mounted and builds absolute paths below its root; each call
 * reads Environment afresh, so nothing is cached and the answer follows the card being mounted or
 * removed.
 */
package net.dx.utils;

import android.os.Environment;

import java.io.File;

/**
 * External storage: whether it is mounted, and the app's folders on it.
 */
public final class StorageUtil {

	private StorageUtil() {
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The absolute path of dir below the external storage root, e.g. "/sdcard/App" for "App".
	 */
	public static String getStoragePath(String dir) {
		return new File(Environment.getExternalStorageDirectory(), dir).getAbsolutePath();
	}
}
