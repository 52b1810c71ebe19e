/*
 * Process-wide singleton that coordinates file sharing with peers. init creates the ServiceHandler
 * and attaches TransferHandler to it. It also registers DataDispatcher with CommManager for the
 * three transfer data types, and registers OfflineReceiver for user-changed broadcasts. Outgoing
 * shares go through sendFiles, which creates upload records and announces the files to the peers.
 * Incoming offers and cancels arrive through DataDispatcher. destroy undoes the registrations,
 * sets the stopped flag and drops the singleton, so the next getInstance builds a fresh one.
 */
package net.dx.lx.fileshare.view.holder;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dx.lx.bean.FileInfoBean;
import net.dx.lx.bean.HomeInfoBean;
import net.dx.lx.bean.ShareData;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.room.comm.CommManager;
import net.dx.room.comm.DataBodyBean;
import net.dx.lx.fileshare.callback.ResultCallback;
import net.dx.lx.fileshare.callback.ShareObserver;
import net.dx.lx.fileshare.custom.ServiceHandler;
import net.dx.lx.fileshare.download.DownloadManager;
import net.dx.lx.fileshare.manager.ShareDataStore;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.lx.fileshare.net.holder.HttpSocket;
import net.dx.lx.receiver.ReceiverManager;
import net.dx.utils.LogUtil;

public class TransferManager {
	static final String TAG = TransferManager.class.getSimpleName();

	private static TransferManager instance;
	Context context;
	DownloadManager downloadManager;
	UploadManager uploadManager;

	/**
	 * Read by TransferHandler. While it is true, every queued message is dropped.
	 */
	boolean stopped = false;
	List<ShareObserver> listeners = new ArrayList<ShareObserver>();
	ServiceHandler handler;
	public ResultCallback shareService;

	private CommManager socketManager;
	private HomeInfoBean homeInfo;
	/**
	 * The same map instance is handed to CommManager on registration and on removal in destroy.
	 * All three types map to the one DataDispatcher.
	 */
	private Map<DataBodyBean.DataType, CommManager.BodyListener> dataTypeCallbacks = new HashMap<DataBodyBean.DataType, CommManager.BodyListener>();
	private ServiceHandler.HandlerListener messageCallback = new TransferHandler(this);
	private CommManager.BodyListener dataCallback = new DataDispatcher(this);
	ShareDataStore shareDataStore;
	private ReceiverManager userChangedReceiver;
	private ReceiverManager.UserChangedListener offlineCallback = new OfflineReceiver(this);

	private Toast toast;

	private TransferManager(Context context) {
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		// The handler is created only once, and its listener is set before any message can be
		// posted through it.
		if (this.handler == null) {
			this.handler = new ServiceHandler(this.context);
			this.handler.setHandlerListener(messageCallback);
		}

		this.downloadManager = DownloadManager.getInstance(this.context);
		this.uploadManager = UploadManager.getInstance(this.context);
		this.socketManager = CommManager.getInstance(this.context);
		this.dataTypeCallbacks.put(DataBodyBean.DataType.SEND_FILE, dataCallback);
		this.dataTypeCallbacks.put(DataBodyBean.DataType.CANCEL_DOWN, dataCallback);
		this.dataTypeCallbacks.put(DataBodyBean.DataType.CANCEL_UP, dataCallback);
		this.socketManager.addListener(dataTypeCallbacks);
		this.shareDataStore = ShareDataStore.getInstance(this.context);
		this.userChangedReceiver = new ReceiverManager(this.context, ReceiverManager.USER_CHANGED_ACTION);
		this.userChangedReceiver.setUserListener(offlineCallback);
		this.userChangedReceiver.register();
	}

	/**
	 * The context is used only on the first call. Later calls return the existing instance and
	 * ignore the argument.
	 */
	public static synchronized TransferManager getInstance(Context context) {
		if (instance == null) {
			instance = new TransferManager(context);
		}
		return instance;
	}

	/**
	 * Only clears the flag. It doesn't re-register anything, so after destroy a new getInstance is
	 * needed.
	 */
	public void resume() {
		stopped = false;
	}

	/**
	 * stopped is set before the instance is released, so messages still queued on the handler are
	 * dropped.
	 */
	public void destroy() {
		socketManager.removeListener(dataTypeCallbacks);
		userChangedReceiver.unregister();
		stopped = true;
		instance = null;
	}

	public void addListener(ShareObserver listener) {
		listeners.add(listener);
	}

	public void removeListener(ShareObserver listener) {
		listeners.remove(listener);
	}

	/**
	 * Builds download records for files offered by a peer. The sender's id and remoteId are kept
	 * so a cancel can be sent back, and every record starts in STAT_NEEDS_DOWNLOAD.
	 */
	public List<ShareData> toShareDatas(List<FileInfoBean> data) {
		List<ShareData> result = new ArrayList<ShareData>();
		for (FileInfoBean file : data) {
			LogUtil.info(TAG, "createDmDatas fileInfoBean: " + file.toString());
			ShareData one = new ShareData(null);
			one.id = file.getId();
			one.remoteId = file.getRemoteId();
			one.sortType = file.getType();
			one.dataType = file.getMime();
			one.name = file.getName();
			one.downUrl = file.getFileUrl();
			one.thumbnailUrl = file.getThumbnailUrl();
			one.length = file.getFileSize();
			one.curStatus = ShareData.EStatusSd.DOWLOAD;
			one.status = ShareData.EStatusSd.STAT_NEEDS_DOWNLOAD;
			one.isAddedUploadList = true;
			result.add(one);
		}
		return result;
	}

	public void startDownloads(List<ShareData> shareDatas) {
		for (ShareData one : shareDatas) {
			downloadManager.startDownloadNoContext(one, false, false);
		}
	}

	public void cancelDownloads(List<ShareData> shareDatas) {

	}

	/**
	 * Builds one upload record per target and file pair. Example: 2 files and 3 targets give 6
	 * records. The id is file id plus target id, so "f1" sent to "u2" becomes "f1u2", and each
	 * target's copy stays distinct. Each record starts with a pending upload status stored in its
	 * temporary status slot.
	 */
	public List<ShareData> createSendDatas(List<FileInfoBean> data, List<UserInfoBean> targets) {
		List<ShareData> result = new ArrayList<ShareData>();
		for (UserInfoBean target : targets) {
			for (FileInfoBean file : data) {
				LogUtil.info(TAG, target.id + "\\" + target.ip + " createSendDatas fileInfoBean: " + file.toString());
				ShareData one = new ShareData(null);
				one.remoteId = target.id;
				one.id = file.getId() + target.id;
				one.sortType = file.getType();
				one.dataType = file.getMime();
				one.name = file.getName();
				one.length = file.getFileSize();
				one.filePath = file.getPath();
				one.curStatus = ShareData.EStatusSd.UPLOAD;
				one.status = ShareData.EStatusSd.STAT_NEEDS_UPLOAD;
				one.setTmpStatus(ShareData.EKeySd.KEY_UPLAOD_STATUS.ordinal(), HttpSocket.EUploadStatus.STAT_PENDING.ordinal());
				one.isAddedUploadList = true;
				result.add(one);
			}
		}
		return result;
	}

	/**
	 * The upload records are registered before the offer goes out, so any later findShare lookup
	 * on this side can already find them.
	 */
	public void sendFiles(List<FileInfoBean> data, List<UserInfoBean> targets) {
		uploadManager.addShares(createSendDatas(data, targets));
		socketManager.sendFiles(data, targets);
		
		Intent intent = new Intent(AppConfig.actionTransmanagerIng);
		intent.putExtra("msg", "正在发送");
		context.sendBroadcast(intent);
	}

	public void clearSendList(List<FileInfoBean> data) {

	}

	/**
	 * If the target isn't a current home member, nothing is sent; getUserInfo only logs a warning.
	 */
	public void sendCancelDownload(String targetId, String fileId) {
		UserInfoBean target = getUserInfo(targetId);
		if (target != null) {
			socketManager.sendCancelDown(target, fileId);
			LogUtil.info(TAG, "sendCancelDlFile: " + fileId);
		}
	}

	public void sendCancelUpload(String targetId, String fileId) {
		UserInfoBean targetUserInfo = getUserInfo(targetId);
		if(targetUserInfo != null){
			socketManager.sendCancelUp(targetUserInfo, fileId);
			LogUtil.info(TAG, "sendCancleUlFile: " + fileId);
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the text on screen instead of queueing another
	 * toast. A null or blank title is ignored.
	 */
	void showToast(String title) {
		if (title != null && !title.trim().equals("")) {
			if (toast == null) {
				toast = Toast.makeText(context, title.trim(), Toast.LENGTH_SHORT);
			} else {
				toast.setText(title);
			}
			toast.show();
		}
	}

	/**
	 * Refreshes homeInfo from CommManager on every call. Returns null when there is no home info
	 * or the id isn't among the members.
	 */
	public UserInfoBean getUserInfo(String userId) {
		UserInfoBean userInfoBean = null;
		homeInfo = socketManager.getHomeInfo();
		if(homeInfo != null){
			userInfoBean = homeInfo.homeMembers.get(userId);
		}
		if (userInfoBean == null) {
			LogUtil.warn(TAG, userId + " get userInorBean " + userInfoBean);
		}
		return userInfoBean;
	}

	/**
	 * Sent as ordinals in Message.what and decoded by TransferHandler through values(), so both
	 * sides depend on this order.
	 */
	enum TransferEvent {
		SEND_SUCCESSFUL, SEND_FAILED, RECEIVE_SUCCESSFUL, RECEIVE_FAILED, TOAST_MSG
	}

}
