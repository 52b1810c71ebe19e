/*
 * Queues APKs for installation through InstallManager and opens the system installer on them.
 * Static helpers wrap a path or a PkgBundleItem in a PendingInstall and hand it to the manager's
 * queue, and executePending asks the manager to start. The activity takes a "path" extra and opens
 * the system package installer on that file. When the installer returns, it calls
 * InstallManager.onInstallFinished and then finishes.
 */
package net.dx.utils.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dx.bean.lib.PkgBundleItem;

import net.dx.utils.LogUtil;
public class ZPackageInstaller extends Activity {

	/**
	 * One queued install. Only path is set for plain APKs; packageName, versionCode and item are
	 * filled for bundle items, and packageInfo is never set here.
	 */
	static public class PendingInstall {
		public String path = "";
		public String label = "";
		public int state = STATE_WAITING;
		public Object item = null;
		public PackageInfo packageInfo = null;
		public int versionCode = 1;
		public String packageName = "";
	}

	/**
	 * Values for PendingInstall.state; new records start at STATE_WAITING.
	 */
	public static final int STATE_WAITING = 0;
	public static final int STATE_INSTALLING = 1;
	public static final int STATE_INSTALLED = 2;
	public static final int STATE_FAILED = 3;
	final String tag = "ZPkgInstaller";

	public static void initInstaller(Context context){
		InstallManager.init(context);
	}

	public static void installApk(String path){
		InstallManager installManager = InstallManager.getInstance();
		PendingInstall pending = new PendingInstall();
		pending.path = path;
		installManager.enqueue(pending);
	}

	/**
	 * Copies path, package name and version code from the item and keeps the item itself on the
	 * record.
	 */
	public static void installBundleItem(PkgBundleItem item){
		InstallManager installManager = InstallManager.getInstance();
		PendingInstall pending = new PendingInstall();
		pending.path = item.path;
		pending.packageName = item.pkg;
		pending.versionCode = item.versionCode;
		pending.item = item;
		installManager.enqueue(pending);
	}

	/**
	 * Unlike installApk, this passes the raw path to enqueueApk and leaves building the record to
	 * the manager.
	 */
	public static void addPendingApk(String path){
		InstallManager.getInstance().enqueueApk(path);
	}

	public static void addPendingBundleItem(PkgBundleItem item){
		InstallManager.getInstance().enqueueBundleItem(item);
	}

	/**
	 * Builds every record first so the manager receives the whole list in one enqueueAll call.
	 */
	public void addPendingApks(List<String> apks){
		InstallManager installManager = InstallManager.getInstance();
		List<PendingInstall> res = new ArrayList<PendingInstall>();
		for(String s: apks){
			PendingInstall pending = new PendingInstall();
			pending.path = s;
			res.add(pending);
		}
		installManager.enqueueAll(res);
	}

	public void addPendingBundleItems(List<PkgBundleItem> items){
		InstallManager installManager = InstallManager.getInstance();
		List<PendingInstall> res = new ArrayList<PendingInstall>();
		for(PkgBundleItem item: items){
			PendingInstall pending = new PendingInstall();
			pending.path = item.path;
			pending.packageName = item.pkg;
			pending.versionCode = item.versionCode;
			pending.item = item;
			res.add(pending);
		}
		installManager.enqueueAll(res);
	}

	/**
	 * Failures from the manager are printed and swallowed, so callers cannot tell whether
	 * execution started.
	 */
	public static void executePending(){
		try {
			InstallManager.getInstance().executePending();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("path");
		File pkgFile = new File(path);

		// A missing file finishes the activity at once without calling onInstallFinished.
		if(!pkgFile.exists()){
			LogUtil.d(tag, "invalid intent");
			finish();
		}else{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String type = "application/vnd.android.package-archive";
			intent.setDataAndType(Uri.fromFile(pkgFile), type);
			// 5201 is this activity's request code, matched again in onActivityResult.
			startActivityForResult(intent, 5201);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so the manager is told the install finished whether the user
		// confirmed or cancelled.
		if(requestCode == 5201){
			try {
				InstallManager.getInstance().onInstallFinished();
			} catch (Exception e) {
				LogUtil.logException(e);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}
}
