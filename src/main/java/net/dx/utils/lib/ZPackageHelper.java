/*
 * Wraps PackageManager queries behind one process-wide instance from getInstance: installed
 * packages, APK archives on disk, launcher activities and manifest meta-data. Several lookups go
 * through getPackageInfo, which swallows failures and returns null. Callers such as
 * getApplicationInfo, getAppType and isAppEnabled therefore turn a missing package into null,
 * TYPE_UNKNOWN or false. System apps are told apart by FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP,
 * and several list methods drop FLAG_SYSTEM entries. Reading an archive is split: loadArchiveInfo
 * binds an APK's own resources, and ArchiveInfo reads the label and icon from them.
 */
package net.dx.utils.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.dx.download.config.DownloadConfig;

import net.dx.utils.LogUtil;
import net.dx.utils.StorageUtil;
@SuppressLint("InlinedApi")
public class ZPackageHelper {
	
	/**
	 * Ordered to match the tests in getAppType: an updated system app also carries FLAG_SYSTEM, so
	 * the update flag has to be tested first.
	 */
	public static enum APP_TYPE {
		TYPE_UPDATED_SYSTEM_APP,
		TYPE_USER_APP,
		TYPE_SYSTEM_APP,
		TYPE_UNKNOWN
	}
	
	/**
	 * Package data read from an APK file that need not be installed, together with Resources
	 * opened on that file.
	 */
	public static class ArchiveInfo {
		public PackageInfo packageInfo;
		public ApplicationInfo applicationInfo;
		public Resources resources;
		
		public String getPackageName() {
			return applicationInfo.packageName;
		}
		
		public PackageInfo getPackageInfo() {
			return packageInfo;
		}
		
		/**
		 * Only valid for instances built by loadArchiveInfo, where resources belong to the
		 * archive. A label given as a literal string has no resource id (0) and is read as it is.
		 */
		public String getLabel() {
			if (applicationInfo.labelRes == 0) {
				return String.valueOf(applicationInfo.nonLocalizedLabel);
			}
			return resources.getText(applicationInfo.labelRes).toString();
		}
		
		public Drawable getIcon() {
			// The icon id is resolved against the archive's resources, so this needs the resources
			// set by loadArchiveInfo.
			return resources.getDrawable(applicationInfo.icon);
		}
	}
	
	/**
	 * Snapshot of an installed non-system app as built by getInstalledAppInfo. Only label,
	 * packageName, icon and enabled are filled there, so packageInfo and applicationInfo stay
	 * null.
	 */
	public static class AppInfo {
		public PackageInfo packageInfo;
		public ApplicationInfo applicationInfo;
		public String packageName;
		public String label;
		public Drawable icon;
		public boolean enabled;
		
		public ApplicationInfo getApplicationInfo() {
			return applicationInfo;
		}
		
		public PackageInfo getPackageInfo() {
			return packageInfo;
		}
		
		public boolean isEnabled(){
			return enabled;
		}
		public String getPackageName(){
			return packageName;
		}
		public String getLabel(){
			return label;
		}
		public Drawable getIcon(){
			return icon;
		}
	}
	
	static final String LOG_TAG = ZPackageHelper.class.getSimpleName();
	/**
	 * Single shared instance; it keeps the Context first given to getInstance until resetInstance
	 * clears it.
	 */
	static ZPackageHelper instance = null;
	
	Context context;
	PackageManager packageManager;
	
	private ZPackageHelper(Context context){
		this.context = context;
		this. packageManager = context.getPackageManager();
	}
	
	/**
	 * Returns null both when the file cannot be parsed and when any later step throws, including
	 * resource loading.
	 */
	public ArchiveInfo loadArchiveInfo(String path, int flags) {
		ArchiveInfo archiveInfo = null;
		try {
			PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, flags);
			if(packageInfo == null)
				return null;

			// The SDK's archive parser has read the package; its resources are found through its
			// path, so that labelRes and icon ids resolve against the APK, not this app.
			ApplicationInfo application = packageInfo.applicationInfo;
			// Both fields are overwritten on the parser's own ApplicationInfo, and that same
			// object is then handed to the returned ArchiveInfo.
			application.sourceDir = path;
			application.publicSourceDir = path;
			Resources resources = packageManager.getResourcesForApplication(application);

			archiveInfo = new ArchiveInfo();
			archiveInfo.packageInfo = packageInfo;
			archiveInfo.applicationInfo = application;
			archiveInfo.resources = resources;
			
		} catch (Throwable t){
			LogUtil.logException(t);
			archiveInfo = null;
		}
		return archiveInfo;
	}
	
	/**
	 * Returns an AppInfo only for user apps and updated system apps. It returns null for a system
	 * app that was never updated, for a missing package and on any error.
	 */
	public AppInfo getInstalledAppInfo(String pkgName){
		AppInfo appInfo = null;
		try {
			
			PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			if(applicationInfo == null)
				return null;
			
			// Same classification as getAppType: an updated system app, or an app without
			// FLAG_SYSTEM, counts as non-system.
			boolean isSystemApp = true;
			if ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {	//update system app
				isSystemApp = false;
			} else if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {	//user app
				isSystemApp = false;
			}	//system app
			
			if(!isSystemApp){
				appInfo = new AppInfo();
				appInfo.label = applicationInfo.loadLabel(packageManager).toString();
				appInfo.packageName =packageInfo.packageName;
				appInfo.icon = applicationInfo.loadIcon(packageManager);
				appInfo.enabled = applicationInfo.enabled;
				return appInfo;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	/**
	 * Both names must be non-empty. The exact component is started with NEW_TASK because the given
	 * context may not be an activity. Returns false when startActivity throws, for example when
	 * there is no such activity.
	 */
	public boolean launchApp(Context context, String pkg, String activityName){
		if(pkg.length() > 0 && activityName.length() > 0){
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ComponentName cn = new ComponentName(pkg,activityName);
				intent.setComponent(cn);
				context.startActivity(intent);
				return true;
			} catch (Exception e) {
				LogUtil.logException(e);
			}
		}
		return false;
	}
	
	/**
	 * Example: a preinstalled app later updated has both flags and yields TYPE_UPDATED_SYSTEM_APP.
	 * A package that is not found yields TYPE_UNKNOWN because getApplicationInfo returns null.
	 */
	public APP_TYPE getAppType(String pkgName) {
		ApplicationInfo appInfo = getApplicationInfo(pkgName);
		if (appInfo != null) {
			if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {	// updated system app
				return APP_TYPE.TYPE_UPDATED_SYSTEM_APP;
			} else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {	// user app
				return APP_TYPE.TYPE_USER_APP;
			} else {
				return APP_TYPE.TYPE_SYSTEM_APP;
			}
		}
		
		return APP_TYPE.TYPE_UNKNOWN;
	}
	
	/**
	 * Returns only the first match. Returns null when the component is null or does not resolve as
	 * a launcher activity.
	 */
	public ResolveInfo resolveLauncherActivity(ComponentName component) {
		if (component != null) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(component);
			List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
			if (resolveInfos != null && resolveInfos.size() > 0) {
				return resolveInfos.get(0);
			}
		}
		
		return null;
	}
	
	public ResolveInfo resolveLauncherActivity(String packageName, String activityName) {
		return resolveLauncherActivity(new ComponentName(packageName, activityName));
	}
	
	/**
	 * Lists every MAIN/LAUNCHER activity of one package; a package may expose several or none.
	 */
	public List<ResolveInfo> queryLauncherActivitiesForPackage(String packageName) {
		// find start activity
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(packageName);
		return packageManager.queryIntentActivities(intent, 0);
	}
	
	public List<ResolveInfo> queryLauncherActivities() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return packageManager.queryIntentActivities(intent, 0);
	}
	
	/**
	 * Drops launcher entries whose app has FLAG_SYSTEM, which also removes updated system apps
	 * because they carry that flag too.
	 */
	public List<ResolveInfo> getNonSystemLauncherActivities() {
		List<ResolveInfo> resolveInfos = queryLauncherActivities();
		if (!resolveInfos.isEmpty()) {
			// Removals are gathered here and applied after the loop, so the list is not changed
			// while it is being iterated.
			List<ResolveInfo> toRemoveList = new ArrayList<ResolveInfo>();
			for (ResolveInfo ri : resolveInfos) {
				if ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {	// system app
					toRemoveList.add(ri);
				}
			}
			resolveInfos.removeAll(toRemoveList);
			return resolveInfos;
		}
		return resolveInfos;
	}
	public List<ApplicationInfo> getInstalledApplications(){
		// GET_UNINSTALLED_PACKAGES also includes packages that were uninstalled but kept their
		// data.
		return packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
	}
	
	/**
	 * Same filtering as getNonSystemLauncherActivities, applied to applications, and it also drops
	 * this app's own package.
	 */
	public List<ApplicationInfo> getNonSystemApplications(){
		String thisPkg = context.getApplicationInfo().packageName;
		List<ApplicationInfo> apps =getInstalledApplications();
		if (!apps.isEmpty()) {
			List<ApplicationInfo> toRemoveList = new ArrayList<ApplicationInfo>();
			for (ApplicationInfo ri : apps) {
				if ((ri.flags & ApplicationInfo.FLAG_SYSTEM) > 0
						|| ri.packageName.equals(thisPkg)) {	// system app or this app
					toRemoveList.add(ri);
				}
			}
			apps.removeAll(toRemoveList);
			return apps;
		}
		return apps;
	}
	

	/**
	 * Returns "" for an unknown package: getPackageInfo yields null, and the exception raised on
	 * dereferencing it is caught.
	 */
	public String getSourceDir(String pkgName) {
		try {
			PackageInfo pi = getPackageInfo(pkgName);
			if(pi.applicationInfo != null){
				return pi.applicationInfo.sourceDir;
			}else{
				return "";
			}
		} catch (Exception e) {			
		}
		return "";
	}

	public ApplicationInfo getApplicationInfo(String pkgName){
		ApplicationInfo appInfo = null;
		try {
			PackageInfo packageInfo = getPackageInfo(pkgName);
			appInfo = packageInfo.applicationInfo;
		} catch (Exception e) {
		}
		
		return appInfo;
	}
	
	/**
	 * GET_DISABLED_COMPONENTS keeps disabled components in the result. Any lookup failure, such as
	 * an unknown name, becomes null rather than an exception.
	 */
	public PackageInfo getPackageInfo(String pkgName){
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_DISABLED_COMPONENTS);
		} catch (Exception e) {
		}
		
		return pkgInfo;
	}
	
	/**
	 * whether the package is installed on external storage
	 */
	public boolean isFlagSetForPackage(String pkgName){
		// Stays false for unknown packages, because reading the null PackageInfo throws inside the
		// try.
		boolean result = false;
		try {
			PackageInfo pkgInfo = getPackageInfo(pkgName);
			ApplicationInfo ai = pkgInfo.applicationInfo;
			result = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
		} catch (Exception e) {
		}
		
		return result;
	}

	/**
	 * Reads versionCode only when the package has a non-empty activities array. A missing package,
	 * or one with no activities, falls back to 1.
	 */
	public int getVersionCode(String pkgName){
		int versionCode = 1;
		try {
			PackageInfo pi = packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			if (pi.activities.length > 0) {
				versionCode = pi.versionCode;
			}
		} catch (Exception e) {
		}
		
		return versionCode;
	}
	
	/**
	 * Same rule as getVersionCode, with a fallback of "1.0.1".
	 */
	public String getVersionName(String pkgName){
		String versionName = "1.0.1";
		try {
			PackageInfo pi = packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			if (pi.activities.length > 0) {
				versionName = pi.versionName;
			}
		} catch (Exception e) {
		}
		
		return versionName;
	}
	
	public String getLabel(ResolveInfo ri) {
		return ri.loadLabel(packageManager).toString();
	}
	
	public Drawable getIcon(ResolveInfo ri){
		return ri.loadIcon(packageManager);
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance; later calls ignore
	 * their context argument.
	 */
	public static synchronized ZPackageHelper getInstance(Context context) {
		if(instance == null){
			instance = new ZPackageHelper(context);
		}
		return instance;
	}
	
	/**
	 * Although this is an instance method, it clears the static field, so the next getInstance
	 * builds a fresh helper with the context given then.
	 */
	public void resetInstance(){
		instance = null;
	}
	
	/**
	 * Returns the names of packages whose application is disabled as a whole; disabled individual
	 * components do not count.
	 */
	public List<String> getDisabledPackages(){
		List<String> res = new ArrayList<String>();
		List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS);
		for (PackageInfo pkginfo : packages) {
			ApplicationInfo appInfo = pkginfo.applicationInfo;
			if(appInfo != null){
				if(!appInfo.enabled){
					LogUtil.log(LOG_TAG, "add disabled: " + appInfo.packageName);
					res.add(appInfo.packageName);
				}
			}
		}
		return res;
	}
	
	/**
	 * Returns bare file names, without the directory path, for every file in the download
	 * directory except those ending in ".dm!". The directory is created if missing. Returns an
	 * empty list when external storage is unavailable.
	 */
	public List<String> getNotInstalledApkList() {
		if (!StorageUtil.isExternalStorageAvailable()) {
			return new ArrayList<String>();
		}
		
		File download = new File(DownloadConfig.downloadPath);
		if (!download.exists()) {
			download.mkdirs();
		}
		
		List<String> apkFileList = new ArrayList<String>();
		File[] allFile = download.listFiles();
		if (allFile != null) {
			for (File file : allFile) {
				String fileName = file.getName();
				if (!fileName.endsWith(".dm!")) {
					apkFileList.add(fileName);
					LogUtil.e(LOG_TAG, "getNotInstallApkList()" +file.getName());
				}
			}
		}
		
		return apkFileList;
	}
	
	/**
	 * Collects the names of packages without FLAG_SYSTEM, enabled or disabled alike; the enabled
	 * test only chooses the log line. An exception ends the scan and returns the names gathered so
	 * far.
	 */
	public List<String> getInstalledNonSystemPackages(){
		List<String> pkgslist = new ArrayList<String>();
		try {

			List<PackageInfo> packages = packageManager.getInstalledPackages(0);
			for (PackageInfo pkginfo : packages) {
				if (pkginfo != null) {
					ApplicationInfo appInfo = pkginfo.applicationInfo;
					if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
						pkgslist.add(pkginfo.packageName);
						if(appInfo != null){
							if(!appInfo.enabled){
								LogUtil.e(LOG_TAG, "getInstalledPkgList(disabled)" +pkginfo.packageName);
								continue;
							}
						}
						LogUtil.e(LOG_TAG, "getInstalledPkgList(enabled)" +pkginfo.packageName);
					}
				}
			}

		} catch (Exception e) {
			LogUtil.logException(e);
		}

		return pkgslist;
	}
	
	/**
	 * Walks the package's manifest and returns the activity name held when a MAIN action is
	 * reached, or "" on failure.
	 */
	private String getLauncherActivityName(Context context, String packageName) {		
		String activityName = "";
		try {
			  Context packageContext = context.createPackageContext(packageName, 512);
			  AssetManager am = packageContext.getAssets();
			  XmlResourceParser xml = am.openXmlResourceParser("AndroidManifest.xml");
			  boolean isMainActivity=false;
			  String xmlnsAndroid="http://schemas.android.com/apk/res/android";
			  int eventType = xml.getEventType();
			  while(eventType!=XmlPullParser.END_DOCUMENT)
			  {
			     if(eventType==XmlPullParser.START_TAG)
			     {
			         // Depth 3 is manifest > application > activity, and depth 5 is an action
			         // inside an intent-filter. Relative names are completed, so ".Main" in
			         // "com.example" becomes "com.example.Main".
			         if(xml.getDepth()==3 && xml.getName().compareToIgnoreCase("activity")==0){
			        	 activityName = xml.getAttributeValue(xmlnsAndroid, "name");
			        	 if (activityName.startsWith(".")) {
			        		 activityName = packageName + activityName;
						}
			         }
			         if(xml.getDepth()==5 && xml.getName().compareToIgnoreCase("action")==0)
			              isMainActivity=xml.getAttributeValue(xmlnsAndroid, "name").equalsIgnoreCase("android.intent.action.MAIN");
			     }
			     // Stops on the end tag right after a depth-5 action named MAIN, leaving
			     // activityName as the last depth-3 activity name read.
			     if(eventType==XmlPullParser.END_TAG)
			     {
			           if(isMainActivity) {
			        	   break;
			           }
			     }
			     eventType=xml.next();
			  }
		} catch (Exception e) {
		}
		
		return activityName;
	}
	
	public boolean isAppEnabled(String pkgName){
		ApplicationInfo appInfo = getApplicationInfo(pkgName);
		return appInfo != null ? appInfo.enabled : false;
	}
	
	/**
	 * Reads this app's own application meta-data. The result is whatever getString returns for the
	 * key; defaultValue survives only when the lookup throws, for example when there is no
	 * meta-data bundle.
	 */
	public String getMetaDataFromApplication(String key, String defaultValue) {
		String value = defaultValue;
		try {
			ApplicationInfo ai = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle b = ai.metaData;
			value = b.getString(key);
		} catch (Exception e) {
			LogUtil.logException(e);
		}
		
		LogUtil.e(LOG_TAG, "getMetaData4Application() " + key + " : " + value);
		return value;
	}
	
	/**
	 * Same pattern as getMetaDataFromApplication for one of this app's activities, found through a
	 * ComponentName built from its class.
	 */
	public String getActivityMetaData(Class<Activity> activityClass, String key, String defaultValue) {	
		String value = defaultValue;
		try {
			ComponentName cn = new ComponentName(context, activityClass);
			ActivityInfo ai = packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
			Bundle b = ai.metaData;
			value = b.getString(key);
		} catch (Exception e) {
			LogUtil.logException(e);
		}
		
		LogUtil.e(LOG_TAG, "getMetaData4Activity() " + key + " : " + value);
		return value;
	}
	
	/**
	 * Same pattern for one of this app's services.
	 */
	public String getServiceMetaData(Class<Service> serviceClass, String key, String defaultValue) {	
		String value = defaultValue;
		try {
			ComponentName cn = new ComponentName(context, serviceClass);
			ServiceInfo ai = packageManager.getServiceInfo(cn, PackageManager.GET_META_DATA);
			Bundle b = ai.metaData;
			value = b.getString(key);
		} catch (Exception e) {
			LogUtil.logException(e);
		}
		
		LogUtil.e(LOG_TAG, "getMetaData4Service() " + key + " : " + value);
		return value;
	}
	
	/**
	 * Same pattern for one of this app's receivers; receiver info comes back as an ActivityInfo.
	 */
	public String getReceiverMetaData(Class<BroadcastReceiver> receiverClass, String key, String defaultValue) {
		String value = defaultValue;
		try {
			ComponentName cn = new ComponentName(context, receiverClass);
			ActivityInfo ai = packageManager.getReceiverInfo(cn, PackageManager.GET_META_DATA);
			Bundle b = ai.metaData;
			value = b.getString(key);
		} catch (Exception e) {
			LogUtil.logException(e);
		}
		
		LogUtil.e(LOG_TAG, "getMetaData4Receiver() " + key + " : " + value);
		return value;
	}
	
	/**
	 * A file the archive parser cannot read is deleted. A false return therefore also means a
	 * delete of that file was attempted.
	 */
	public boolean isValidApkFile(String filePath) {
		boolean isValid = false;
		try {
			isValid = (packageManager.getPackageArchiveInfo(filePath, 0) != null);
		} catch (Exception e) {
		}
		
		if (!isValid) {
			new File(filePath).delete();
		}
		
		return isValid;
	}
}
