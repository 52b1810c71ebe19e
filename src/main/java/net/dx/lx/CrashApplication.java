/*
 * Application subclass that publishes itself and its context through static fields and, when
 * created, sets up user-info storage, app modules, a network receiver and the image cache
 * directory name. It also keeps a list of open activities: activities join with addActivity and
 * leave with removeActivity, and the finish methods walk that list. getSelfUserId derives a user
 * id from the Wi-Fi MAC address, switching Wi-Fi on or reading the interface's address file when
 * no usable id results.
 */
package net.dx.lx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.List;

import net.dx.lx.config.AppConfig;
import net.dx.lx.user.UserInfoCache;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.receiver.NetworkReceiver;
import net.dx.utils.ActivityHelper;
import net.dx.utils.LogUtil;
import net.dx.utils.ZWifiApUtil;

public class CrashApplication extends Application {
    static final String TAG = CrashApplication.class.getSimpleName();
    public static int networkType;
    private static CrashApplication instance;
    public static Context appContext;
    public static String userToken;

    public static int versionCode = 0, resumedCount = 0;

    public static String versionName;

    public UserInfoCache userStore;
    public ActivityHelper activityHelper;

    /** 屏幕相关参数 */
    private DisplayMetrics displayMetrics;

    /**
     * Holds each registered activity once, compared by identity, in registration order.
     */
    private List<Activity> activities = new LinkedList<Activity>();


    public static CrashApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {

        // The statics are set first so that code run later in onCreate can already reach
        // getInstance and appContext.
        instance = this;
        appContext = this;

        displayMetrics = appContext.getResources().getDisplayMetrics();
        activityHelper = ActivityHelper.getInstance(appContext);
        // 用户信息缓存
        userStore = UserInfoCache.getInstance(appContext);
        AppModules.getInstance().init(this);
        new NetworkReceiver(this).register(this);

        // Must come before the first ImageCacheManager.getInstance, whose constructor reads this
        // name to place the disk cache.
        net.dx.imagecache.utils.ImageCacheManager.setCacheDirName("SampleAppPersonal/cache");

        super.onCreate();
    }

    public void addActivity(Activity activity) {
        if (!containsActivity(activity)) {
            activities.add(activity);
        }
    }

    private boolean containsActivity(Activity activity) {
        for (Activity a : activities) {
            if (activity == a) {
                return true;
            }
        }
        return false;
    }

    public void removeActivity(Activity activity) {
        LogUtil.info(TAG, "removeActivity=" + activity.getClass().getSimpleName());
        activities.remove(activity);
    }

    /**
     * Keeps the activities whose simple class name is a substring of name and finishes the rest;
     * finished activities stay in the list until removeActivity is called for them.
     */
    public void finishActivitiesExcept(String name) {
        for (Activity activity : activities) {
            LogUtil.verbose(TAG, activity.getClass().getSimpleName());
            if (!name.contains(activity.getClass().getSimpleName())) {
                activity.finish();
            }
        }
    }

    /**
     * Finishes every tracked activity, then empties the list directly rather than waiting for
     * removeActivity.
     */
    public void finishAllActivities() {
        LogUtil.error(TAG, "finishAllActivity(start)");
        for (Activity activity : activities) {
            LogUtil.verbose(TAG, activity.getClass().getSimpleName());
            activity.finish();
        }
        activities.clear();
        LogUtil.error(TAG, "finishAllActivity(end)");
    }

    public DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    /**
     * <b>获取用户的ID</b>
     * 采用的是 wifi Mac 经过转换
     * @return 由 Mac 地址转换得到的ID
     */
    public String getSelfUserId() {
        // Tries up to three sources in order: the current connection info, the same info after
        // Wi-Fi is switched on, and the first line of the wlan0 address file. macAddress2Id
        // decides whether the id each one yields is usable.
        String userId;

        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // 注意事项 ：获取该mac地址的唯一性在于 wifi 的状态(启用/没启用)!!!
        // 在wifi没启用的情况下，需要打开一下 wifi，才能拿到 mac 地址
        String macAddress = wifiInfo == null ? null : wifiInfo.getMacAddress();
        // With no address and Wi-Fi disabled, any active access point is turned off and Wi-Fi is
        // enabled; the address is then read again straight away, whether or not Wi-Fi has come up
        // yet.
        if (macAddress == null) {
            LogUtil.warn(TAG, "getSelfUserId() Wifi is disabled , so don't get macAddress");
            if (!wifiManager.isWifiEnabled()) {
                ZWifiApUtil util = new ZWifiApUtil(appContext);
                if (util.isWifiApEnabled()) { // AP开启时先关闭AP
                    util.setWifiApEnabled(util.getWifiApConfiguration(), false);
                }
                // wifi没打开，则打开wifi
                wifiManager.setWifiEnabled(true);
            }
            macAddress = wifiManager.getConnectionInfo().getMacAddress();
        }
        userId = UserInfoBean.macAddress2Id(macAddress);
        // An empty id triggers a shell read of the interface address; an IOException is swallowed,
        // leaving macAddress empty for the conversion.
        if (TextUtils.isEmpty(userId)) {
            macAddress = "";
            String line = "";
            // 读Mac文件
            try {
                Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
                InputStreamReader ir = new InputStreamReader(process.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);

                // Only the first non-null line is taken, trimmed.
                while (line != null) {
                    line = input.readLine();
                    if (line != null) {
                        macAddress = line.trim();
                        break;
                    }
                }
                input.close();
                process.destroy();
            } catch (IOException ex) {
            }
            userId = UserInfoBean.macAddress2Id(macAddress);
            LogUtil.error(TAG, "getSelfUserId(by read file) " + userId);
        } else {
            LogUtil.error(TAG, "getSelfUserId(by wifi service) " + userId);
        }
        return userId;
    }

    /**
     * 获取用户信息
     */
    public UserInfoBean getUserInfo() {
        // Looks up the user by AppConfig.userId, not by the id from getSelfUserId.
        return userStore.getUser(AppConfig.userId);
    }

    /**
     * 保存用户信息
     * @return 更新本地缓存是否成功
     */
    public boolean saveUserInfo(UserInfoBean bean) {
        return userStore.saveUser(bean);
    }
}
