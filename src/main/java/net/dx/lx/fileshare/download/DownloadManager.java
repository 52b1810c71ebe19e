/*
 * Keeps one process-wide manager that turns ShareData items into ZDMTask downloads and mirrors
 * task events back into those items. Callers choose a StartAction through startDownload,
 * startTask, startWork or prepareDownload; dispatchWithNetwork runs it only on Wi-Fi, while
 * startDownloadNoContext and prepareDownload call dispatchAction directly with no network check.
 * dispatchAction creates, finds or restarts tasks. The overridden callbacks onStatusChanged,
 * onTaskProgress, onTaskAdded and onTaskError update the task's ShareData tag and send broadcasts.
 * Every ShareData task must carry its item as tag, because those callbacks throw
 * NullPointerException when it is null.
 */
package net.dx.lx.fileshare.download;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dx.lx.CrashApplication;
import net.dx.lx.R;
import net.dx.lx.bean.ShareData;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.utils.FileUtil;
import net.dx.utils.LogUtil;
import net.dx.utils.NetworkUtil;
import net.dx.utils.TimeUtil;

/** 下载管理器实现 */
public class DownloadManager extends TaskManagerBase {
	private static final String TAG = "ZDMImpl";
	/** 单例 */
	private static DownloadManager instance = null;
	
	/**
	 * Synchronized lazy singleton: the first call builds the manager, and every later call swaps
	 * in the caller's context, so broadcasts, toasts and messages use the most recently supplied
	 * context.
	 */
	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		} else {
			//避免后续重新获得的instance还使用原来instance中还引用的context，重新获取的instance应使用传入的context
			instance.context = context;
		}
		return instance;
	}
	
	private Context context;
	private CrashApplication app;
	private Toast toast;
	/**
	 * Package-private so CancelListener and DismissListener can reset it; non-null means a
	 * mobile-network dialog was created and not yet closed.
	 */
	Dialog networkDialog;
	private int totalCount = 0;//总下载个数
	/**
	 * Last active count that was broadcast; onStatusChanged sends a count broadcast only when
	 * getActiveTasks() differs from this value.
	 */
	private int downloadingCount = 0;//正在下载数
	
	protected DownloadManager(Context context) {
		super(context);
		this.context = context;
		app = CrashApplication.getInstance();
	}
	
	/**
	 * 暂停状态为 downloading 以及 pending 的 task，并把正在下载的 task 保存为 pending。
	 */
	public synchronized void saveTaskList() {
		// Collects the tasks that were downloading at save time so they can be stored as pending
		// and resumed on the next start.
		List<ZDMTask> list = new ArrayList<ZDMTask>();
		// 暂停等待中和正在下载的任务，记录正在下载的任务
		synchronized (tasks) {
			for (ZDMTask task : tasks) {
				switch (task.status) {
				case STAT_PENDING:
					task.pause();
					break;
				case STAT_DOWNLOADING:
					list.add(task);
					task.pause();
					break;
				}
			}
		}
		deleteAllTasks();
		//刚才正在下载的任务置为等待下载
		for (ZDMTask task : list) {
			// Overwrites whatever status pause() left, so these tasks are stored as waiting rather
			// than paused.
			task.status = ZDMTask.EDownLoadStatus.STAT_PENDING;
		}
		taskStore.saveAll(TASK_TABLE, list);
		saveAllTasks();
	}
	
	/**查找活动任务*/
	public synchronized List<ZDMTask> getActiveTasks() {
		return findTasksByStatus(ZDMTask.EDownLoadStatus.STAT_PENDING, ZDMTask.EDownLoadStatus.STAT_DOWNLOADING);
	}
	
	/**
	 * Drops tasks with no tag, then starts the base manager: only an active Wi-Fi network that is
	 * both available and connected uses super.start(); mobile data or no network at all uses
	 * startWithoutWifi().
	 */
	@Override
	public void start() {
		//创建download目录
		new File(DownloadUtils.getDownloadDir()).mkdirs();
		//移除tag为空的Task
		List<ZDMTask> emptyTasks = new ArrayList<ZDMTask>();
		//遍历时不能直接删除，先把需要删除的对象保存到其它容器中，循环之后再删除
		for(ZDMTask task : tasks) {
			if(task.tag == null) {
				emptyTasks.add(task);
			}
		}
		// Removal happens after the loop over tasks, because removing while iterating would throw
		// ConcurrentModificationException.
		while(!emptyTasks.isEmpty()) {
			removeTask(emptyTasks.remove(0));//从任务列表中删除空任务
		}
		
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isAvailable() && info.isConnected()) {
				super.start();//使用WIFI网络
			} else {
				super.startWithoutWifi();//使用数据网络
			}
		} else {
			//无网络连接
			super.startWithoutWifi();
		}
	}
	
	/**
	 * Returns the tag only when it is non-null and the task's objType matches
	 * ShareData.classIdentity, otherwise null; objType must itself be non-null.
	 */
	public ShareData getShareData(ZDMTask task) {
		if (task.tag != null && task.objType.equals(ShareData.classIdentity)) {
			return (ShareData) task.tag;
		}
		return null;
	}
	
	/**
	 * Looks the task up by ShareData identity and id, then applies the same tag and type checks as
	 * getShareData, returning null if any of them fails.
	 */
	public ShareData findShareData(String taskId) {
		ZDMTask task = findTaskByObject(ShareData.classIdentity, taskId);
		ShareData share = null;
		if (task != null && task.tag != null && task.objType.equals(ShareData.classIdentity)) {
			share = (ShareData) task.tag;
		}
		return share;
	}
	
	public ZDMTask findTask(String taskId) {
		return findTaskByObject(ShareData.classIdentity, taskId);
	}
	
	/** 只启动下载管理器，不添加下载任务 */
	public void startWork(Context context) {
		dispatchWithNetwork(context, StartAction.START_WORK, null, false, null);
	}
	
	/**
	 * 开始下载任务
	 * @param item
	 * @param resumable false: 不发送状态和进度广播
	 * @param isCheckTask true: 先查找已有任务，存在则启动，否则新建任务
	 */
	public void startDownload(Context context, ShareData item, boolean resumable, boolean isCheckTask) {
		if (isCheckTask) {//检查任务
			dispatchWithNetwork(context, StartAction.CHECK_START_DOWNLOAD, item, resumable, null);
		} else {//不检查任务
			dispatchWithNetwork(context, StartAction.NO_CHECK_START_DOWNLOAD, item, resumable, null);
		}
	}
	
	/**
	 * 开始下载任务(非UI Context)<br>
	 * 
	 * @param item
	 * @param resumable
	 * @param isContain true: 先查找已有任务，具体如下：<br>
	 *            1、如果任务已经存在，那么无须添加，只需要启动任务即可<br>
	 *            2、如果任务不存在，那么需要新建一个任务，加入列表<br>
	 */
	public void startDownloadNoContext(ShareData item, boolean resumable, boolean isContain) {
		if (isContain) {
			dispatchAction(StartAction.CHECK_START_DOWNLOAD, item, resumable, null);
		} else {
			dispatchAction(StartAction.NO_CHECK_START_DOWNLOAD, item, resumable, null);
		}
	}
	
	public void prepareDownload(ShareData item, boolean resumable, boolean isCheckTask) {
		if (isCheckTask) {
			dispatchAction(StartAction.CHECK_READY_DM, item, resumable, null);
		} else {
			dispatchAction(StartAction.READY_DM, item, resumable, null);
		}
	}
	
	/**
	 * Always dispatches with resumable true; a null task makes resumeTask look one up or obtain
	 * one by the item's id and downUrl.
	 */
	public void startTask(Context context, ShareData item, ZDMTask task) {
		dispatchWithNetwork(context, StartAction.START_TASK, item, true, task);
	}
	
	//操作分发
	private static enum StartAction {
		CHECK_START_DOWNLOAD, START_WORK, START_TASK, NO_CHECK_START_DOWNLOAD, READY_DM, CHECK_READY_DM;
	}
	
	/**
	 * Reuses an existing task for the item's id when present: rebinds the item as tag, copies the
	 * task's status and file path into the item, and restarts it only if it is not downloading,
	 * pending or finished. Otherwise a new pending task is created. item.filePath must be non-null
	 * for the path comparison.
	 */
	private ZDMTask checkAndStartDownload(ShareData item, boolean resumable) {
		ZDMTask task = findTaskByObject(ShareData.classIdentity, item.id);
		LogUtil.log(TAG, "checkAndStartDownload " + item.downUrl + " task.status="+(task != null ? task.status : -1));
		
		if (task != null) {
			//初始化task
			task.tag = item;
			task.resumable = resumable;
			
			item.setTmpStatus(ShareData.EKeySd.KEY_DOWNLAOD_STATUS.ordinal(), task.status.ordinal());
			
			if (!item.filePath.equals(task.filePath)) {
				LogUtil.log(TAG, "item.path " + item.filePath + " -> " + task.filePath);
				item.filePath = task.filePath;
			}
			
			// 如果当前下载任务为下载成功、等待下载或者正在下载中，不做处理
			if (task.status == ZDMTask.EDownLoadStatus.STAT_DOWNLOADING || task.status == ZDMTask.EDownLoadStatus.STAT_PENDING || task.status == ZDMTask.EDownLoadStatus.STAT_FINISHED) {
				return task;
			}
			// 如果任务已经存在，那么无须添加，只需要启动任务即可
			task.start();
		} else {
			task = createTask(item, resumable);
		}
		return task;
	}
	
	private ZDMTask createTask(ShareData item, boolean resumable) {
		//客户端用downUrl作url
		LogUtil.log(TAG, "new task for " + item.downUrl);
		// The path is emptied before the task is built, so the new task starts with an empty file
		// path; getFilePath can later fill it from DownloadUtils.getSharePath.
		item.filePath = "";
		ZDMTask task = new ZDMTask(this, item.downUrl, item.filePath);
		//把item的id作为task的taskId（也即objId）
		task.setObject(ShareData.classIdentity, item.id);
		//初始化task
		task.taskId = item.id;
		task.clientId = item.remoteId;
		task.taskName = item.name;
		// Stored as text, for example "true" when the item is in the upload list.
		task.serverTag = String.valueOf(item.isAddedUploadList);
		task.fileMd5 = item.md5;
		// onTaskAdded throws when the tag is null, so the item must be attached before addTask.
		task.tag = item;
		task.resumable = resumable;
		task.status = ZDMTask.EDownLoadStatus.STAT_PENDING;//初始状态为等待下载
		
		item.setTmpStatus(ShareData.EKeySd.KEY_DOWNLAOD_STATUS.ordinal(), task.status.ordinal());
		
		//加入任务列表
		addTask(task);
		return task;
	}
	
	/**
	 * Same setup as createTask except for the initial STAT_READY_DM status, which leaves the task
	 * prepared rather than pending.
	 */
	private ZDMTask createReadyTask(ShareData item, boolean resumable) {
		//客户端用downUrl作url
		LogUtil.log(TAG, "new task for " + item.downUrl);
		item.filePath = "";
		ZDMTask task = new ZDMTask(this, item.downUrl, item.filePath);
		//把item的id作为task的taskId（也即objId）
		task.setObject(ShareData.classIdentity, item.id);
		//初始化task
		task.taskId = item.id;
		task.clientId = item.remoteId;
		task.taskName = item.name;
		task.serverTag = String.valueOf(item.isAddedUploadList);
		task.fileMd5 = item.md5;
		task.tag = item;
		task.resumable = resumable;
		task.status = ZDMTask.EDownLoadStatus.STAT_READY_DM;
		item.setTmpStatus(ShareData.EKeySd.KEY_DOWNLAOD_STATUS.ordinal(), task.status.ordinal());
		//加入任务列表
		addTask(task);
		return task;
	}
	
	private void resumeTask(ZDMTask task, ShareData item) {
		if (task == null) {
			// Only reached when the caller passed no task; item must then be non-null.
			task = obtainTask(ShareData.classIdentity, item.id, item.downUrl);
		}
		task.start();
	}
	
	private void dispatchAction(StartAction action, ShareData item, boolean resumable, ZDMTask task) {
		switch (action) {
		case CHECK_START_DOWNLOAD:
			checkAndStartDownload(item, resumable);
			break;
		case START_WORK:
			start();
			break;
		case START_TASK:
			resumeTask(task, item);
			break;
		case NO_CHECK_START_DOWNLOAD:
			createTask(item, resumable);
			break;
		case READY_DM:
			createReadyTask(item, resumable);
			break;
		case CHECK_READY_DM:
			// A task with the item's id is already prepared; otherwise a ready one is added.
			if (findTask(item.id) == null) {
				createReadyTask(item, resumable);
			}
			break;
		}
	}
	
	/**
	 * On Wi-Fi the action runs at once. On a mobile network the action is not run; a cancelable
	 * dialog with the mobile-network message is shown instead, and it is built only while
	 * networkDialog is null, so repeated calls don't stack dialogs. With neither network type, a
	 * toast reports that there is no network.
	 */
	private void dispatchWithNetwork(Context context, StartAction action, ShareData item, boolean resumable, ZDMTask task) {
		if (NetworkUtil.isWifi(context)) {
			dispatchAction(action, item, resumable, task);
		} else if (NetworkUtil.isMobile(context)) {
			//如果当前网络是移动网络，需要弹出窗口，提示用户是否继续使用流量下载
			if (networkDialog == null) {
				TextView messageView = new TextView(this.context);
				messageView.setText(context.getString(R.string.network_mobile_msg));
				networkDialog = new Dialog(context);
				networkDialog.setContentView(messageView);
				networkDialog.setCancelable(true);
				networkDialog.setCanceledOnTouchOutside(false);
				networkDialog.setOnCancelListener(new CancelListener(this));
				networkDialog.setOnDismissListener(new DismissListener(this));
				if (!networkDialog.isShowing()) {
					// Showing a dialog can throw, for example with a non-activity context; the
					// error is only logged and networkDialog keeps its value until a listener
					// clears it.
					try {
						networkDialog.show();
					} catch (Exception e) {
						LogUtil.logError(e);
					}
				}
			}
		} else {
			showToast(context.getString(R.string.network_null_msg));
		}
	}
	
	/**
	 * Receivers read these extra keys: the icon url goes under "icon_url", the percent under
	 * "result", and the status enum is put as a Serializable extra.
	 */
	private void sendDownloadBroadcast(Context context, String action, String id, String name, String url, String path, int percent, ZDMTask.EDownLoadStatus status, String taskId) {
		Intent intent = new Intent(action);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		intent.putExtra("icon_url", url);
		intent.putExtra("path", path);
		intent.putExtra("result", percent);
		intent.putExtra("status", status);
		intent.putExtra("task_id", taskId);
		context.sendBroadcast(intent);
	}
	
	private void broadcastProgress(ShareData shareData, ZDMTask task, String action) {
		// Percent comes from the item's progress and length, which onTaskProgress copied from the
		// task's readBytes and totalBytes.
		int percent = DownloadUtils.getPercent(shareData.progress, shareData.length);
		sendDownloadBroadcast(context, action, shareData.id, shareData.name, shareData.iconUrl, shareData.filePath, percent, task.status, task.taskId);
	}
	
	@Override
	public void onStatusChanged(ZDMTask task, ZDMTask.EDownLoadStatus toStatus) {
		// Decisions below read task.status; the item is updated in place and the count broadcast
		// follows, before the base class is notified last.
		if (task.objType.equals(ShareData.classIdentity)) {
			ShareData item = (ShareData) task.tag;
			if (item == null) {
				throw new NullPointerException("when change status, item == null");
			}
			
			// 发送状态更新广播
			if (task.resumable) {
				broadcastProgress(item, task, DownloadUtils.ACTION_DOWNLOAD_UPDATE_STATUS);
			}
			if (task.status == ZDMTask.EDownLoadStatus.STAT_FINISHED) {
				//下载成功
				if (!item.filePath.equals(task.filePath)) {
					LogUtil.log(TAG, item.downUrl + "，赋值前：item.path " + item.filePath);
					item.filePath = task.filePath;
					LogUtil.log(TAG, item.downUrl + "，赋值后：item.path " + item.filePath);
				}
				
				// Apps need an install step after download; every other file type is marked
				// installed straight away.
				if (item.dataType == FileUtil.FILE_TYPE_MIME.APP) {
					item.status = ShareData.EStatusSd.STAT_NEEDS_INSTALL;//应用的下载成功后状态是需要安装
				} else {
					item.status = ShareData.EStatusSd.STAT_INSTALLED;//非应用的下载成功后直接为安装成功
				}
				postMessage(context.getString(R.string.download_fmt_download_success, item.name));
			} else if (task.status == ZDMTask.EDownLoadStatus.STAT_FAILED
					|| task.status == ZDMTask.EDownLoadStatus.STAT_PASSIVE_CANCEL
					|| task.status == ZDMTask.EDownLoadStatus.STAT_CANCELED || task.status == ZDMTask.EDownLoadStatus.STAT_STOPPED) {
				if (task.status == ZDMTask.EDownLoadStatus.STAT_FAILED) {
					//提示下载失败
					postMessage(context.getString(R.string.download_fmt_download_failed, item.name));
				}
			}
			
			item.setTmpStatus(ShareData.EKeySd.KEY_DOWNLAOD_STATUS.ordinal(), task.status.ordinal());
			// Every status except downloading stamps the item's finished time, including pending,
			// failed and canceled.
			if (task.status != ZDMTask.EDownLoadStatus.STAT_DOWNLOADING) {
				item.finishedTime = TimeUtil.now();
			}
			
			totalCount = tasks.size();
			int activeCount = getActiveTasks().size();
			// Example: with 3 tasks and the active count dropping from 2 to 1, the broadcast
			// carries count4Downloading=1 and count4Total=3; if the count is unchanged, nothing is
			// sent.
			if (downloadingCount != activeCount) {
				downloadingCount = activeCount;
				LogUtil.e(TAG, "sendBroadcast(action_transmanager_download_count_change) " + downloadingCount + " / " + totalCount);
				Intent intent = new Intent(AppConfig.actionDownloadCountChange);
				intent.putExtra("count4Downloading", downloadingCount);
				intent.putExtra("count4Total", totalCount);
				context.sendBroadcast(intent);
			}
		}
		super.onStatusChanged(task, toStatus);
	}
	
	@Override
	public void onTaskSpeed(ZDMTask task, float speed) {
		super.onTaskSpeed(task, speed);
	}
	
	@Override
	public void onTaskProgress(ZDMTask task, long readBytes, long totalBytes) {
		if (task.objType.equals(ShareData.classIdentity)) {
			ShareData item = (ShareData) task.tag;
			if (item == null) {
				throw new NullPointerException("when update progress, item == null");
			}
			
			// These fields feed broadcastProgress; for example readBytes 512 and totalBytes 1024
			// are stored as progress 512 and length 1024.
			item.Bps = task.speed;
			item.progress = readBytes;
			item.length = totalBytes;
			
			// 发送下载进度更新广播
			if (task.resumable) {
				broadcastProgress(item, task, DownloadUtils.ACTION_DOWNLOAD_UPDATE_PROGRESS);
			}
		}
		
		super.onTaskProgress(task, readBytes, totalBytes);
	}
	
	//把task下载消耗的流量累加到用户信息
	@Override
	public void onTaskError(ZDMTask task, ZDMTask.EDownloadErrorStatus errorStatus) {
		super.onTaskError(task, errorStatus);
		// Any exception, such as missing user info, is swallowed, so the flow total is simply not
		// updated and error handling still completes.
		try {
			UserInfoBean user = app.getUserInfo();
			user.flow += task.totalBytes;
			app.saveUserInfo(user);
		} catch (Exception e) {}
	}
	
	@Override
	public void onTaskAdded(ZDMTask task) {
		if (task.objType.equals(ShareData.classIdentity)) {
			ShareData item = (ShareData) task.tag;
			if (item == null) {
				throw new NullPointerException("when task added, item == null");
			}
			postMessage(context.getString(R.string.download_fmt_has_added, item.name));
		}
		super.onTaskAdded(task);
	}
	
	@Override
	public void onMessage(int what, int arg1, Object obj) {
	}
	
	/**
	 * Null or blank messages are ignored. One Toast built on the application context is reused,
	 * and later messages replace its text.
	 */
	private void showToast(String message) {
		if (message != null && !message.trim().equals("")) {
			if (toast == null) {
				toast = Toast.makeText(context.getApplicationContext(), message.trim(), Toast.LENGTH_SHORT);
			} else {
				toast.setText(message);
			}
			toast.show();
		}
	}
	
	@Override
	public String getFilePath(Object item, String... params) {
		ShareData shareData = (ShareData) item;
		if (shareData == null) {
			throw new NullPointerException("when getDmPath, item == null");
		}
		shareData.filePath = DownloadUtils.getSharePath(shareData, context);
		return shareData.filePath;
	}
}
