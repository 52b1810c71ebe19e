/*
 * Serialises app installs: enqueue adds to a queue, and executePending takes the head only while
 * no install is current, marks it current, broadcasts INSTALLING and opens ZPackageInstaller with
 * the apk path. onInstallFinished must be called when that screen returns; it clears current,
 * checks the installed version, broadcasts INSTALLED or FAILED, and moves on to the next item.
 * queue and current are guarded by the queue's lock, and init must be called before getInstance
 * gives anything but null.
 */
package net.dx.utils.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.download.config.DownloadConfig;
import net.dx.utils.LogUtil;

/**
 * Installs queued apks one at a time: each goes to ZPackageInstaller, which hands it to the system
 * installer and reports back through onInstallFinished. Each state change is broadcast as
 * ACTION_PKG_INSTALL_STATUS with the item's id, its package and the ZPackageInstaller state.
 */
public class InstallManager {

	static final String TAG = InstallManager.class.getSimpleName();

	private static InstallManager instance = null;

	private Context context;
	private final List<ZPackageInstaller.PendingInstall> queue = new ArrayList<ZPackageInstaller.PendingInstall>();
	private ZPackageInstaller.PendingInstall current = null;

	private InstallManager(Context context) {
		this.context = context;
	}

	/**
	 * Only the first call creates the instance; it keeps the application context, so no Activity
	 * is held.
	 */
	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new InstallManager(context.getApplicationContext());
		}
	}

	public static InstallManager getInstance() {
		return instance;
	}

	public void enqueue(ZPackageInstaller.PendingInstall pending) {
		synchronized (queue) {
			queue.add(pending);
		}
		executePending();
	}

	public void enqueueAll(List<ZPackageInstaller.PendingInstall> pendings) {
		synchronized (queue) {
			queue.addAll(pendings);
		}
		executePending();
	}

	public void enqueueApk(String path) {
		ZPackageInstaller.PendingInstall pending = new ZPackageInstaller.PendingInstall();
		pending.path = path;
		enqueue(pending);
	}

	public void enqueueBundleItem(PkgBundleItem item) {
		ZPackageInstaller.PendingInstall pending = new ZPackageInstaller.PendingInstall();
		pending.path = item.path;
		pending.packageName = item.pkg;
		pending.versionCode = item.versionCode;
		pending.item = item;
		enqueue(pending);
	}

	/**
	 * Starts the next queued apk unless one is being installed.
	 */
	public void executePending() {
		ZPackageInstaller.PendingInstall next;
		synchronized (queue) {
			// While an install is current, calls only queue items; the next one starts from
			// onInstallFinished.
			if (current != null || queue.isEmpty()) {
				return;
			}
			next = queue.remove(0);
			// Marking it current inside the lock keeps two threads from starting installs at once.
			current = next;
		}
		// An apk queued by path alone gets its package from the archive.
		PackageManager pm = context.getPackageManager();
		// The archive is read for every item, and packageInfo stays null when the file cannot be
		// parsed.
		next.packageInfo = pm.getPackageArchiveInfo(next.path, 0);
		if (next.packageName.length() == 0 && next.packageInfo != null) {
			next.packageName = next.packageInfo.packageName;
			next.versionCode = next.packageInfo.versionCode;
		}
		setState(next, ZPackageInstaller.STATE_INSTALLING);
		Intent intent = new Intent(context, ZPackageInstaller.class);
		intent.putExtra("path", next.path);
		// The context is the application context, and starting an activity from outside an
		// Activity requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The installer screen returned: the package counts as installed when the system now has it
	 * at the apk's version or newer.
	 */
	public void onInstallFinished() {
		ZPackageInstaller.PendingInstall done;
		synchronized (queue) {
			done = current;
			// Cleared under the lock so the next executePending can start another item.
			current = null;
		}
		if (done != null) {
			boolean installed = false;
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(done.packageName, 0);
				// For example an apk at versionCode 12 counts as installed when the system has 12
				// or 13, and as failed at 11 or when the package is absent.
				installed = info.versionCode >= done.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				LogUtil.d(TAG, done.packageName + " not installed");
			}
			setState(done, installed ? ZPackageInstaller.STATE_INSTALLED : ZPackageInstaller.STATE_FAILED);
		}
		executePending();
	}

	private void setState(ZPackageInstaller.PendingInstall pending, int state) {
		pending.state = state;
		Intent intent = new Intent(DownloadConfig.ACTION_PKG_INSTALL_STATUS);
		if (pending.item instanceof PkgBundleItem) {
			PkgBundleItem item = (PkgBundleItem) pending.item;
			// The item itself carries the state too, so screens holding it see the change without
			// the broadcast.
			item.install_status = state;
			intent.putExtra("item_id", item.id);
		}
		intent.putExtra("pkg", pending.packageName);
		intent.putExtra("status", state);
		context.sendBroadcast(intent);
	}
}
