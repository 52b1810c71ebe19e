/*
 * Updates the boutique list when install, removal or install-status broadcasts arrive. Each
 * broadcast is matched to a cached item by item_id, or by pkg when item_id is absent; an unmatched
 * broadcast does nothing. The chosen state is pushed through activity.updateItemState and then
 * shown by refreshItemView, so each refresh follows its update.
 */
package net.dx.boutique.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.download.config.DownloadConfig;
import net.dx.utils.lib.ApkRecordManager;
import net.dx.utils.lib.DownloadTask;
import net.dx.utils.LogUtil;

class BoutiqueInstallReceiver extends BroadcastReceiver
{
    final BoutiqueActivity activity;

    BoutiqueInstallReceiver(BoutiqueActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // A missing status extra gives -1, which matches no case below.
        int installStatus = intent.getIntExtra("status", -1);
        String id = intent.getStringExtra("item_id");
        PkgBundleItem data = id != null ? activity.itemCache.findById(id)
                : activity.itemCache.findByPkg(intent.getStringExtra("pkg"));
        if (DownloadConfig.ACTION_NET_APK_ADDED.equals(action))
        {
            if (data != null)
            {
                LogUtil.info(
                    BoutiqueActivity.TAG,
                    "onReceive(安装应用)" + data.name + " , " + data.pkg + " , "
                            + data.versionName);
                switch (installStatus)
                {
                case 2:
                    activity.updateItemState(data,
                        100L, -1L,
                        2, -10,
                        -10, "@@@");
                    break;
                case 3:
                    activity.updateItemState(data,
                        100L, -1L,
                        1, -10,
                        -10, "@@@");
                    break;
                }
                // Runs for every status after the switch, so these values are the ones applied
                // last whichever case matched.
                activity.updateItemState(data, 100L, -1L,
                    2, -10,
                    -10, "@@@");
                activity.refreshItemView(data);
            }
        }
        else if (DownloadConfig.ACTION_NET_APK_REMOVED.equals(action))
        {
            if (data != null)
            {
                // Removal with a saved record for this package and version: the state depends on
                // whether the file under downloadPath is still a valid APK.
                if (ApkRecordManager.getInstance().hasApkRecord(data.pkg,
                    data.versionName))
                {
                    String filePath = DownloadConfig.downloadPath + "/"
                            + activity.getApkFileName(data);
                    if (activity.packageHelper.isValidApkFile(filePath))
                    {
                        activity.updateItemState(data,
                            100L, -1L,
                            1, -10,
                            -1, filePath);
                        LogUtil.info(
                            BoutiqueActivity.TAG,
                            "onReceive(卸载应用，但存在有效安装包) "
                                    + data.name + " , " + data.pkg
                                    + " , " + data.versionName);
                    }
                    else
                    {
                        // Otherwise the state is cleared to zero progress with an empty path, and
                        // the saved record is set to false.
                        activity.updateItemState(data, 0L, -1L,
                            0,
                            -1, -10, "");
                        LogUtil.info(
                            BoutiqueActivity.TAG,
                            "onReceive(卸载应用，但存在无效安装包，需删除下载记录与安装包) "
                                    + data.name + " , " + data.pkg
                                    + " , " + data.versionName);
                        ApkRecordManager.getInstance().setApkRecord(false,
                            data.pkg, data.versionName);
                    }
                }
                else
                {
                    // No saved record: fall back to the download manager's task for this item,
                    // looked up by PkgBundleItem.classIdentity and id.
                    DownloadTask task = activity.downloadManager.queryTask(
                        PkgBundleItem.classIdentity, data.id);
                    if (task != null)
                    {
                        // A task with status 5 is reported like no progress: 0 bytes, -1 and an
                        // empty path; any other task keeps its byte count, status and the expected
                        // file path.
                        boolean invalid = task.status == 5;
                        activity.updateItemState(data,
                            invalid ? 0L : task.downloadedBytes,
                            -1L,
                            0,
                            invalid ? -1 : task.status, -10,
                            invalid ? "" : DownloadConfig.downloadPath
                                    + "/" + activity.getApkFileName(data));
                        LogUtil.info(BoutiqueActivity.TAG,
                            "onReceive(卸载应用，不存在安装包，存在下载记录)"
                                    + data.name + " , " + data.pkg
                                    + " , " + data.versionName);
                    }
                    else
                    {
                        // Neither a record nor a task: progress is reset and the path argument is
                        // "@@@".
                        activity.updateItemState(data, 0L, -1L,
                            0,
                            -1, -10, "@@@");
                        LogUtil.info(BoutiqueActivity.TAG,
                            "onReceive(卸载应用，不存在安装包，不存在下载记录)"
                                    + data.name + " , " + data.pkg
                                    + " , " + data.versionName);
                    }
                }
                activity.refreshItemView(data);
            }
        }
        else if (DownloadConfig.ACTION_PKG_INSTALL_STATUS.equals(action))
        {
            if (data != null)
            {
                // Only statuses 2 and 3 change the state here; unlike the added branch, no update
                // follows the switch, and other statuses just refresh.
                switch (installStatus)
                {
                case 2:
                    activity.updateItemState(data,
                        100L, -1L,
                        2, -10,
                        -10, "@@@");
                    break;
                case 3:
                    activity.updateItemState(data,
                        100L, -1L,
                        1, -10,
                        -10, "@@@");
                    break;
                }
                activity.refreshItemView(data);
            }
        }
    }
}
