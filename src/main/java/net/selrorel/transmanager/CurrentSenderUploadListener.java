/*
 * Feeds upload events into the send screen. Progress and status changes pass the share to
 * refreshItem, which redraws only that row through the TransferListAdapter. Added shares are
 * appended to the activity's shared list, followed by a full rebuild and a count update.
 */
package net.selrorel.transmanager;

import java.util.List;

import net.dx.lx.bean.ShareData;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.lx.fileshare.net.holder.HttpSocket;

class CurrentSenderUploadListener implements UploadManager.TransferListener {
    final CurrentSenderActivity activity;

    CurrentSenderUploadListener(CurrentSenderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressBytes(ShareData data, long progressBytes, long totalBytes) {
        activity.refreshItem(1, data, activity.shareDataList);
    }

    @Override
    public void onProgressPercent(ShareData data, float percent) {

    }

    @Override
    public void onStatusChanged(ShareData data, HttpSocket.EUploadStatus status) {
        activity.refreshItem(1, data, activity.shareDataList);
    }

    @Override
    public void onShareAdded(final ShareData data) {
        // Shares flagged isAddedUploadList are neither appended nor refreshed.
        if (data.isAddedUploadList) {
            return;
        }
        activity.shareDataList.add(data);
        activity.refreshItem(1, null, activity.shareDataList);
    }

    @Override
    public void onShareCancelled(ShareData data) {

    }

    @Override
    public void onSharesAdded(List<? extends ShareData> list) {
        // The whole batch is appended as given, followed by a single full rebuild.
        activity.shareDataList.addAll(list);
        activity.refreshItem(1, null, activity.shareDataList);
    }
}
