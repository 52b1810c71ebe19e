/*
 * Tracks upload shares and relays upload events from the HTTP socket layer to registered
 * TransferListeners. Each callback wraps its data in a TransferMessage and posts it through a
 * ServiceHandler, and handleMessage then calls every listener for that kind of message.
 * handleStatusChanged also stamps finish times, adds uploaded bytes to the user's flow, and
 * broadcasts when the uploading flag or the pending count changes. Each share's upload status is
 * kept in its temp-status slot as an EUploadStatus ordinal.
 */
package net.dx.lx.fileshare.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dx.lx.CrashApplication;
import net.dx.lx.bean.ShareData;
import net.dx.lx.bean.ShareData.EKeySd;
import net.dx.lx.bean.ShareData.EStatusSd;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.fileshare.custom.ServiceHandler;
import net.dx.lx.fileshare.event.EB_Action;
import net.dx.lx.fileshare.net.holder.HttpSocket;
import net.dx.lx.fileshare.net.holder.HttpSocket.EUploadStatus;
import net.dx.lx.fileshare.view.holder.FileIconHelper;
import net.dx.utils.LogUtil;
import net.dx.utils.TimeUtil;

public class UploadManager implements ServiceHandler.HandlerListener, HttpSocket.UploadCallback {

  public static final String TAG = UploadManager.class.getSimpleName();

  // 处于停止状态的任务id
  private Map<String, Boolean> cancelledIds;

  private ServiceHandler handler;

  private static UploadManager instance = null;

  /**
   * These hold the values last broadcast by handleStatusChanged; a new broadcast is sent only when
   * the pending count differs from uploadingCount.
   */
  private int totalCount = 0;
  private int uploadingCount = 0;

  // Identify for message
  private final int MSG_STATUS = -1;
  private final int MSG_PROGRESS_BYTES = -2;
  private final int MSG_PROGRESS_PERCENT = -3;
  private final int MSG_ADDED = -5;
  private final int MSG_CANCELLED = -6;
  private final int MSG_EXTRA = -7;
  private final int MSG_LIST_ADDED = -8;

  public Context context;

  private CrashApplication app;
  
  /**
   * Static flag set by the most recent handleStatusChanged call: false after a finished, failed or
   * cancelled status and true for any other. It reflects that one event, not the whole list.
   */
  public static boolean uploading = false;

  /**
   * Receives events from handleMessage, with one method per message kind.
   */
  public interface TransferListener {
    public void onShareAdded(ShareData share);

    public void onSharesAdded(List<? extends ShareData> shares);

    public void onStatusChanged(ShareData share, EUploadStatus status);

    public void onProgressPercent(ShareData share, float percent);

    public void onProgressBytes(ShareData share, long bytesDone, long bytesTotal);

    public void onShareCancelled(ShareData share);
  }

  // ----------
  private List<TransferListener> listeners;

  private List<ShareData> shares;// 上传任务列表

  /**
   * Holds the last uploading value broadcast, so Update_Ui_Has_Downloading is sent only when the
   * flag changes.
   */
  public boolean lastUploading = false;

  private UploadManager(Context context) {
    this.listeners = new ArrayList<TransferListener>();
    this.shares = new ArrayList<ShareData>();
    this.cancelledIds = new HashMap<String, Boolean>();
    this.context = context;
    this.app = CrashApplication.getInstance();
    // Messages posted to this handler come back through handleMessage.
    this.handler = new ServiceHandler(context);
    this.handler.setHandlerListener(this);

    this.clearShares();
  }

  /**
   * Unlike ShareDataStore, each call replaces the stored context, so later broadcasts use the
   * newest caller's context.
   */
  public static synchronized UploadManager getInstance(Context context) {
    if (instance == null) {
      instance = new UploadManager(context);
    } else {
      instance.context = context;
    }
    return instance;
  }

  public void clearShares() {
    synchronized (this.shares) {
      shares.clear();
    }
  }

  /**
   * Returns the live list; iterate it under its lock, as the methods here do.
   */
  public List<ShareData> getShares() {
    return shares;
  }

  public ShareData findShare(String shareId) {
    synchronized (this.shares) {
      for (ShareData share : this.shares) {
        if (share.id.equals(shareId)) {
          return share;
        }
      }
      return null;
    }
  }

  public List<ShareData> getPendingShares() {
    return this.getSharesWithStatus(EUploadStatus.STAT_PENDING, EUploadStatus.STAT_UPLOADING);
  }

  /**
   * Each share's stored ordinal indexes EUploadStatus directly, so every listed share must carry a
   * recorded status. A share is added once per matching argument. Example: getPendingShares passes
   * PENDING and UPLOADING, and an UPLOADING share is added once.
   */
  public List<ShareData> getSharesWithStatus(EUploadStatus... statuses) {
    List<ShareData> result = new ArrayList<ShareData>();

    synchronized (this.shares) {
      for (ShareData share : this.shares) {
        int tmpStatus = share.getTmpStatus(EKeySd.KEY_UPLAOD_STATUS.ordinal());

        for (EUploadStatus s : statuses) {
          if (s == EUploadStatus.values()[tmpStatus]) {
            result.add(share);
          }
        }
      }
    }

    return result;
  }

  /**
   * Records the removed id in cancelledIds, so resolveShare later marks any share with that id as
   * stopped.
   */
  public void removeShare(ShareData share) {
    synchronized (this.shares) {
      for (ShareData myShare : this.shares) {
        if (myShare.id.equals(share.id)) {
          shares.remove(myShare);
          cancelledIds.put(myShare.id, true);
          break;// if not break,it will throw java.util.ConcurrentModificationException
        }
      }
    }
  }

  /**
   * Returns true at the first share that is pending or uploading; like getSharesWithStatus, it
   * needs a recorded status on every share.
   */
  public boolean hasActiveUploads() {
    synchronized (this.shares) {
      for (ShareData share : this.shares) {
        int tmpStatus = share.getTmpStatus(EKeySd.KEY_UPLAOD_STATUS.ordinal());
        EUploadStatus status = EUploadStatus.values()[tmpStatus];
        if (status == EUploadStatus.STAT_UPLOADING || status == EUploadStatus.STAT_PENDING) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * The ordinal is stored first, so getPendingShares inside handleStatusChanged already counts the
   * new status.
   */
  public void setUploadStatus(ShareData share, EUploadStatus status) {
    share.setTmpStatus(EKeySd.KEY_UPLAOD_STATUS.ordinal(), status.ordinal());

    this.handleStatusChanged(share, status);
  }

  /**
   * Listeners are called while this list is locked, so a callback that adds or removes a listener
   * during delivery would change the list mid-iteration.
   */
  public void addListener(TransferListener listener) {
    synchronized (this.listeners) {
      this.listeners.add(listener);
    }
  }

  public void removeListener(TransferListener listener) {
    synchronized (this.listeners) {
      this.listeners.remove(listener);
    }
  }

  public void clearListeners() {
    synchronized (this.listeners) {
      this.listeners.clear();
    }
  }

  public void reset() {
    this.clearListeners();
    this.clearShares();
  }

  // ----------

  @Override
  public void notifyProgressBytes(ShareData share, long bytesDone, long bytesTotal) {
    TransferMessage msg = new TransferMessage();
    msg.share = share;
    msg.bytesDone = bytesDone;
    msg.bytesTotal = bytesTotal;

    handler.obtainMessage(MSG_PROGRESS_BYTES, msg).sendToTarget();
  }

  @Override
  public void notifyProgressPercent(ShareData share, float percent) {
    TransferMessage msg = new TransferMessage();
    msg.share = share;
    msg.percent = percent;

    handler.obtainMessage(MSG_PROGRESS_PERCENT, msg).sendToTarget();
  }

  @Override
  public void handleStatusChanged(ShareData share, EUploadStatus status) {

    uploading = true;// true means uploading, false means not uploading
    
    if (EUploadStatus.STAT_FINISHED == status) {// 如果上传成功,设置为已上传
      share.status = EStatusSd.STAT_UPLOADED;
      // Any exception while updating the user's flow is swallowed, so status handling carries on.
      try {
        UserInfoBean bean = this.app.getUserInfo();
        bean.flow += share.length;
        this.app.saveUserInfo(bean);// 更新当前账号流量
      } catch (Exception e) {
      }
      uploading = false;
    } else if (EUploadStatus.STAT_FAILED == status || EUploadStatus.STAT_PASSIVE_CANCEL == status
            || EUploadStatus.STAT_CANCELED == status) {
      if (status == EUploadStatus.STAT_FAILED && !share.isAddedUploadList) {
        if (share.strTag != null && share.strTag.contains("not found")) {

        }
      }
      uploading = false;
    }
    
    // 如果不是上传中，设置完成时间
    if (status != EUploadStatus.STAT_UPLOADING) {
      // PENDING also gets a timestamp, so finishedTime is the time of the latest event other than
      // UPLOADING.
      share.finishedTime = TimeUtil.now();// 操作时间
    }

    if (this.lastUploading != uploading) {// 上传状态发生变化
      this.lastUploading = uploading;
      // 当前是否还有上传任务变化,刷新界面通知
      FileIconHelper.sendActionBroadcast(this.context, EB_Action.Update_Ui_Has_Downloading, null,
              String.valueOf(this.lastUploading));
    }

    TransferMessage msg = new TransferMessage();
    msg.share = share;
    msg.status = status;

    handler.obtainMessage(MSG_STATUS, msg).sendToTarget();


    // 更新等待上传的个数
    this.totalCount = this.shares.size();
    int size = this.getPendingShares().size();
    if (this.uploadingCount != size) {
      this.uploadingCount = size;

      LogUtil.e(TAG, "sendBroadcast(action_transmanager_upload_count_change) " + uploadingCount
              + " / " + totalCount);
      // send broadcast
      Intent intent = new Intent(AppConfig.actionUploadCountChange);
      intent.putExtra("count4Uploading", this.uploadingCount);
      intent.putExtra("count4Total", this.totalCount);
      this.context.sendBroadcast(intent);
    }
  }

  @Override
  public void queueShare(ShareData share) {

    synchronized (this.shares) {
      // A share flagged isAddedUploadList is not appended; resolveShare returns the listed object
      // with the same id instead. MSG_ADDED is posted either way.
      if (!share.isAddedUploadList) {
        this.shares.add(share);
      }
    }

    TransferMessage msg = new TransferMessage();
    msg.share = share;

    handler.obtainMessage(MSG_ADDED, msg).sendToTarget();
  }

  @Override
  public void cancelShare(ShareData share) {
    // The flag is set on the share right away, before listeners hear of the cancel.
    share.isStopUpload = true;

    TransferMessage msg = new TransferMessage();
    msg.share = share;

    handler.obtainMessage(MSG_CANCELLED, msg).sendToTarget();
  }

  @Override
  public ShareData resolveShare(ShareData share, String... argv) {
    // The cancelled check comes first, so a removed share is marked stopped even when it is
    // flagged isAddedUploadList.
    if (cancelledIds.containsKey(share.id)) {// 任务处于停止状态中
      share.isStopUpload = true;
    } else if (share.isAddedUploadList) {// 如果是手动点击的添加上传,以当前列表对象为准
      synchronized (this.shares) {
        for (ShareData item : this.shares) {
          if (item.id.equals(share.id)) {
            return item;
          }
        }
      }
    }
    return share;
  }

  // ----------

  public void notifyExtra(Object extra) {
    // obtainMessage(what, obj) leaves arg1 and arg2 at 0, so onExtra receives 0 for both.
    handler.obtainMessage(MSG_EXTRA, extra).sendToTarget();
  }

  private void onExtra(int arg1, int arg2, Object obj) {
    switch (arg1) {
      default:
        break;
    }
  }

  // we directly take all items instead of fetching them one by one
  public void addShares(List<? extends ShareData> shares) {
    // There is no duplicate check; listeners get a single MSG_LIST_ADDED carrying the same list
    // that was passed in.
    synchronized (this.shares) {
      this.shares.addAll(shares);
    }

    TransferMessage msg = new TransferMessage();
    msg.shares = shares;

    handler.obtainMessage(MSG_LIST_ADDED, msg).sendToTarget();
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {// 更新上传任务进度
      case MSG_PROGRESS_BYTES:
        TransferMessage bytesMsg = (TransferMessage) msg.obj;
        synchronized (this.listeners) {
          for (TransferListener l : listeners) {
            l.onProgressBytes(bytesMsg.share, bytesMsg.bytesDone, bytesMsg.bytesTotal);
          }
        }
        break;

      case MSG_PROGRESS_PERCENT:
        TransferMessage percentMsg = (TransferMessage) msg.obj;
        synchronized (this.listeners) {
          for (TransferListener l : listeners) {
            l.onProgressPercent(percentMsg.share, percentMsg.percent);
          }
        }
        break;

      case MSG_STATUS:// 更新上传任务状态
        TransferMessage statusMsg = (TransferMessage) msg.obj;
        synchronized (this.listeners) {
          for (TransferListener l : listeners) {

            l.onStatusChanged(statusMsg.share, statusMsg.status);
          }
        }
        break;

      case MSG_ADDED:
        TransferMessage addMsg = (TransferMessage) msg.obj;
        synchronized (this.listeners) {
          for (TransferListener l : listeners) {
            l.onShareAdded(addMsg.share);
          }
        }
        break;

      case MSG_CANCELLED:
        TransferMessage cancelMsg = (TransferMessage) msg.obj;
        synchronized (this.listeners) {
          for (TransferListener l : listeners) {
            l.onShareCancelled(cancelMsg.share);
          }
        }
        break;

      case MSG_LIST_ADDED:// 更新上传任务列表
        TransferMessage listMsg = (TransferMessage) msg.obj;
        synchronized (this.listeners) {
          for (TransferListener l : listeners) {
            l.onSharesAdded(listMsg.shares);
          }
        }
        break;

      case MSG_EXTRA:
        this.onExtra(msg.arg1, msg.arg2, msg.obj);
        break;
      default:
        break;
    }
  }

  /**
   * One class carries every message kind; only the fields set by the posting method matter, and
   * the rest keep their defaults.
   */
  private class TransferMessage {
    ShareData share;
    long bytesDone;
    long bytesTotal;

    float percent;

    EUploadStatus status;
    List<? extends ShareData> shares;
  }

}
