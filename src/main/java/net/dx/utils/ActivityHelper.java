package net.dx.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;

/**
 * 设置帮助类
 */
public final class ActivityHelper {
	/** Activity偏好文件名称  */
	public static final String PREFS_NAME = "net.dx.lx";

	/**
	 * Shared by every helper and bound in getInstance; each accessor reads through it, so
	 * getInstance must run before any of them.
	 */
	private static SharedPreferences prefs;
	private static Context appContext;
	public static ActivityHelper instance;

	/** 空间界面进入界面版本Key */
	public static final String VERSION_CODE_GUIDE_KEY = "sp_version_code_guide";
	/** 顶部附近界面进入界面版本Key */
	public static final String VERSION_CODE_NEARBY_KEY = "sp_version_code_nearby";
	/** 私聊界面进入界面版本Key */
	public static final String VERSION_CODE_PRIVATE_KEY = "sp_version_code_private";
	/** 发现界面进入界面版本Key */
	public static final String VERSION_CODE_FIND_KEY = "sp_version_code_find";

	/** 最后一次覆盖安装的时间值 */
	public static final String LAST_UPDATE_TIME_KEY = "sp_last_update_time";
	/** 最后一次上报结果Key */
	public static final String LAST_REPORT_RESULT_KEY = "sp_last_report_result";
	/** 屏幕宽度Key */
	public static final String SCREEN_WIDTH_KEY = "screen_width";
	/** 屏幕高度Key */
	public static final String SCREEN_HEIGHT_KEY = "screen_height";
	/** 对话框标准宽度Key */
	public static final String DIALOG_WIDTH_KEY = "dialog_width";
	/** 首界面自动显示搜索房间Key */
	public static final String SEARCH_ROOM_AUTO_DISPLAY_KEY = "sp_dynamic_setting_search_room_auto_display";
	/** 有消息或回复提醒框Key */
	public static final String MESSAGE_OR_REPLY_NOTICE_KEY = "sp_dynamic_setting_have_message_or_reply_notice";
	/** 有用户连接我的热点提醒框Key */
	public static final String HOTSPOT_CONNECTION_NOTICE_KEY = "sp_dynamic_setting_have_user_connection_my_hotspot_notice";
	/** 关注用户空间更新时提醒Key */
	public static final String FOCUS_USER_UPDATE_SPACE_NOTICE_KEY = "sp_dynamic_setting_focus_user_update_space_notice";
	/** 会话大于5条时自动合并Key */
	public static final String SESSION_MORE5_AUTO_MERGED_KEY = "sp_dynamic_setting_session_more5_auto_merged";

	/** 获取分页任务数Key */
	public static final String PAGE_SIZE_KEY = "sp_setting_page_size";
	/** 分享移动网络Key */
	public static final String SHARE_MOBILE_NETWORK_KEY = "sp_setting_share_mobile_network";
	/** 连接密码Key */
	public static final String CONNECTED_NEED_CHECK_PASSWORD_KEY = "sp_setting_connected_need_check_password";
	/** 自动接收对方发送文件Key */
	public static final String AUTO_RECEIVE_SHARED_FILE_KEY = "sp_setting_auto_receive_shared_file";
	/** 打开空间标签时是否显示推荐的应用Key */
	public static final String OPEN_SPACE_APP_RECOMMEND_KEY = "sp_setting_open_space_app_recommend";
	/** 连接后是否自动关注Key */
	public static final String CONNECTED_AUTO_CONCERN_KEY = "sp_setting_connected_auto_concern";
	/** 进入后台是否取消已建立的连接Key */
	public static final String BACKGROUND_DISCONNECT_HOTSPOT_KEY = "sp_setting_backgrounder_disconnect_hotspot";
	/** 应用下载完成是否自动开启安装Key */
	public static final String DOWNLOAD_SUCCESS_AUTO_INSTALL_KEY = "sp_setting_download_success_auto_install";
	/** 应用安装完成是否删除安装包Key */
	public static final String INSTALL_SUCCESS_DELETE_APK_KEY = "sp_setting_install_success_delete_apk";

	/** 应用安装目录  默认路径*/
	public static final int INSTALL_PATH_DEFAULT = 0;
	/** 应用安装目录 路径在SD卡*/
	public static final int INSTALL_PATH_SD_CARD = 1;
	/** 应用安装目录 自定义路径*/
	public static final int INSTALL_PATH_CUSTOM = 2;
	/** 应用安装目录 默认路径Key */
	public static final String APP_INSTALL_PATH_KEY = "sp_setting_app_install_path";
	/** 网络模式Key */
	public static final String NETWORK_MODE_KEY = "sp_setting_network_mode";
	/** 网络模式值(直连) */
	public static final int NETWORK_MODE_DIRECT = 1;
	/** 网络模式值(热点) */
	public static final int NETWORK_MODE_HOTSPOT = 2;

	/** APP阅读记录Key*/
	public static final String READ_COUNT_APP_KEY = "sp_read_count_app";
	/** AUDIO阅读记录Key*/
	public static final String READ_COUNT_AUDIO_KEY = "sp_read_count_audio";
	/** VIDEO阅读记录Key*/
	public static final String READ_COUNT_VIDEO_KEY = "sp_read_count_video";
	/** PHOTO阅读记录Key*/
	public static final String READ_COUNT_PHOTO_KEY = "sp_read_count_photo";
	/** DOCUMENT阅读记录Key*/
	public static final String READ_COUNT_DOCUMENT_KEY = "sp_read_count_document";
	/** OTHER阅读记录Key*/
	public static final String READ_COUNT_OTHER_KEY = "sp_read_count_other";

	static final String TAG = ActivityHelper.class.getSimpleName();
	
	private ActivityHelper() {
		
	}
	
	/**
	 * 获取Helper实例
	 * @param context 上下文
	 * @return Helper实例
	 */
	public static ActivityHelper getInstance(Context context) {
		// Each helper reads and writes the same static prefs, so helpers from separate calls see
		// the same values.
		ActivityHelper helper;
		if (instance == null) {
			appContext = context;
			// MODE_PRIVATE keeps the file readable only by this app.
			prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			prefs.edit().commit();
			helper = new ActivityHelper();
		} else {
			helper = instance;
		}
		return helper;
	}
	
	/**
	 * 获取字符串Key的设置值
	 * @param iKey 字符串Key
	 * @param iDefault 默认值
	 * @return 设置值,不存在则返回默认值
	 */
	public String getString(String iKey, String iDefault) {
		// Each getter throws ClassCastException if the key holds a value of another type.
		return prefs.getString(iKey, iDefault);
	}
	
	/**
	 * 获取整形Key的设置值
	 * @param iKey 整形Key
	 * @param iDefault 默认值
	 * @return 设置值,不存在则返回默认值
	 */
	public int getInt(String iKey, int iDefault) {
		return prefs.getInt(iKey, iDefault);
	}
	
	/**
	 * 获取长整型Key的设置值
	 * @param iKey iKey 长整型Key
	 * @param iDefault 默认值
	 * @return 设置值,不存在则返回默认值
	 */
	public long getLong(String iKey, int iDefault) {
		// The int default widens to long, so a default beyond int range cannot be passed.
		return prefs.getLong(iKey, iDefault);
	}
	
	/**
	 * 获取布尔Key的设置值
	 * @param iKey iKey 布尔Key
	 * @param iDefault 默认值
	 * @return 设置值,不存在则返回默认值
	 */
	public boolean getBoolean(String iKey, boolean iDefault) {
		return prefs.getBoolean(iKey, iDefault);
	}
	
	/**
	 * 存放固定Key的值
	 * @param iKey 字符串Key
	 * @param iSetting 存放值
	 */
	public void putString(String iKey, String iSetting) {
		// commit() writes to disk synchronously on the calling thread, and its success flag is
		// dropped, so a failed write goes unnoticed. The other put methods behave the same.
		prefs.edit().putString(iKey, iSetting).commit();
	}
	
	/**
	 * 存放固定Key的值
	 * @param iKey 整形Key
	 * @param iSetting 存放值
	 */
	public void putInt(String iKey, int iSetting) {
		prefs.edit().putInt(iKey, iSetting).commit();
	}

	/**
	 * 存放固定Key的值
	 * @param iKey 长整形Key
	 * @param iSetting 存放值
	 */
	public void putLong(String iKey, long iSetting) {
		prefs.edit().putLong(iKey, iSetting).commit();
	}
	
	/**
	 * 存放固定Key的值
	 * @param iKey 布尔Key
	 * @param iSetting 存放值
	 */
	public void putBoolean(String iKey, boolean iSetting) {
		prefs.edit().putBoolean(iKey, iSetting).commit();
	}

	/**
	 * 删除指定Key的值
	 * @param iKey Key
	 */
	public void remove(String iKey) {
		// After removal the getters return the caller's default again.
		prefs.edit().remove(iKey).commit();
	}

	/**
	 * 获取对话框标准宽度
	 * @param isFullScreen true 返回WRAP_CONTENT
	 * @return 对话框标准宽度
	 */
	public int getDialogWidth(boolean isFullScreen) {
		// Zero means nothing is cached yet. Example: widthPixels 1080 stores and returns 972,
		// since the int cast truncates.
		int dialogWidth = getInt(DIALOG_WIDTH_KEY, 0);
		if (dialogWidth == 0) {
			if (isFullScreen) {
				// WRAP_CONTENT is returned but not stored, so a later non-full-screen call still
				// measures. Once a width is stored, isFullScreen has no effect.
				dialogWidth = LayoutParams.WRAP_CONTENT;
			} else {
				//屏幕宽度的90%
				dialogWidth = (int) (appContext.getResources().getDisplayMetrics().widthPixels * 0.9);
				this.putInt(DIALOG_WIDTH_KEY, dialogWidth);
			}
		}
		return dialogWidth;
	}
	
	/**
	 * 获取屏幕宽度
	 * @return 屏幕宽度
	 */
	public int getScreenWidth() {
		// A stored non-zero value takes priority over the live metrics. The live width is not
		// stored here, so it follows the current orientation.
		int widthPixels = getInt(SCREEN_WIDTH_KEY, 0);
		if (widthPixels == 0) {
			DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
			widthPixels = dm.widthPixels;
		}
		return widthPixels;
	}
	
	/**
	 * 获取屏幕高度
	 * @return 屏幕高度
	 */
	public int getScreenHeight() {
		int heightPixels = getInt(SCREEN_HEIGHT_KEY, 0);
		if (heightPixels == 0) {
			DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
			heightPixels = dm.heightPixels;
		}
		return heightPixels;
	}

	/**
	 * 获取整形Key的设置值
	 * @param iKey 整形Key
	 * @return 设置值,不存在则返回0
	 */
	public int getIntDefaultZero(String iKey) {
		return getInt(iKey, 0);
	}

	/**
	 * 获取APK最后更新时间戳
	 * @return  APK最后更新时间戳
	 */
	public long getLastUpdateTime() {
		// Zero means not cached. The first read is cached, so a later reinstall is only seen after
		// this key is removed or overwritten.
		long lastUpdateTime = getLong(LAST_UPDATE_TIME_KEY, 0);
		if (lastUpdateTime == 0) {
			try {
				lastUpdateTime = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).lastUpdateTime;
				this.putLong(LAST_UPDATE_TIME_KEY, lastUpdateTime);
			} catch (PackageManager.NameNotFoundException e) {
				LogUtil.logException(e);
			}
		}
		return lastUpdateTime;
	}

	/**
	 * 获取最后一次上报结果
	 * @return 最后一次上报结果
	 */
	public String getLastReportResult() {
		return this.getString(LAST_REPORT_RESULT_KEY, "0&0");
	}

	/**
	 * 获取分页任务数
	 * @return 每页数据个数
	 */
	public int getPageSize() {
		// Defaults to 10 items per page when unset.
		return getInt(PAGE_SIZE_KEY, 10);
	}

	/**
	 * 是否分享移动网络
	 * @return boolean true 打开移动网络
	 */
	public boolean isShareMobileNetwork() {
		return this.getBoolean(SHARE_MOBILE_NETWORK_KEY, false);
	}

	/**
	 * 连接密码
	 * @return String 连接密码
	 */
	public String getConnectedPassword() {
		// Empty string when no password is stored.
		return this.getString(CONNECTED_NEED_CHECK_PASSWORD_KEY, "");
	}

	/**
	 * 是否自动接收对方发送文件
	 * @return boolean true 自动接收对方发送文件
	 */
	public boolean isAutoReceiveSharedFile() {
		return this.getBoolean(AUTO_RECEIVE_SHARED_FILE_KEY, true);
	}

	/**
	 * 是否在空间中显示推荐的应用
	 * @return boolean true 打开自动显示推荐的应用
	 */
	public boolean isOpenSpaceAppRecommend() {
		return this.getBoolean(OPEN_SPACE_APP_RECOMMEND_KEY, true);
	}

	/**
	 * 是否推荐自动关注用户
	 * @return boolean true 推荐自动关注用户
	 */
	public boolean isConnectedAutoConcern() {
		return this.getBoolean(CONNECTED_AUTO_CONCERN_KEY, true);
	}

	/**
	 * 是否在进入后台的同时取消已建立的热点连接
	 * @return boolean true 后台自动取消连接
	 */
	public boolean isBackgroundDisconnectHotspot() {
		return this.getBoolean(BACKGROUND_DISCONNECT_HOTSPOT_KEY, false);
	}

	/**
	 * 是否文件下载成功后自动开启安装(仅用于apk)
	 * @return boolean true 下载成功后自动开启安装
	 */
	public boolean isDownloadSuccessAutoInstall() {
		return this.getBoolean(DOWNLOAD_SUCCESS_AUTO_INSTALL_KEY, false);
	}

	/**
	 * 是否在应用安装成功后删除应用安装包(仅用于apk)
	 * @return boolean true 安装成功后删除应用安装包
	 */
	public boolean isInstallSuccessDeleteApk() {
		return this.getBoolean(INSTALL_SUCCESS_DELETE_APK_KEY, true);
	}
	
	/**
	 * 获取应用安装目录 默认路径
	 * @return int 默认路径
	 */
	public int getAppInstallPath() {
		return this.getInt(APP_INSTALL_PATH_KEY, INSTALL_PATH_DEFAULT);
	}

	/**
	 * 获取网络模式
	 * @return int 1 直连模式 2 热点模式
	 */
	public int getNetworkMode() {
		// An unset key means direct mode.
		return this.getInt(NETWORK_MODE_KEY, NETWORK_MODE_DIRECT);
	}

	/**
	 * 是否是直连模式
	 * @return boolean true 直连模式
	 */
	public boolean isDirectNetworkMode() {
		boolean directMode = false;
		// Any stored value other than NETWORK_MODE_DIRECT counts as not direct, including 0 and
		// unexpected values.
		if (getNetworkMode() == NETWORK_MODE_DIRECT) {
			directMode = true;
		}
		return directMode;
	}

	/**
	 * 首界面是否自动显示搜索房间
	 * @return boolean true 自动显示搜索房间
	 */
	public boolean isSearchRoomAutoDisplay() {
		return this.getBoolean(SEARCH_ROOM_AUTO_DISPLAY_KEY, true);
	}

	/**
	 * 是否提示有消息或回复
	 * @return boolean true 提示有消息或回复
	 */
	public boolean isMessageOrReplyNotice() {
		return this.getBoolean(MESSAGE_OR_REPLY_NOTICE_KEY, true);
	}

	/**
	 * 是否提示有用户连接我的热点
	 * @return boolean true 提示用户连接我的热点
	 */
	public boolean isHotspotConnectionNotice() {
		return this.getBoolean(HOTSPOT_CONNECTION_NOTICE_KEY, true);
	}

	/**
	 * 是否关注用户空间有更新时提醒
	 * @return boolean true 提醒
	 */
	public boolean isFocusUserUpdateSpaceNotice() {
		return this.getBoolean(FOCUS_USER_UPDATE_SPACE_NOTICE_KEY, true);
	}

	/**
	 * 会话大于5条时自动合并
	 * @return boolean true 自动合并
	 */
	public boolean isSessionMore5AutoMerged() {
		return this.getBoolean(SESSION_MORE5_AUTO_MERGED_KEY, true);
	}

}
