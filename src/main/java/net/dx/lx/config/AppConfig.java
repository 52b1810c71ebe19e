/*
 * Holds app-wide constants: directory, database and broadcast names, intent keys and request
 * codes. It also holds values worked out once when the class loads, namely pixel sizes from
 * resources, the local user id, storage paths, host addresses, file-type names and default avatar
 * drawables. Those loaded values read CrashApplication.appContext and
 * CrashApplication.getInstance(), so the class must not be touched before the application has set
 * them up. A null there fails class initialization with ExceptionInInitializerError, and later
 * uses of AppConfig then fail as well.
 */
package net.dx.lx.config;

import java.util.Arrays;
import java.util.List;

import net.dx.lx.CrashApplication;
import net.dx.lx.R;
import net.dx.utils.StorageUtil;

public class AppConfig {

    public static final String tag = AppConfig.class.getSimpleName();

    /**
     * 应用程序目录名称
     */
    public static final String appDirName = "ChuanYaPersonal";

    /**
     * 数据库名称
     */
    public static final String dbName = "dx_cyp_user.db";

    /**
     * 数据库版本
     */
    public static final int dbVersion = 1;

    public static final int optionZero = 0;
    public static final int optionOne = 1;
    public static final int optionTwo = 2;
    public static final String actionTransmanagerIng = "action_transmanager_ing";

    /**
     * 应用程序缓存子目录
     */
    public static final String cacheDir = AppConfig.appDirName + "/cache";

    /**
     * 首页类型key
     */
    public static final String homeTypeKey = "HOME_TYPE";
    public static final String homeNameKey = "HOME_NAME";
    public static final String homeIdKey = "HOME_ID";

    /**
     * 列表项图标和图片尺寸
     */
    public static final int iconSize = (int) CrashApplication.appContext.getResources().getDimension(R.dimen.wh_item_icon);
    /**
     * getDimension returns pixels as a float for the screen density, and the int cast drops the
     * fraction, e.g. 47.9 becomes 47; listItemMargin keeps the float.
     */
    public static final int pictureSize = (int) CrashApplication.appContext.getResources().getDimension(R.dimen.wh_item_picture);

    /**
     * 字符串通用参数
     */
    public static final String userId = CrashApplication.getInstance().getSelfUserId();
    public static final String fileTypeKey = "filetype";

    /**
     * SD卡路径和目录
     */
    public static final String rootDir = StorageUtil.getStoragePath(appDirName);
    /**
     * userId and rootDir are read once at class load, so a self user id that changes later is not
     * reflected here. Example: rootDir "root" and userId "u1" give "root/u1".
     */
    public static final String userDir = rootDir + "/" + userId;
    public static final String logDir = rootDir + "/log";
    public static final String inboxDir = rootDir + "/inbox";

    /**
     * The hotspot host's address, and this instance's own address (null: the one the system
     * gives). Settings, so that several instances can run side by side on one machine.
     */
    public static final String hostIp = System.getProperty("lx.host.ip", "192.168.43.1");
    /**
     * This stays null when the lx.local.ip system property is unset; hostIp takes its default
     * instead.
     */
    public static final String localIp = System.getProperty("lx.local.ip");

    public static final int requestCodeOne = 101;
    public static final int requestCodeTwo = 102;

    /**
     * 列表项边距
     */
    public static final float listItemMargin = CrashApplication.appContext.getResources().getDimension(R.dimen.listview_item_margin);

    /**
     * 文件类型分类项
     */
    public static final String[] fileTypeNames = (CrashApplication.getInstance()).getResources().getStringArray(R.array.array_file_type);
    /**
     * Arrays.asList gives a fixed-size view over fileTypeNames: add or remove throws
     * UnsupportedOperationException, and a write to an array slot shows in the list.
     */
    public static final List<String> fileTypeList = Arrays.asList(fileTypeNames);

    /**
     * 传输文件数量更改广播
     */
    public static final String actionDownloadCountChange = "action_transmanager_download_count_change";
    public static final String actionUploadCountChange = "action_transmanager_upload_count_change";

    /**
     * 默认头像
     */
    public static final int[] defaultPictures = new int[] {
            R.drawable.picture_default,
            R.drawable.picture_default_01,
            R.drawable.picture_default_02,
            R.drawable.picture_default_03,
            R.drawable.picture_default_04,
            R.drawable.picture_default_05,
            R.drawable.picture_default_06,
            R.drawable.picture_default_07,
            R.drawable.picture_default_08,
            R.drawable.picture_default_09,
            R.drawable.picture_default_10,
            R.drawable.picture_default_11,
            R.drawable.picture_default_12,
            R.drawable.picture_default_13,
            R.drawable.picture_default_14,
            R.drawable.picture_default_15,
            R.drawable.picture_default_16,
            R.drawable.picture_default_17,
            R.drawable.picture_default_18,
            R.drawable.picture_default_19,
            R.drawable.picture_default_20,
            R.drawable.picture_default_21,
            R.drawable.picture_default_22,
            R.drawable.picture_default_23,
            R.drawable.picture_default_24,
            R.drawable.picture_default_25,
            R.drawable.picture_default_26,
            R.drawable.picture_default_27,
            R.drawable.picture_default_28,
            R.drawable.picture_default_29,
            R.drawable.picture_default_30,
            R.drawable.picture_default_31,
            R.drawable.picture_default_32
    };

}
