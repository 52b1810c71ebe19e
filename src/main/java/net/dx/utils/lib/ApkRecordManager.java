/*
 * Keeps two sets in one process-wide instance: installed package names, filled from ZPackageHelper
 * on loadInstalledPackages and adjusted by updatePackageState, and download records keyed as
 * package plus version. Records are only written to preferences after loadDownloadRecords has
 * given a context; before that, setApkRecord changes memory alone. All access is synchronized on
 * the instance.
 */
package net.dx.utils.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Which packages are installed, and which apks (package and version) were downloaded by the store.
 * The download records are kept in preferences once a context has been given.
 */
public class ApkRecordManager {

	static final String PREFS_NAME = "apk_records";
	static final String DOWNLOADED_KEY = "downloaded";

	private static ApkRecordManager instance = null;

	private final Set<String> installed = new HashSet<String>();
	private final Set<String> downloaded = new HashSet<String>();
	private SharedPreferences prefs;

	public static synchronized ApkRecordManager getInstance() {
		if (instance == null) {
			instance = new ApkRecordManager();
		}
		return instance;
	}

	private static String apkKey(String pkg, String versionName) {
		// For example package "com.a" and version "1.2" give "com.a_1.2".
		return pkg + "_" + versionName;
	}

	public synchronized void loadInstalledPackages(Context context) {
		installed.clear();
		installed.addAll(ZPackageHelper.getInstance(context).getInstalledNonSystemPackages());
	}

	public synchronized void loadDownloadRecords(Context context) {
		// Only the first call loads; later calls keep the in-memory set and do not read
		// preferences again.
		if (prefs == null) {
			prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// Records made before any context was known are kept too.
			downloaded.addAll(prefs.getStringSet(DOWNLOADED_KEY, new HashSet<String>()));
			// Saving right after the merge writes the records made before this point back to
			// preferences.
			saveDownloadRecords();
		}
	}

	private void saveDownloadRecords() {
		if (prefs != null) {
			// A copy is stored so that later changes to downloaded cannot reach the set handed to
			// the editor.
			prefs.edit().putStringSet(DOWNLOADED_KEY, new HashSet<String>(downloaded)).apply();
		}
	}

	public synchronized boolean isInstalled(String pkg) {
		return installed.contains(pkg);
	}

	/**
	 * Returns true when the package's state changed.
	 */
	public synchronized boolean updatePackageState(boolean isInstalled, String pkg) {
		// Uses the sets' own return values: adding a package already present, or removing one
		// absent, gives false.
		return isInstalled ? installed.add(pkg) : installed.remove(pkg);
	}

	public synchronized boolean hasApkRecord(String pkg, String versionName) {
		return downloaded.contains(apkKey(pkg, versionName));
	}

	public synchronized void setApkRecord(boolean isDownloaded, String pkg, String versionName) {
		if (isDownloaded) {
			downloaded.add(apkKey(pkg, versionName));
		} else {
			downloaded.remove(apkKey(pkg, versionName));
		}
		// Each change is written at once, asynchronously through apply, when preferences are
		// known.
		saveDownloadRecords();
	}
}
