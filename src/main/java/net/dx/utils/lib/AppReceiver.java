/*
 * Turns system package broadcasts into the app's own broadcasts. For each package added, or
 * removed without being replaced, it updates ApkRecordManager. Only when that update reports a
 * change does it send ACTION_NET_APK_ADDED or ACTION_NET_APK_REMOVED, with the package name under
 * "pkg".
 */
package net.dx.utils.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import net.dx.download.config.DownloadConfig;
import net.dx.store.record.PackageRecordStore;

import net.dx.utils.LogUtil;
public class AppReceiver extends BroadcastReceiver {

	static final String LOG_TAG = AppReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Uri uri = intent.getData();
		// Package broadcasts carry a "package:" URI, so the scheme-specific part is the bare name;
		// for example "package:com.example.app" gives "com.example.app".
		String pkg = uri.getSchemeSpecificPart();
		boolean replacing = intent.getBooleanExtra("android.intent.extra.REPLACING", false);

		if (pkg == null || pkg.length() == 0)
			return;

		// ignore events about this app itself
		if (pkg.equals(context.getApplicationInfo().packageName))
			return;

		Intent msgIntent = null;

		boolean send = false;
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			// An install that came from a tracked download also stores that task's bundle item as
			// a package record.
			DownloadTask task = DownloadManager.getInstance(context).findTaskByKey(pkg);
			if (task != null) {
				PackageRecordStore.getInstance(context).addRecord(task.bundleItem);
			}
			send = ApkRecordManager.getInstance().updatePackageState(true, pkg);
			msgIntent = new Intent(DownloadConfig.ACTION_NET_APK_ADDED);
		} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
			LogUtil.e(LOG_TAG, pkg + " added or changed");
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// During an update the system sends a removal with REPLACING set and then a new add;
			// skipping that removal keeps the record marked installed.
			if (!replacing) {
				send = ApkRecordManager.getInstance().updatePackageState(false, pkg);

				msgIntent = new Intent(DownloadConfig.ACTION_NET_APK_REMOVED);
				LogUtil.e(LOG_TAG, pkg + " removed");
			}
		}

		if (msgIntent != null && send) {
			msgIntent.putExtra("pkg", pkg);
			context.sendBroadcast(msgIntent);
		}
	}

	void postMessage(Handler h, int what, String pkgName) {
		if (h != null)
			h.obtainMessage(what, pkgName).sendToTarget();
	}

}
