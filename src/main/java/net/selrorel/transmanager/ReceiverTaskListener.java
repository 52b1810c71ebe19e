/*
 * Turns download-task events into updates on the receive screen. Each handled event maps its
 * ZDMTask to a ShareData through DownloadUtils.findShareData. Status and progress events pass that
 * record to refreshItem, so only its row is redrawn. A new task is appended to shareDataList,
 * followed by a full rebuild and a count update.
 */
package net.selrorel.transmanager;

import net.dx.lx.bean.ShareData;
import net.dx.lx.fileshare.download.DownloadUtils;
import net.dx.lx.fileshare.download.TaskManagerBase;
import net.dx.lx.fileshare.download.ZDMTask;

class ReceiverTaskListener implements TaskManagerBase.TaskListener {
    final CurrentReceiverActivity activity;

    ReceiverTaskListener(CurrentReceiverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStatusChanged(ZDMTask task, ZDMTask.EDownLoadStatus status) {
        ShareData shareData = DownloadUtils.findShareData(activity.taskManager, task, activity.shareDataManager);
        // If the lookup returns null, refreshItem takes its full-list branch instead of redrawing
        // one row.
        activity.refreshItem(0, shareData, activity.shareDataList);
    }

    @Override
    public void onTaskProgress(ZDMTask task,
                               long totalSize, long progressSize) {
        ShareData shareData = DownloadUtils.findShareData(activity.taskManager, task, activity.shareDataManager);
        // Same lookup on every progress tick, then a redraw of that one row.
        activity.refreshItem(0, shareData, activity.shareDataList);
    }

    @Override
    public void onTaskError(ZDMTask task, ZDMTask.EDownloadErrorStatus error) {

    }

    @Override
    public void onTaskAdded(ZDMTask task) {
        final ShareData shareData = DownloadUtils.findShareData(activity.taskManager, task, activity.shareDataManager);
        // The lookup result is appended as it is, and the null first argument then forces the full
        // rebuild.
        activity.shareDataList.add(shareData);
        activity.refreshItem(0, null, activity.shareDataList);
    }

    @Override
    public void onTaskSpeed(ZDMTask task, float speed) {

    }

    @Override
    public void onTaskRemoved(ZDMTask task) {

    }
}
