/*
 * Task handler that rebuilds the activity's category list. loadFileTypes clears beanList and adds
 * the recent-sent and recent-received entries, with counts from the share data manager. It then
 * adds one entry per file type whose download folder is known, counting the finished files in it.
 * onFinish hands the filled list to the adapter and ends the refresh state, so the visible list
 * changes only after loading completes. Each type's new-item flag comes from comparing its count
 * with the value saved in helper under the type name.
 */
package net.selrorel.transmanager;

import java.io.File;

import net.dx.lx.R;
import net.dx.lx.bean.TransManagerBean;
import net.dx.lx.fileshare.custom.BaseTaskHandler;
import net.dx.lx.fileshare.download.DownloadUtils;
import net.dx.lx.fileshare.download.ZDMTask;
import net.dx.utils.FileUtil;

class FileTypeLoader extends BaseTaskHandler {

	final TransManagerActivity activity;

	FileTypeLoader(TransManagerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onPrepare(int what, Object... args) {
		super.onPrepare(what, args);
	}

	@Override
	public void loadFileTypes(int what, Object... args) {
		super.loadFileTypes(what, args);
		TransManagerBean sendBean, receiveBean;
		// Cleared first so that repeated refreshes do not append duplicate rows.
		activity.beanList.clear();
		// 增加最近传输列表
		sendBean = new TransManagerBean(
				R.drawable.send,
				activity.activity.getResources().getString(
						R.string.lastest_send),
				false,
				activity.createIntent(FileUtil.FILE_TYPE.SENDER),
				activity.shareDataManager.collectTransfers(activity.uploadManager, null)
						.size()); // 最近的传输列表
		receiveBean = new TransManagerBean(
				R.drawable.recive,
				activity.activity.getResources().getString(
						R.string.lastest_accept),
				false,
				activity.createIntent(FileUtil.FILE_TYPE.RECEIVER),
				activity.shareDataManager.collectTransfers(null, activity.downloadManager)
						.size());// 最近的接收列表
		// Both recent lists get their types so TransEventReceiver can match them, but they get no
		// path or new-item flag.
		sendBean.setType(FileUtil.FILE_TYPE.SENDER);
		activity.beanList.add(sendBean);
		receiveBean.setType(FileUtil.FILE_TYPE.RECEIVER);
		activity.beanList.add(receiveBean);

		String[] namesArray = activity.activity.getResources().getStringArray(
				R.array.array_file_type);

		// Rows follow enum order, and a type whose directory lookup returns null gets no row.
		for (FileUtil.FILE_TYPE type : FileUtil.FILE_TYPE.values()) {
			String filePath = DownloadUtils.getFileTypeDir(activity.activity,
					type);
			if (filePath != null) {
				File[] files = (new File(filePath)).listFiles();
				int fileCount = 0;
				if (files != null && files.length > 0) {
					for (File file : files) {
						// Files with ZDMTask's temp suffix are left out, matching how
						// DeleteFilesListener counts.
						if (!file.getPath().endsWith(ZDMTask.TEMP_SUFFIX)) {
							fileCount++;
						}
					}
				}
				TransManagerBean bean = null;
				// Each case reads a fixed index, so entries 0 to 5 of array_file_type supply the
				// names for APP through OTHER in that order.
				switch (type) {
				case APP:
					bean = new TransManagerBean(R.drawable.transmanager_app,
							namesArray[0], false,
							activity.createIntent(FileUtil.FILE_TYPE.APP),
							fileCount);
					activity.beanList.add(bean);
					break;
				case MUSIC:
					bean = new TransManagerBean(R.drawable.transmanager_audio,
							namesArray[1], false,
							activity.createIntent(FileUtil.FILE_TYPE.MUSIC),
							fileCount);
					activity.beanList.add(bean);
					break;
				case VIDEO:
					bean = new TransManagerBean(R.drawable.transmanager_movie,
							namesArray[2], false,
							activity.createIntent(FileUtil.FILE_TYPE.VIDEO),
							fileCount);
					activity.beanList.add(bean);
					break;
				case PHOTO:
					bean = new TransManagerBean(R.drawable.transmanager_photo,
							namesArray[3], false,
							activity.createIntent(FileUtil.FILE_TYPE.PHOTO),
							fileCount);
					activity.beanList.add(bean);
					break;
				case DOC:
					bean = new TransManagerBean(
							R.drawable.transmanager_document, namesArray[4],
							false,
							activity.createIntent(FileUtil.FILE_TYPE.DOC),
							fileCount);
					activity.beanList.add(bean);
					break;
				case OTHER:
					bean = new TransManagerBean(R.drawable.transmanager_else,
							namesArray[5], false,
							activity.createIntent(FileUtil.FILE_TYPE.OTHER),
							fileCount);
					activity.beanList.add(bean);
					break;
				default:
					break;
				}
				// A saved value of 3 with 5 files now shows the dot; with nothing saved, the
				// default of 0 flags any non-empty folder.
				if (bean != null) {
					bean.setPath(filePath);
					bean.setType(type);
					// 文件数多于上次记录时显示新增标记
					if (fileCount > activity.helper.getInt(
							type.toString(), 0)) {
						bean.setHasNewAdd(true);
					}
				}
			}
		}
	}

	@Override
	public void onFinish(int what, Object... args) {
		super.onFinish(what, args);
		activity.adapter.setData(activity.beanList);
		activity.onRefreshComplete();
	}

}
