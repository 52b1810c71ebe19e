/*
 * Process-wide download manager for app packages, built on BaseDownloadManager. It finds or
 * creates a DownloadTask for each PkgBundleItem, keyed by PkgBundleItem.classIdentity and the item
 * id, and keeps the item's path and status in step with the task. The public start, resume and
 * restart calls first check the network in checkNetworkThenRun, then run the chosen PendingAction
 * through dispatchAction. As listener of every task it creates, it copies status and progress onto
 * the bundle item and, when the task allows it, sends them out as broadcasts. saveAndPauseTasks
 * stops live tasks and writes the list to the store.
 */
package net.dx.utils.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.boutiqueapp.R;
import net.dx.download.config.DownloadConfig;

import net.dx.utils.LogUtil;
import net.dx.utils.NetworkUtil;
public class DownloadManager
  extends BaseDownloadManager
{
  static final String TAG = "NetZDMImpl";
  /**
   * Single shared instance, created lazily by getInstance under the class lock.
   */
  static DownloadManager instance = null;
  Context context = null;
  Dialog dialog;
  
  /**
   * A later call with another Context replaces the stored one, so broadcasts and APK checks use
   * whichever Context was passed last.
   */
  public static synchronized DownloadManager getInstance(Context context)
  {
    if (instance == null) {
      instance = new DownloadManager(context);
    } else {
      instance.context = context;
    }
    return instance;
  }
  
  /**
   * Pauses every pending or downloading task and saves the task list. It also picks out finished
   * tasks whose file fails isValidApkFile and removes them from the store under TASK_LIST.
   */
  public synchronized void saveAndPauseTasks()
  {
    List<DownloadTask> autoStartList = new ArrayList<DownloadTask>();
    List<DownloadTask> brokenList = new ArrayList<DownloadTask>();
    // The task list lock is held while pausing, so the list cannot change during the loop.
    synchronized (this.tasks)
    {
      for (DownloadTask task : this.tasks)
      {
        switch (task.status)
        {
        case DownloadTask.STATUS_PENDING: 
          autoStartList.add(task);
          task.pause();
          break;
        case DownloadTask.STATUS_DOWNLOADING: 
          autoStartList.add(task);
          task.pause();
          break;
        case DownloadTask.STATUS_FINISHED: 
          // A finished task counts as broken only when the package helper rejects its file; valid
          // finished tasks are left untouched.
          if (!ZPackageHelper.getInstance(this.context).isValidApkFile(task.path))
          {
            LogUtil.error(TAG, task.path + " 下载完成，但安装包不完整，需删除下载记录与安装包");
            brokenList.add(task);
          }
          break;
        default: 
          break;
        }
      }
    }
    // saveTasks runs after the pauses, so it sees the tasks in their paused state.
    saveTasks();
    // The paused tasks are marked STOPPED before they are put back into the store, which is the
    // state they load in later.
    for (DownloadTask task : autoStartList) {
      task.status = DownloadTask.STATUS_STOPPED;
    }
    this.store.removeList(TASK_LIST, brokenList);
    this.store.putList(TASK_LIST, autoStartList);
    LogUtil.info("test", "程序退出时数据保存在数据库。：autoStartList.size():" + autoStartList.size());
  }
  
  public List<DownloadTask> loadTaskList()
  {
    return this.store.getList(TASK_LIST);
  }
  
  protected DownloadManager(Context context)
  {
    super(context);
    this.context = context;
    LogUtil.verbose("john", "new ZDMImp()");
  }
  
  /**
   * Returns the task's item, or null when the task has none.
   */
  public PkgBundleItem getBundleItem(DownloadTask task)
  {
    return (task.bundleItem != null) && (task.bundleItem instanceof PkgBundleItem) ? task.bundleItem : null;
  }
  
  public PkgBundleItem findBundleItem(String id)
  {
    DownloadTask task = queryTask(PkgBundleItem.classIdentity, id);
    return (task != null) && (task.bundleItem != null) && (task.bundleItem instanceof PkgBundleItem) ? task.bundleItem : null;
  }
  
  public DownloadTask findTaskById(String id)
  {
    return queryTask(PkgBundleItem.classIdentity, id);
  }
  
  public DownloadTask findTaskByKey(String key)
  {
    return queryTaskByKey(PkgBundleItem.classIdentity, key);
  }
  
  /**
   * Both resume and start go through the network check; with no network only a toast is shown and
   * nothing starts.
   */
  public void resumeAll(Context context)
  {
    checkNetworkThenRun(context, PendingAction.START_WORK, null, false);
  }
  
  public void startDownload(Context context, PkgBundleItem item, boolean broadcast)
  {
    checkNetworkThenRun(context, PendingAction.START_DOWNLOAD, item, broadcast);
  }
  
  /**
   * Unlike startDownload, this starts at once with no network check.
   */
  public DownloadTask startTask(PkgBundleItem item, boolean broadcast)
  {
    return checkAndStartDownload(item, broadcast);
  }
  
  private void dispatchAction(PendingAction action, PkgBundleItem item, boolean broadcast)
  {
    switch (action)
    {
    case START_DOWNLOAD: 
      checkAndStartDownload(item, broadcast);
      break;
    case START_WORK: 
      startWork();
      break;
    case RESTART_DOWNLOAD: 
      restartTask(item);
      break;
    default: 
      break;
    }
  }
  
  /**
   * Wi-Fi and mobile data both run the action at once, on the caller's thread. Only a missing
   * connection blocks it, with a short toast built from the application context.
   */
  private void checkNetworkThenRun(Context context, PendingAction action, PkgBundleItem item, boolean broadcast)
  {
    if (NetworkUtil.isWifi(context))
    {
      LogUtil.debug(TAG, "checkNetDlg(WIFI)");
      dispatchAction(action, item, broadcast);
    }
    else if (NetworkUtil.isMobile(context))
    {
      LogUtil.debug(TAG, "checkNetDlg(2G/3G)");
      dispatchAction(action, item, broadcast);
    }
    else
    {
      LogUtil.debug(TAG, "checkNetDlg(NULL)");
      Toast.makeText(context.getApplicationContext(), context.getString(R.string.network_null_msg), Toast.LENGTH_SHORT).show();
    }
  }
  
  /**
   * Returns the task for item.id, creating and enqueuing one when none exists. An existing task is
   * rebound to this item and broadcast flag, and its path wins over the item's. It is marked
   * pending only when it is stopped, canceled or failed; downloading, pending and finished tasks
   * are left as they are.
   */
  public DownloadTask checkAndStartDownload(PkgBundleItem item, boolean broadcast)
  {
    DownloadTask task = queryTask(PkgBundleItem.classIdentity, item.id);
    LogUtil.info(TAG, "checkAndStartDownload " + item.pkg + " task.status=" + (task != null ? task.status : -1));
    if (task != null)
    {
      // bundleItem is set first, so that markPending below reaches this item's download_status
      // through onStatusChanged.
      task.bundleItem = item;
      task.broadcastEnabled = broadcast;
      item.download_status = task.status;
      if (!item.path.equals(task.path))
      {
        LogUtil.info(TAG, "item.path " + item.path + " -> " + task.path);
        item.path = task.path;
      }
      if ((task.status != DownloadTask.STATUS_DOWNLOADING) && (task.status != DownloadTask.STATUS_PENDING) && (task.status != DownloadTask.STATUS_FINISHED)) {
        task.markPending();
      }
    }
    else
    {
      LogUtil.info("", "checkAndStartDownload_real() new task for " + item.pkg);
      // A new task's file lives directly under DownloadConfig.downloadPath.
      item.path = (DownloadConfig.downloadPath + "/" + apkFileName(item.pkg, item.versionName));
      File downloadDir = new File(DownloadConfig.downloadPath);
      if (!downloadDir.exists()) {
        downloadDir.mkdirs();
      }
      task = new DownloadTask(this, item.url, item.path);
      task.setObjectInfo(PkgBundleItem.classIdentity, item.id);
      task.bundleItem = item;
      task.broadcastEnabled = broadcast;
      item.download_status = task.status;
      enqueue(task);
    }
    return task;
  }
  
  /**
   * Builds pkg_versionName.apk with '/', '\\' and NUL replaced by '_', so the name stays a single
   * file in the download directory; for example, pkg a.b and version 1.0/beta give
   * a.b_1.0_beta.apk.
   */
  private static String apkFileName(String pkg, String versionName)
  {
    String name = pkg + "_" + versionName + ".apk";
    return name.replace('/', '_').replace('\\', '_').replace('\0', '_');
  }
  
  /**
   * Marks the existing task for item.id pending again and copies the task's stored path into the
   * item; a task for that id must already exist.
   */
  private void restartTask(PkgBundleItem item)
  {
    DownloadTask task = queryTask(PkgBundleItem.classIdentity, item.id);
    if (!item.path.equals(task.path))
    {
      LogUtil.info(TAG, "item.path " + item.path + " -> " + task.path);
      item.path = task.path;
    }
    task.markPending();
  }
  
  public void restartDownload(Context context, PkgBundleItem item)
  {
    checkNetworkThenRun(context, PendingAction.RESTART_DOWNLOAD, item, true);
  }
  
  /**
   * Reloads tasks through refreshTasks, then removes every canceled task from both the in-memory
   * list, under its lock, and the stored TASK_LIST.
   */
  public void removeCanceledTasks()
  {
    refreshTasks();
    List<DownloadTask> canceledList = new ArrayList<DownloadTask>();
    synchronized (this.tasks)
    {
      for (DownloadTask task : this.tasks)
      {
        switch (task.status)
        {
        case DownloadTask.STATUS_CANCELED: 
          canceledList.add(task);
          break;
        default: 
          break;
        }
      }
      this.tasks.removeAll(canceledList);
    }
    this.store.removeList(TASK_LIST, canceledList);
  }
  
  /**
   * Progress updates put the percent in result and 0 in status; status changes put 0 in result and
   * the status in status.
   */
  static void sendDownloadBroadcast(Context context, String action, String id, String name, String iconUrl, String path, int result, int status, String taskId)
  {
    Intent intent = new Intent(action);
    Bundle bundle = new Bundle();
    bundle.putString("id", id);
    bundle.putString("name", name);
    bundle.putString("icon_url", iconUrl);
    bundle.putString("path", path);
    bundle.putInt("result", result);
    bundle.putInt("status", status);
    bundle.putString("task_id", taskId);
    intent.putExtras(bundle);
    context.sendBroadcast(intent);
  }
  
  public void sendInstalledBroadcast(Context context, String action, String installedId)
  {
    Intent intent = new Intent(action);
    Bundle bundle = new Bundle();
    bundle.putString("installed_id", installedId);
    intent.putExtras(bundle);
    context.sendBroadcast(intent);
  }
  
  /**
   * Mirrors every status change onto the PkgBundleItem. When the task allows broadcasts, it sends
   * the change with ACTION_DOWNLOAD_FINISHED for every status, not just the finished one.
   */
  @Override
  public void onStatusChanged(DownloadTask task, int status)
  {
    super.onStatusChanged(task, status);
    if ((task.bundleItem != null) && ((task.bundleItem instanceof PkgBundleItem)))
    {
      PkgBundleItem item = task.bundleItem;
      item.download_status = status;
      if (task.broadcastEnabled) {
        sendDownloadBroadcast(this.context, DownloadConfig.ACTION_DOWNLOAD_FINISHED, item.id, item.name, item.icon_url, item.path, 0, item.download_status, task.taskId);
      }
    }
  }
  
  @Override
  public void onProgressChanged(DownloadTask task, long progress, long size)
  {
    super.onProgressChanged(task, progress, size);
    if ((task.bundleItem != null) && ((task.bundleItem instanceof PkgBundleItem)))
    {
      PkgBundleItem item = task.bundleItem;
      item.progress = progress;
      item.size = size;
      if (task.broadcastEnabled)
      {
        // Percent from bytes: for example, 512 of 2048 bytes gives 0.25 * 100 = 25.
        int percent = (int)((float)item.progress / item.size * 100.0F);
        sendDownloadBroadcast(this.context, DownloadConfig.ACTION_UPDATE_DOWNLOAD_PROGRESS, item.id, item.name, item.icon_url, item.path, percent, 0, task.taskId);
      }
    }
  }
  
  /**
   * Runs before super.onTaskEnded: a finished download marks its item NEEDS_INSTALL and records
   * the package and version with ApkRecordManager.
   */
  @Override
  public void onTaskEnded(DownloadTask task, int result)
  {
    if ((task.status == DownloadTask.STATUS_FINISHED) && (task.bundleItem != null) && ((task.bundleItem instanceof PkgBundleItem)))
    {
      PkgBundleItem item = task.bundleItem;
      item.status = PkgBundleItem.NEEDS_INSTALL;
      ApkRecordManager.getInstance().setApkRecord(true, item.pkg, item.versionName);
    }
    super.onTaskEnded(task, result);
  }
  
  /**
   * Actions that checkNetworkThenRun runs only after the network check passes.
   */
  private enum PendingAction
  {
    START_DOWNLOAD,
    START_WORK,
    RESTART_DOWNLOAD
  }
}
