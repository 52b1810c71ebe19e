/*
 * Startup screen that loads version data, sets up analytics, and, once a user id exists, prepares
 * folders and the stored user profile on a background thread before moving on. onCreate creates
 * the handler, loads version info and configures analytics. onStart then either quits when
 * AppConfig.userId is empty or runs InitTask. InitTask's background step chooses the guide or the
 * main screen by comparing version codes. Its onPostExecute then posts that choice to
 * LaunchHandler, which opens the chosen activity and finishes this one. nextTarget is written in
 * doInBackground and read afterwards in onPostExecute.
 */
package net.dx.lx.splash;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Random;

import net.dx.lx.CrashApplication;
import net.dx.lx.MainActivity;
import net.dx.lx.R;
import net.dx.lx.base.BaseActivity;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.fileshare.download.DownloadUtils;
import net.dx.utils.FileUtil;
import net.dx.utils.LogUtil;
import net.dx.utils.TimeUtil;
import net.dx.utils.ZWifiApUtil;

public class SplashActivity extends BaseActivity
{
    public static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Message codes for LaunchHandler; nextTarget holds one of them.
     */
    private static final int MSG_MAIN = 0;
    private static final int MSG_GUIDE = 1;

    private LaunchHandler launchHandler;

    private int nextTarget;

    private WifiManager wifiManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Created before onStart can start InitTask, because notifyNext posts to this handler.
        launchHandler = new LaunchHandler(this);
        // Runs here so CrashApplication.versionCode is set before InitTask compares it with the
        // stored guide version.
        loadVersionInfo();

        MobclickAgent.setDebugMode(true);
        logDisplayMetrics();
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Without a user id nothing else starts: the activity finishes and the process exits.
        // onStart runs each time the activity becomes visible, so InitTask can be started more
        // than once.
        if (TextUtils.isEmpty(AppConfig.userId))
        {
            showLongToast("无法获取用户ID，请开启WLAN重试！");
            finish();
            System.exit(0);
        }
        else
        {
            new InitTask().execute();
        }
    }

    public void ensureWifiEnabled()
    {
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Does nothing when Wi-Fi is already on or no WifiManager is returned.
        if (wifiManager != null && !wifiManager.isWifiEnabled())
        {
            LogUtil.e(TAG, "onCreate() Wifi is disabled , set enabled");
            ZWifiApUtil wifiApUtil = new ZWifiApUtil(this);
            // the hotspot has to be turned off before Wi-Fi can be turned on
            if (wifiApUtil.isWifiApEnabled())
            {
                wifiApUtil.setWifiApEnabled(wifiApUtil.getWifiApConfiguration(), false);
            }
            wifiManager.setWifiEnabled(true);
        }
    }

    private void loadVersionInfo()
    {
        // Reads the package only when a value is missing, where a versionCode of 0 or an empty
        // name counts as missing.
        if (CrashApplication.versionCode == 0 || TextUtils.isEmpty(CrashApplication.versionName))
        {
            PackageManager pm = getPackageManager();
            try
            {
                PackageInfo pinfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
                CrashApplication.versionCode = pinfo.versionCode;
                CrashApplication.versionName = pinfo.versionName;
                LogUtil.info(TAG, "versionCode is " + CrashApplication.versionCode + ", versionName is " + CrashApplication.versionName);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Resets both values to the missing state, so the next call tries again. A
                // versionCode of 0 does not exceed a stored code of 0 or more, so startup then
                // goes to the main screen.
                CrashApplication.versionCode = 0;
                CrashApplication.versionName = "";
                LogUtil.logException(e);
            }
        }
    }


    /**
     * Logs the screen size in pixels with a name for its density bucket. Densities without a case
     * are logged as default.
     */
    public void logDisplayMetrics()
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int density = displayMetrics.densityDpi;

        switch (density)
        {
            case DisplayMetrics.DENSITY_LOW:/**120, 等同于 \res\values-ldpi*/
                LogUtil.d(TAG, "displayMetrics( ldpi , h:w=" + height + ":" + width + ")");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:/**160, 等同于 \res\values-mdpi*/
                LogUtil.d(TAG, "displayMetrics( mdpi , h:w=" + height + ":" + width + ")");
                break;
            case DisplayMetrics.DENSITY_TV:/**213, 等同于 \res\values-tvdpi*/
                LogUtil.d(TAG, "displayMetrics( tvdpi , h:w=" + height + ":" + width + ")");
                break;
            case DisplayMetrics.DENSITY_HIGH:/**240, 等同于 \res\values-hdpi*/
                LogUtil.d(TAG, "displayMetrics( hdpi , h:w=" + height + ":" + width + ")");
                break;
            case DisplayMetrics.DENSITY_XHIGH:/**320, 等同于 \res\values-xhdpi*/
                LogUtil.d(TAG, "displayMetrics( xhdpi , h:w=" + height + ":" + width + ")");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:/**480, 等同于 \res\values-xxhdpi*/
                LogUtil.d(TAG, "displayMetrics( xxhdpi , h:w=" + height + ":" + width + ")");
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:/**640, 等同于 \res\values-xxxhdpi*/
                LogUtil.d(TAG, "displayMetrics( xxxhdpi , h:w=" + height + ":" + width + ")");
                break;
            default:
                LogUtil.d(TAG, "displayMetrics( default , h:w=" + height + ":" + width + ")");
        }
    }


    class InitTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            File rootDir = new File(AppConfig.rootDir);
            if (!rootDir.exists())
            {
                LogUtil.d(TAG, "root dir " + AppConfig.rootDir + " not exists");
                // mkdirs also creates any missing parent folders.
                rootDir.mkdirs();
            }

            File inboxDir = new File(AppConfig.inboxDir);
            if (!inboxDir.exists())
            {
                inboxDir.mkdirs();
            }

            // Calls getFileTypeDir once for each FILE_TYPE value; the returned value is not used
            // here.
            for (FileUtil.FILE_TYPE type : FileUtil.FILE_TYPE.values())
            {
                DownloadUtils.getFileTypeDir(activity, type);
            }


            // The guide comes first only when this build's code is above the one GuideActivity
            // saved. A stored 5 with a current 6 gives MSG_GUIDE, while a stored 6 with a current
            // 6 gives MSG_MAIN.
            if (CrashApplication.versionCode > helper.getIntDefaultZero("sp_version_code_guide"))
            {
                LogUtil.info(TAG, "是新版本，去新手引导页");
                nextTarget = MSG_GUIDE;
            }
            else
            {
                LogUtil.info(TAG, "不是新版本，去主界面");
                nextTarget = MSG_MAIN;
            }

            // A missing profile is replaced by a new one with the current user id and the device
            // model as nickname.
            UserInfoBean userInfoBean = app.getUserInfo();
            if (userInfoBean == null)
            {
                userInfoBean = new UserInfoBean();
                // Any of the default pictures, 0 to length-1.
                userInfoBean.picture = new Random().nextInt(AppConfig.defaultPictures.length);
                userInfoBean.id = AppConfig.userId;
                userInfoBean.setNickname(Build.MODEL);
                LogUtil.info(TAG, "新用户 " + userInfoBean.getNickname());
            }

            // When isWeekFirstLogin() is true, the login time is reset and chanceCount is set to
            // 3.
            if (userInfoBean.isWeekFirstLogin())
            {
                userInfoBean.loginTime = TimeUtil.now();
                userInfoBean.chanceCount = 3;
            }

            // The profile is saved on every run, whether it is new, refreshed or unchanged.
            app.saveUserInfo(userInfoBean);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            notifyNext(result);
        }

        protected void notifyNext(Void result)
        {
            // The choice travels as the message's what code and is handled 10 ms later on the
            // handler's thread.
            launchHandler.sendEmptyMessageDelayed(nextTarget, 10);
        }

    }


    /**
     * Static with a weak reference, so a pending message does not keep a finished SplashActivity
     * alive. If the activity is gone, the message is dropped.
     */
    private static class LaunchHandler extends Handler
    {
        WeakReference<SplashActivity> activityRef;

        LaunchHandler(SplashActivity activity)
        {
            this.activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Intent intent = null;
            SplashActivity activity = activityRef.get();
            if (activity != null)
            {
                // Only the two codes that notifyNext posts are handled here.
                switch (msg.what)
                {
                    case MSG_MAIN:
                    {
                        intent = new Intent(activity, MainActivity.class);
                        break;
                    }
                    case MSG_GUIDE:
                    {
                        intent = new Intent(activity, GuideActivity.class);
                        break;
                    }
                }
                activity.startPage(intent);
                // Finished right after starting the next page, so the splash screen is not left in
                // the back stack.
                activity.finish();
            }
        }

    }
}
