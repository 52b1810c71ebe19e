/*
 * Wraps the app's private SharedPreferences file behind typed getters and setters, plus a few
 * derived settings. getInstance must run before any other method, because it stores the Context
 * and opens the preferences in static fields that every instance method reads. Before that call,
 * prefs is null and any getter throws. Each put or remove opens its own editor and commits it.
 * Several getters treat a stored 0 as unset and fall back to display metrics or PackageManager,
 * and some of them write the result back into the same file.
 */
package net.dx.utils.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.dx.utils.LogUtil;
public final class AppPrefs {

	/**
	 * Static, so every AppPrefs object reads and writes the same file.
	 */
	private static SharedPreferences prefs;
	public static AppPrefs instance;
	/**
	 * Read by getDialogWidth, getScreenWidth, getScreenHeight and getLastUpdateTime for resources
	 * and package info.
	 */
	private static Context context;

	public static final String GUIDE_VERSION_CODE_KEY = "sp_version_code_guide";
	public static final String NEARBY_VERSION_CODE_KEY = "sp_version_code_nearby";
	public static final String PRIVATE_VERSION_CODE_KEY = "sp_version_code_private";
	public static final String FIND_VERSION_CODE_KEY = "sp_version_code_find";
	public static final String LAST_UPDATE_TIME_KEY = "sp_last_update_time";// 当前应用的最后一次update
																			// 版本更新时间
	public static final String LAST_REPORT_RESULT_KEY = "sp_last_report_result";// 上一次上报的记录结果

	private AppPrefs() {
	}

	/**
	 * 获取各种Pref持久化用户信息实例
	 * 
	 * @param context
	 *            上下文
	 * @return 返回实例（instance为空时每次新建）
	 */
	public static AppPrefs getInstance(Context context) {
		if (instance == null) {
			AppPrefs.context = context;
			// The file is named after the package, and MODE_PRIVATE limits access to this app.
			prefs = AppPrefs.context.getSharedPreferences(
					context.getPackageName(), Context.MODE_PRIVATE);
			prefs.edit().commit();
			return new AppPrefs();
		}
		return instance;
	}

	/***************************************************************************
	 * @Explain 把ArrayList保存到SharedPreferences，每项后面加#分隔
	 * @param key
	 *            数组的key
	 * @param list
	 *            数组
	 **************************************************************************/
	public void putStringList(String key, ArrayList<String> list) {
		// Each item is followed by '#', so ["a","b"] is stored as "a#b#" and an empty list as "".
		// An item that itself contains '#' comes back as two items.
		String stingListStr = "";
		for (String str : list) {
			stingListStr += str + "#";
		}
		putString(key, stingListStr);
	}

	/***************************************************************************
	 * @Explain 读取list
	 * @param key
	 *            数组的key
	 * @return ArrayList<String>
	 **************************************************************************/
	public ArrayList<String> getStringList(String key) {
		ArrayList<String> stingList = new ArrayList<String>();
		String str = getString(key, "");

		// String.split drops trailing empty pieces, so "a#b#" reads back as ["a","b"]. A stored
		// value with no '#', including the "" default, gives an empty list.
		if (str.contains("#")) {
			String[] strArray = str.split("#");
			for (String s : strArray) {
				stingList.add(s);
			}
			return stingList;
		} else {
			return stingList;
		}
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	/**
	 * The int default is widened to long before the lookup.
	 */
	public long getLong(String key, int defValue) {
		return prefs.getLong(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void putString(String key, String value) {
		// commit writes synchronously on the calling thread. Saving several keys through these
		// setters therefore means one write per key.
		prefs.edit().putString(key, value).commit();
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void remove(String key) {
		prefs.edit().remove(key).commit();
	}

	/**
	 * @explain 获取对话框宽度
	 * @param isFullWidth
	 *            为true且未保存宽度时返回WRAP_CONTENT
	 * @return 对话框宽度
	 */
	public int getDialogWidth(boolean isFullWidth) {
		int dialogWidth = getInt(DIALOG_WIDTH_KEY, 0);
		// 0 means no width is stored. In full-width mode WRAP_CONTENT is returned and nothing is
		// saved. Otherwise 90% of the screen width is saved, e.g. 1080 px gives 972. Once saved,
		// that value is returned whatever isFullWidth is.
		if (dialogWidth == 0) {
			if (isFullWidth) {
				dialogWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
			} else {
				dialogWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);// 屏幕的90%
				putInt(DIALOG_WIDTH_KEY, dialogWidth);
			}
		}
		return dialogWidth;
	}

	public int getScreenWidth() {
		int screenWidth = getInt(SCREEN_WIDTH_KEY, 0);
		// The fallback is not saved, so without a stored value each call reads the current display
		// metrics, which follow the current orientation.
		if (screenWidth == 0) {
			screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		}
		return screenWidth;
	}

	public int getScreenHeight() {
		int screenHeight = getInt(SCREEN_HEIGHT_KEY, 0);
		// Same fallback as getScreenWidth, using heightPixels.
		if (screenHeight == 0) {
			screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		}
		return screenHeight;
	}

	/**
	 * 获取普通int类型对应key的偏好信息，若无则默认返回0
	 */
	public int getIntPref(String key) {
		return getInt(key, 0);
	}

	/**
	 * 返回当前应用的最后一次更新时间, 即APK安装时间或升级时间
	 */
	public long getLastUpdateTime() {
		long updateTime = getLong(LAST_UPDATE_TIME_KEY, 0);
		// The first successful call reads lastUpdateTime (milliseconds since the epoch) from
		// PackageManager and stores it; later calls return the stored value without asking again.
		// If the lookup throws, 0 is returned and nothing is stored, so the next call tries again.
		if (updateTime == 0) {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				updateTime = info.lastUpdateTime;
				putLong(LAST_UPDATE_TIME_KEY, updateTime);
			} catch (PackageManager.NameNotFoundException e) {
				LogUtil.logException(e);
			}
		}
		return updateTime;
	}

	/**
	 * 获取最近一次上报的记录结果
	 * 
	 * @return 默认为0&0
	 */
	public String getLastReportResult() {
		// The default "0&0" is returned when no result has been stored.
		return getString(LAST_REPORT_RESULT_KEY, "0&0");
	}

	// 通用设置
	public static final String DESKTOP_WINDOW_SWITCH_KEY = "sp_setting_switch_desktop_window";// 是否开启桌面悬浮窗口功能,默认开启
	public static final String NOTIFICATION_SWITCH_KEY = "sp_setting_switch_notification";// 是否开启通知功能
	public static final String EFFECTS_CLEAN_SWITCH_KEY = "sp_setting_switch_effects_clean";// 画面清理
	public static final String PAGE_SIZE_KEY = "sp_setting_page_size";// 列表每页

	// 下载设置
	public static final String INSTALL_DELETE_APK_KEY = "sp_setting_install_success_delete_apk";// 安装成功后删除APK（Yes默认）
	public static final String INSTALL_PATH_KEY = "sp_setting_app_install_path";// 安装路径
	public static final int VALUE_0 = 0;
	public static final int VALUE_1 = 1;
	public static final int VALUE_2 = 2;

	// 网络设置
	public static final String NETWORK_MODE_KEY = "sp_setting_network_mode";// 网络模式（默认为1）
	public static final int NETWORK_MODE_VALUE_1 = 1;// 模式一（默认）
	public static final int NETWORK_MODE_VALUE_2 = 2;// 模式二

	// 手机
	public static final String APP_READ_COUNT_KEY = "sp_read_count_app";// 提取应用阅读次数
	public static final String AUDIO_READ_COUNT_KEY = "sp_read_count_audio";// 提取音频阅读次数
	public static final String VIDEO_READ_COUNT_KEY = "sp_read_count_video";// 提取视频阅读次数
	public static final String PHOTO_READ_COUNT_KEY = "sp_read_count_photo";// 提取图片阅读次数
	public static final String DOCUMENT_READ_COUNT_KEY = "sp_read_count_document";// 提取文档阅读次数
	public static final String OTHER_READ_COUNT_KEY = "sp_read_count_other";// 提取其他阅读次数

	public static final String FLASHLIGHT_STATE_KEY = "sp_flashlight_state";// 闪光灯开关状态
	// 公共
	public static final String SCREEN_WIDTH_KEY = "screen_width";// 屏幕宽度
	public static final String SCREEN_HEIGHT_KEY = "screen_height";// 屏幕高度
	public static final String DIALOG_WIDTH_KEY = "dialog_width";// 对话框宽度

	static final String TAG = AppPrefs.class.getSimpleName();

	/***
	 * 获取安装路径设置，默认为0
	 */
	public int getInstallPath() {
		// An unset key reads as 0.
		int installPath = getIntPref(INSTALL_PATH_KEY);

		return installPath;
	}

	/***
	 * 获取网络模式设置，默认为模式一
	 */
	public int getNetworkMode() {
		int mode = getInt(NETWORK_MODE_KEY, NETWORK_MODE_VALUE_1);
		return mode;
	}

	/**
	 * 网络模式是否为模式一
	 */
	public boolean isNetworkModeOne() {
		return getNetworkMode() == NETWORK_MODE_VALUE_1;
	}

	public boolean isDesktopWindowEnabled() {
		// Unset means enabled.
		return getBoolean(DESKTOP_WINDOW_SWITCH_KEY, true);
	}

	public boolean isNotificationEnabled() {
		// Below API level 14 this is false whatever is stored; from 14 on, an unset key means
		// enabled.
		if (Build.VERSION.SDK_INT >= 14) {
			return getBoolean(NOTIFICATION_SWITCH_KEY, true);
		} else {
			return false;
		}
	}

	public boolean shouldDeleteApkAfterInstall() {
		// Unset means the APK is deleted.
		return getBoolean(INSTALL_DELETE_APK_KEY, true);
	}

	public int getPageSize() {// 每页10条
		return getInt(PAGE_SIZE_KEY, 10);
	}

}
