/*
 * Shows upload and download records as list rows, newest first, and turns each row's tap or popup
 * action into a cancel, remove or open step. Each ShareData is routed by curStatus to the upload
 * or download path, then by its stored status to a label, icon and progress display. A status of
 * STAT_NEEDS_UPLOAD or STAT_NEEDS_DOWNLOAD has a finer state stored as an enum ordinal, where -1
 * means none has been recorded yet. Rows are tagged with the record id so refreshItem can later
 * repaint one row in place. Removal updates the ShareDataStore and the shared dataList together.
 */
package net.dx.lx.transmanager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import net.dx.imagecache.utils.ImageCacheManager;
import net.dx.lx.R;
import net.dx.lx.bean.ShareData;
import net.dx.lx.bean.ShareData.EKeySd;
import net.dx.lx.bean.ShareData.EStatusSd;
import net.dx.lx.fileshare.download.DownloadManager;
import net.dx.lx.fileshare.download.DownloadUtils;
import net.dx.lx.fileshare.download.ZDMTask;
import net.dx.lx.fileshare.download.ZDMTask.EDownLoadStatus;
import net.dx.lx.fileshare.manager.ShareDataStore;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.lx.fileshare.net.holder.HttpSocket.EUploadStatus;
import net.dx.lx.fileshare.view.holder.FileIconHelper;
import net.dx.lx.fileshare.view.holder.TransferManager;
import net.dx.utils.lib.ZPackageHelper;
import net.dx.utils.LogUtil;
import net.dx.views.QQListView;

public class TransferListAdapter extends BaseShareAdapter implements QQListView.OnItemActionListener{
	private DownloadManager downloadTaskManager;
	private UploadManager uploadManager;
	/**
	 * Keeps the persisted transfer records; removeItem deletes from it before dropping the row
	 * from dataList.
	 */
	private ShareDataStore transferRecordManager;
	/**
	 * Sends cancel messages to the other side of a transfer, keyed by the record's remoteId and
	 * local id.
	 */
	private TransferManager transferActionHelper;
	private ZPackageHelper packageHelper;
	private ImageCacheManager imageLoader;
	public boolean changed = false;

	public TransferListAdapter(Context context, View listView) {
		super(context, listView);
		// refreshItem reads the row's ShareViewHolder back under this same key, so it must match
		// the key the base adapter stores the holder with.
		tagKey = R.id.transfer_item_tag;
		downloadTaskManager = DownloadManager.getInstance(this.context);
		uploadManager = UploadManager.getInstance(this.context);
		packageHelper = ZPackageHelper.getInstance(this.context);
	    imageLoader = ImageCacheManager.getInstance(this.context);
	    transferRecordManager = ShareDataStore.getInstance(this.context);
	    transferActionHelper = TransferManager.getInstance(this.context);
	}
	/**
	 * Position is reversed before lookup. The row is tagged with sd.id after binding, which is
	 * what refreshItem later searches for with findViewWithTag. The upload path fills the given
	 * view in place, so only the download path's return value is used.
	 */
	@Override
	public View bindItemView(int position, View convertView, ViewGroup parent,
			ShareViewHolder holder) {
		ShareData sd = getItem(reversePosition(position)) ;
		if(sd.curStatus == EStatusSd.UPLOAD)
			bindUploadView(position, convertView, parent, holder, sd);
		else
			convertView = bindDownloadView(position, convertView, parent, holder, sd);
		convertView.setTag(sd.id);
		return convertView;
	}
	
	// The list is shown in reverse order, newest item first
	public int reversePosition(int position)
	{
		// With 5 items, position 0 gives index 4 and position 4 gives 0. A position past the end,
		// such as 7, gives -3 and is clamped to 0.
		int index = getCount() - 1 - position;
		if(index < 0)
			return 0;
		return index;
	}

	/**
	 * Only holder and sd are read, so refreshItem can call this with -1 and nulls for the other
	 * arguments.
	 */
	private void bindUploadView(int position, View convertView, ViewGroup parent,
			ShareViewHolder holder, ShareData sd) {
		holder.name.setText(sd.name);
		switch (sd.status) {
		case STAT_NEEDS_UPLOAD:// 未上传
			setTransferring(true, holder);
			// A transfer still in progress shows the icon from the thumbnail URL. A finished one
			// uses the local filePath instead.
			FileIconHelper.setFileIcon(sd.dataType, imageLoader, sd.thumbnailUrl, holder.icon, true);
			int percent = DownloadUtils.getPercent(sd.progress, sd.length);
			holder.progressBar.setProgress(percent);
			holder.percent.setText(new StringBuilder().append(percent).append(" % ").toString());
			// 当前状态显示
			int tmpStatus = sd.getTmpStatus(EKeySd.KEY_UPLAOD_STATUS.ordinal());
			// -1 means no upload state is stored yet, so the row is shown as waiting. Any other
			// value is taken as an EUploadStatus ordinal, and a value outside that enum's range
			// throws.
			if (tmpStatus == -1)
			{
				holder.speed.setText("等待");
				holder.progressBar.setVisibility(View.GONE);
			}
			else
			{

				switch (EUploadStatus.values()[tmpStatus]) {
				case STAT_PENDING:
					holder.speed.setText("等待");
					holder.progressBar.setVisibility(View.GONE);
					break;
				case STAT_UPLOADING:// 上传中
					// This is the only upload state that shows the progress bar and live speed.
					// Every other state hides the bar and shows a word instead.
					holder.speed.setText(DownloadUtils.formatSpeed(sd.Bps));
					holder.progressBar.setVisibility(View.VISIBLE);
					break;
				case STAT_CANCELED:// 取消
					holder.speed.setText("取消");
					holder.progressBar.setVisibility(View.GONE);
					break;
				case STAT_FAILED:// 失败
					holder.speed.setText("失败");
					holder.progressBar.setVisibility(View.GONE);
					break;
				case STAT_FINISHED:// 完成
					holder.speed.setText("完成");
					holder.progressBar.setVisibility(View.GONE);
					break;
				case STAT_PASSIVE_CANCEL:// 被动删除
					holder.speed.setText("Ta已经取消");
					holder.progressBar.setVisibility(View.GONE);
					break;
				default:
					holder.speed.setText("Error");
					holder.progressBar.setVisibility(View.GONE);
					break;
				}
			}
			break;
		case STAT_UPLOADED:
			setTransferring(false, holder);
			FileIconHelper.setFileIcon(sd.dataType, imageLoader, sd.filePath, holder.icon, true);
			holder.speed.setText("打开");
			holder.time.setText(sd.getFinishedTime());
			holder.size.setText(sd.getFormatLength());
			break;
		default:
			setTransferring(true, holder);
			holder.speed.setText("*Error*");
			break;
		}
	}

	/**
	 * Follows the same scheme as the upload path but reads the download state key. It returns the
	 * view it was given unchanged, and that view may be null when called from refreshItem.
	 */
	private View bindDownloadView(int position, View convertView,
			ViewGroup parent, ShareViewHolder holder, ShareData sd) {
		holder.name.setText(sd.name);
		switch (sd.status) {
		case STAT_NEEDS_DOWNLOAD:// 未下载
			{
				setTransferring(true, holder);
				FileIconHelper.setFileIcon(sd.dataType, imageLoader, sd.thumbnailUrl, holder.icon, true);
				int percent = DownloadUtils.getPercent(sd.progress, sd.length);
				holder.progressBar.setProgress(percent);
				holder.percent.setText(new StringBuilder().append(percent).append(" % ").toString());
				// 当前状态显示
				int tmpStatus = sd.getTmpStatus(EKeySd.KEY_DOWNLAOD_STATUS.ordinal());
				if (tmpStatus == -1)
				{
					holder.speed.setText("等待");
					holder.progressBar.setVisibility(View.GONE);
				}
				else
				{

					switch (EDownLoadStatus.values()[tmpStatus]) {
					case STAT_PENDING:
						holder.speed.setText("等待");
						holder.progressBar.setVisibility(View.GONE);
						break;
					case STAT_DOWNLOADING:// 下载中
						holder.speed.setText(DownloadUtils.formatSpeed(sd.Bps));
						holder.progressBar.setVisibility(View.VISIBLE);
						break;
					// A stopped download is labelled the same as one the peer cancelled.
					case STAT_STOPPED:
					case STAT_PASSIVE_CANCEL:// 被动删除
						holder.speed.setText("Ta已经取消");
						holder.progressBar.setVisibility(View.GONE);
						break;
					case STAT_CANCELED:// 取消
						holder.speed.setText("取消");
						holder.progressBar.setVisibility(View.GONE);
						break;
					case STAT_FAILED:// 失败
						holder.speed.setText("失败");
						holder.progressBar.setVisibility(View.GONE);
						break;
					case STAT_FINISHED:// 完成
						holder.speed.setText("完成");
						holder.progressBar.setVisibility(View.GONE);
						break;
					// STAT_READY_DM shows a waiting-to-receive label rather than the plain waiting
					// label.
					case STAT_READY_DM:
						holder.speed.setText("等待接收");
						holder.progressBar.setVisibility(View.GONE);
						break;
					default:
						holder.speed.setText("Error");
						holder.progressBar.setVisibility(View.GONE);
						break;
					}
				}
				break;
			}
		// Both install states count as finished rows, with an open label, finish time and size.
		case STAT_INSTALLED:// 安装完成
		case STAT_NEEDS_INSTALL:
			setTransferring(false, holder);
			FileIconHelper.setFileIcon(sd.dataType, imageLoader, sd.filePath, holder.icon, true);
			holder.speed.setText("打开");
			holder.time.setText(sd.getFinishedTime());
			holder.size.setText(sd.getFormatLength());
			break;
		default:
			setTransferring(true, holder);
			holder.speed.setText("*Error*");
			break;
		}
		return convertView;
	}
	
	/**
	 * Tapping an unfinished upload removes it, and tapping a finished one opens the file. The view
	 * argument is not read.
	 */
	private void handleUploadAction(View view, ShareData sd)
	{
		switch (sd.status) {
		case STAT_NEEDS_UPLOAD:// 未上传
			// The flag is set before any cancel is sent or the share is dropped.
			sd.isStopUpload = true;
			int tmpStatus = sd.getTmpStatus(EKeySd.KEY_UPLAOD_STATUS.ordinal());
			// The peer is told only while the upload is unstarted, pending or running. Ended
			// states such as failed or finished skip the message but are still cancelled and
			// removed locally.
			if (tmpStatus == -1)
			{
				transferActionHelper.sendCancelUpload(sd.remoteId, sd.id);
			}
			else
			{
				switch (EUploadStatus.values()[tmpStatus]) {
				case STAT_PENDING:
					transferActionHelper.sendCancelUpload(sd.remoteId, sd.id);
					break;
				case STAT_UPLOADING:// 上传中
					transferActionHelper.sendCancelUpload(sd.remoteId, sd.id);
					break;
				default:
					break;
				}
			}
			// Local cancellation and row removal run for every STAT_NEEDS_UPLOAD record, whatever
			// its finer state.
			uploadManager.cancelShare(sd);
			removeItem(sd, true);
			break;
		case STAT_UPLOADED:
			DownloadUtils.openFile(sd.filePath, sd.dataType, packageHelper, context);
			break;
		default:
			break;
		}
	}
	
	private void handleDownloadAction(View view, ShareData sd)
	{
		switch (sd.status) {
		case STAT_NEEDS_DOWNLOAD:// 未下载
			int tmpStatus = sd.getTmpStatus(EKeySd.KEY_DOWNLAOD_STATUS.ordinal());
			if (tmpStatus == -1)
			{
				// As for uploads, the cancel message goes out only for unstarted, pending,
				// downloading or ready-to-receive states.
				transferActionHelper.sendCancelDownload(sd.remoteId, sd.id);
			}
			else
			{
				switch (EDownLoadStatus.values()[tmpStatus]) {
				case STAT_PENDING:
					transferActionHelper.sendCancelDownload(sd.remoteId, sd.id);
					break;
				case STAT_DOWNLOADING:// 下载中
					transferActionHelper.sendCancelDownload(sd.remoteId, sd.id);
					break;
				case STAT_READY_DM:
					transferActionHelper.sendCancelDownload(sd.remoteId, sd.id);
					break;
				default:
					break;
				}
			}
			// No local task may exist yet, for example before the download has started, so the
			// null check keeps removal going in that case.
			ZDMTask task = downloadTaskManager.findTask(sd.id);
			if (task != null)
				task.cancel();
			removeItem(sd, true);
			break;
		case STAT_INSTALLED:
		case STAT_NEEDS_INSTALL:
			DownloadUtils.openFile(sd.filePath, sd.dataType, packageHelper, context);
			break;
		default:
			break;
		}
	}
	/**
	 * @param sd
	 * @param keepTaskInfo 是保留文件传输任务信息，取消还是删除
	 */
	private void removeItem(ShareData sd, boolean keepTaskInfo) {
		// Both callers in this class pass true, so records removed here go through removeShare.
		if (keepTaskInfo)
		{
			transferRecordManager.removeShare(sd);
		}
		else // 直接删除
			transferRecordManager.removePendingShare(sd);
		dataList.remove(sd);
		// The whole list is rebuilt from dataList, so later positions shift and reversePosition
		// maps them again.
		refreshList(dataList);
	}
	
	/**
	 * Repaints one visible row without rebuilding the list. A record whose row is not on screen
	 * has no tagged view, so nothing happens.
	 */
	public void refreshItem(ShareData sd)
	{
		// Any exception, such as a row that is not a RelativeLayout or has no holder, ends the
		// refresh silently.
		try {

			RelativeLayout view = (RelativeLayout) listView.findViewWithTag(sd.id);// 没有加入list的不处理啊
			if (view == null || sd == null)
				return;
			ShareViewHolder holder = (ShareViewHolder) view.getTag(tagKey);
			if (sd.curStatus == EStatusSd.UPLOAD)
				bindUploadView(-1, null, null, holder, sd);
			else
				bindDownloadView(-1, null, null, holder, sd);
		} catch (Exception e) {
		}
	}

	@Override
	public void onItemClick(int position) {
		// The view passed on is null because neither handler reads it.
		ShareData sd = getItem(reversePosition(position)) ;
		if (sd == null)
		{
			LogUtil.d("","clickHappend sd == null");
			return;
		}
		if(sd.curStatus == EStatusSd.UPLOAD)
			handleUploadAction(null, sd);
		else
			handleDownloadAction(null, sd);
	}
	
	@Override
	public void showPopupMenu(int position, View itemView) {
		QQListView list = (QQListView) listView;
		
		ShareData sd = getItem(reversePosition(position)) ;
		if (sd == null)
		{
			LogUtil.d("","showPopView sd == null");
			return;
		}
		
		switch (sd.status) {
		case STAT_NEEDS_UPLOAD:// 未上传
			String uploadText;
			int uploadStatus = sd.getTmpStatus(EKeySd.KEY_UPLAOD_STATUS.ordinal());
			// Cancel is offered while an upload is unstarted, pending or running. Delete is
			// offered once it has ended in any other way.
			if (uploadStatus == -1)
			{
				uploadText = "取消";
			}
			else
			{
				switch (EUploadStatus.values()[uploadStatus]) {
				case STAT_PENDING:
					uploadText = "取消";
					break;
				case STAT_UPLOADING:// 上传中
					uploadText = "取消";
					break;
				case STAT_CANCELED:// 取消
					uploadText = "删除";
					break;
				case STAT_FAILED:// 失败
					uploadText = "删除";
					break;
				case STAT_FINISHED:// 完成
					uploadText = "删除";
					break;
				case STAT_PASSIVE_CANCEL:// 被动删除
					uploadText = "删除";
					break;
				default:
					uploadText = "删除";
					break;
				}
			}
			list.setActionText(uploadText);
			break;
		case STAT_UPLOADED:// 已上传
		case STAT_INSTALLED:// 安装完成
		case STAT_NEEDS_INSTALL:
			list.setActionText("打开");
			break;
		case STAT_NEEDS_DOWNLOAD:// 未下载
			String downloadText;
			{
				int tmpStatus = sd.getTmpStatus(EKeySd.KEY_DOWNLAOD_STATUS.ordinal());
				// Reject is offered while a download is unstarted, pending, running or ready to
				// receive. Delete is offered for stopped, cancelled, failed, finished or unknown
				// states.
				if (tmpStatus == -1)
				{
					downloadText = "拒收";
				}
				else
				{
					switch (EDownLoadStatus.values()[tmpStatus]) {
					case STAT_PENDING:
						downloadText = "拒收";
						break;
					case STAT_DOWNLOADING:// 下载中
						downloadText = "拒收";
						break;
					case STAT_STOPPED:
					case STAT_PASSIVE_CANCEL:// 被动删除
						downloadText = "删除";
						break;
					case STAT_CANCELED:// 取消
						downloadText = "删除";
						break;
					case STAT_FAILED:// 失败
						downloadText = "删除";
						break;
					case STAT_FINISHED:// 完成
						downloadText = "删除";
						break;
					case STAT_READY_DM:
						downloadText = "拒收";
						break;
					default:
						downloadText = "删除";
						break;
					}
				}
			}
			list.setActionText(downloadText);
			break;

		// Other statuses leave the label as it was set before.
		default:
			break;
		}
	}
	
}
