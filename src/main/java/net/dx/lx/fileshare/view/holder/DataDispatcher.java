/*
 * Turns control messages that arrive from a peer into actions on the owning TransferManager. A
 * file offer starts downloads. If external storage is missing, the offer is declined instead. A
 * CANCEL_DOWN message marks the matching upload as passively cancelled, and a CANCEL_UP message
 * pauses the matching download task. The dispatcher has no state of its own: it reaches directly
 * into the manager's context, handler, upload manager and download manager.
 */
package net.dx.lx.fileshare.view.holder;

import android.content.Intent;
import android.os.Message;

import java.util.List;

import net.dx.lx.bean.FileInfoBean;
import net.dx.lx.bean.ShareData;
import net.dx.lx.config.AppConfig;
import net.dx.room.comm.CommManager;
import net.dx.room.comm.DataBodyBean;
import net.dx.lx.fileshare.download.ZDMTask;
import net.dx.lx.fileshare.net.holder.HttpSocket;
import net.dx.utils.LogUtil;
import net.dx.utils.StorageUtil;

class DataDispatcher implements CommManager.BodyListener {

	final TransferManager manager;

	DataDispatcher(TransferManager mgr) {
		manager = mgr;
	}

	@Override
	public void onDataBody(String ip, DataBodyBean dataInfo) {

		List<FileInfoBean> fileInfoBeans;
		ShareData item;
		switch (dataInfo.dataType) {
		case SEND_FILE:
			LogUtil.info(TransferManager.TAG, "----------收到发送文件---------ip: " + ip);
			// The token carries the generic type ArrayList<FileInfoBean>, so the body is parsed as
			// a list of file records rather than a raw collection.
			fileInfoBeans = dataInfo.parseToken(new FileInfoListToken(this));
			List<ShareData> shareDatas = manager.toShareDatas(fileInfoBeans);

			// Without storage, every offered file is answered with a cancel that uses the sender's
			// remoteId and the file id. The user is told through a TOAST_MSG posted to the
			// handler, and TransferHandler shows the toast when it processes that message.
			if (StorageUtil.isExternalStorageAvailable()) {
				Intent intent = new Intent(AppConfig.actionTransmanagerIng);
				intent.putExtra("msg", "正在接收");
				manager.context.sendBroadcast(intent);
				manager.startDownloads(shareDatas);
			} else {
				LogUtil.warn(TransferManager.TAG, "No Sdcard!!!");
				Message msg = manager.handler.obtainMessage(TransferManager.TransferEvent.TOAST_MSG.ordinal());
				msg.obj = "您的手机SD卡不可用，无法接收文件!";
				manager.handler.sendMessage(msg);

				for (ShareData one : shareDatas) {
					// 取消文件发送
					manager.sendCancelDownload(one.remoteId, one.id);
				}
			}

			break;
		// The peer stopped downloading, so the item to change is one of our uploads; an unknown id
		// is only logged.
		case CANCEL_DOWN:
			LogUtil.info(TransferManager.TAG, "----------取消下载---------ip: " + ip);
			String itemId = dataInfo.parseAs(String.class);
			item = manager.uploadManager.findShare(itemId);
			if (item != null) {
				manager.uploadManager.setUploadStatus(item, HttpSocket.EUploadStatus.STAT_PASSIVE_CANCEL);
			} else {
				LogUtil.warn(TransferManager.TAG, dataInfo.dataType + "---item == null");
			}
			break;
		// The peer stopped uploading, so the matching local download task is paused rather than
		// removed.
		case CANCEL_UP:
			LogUtil.info(TransferManager.TAG, "----------取消上传---------ip: " + ip);
			itemId = dataInfo.parseAs(String.class);
			ZDMTask task = manager.downloadManager.findTask(itemId);
			if (task != null) {
				task.pause();
			} else {
				LogUtil.warn(TransferManager.TAG, dataInfo.dataType + "---item == null");
			}
			break;
		default:
			break;
		}
	}
}
