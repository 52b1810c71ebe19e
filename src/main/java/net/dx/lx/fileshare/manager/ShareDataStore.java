/*
 * Keeps the app's share records in memory and in a local database, and coordinates running
 * transfers with UploadManager and DownloadManager. reloadShares fills allShares from the main
 * table and splits it by curStatus into upload and non-upload lists. addShare and removeShareById
 * keep all three lists and the table in step. A second table holds recent uploads, serialized with
 * only their @Expose fields. restoreTransfers, clearTransfers and cancelTransfer read each share's
 * stored transfer status, keep ended transfers and send the remote peer a cancel for the rest.
 */
package net.dx.lx.fileshare.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import net.dx.lx.bean.ShareData;
import net.dx.lx.bean.ShareData.EStatusSd;
import net.dx.lx.fileshare.download.DownloadManager;
import net.dx.lx.fileshare.download.DownloadUtils;
import net.dx.lx.fileshare.download.ZDMTask;
import net.dx.lx.fileshare.download.ZDMTask.EDownLoadStatus;
import net.dx.lx.fileshare.event.EB_Action;
import net.dx.lx.fileshare.net.holder.HttpSocket.EUploadStatus;
import net.dx.lx.fileshare.view.holder.FileIconHelper;
import net.dx.lx.fileshare.view.holder.TransferManager;
import net.dx.utils.LogUtil;
import net.dx.utils.ObjectDb;

public class ShareDataStore {

  private static final String TAG = ShareDataStore.class.getSimpleName();

  /**
   * Serializes every field and backs the main share table.
   */
  public Gson gson;

  public Gson exposeGson;

  public final boolean enabled = false;

  private Context context;

  /**
   * Singleton created lazily by getInstance; collectTransfers also passes it to DownloadUtils.
   */
  private static ShareDataStore instance;

  private ShareDataDb shareDataDb;

  private RecentDataDb recentDataDb;

  /**
   * Stores ShareData as JSON bytes keyed by the share id; ObjectDb reaches this class through the
   * overridden getKey, setKey, fromBytes and toBytes hooks.
   */
  private class ShareDataDb extends ObjectDb {

    final String tableName = "ShareDataDB";

    public ShareDataDb(Context context) {
      super(context, TAG);
      addTable(tableName);// db-table
    }

    /**
     * getBytes here and new String in decode both use the platform default charset, so a record
     * must be read with the same charset it was written with.
     */
    public byte[] encode(ShareData obj) {
      return gson.toJson(obj).getBytes();
    }

    /**
     * A ClassCastException during parsing is logged and the method returns null instead of a
     * share.
     */
    public ShareData decode(byte[] data) {
      ShareData obj = null;
      String json = new String(data);
      try {
        obj = gson.fromJson(json, ShareData.class);
      } catch (ClassCastException e) {
        LogUtil.logException(e);
      }
      return obj;
    }

    public String getShareId(ShareData obj) {
      return obj.id;
    }

    public void setShareId(ShareData obj, String strId) {
      obj.id = strId;
    }

    @Override
    public String getKey(Object obj) {
      return this.getShareId((ShareData) obj);
    }

    @Override
    public void setKey(Object obj, String strId) {
      this.setShareId((ShareData) obj, strId);
    }

    @Override
    public Object fromBytes(byte[] bytes) {
      return this.decode(bytes);
    }

    @Override
    public byte[] toBytes(Object obj) {
      return this.encode((ShareData) obj);
    }

  }

  /* use this class to store recent uploaded shares */
  private class RecentDataDb extends ObjectDb {

    final String tableName = "RecentDataDB";

    public RecentDataDb(Context context) {
      super(context, TAG);
      addTable(tableName);
    }

    public byte[] encode(ShareData obj) {
      return exposeGson.toJson(obj).getBytes();
    }

    public ShareData decode(byte[] data) {
      ShareData obj = null;
      String json = new String(data);
      try {
        obj = exposeGson.fromJson(json, ShareData.class);
      } catch (ClassCastException e) {
        LogUtil.logException(e);
      }
      return obj;
    }

    public String getShareId(ShareData obj) {
      return obj.id;
    }

    public void setShareId(ShareData obj, String strId) {
      obj.id = strId;
    }

    @Override
    public String getKey(Object obj) {
      return this.getShareId((ShareData) obj);
    }

    @Override
    public void setKey(Object obj, String strId) {
      this.setShareId((ShareData) obj, strId);
    }

    @Override
    public Object fromBytes(byte[] bytes) {
      return this.decode(bytes);
    }

    @Override
    public byte[] toBytes(Object obj) {
      return this.encode((ShareData) obj);
    }
  }

  private List<ShareData> shares = new ArrayList<ShareData>();// 非上传的任务

  private List<ShareData> uploadShares = new ArrayList<ShareData>();// 上传的

  /**
   * Union of shares and uploadShares: addShare and removeShareById add or remove an entry in a
   * sub-list and in allShares together.
   */
  private List<ShareData> allShares = new ArrayList<ShareData>();
  /**
   * Shares handled by restoreTransfers; it is returned live by getPendingShares and emptied at the
   * end of restoreTransfers.
   */
  private List<ShareData> pendingShares = new ArrayList<ShareData>();

  private ShareDataStore(Context context) {
    this.context = context;

    // The helpers only take the context here; their encode and decode read gson and exposeGson
    // when called, not when constructed.
    this.shareDataDb = new ShareDataDb(this.context);
    this.recentDataDb = new RecentDataDb(this.context);
    /* serializes only fields marked with @Expose */
    this.exposeGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    this.gson = new Gson();

    // This must run after gson is assigned, because decoding the stored rows reads that field.
    this.reloadShares();
  }



  /**
   * Only the first caller's context is kept; contexts passed on later calls are ignored.
   */
  public static synchronized ShareDataStore getInstance(Context context) {
    if (instance == null) {
      instance = new ShareDataStore(context);
    }
    return instance;
  }

  /**
   * Writes the whole in-memory allShares list to the main table in one call.
   */
  public void saveShares() {
    shareDataDb.saveAll(shareDataDb.tableName, allShares);
  }

  // 重新查询
  public void reloadShares() {
    // Rebuilds all three lists from the table, dropping in-memory changes that were never saved; a
    // share whose curStatus is UPLOAD goes to uploadShares and every other status goes to shares.
    uploadShares.clear();
    shares.clear();
    allShares.clear();
    allShares.addAll(shareDataDb.<ShareData>queryAll(shareDataDb.tableName).values());// 最新查询
    for (ShareData share : allShares) {
      if (share.curStatus == ShareData.EStatusSd.UPLOAD) {
        uploadShares.add(share);
      } else {
        shares.add(share);
      }
    }
  }

  /**
   * Locks are taken sub-list first, then allShares, in the same order as removeShareById. The
   * table write runs even when the share was already listed, so it rewrites the stored row for
   * that id.
   */
  public void addShare(ShareData share) {
    List<ShareData> shareLists;

    if (share.curStatus == ShareData.EStatusSd.UPLOAD) {
      shareLists = uploadShares;
    } else {
      shareLists = shares;
    }

    // allShares, shared by both sub-lists, is changed under its own lock too.
    synchronized (shareLists) {
      // contains uses ShareData's equals, so a share already present is neither listed again nor
      // added a second time to allShares.
      if (!shareLists.contains(share)) {
        shareLists.add(share);
        synchronized (allShares) {
          allShares.add(share);
        }
      }
    }
    // 保存到数据库
    shareDataDb.save(shareDataDb.tableName, share);
  }

  /**
   * Only the list chosen by isUpload is searched, so a share filed under the other list yields
   * null.
   */
  public ShareData findShare(String shareId, boolean isUpload) {
    List<ShareData> shareLists;

    if (isUpload) {
      shareLists = this.uploadShares;
    } else {
      shareLists = this.shares;
    }

    synchronized (shareLists) {
      for (ShareData share : shareLists) {
        if (share.id.equals(shareId)) {
          return share;
        }
      }
    }

    return null;
  }

  public void removeShare(ShareData share) {
    removeShareById(share.id, share.curStatus);
  }

  /**
   * The break stops the search after the first id match, and the match is collected first so the
   * list is not changed while it is being iterated. The table row for shareId is deleted even when
   * no in-memory match exists, for example when curStatus points to the wrong list.
   */
  public void removeShareById(String shareId, EStatusSd curStatus) {
    List<ShareData> matches = new ArrayList<ShareData>();

    List<ShareData> shareLists;
    if (curStatus == EStatusSd.UPLOAD) {
      shareLists = this.uploadShares;
    } else {
      shareLists = this.shares;
    }
    synchronized (shareLists) {
      for (ShareData match : shareLists) {
        if (match.id.equals(shareId)) {
          matches.add(match);
          break;
        }
      }

      while (!matches.isEmpty()) {
        ShareData match = matches.remove(0);

        shareLists.remove(match);
        synchronized (allShares) {
          allShares.remove(match);
        }
      }
    }
    // 删除数据库中的任务
    shareDataDb.delete(shareDataDb.tableName, shareId);
  }

  /**
   * Returns the live list, not a copy; a caller iterating it while others add or remove shares
   * should hold that list's lock.
   */
  public List<ShareData> getShares(boolean showUploadList) {
    return showUploadList ? this.uploadShares : shares;
  }

  /**
   * Returns the live union list, which addShare and removeShareById change under its own lock.
   */
  public List<ShareData> getAllShares() {
    return allShares;
  }

  // ----------

  // only accept upload shares that were not added manually
  public void saveRecent(ShareData share) {
    boolean accept = true;

    // Example: a download share, or an upload share with isAddedUploadList set, leaves accept
    // false, and nothing is written.
    accept = accept && share.curStatus == ShareData.EStatusSd.UPLOAD;
    accept = accept && !share.isAddedUploadList;// 不是手动点击的分享上传

    if (accept) {
      this.recentDataDb.save(this.recentDataDb.tableName, share);
    }
  }

  /**
   * Returns a new list built from the stored values, so callers may change it without touching the
   * table.
   */
  public List<ShareData> getRecentShares() {
    return new ArrayList<ShareData>(this.recentDataDb.<ShareData>queryAll(this.recentDataDb.tableName).values());
  }

  public List<ShareData> getRecentWithinWeek(boolean filterSafe) {
    List<ShareData> items = new ArrayList<ShareData>();
    items.addAll(this.getRecentShares());

    // 1000 ms × 60 × 60 × 24 × 7 = 604,800,000 ms; the extractor supplies each share's
    // finishedTime for comparison against this window.
    long validPeriod = 1000L * 60L * 60L * 24L * 7L; // 7 days
    return FileIconHelper.filterRecent(items, validPeriod, new FinishedTimeExtractor(this));
  }

  /**
   * Returns the live list that restoreTransfers walks.
   */
  public synchronized List<ShareData> getPendingShares() {
    return this.pendingShares;
  }

  public void removePendingShare(ShareData share) {
    synchronized (this.pendingShares) {
      this.pendingShares.remove(share);
    }
  }

  public void clearPendingShares() {
    synchronized (this.pendingShares) {
      this.pendingShares.clear();
    }
  }

  // 取出待处理的任务,已结束的保存,未结束的交给TransferManager
  public synchronized void restoreTransfers(UploadManager manager, DownloadManager dlManager) {
    TransferManager transferManager = TransferManager.getInstance(this.context);

    // The status stored in each share's temp slot decides its fate. A finished, failed, stopped or
    // passively cancelled download, or a finished, failed or passively cancelled upload, is filed
    // through addShare. Anything else gets a cancel sent to its remote and is not kept.
    for (ShareData share : this.getPendingShares()) {
      if (share.curStatus == ShareData.EStatusSd.DOWLOAD) {

        int tmpStatus = share.getTmpStatus(ShareData.EKeySd.KEY_DOWNLAOD_STATUS.ordinal());
        // -1 means no status was recorded and maps to null, which matches none of the end states,
        // so such a share is cancelled.
        EDownLoadStatus status = tmpStatus != -1 ? EDownLoadStatus.values()[tmpStatus] : null;

        // 任务已结束
        if (status == EDownLoadStatus.STAT_FINISHED || status == EDownLoadStatus.STAT_FAILED
                || status == EDownLoadStatus.STAT_STOPPED
                || status == EDownLoadStatus.STAT_PASSIVE_CANCEL) {
          this.addShare(share);
        } else {
          transferManager.sendCancelDownload(share.remoteId, share.id);
        }
      } else {
        // Every curStatus other than DOWLOAD is treated as an upload here.
        int tmpStatus = share.getTmpStatus(ShareData.EKeySd.KEY_UPLAOD_STATUS.ordinal());
        EUploadStatus status = tmpStatus != -1 ? EUploadStatus.values()[tmpStatus] : null;

        // 任务已结束
        if (status == EUploadStatus.STAT_FINISHED || status == EUploadStatus.STAT_FAILED
                || status == EUploadStatus.STAT_PASSIVE_CANCEL) {
          this.addShare(share);
          if (!share.isAddedUploadList) {// 不是手动点击的分享上传
            saveRecent(share);
          }
        } else {
          transferManager.sendCancelUpload(share.remoteId, share.id);
        }
      }
    }

    // 清空下载任务列表
    dlManager.clearTasks();

    // 清空上传任务列表
    manager.clearShares();
    // Emptied only after the loop, so each pending share is handled once and a later call finds
    // nothing to restore.
    this.clearPendingShares();
  }

  /* we check all running transfers and defer them */
  public void clearTransfers(UploadManager manager, DownloadManager dlManager) {
    // Cancels unfinished transfers for every remote, then empties both managers' lists. It
    // broadcasts Clear_Dl and Clear_Ul so receivers of those actions learn the lists were emptied.
    TransferManager transferManager = TransferManager.getInstance(this.context);

    List<ZDMTask> tasks = dlManager.getTasks();
    for (ZDMTask task : tasks) {
      ShareData share = DownloadUtils.findShareData(dlManager, task, this);
      // A task with no matching share gets no cancel, but clearTasks below still drops it.
      if (share != null) {

        int tmpStatus = share.getTmpStatus(ShareData.EKeySd.KEY_DOWNLAOD_STATUS.ordinal());
        // No recorded status (-1) counts as still running, so a cancel is sent for it.
        if (tmpStatus != -1) {
          // 任务已结束
          EDownLoadStatus status = EDownLoadStatus.values()[tmpStatus];
          if (status == EDownLoadStatus.STAT_FINISHED || status == EDownLoadStatus.STAT_FAILED
                  || status == EDownLoadStatus.STAT_STOPPED
                  || status == EDownLoadStatus.STAT_PASSIVE_CANCEL) {
            continue;
          }
        }
        transferManager.sendCancelDownload(share.remoteId, share.id);
      }
    }

    // 清空下载任务列表
    dlManager.clearTasks();
    FileIconHelper.sendActionBroadcast(this.context, EB_Action.Clear_Dl, null);

    // 上传任务
    List<ShareData> uploadTasks = manager.getShares();
    for (ShareData share : uploadTasks) {

      int tmpStatus = share.getTmpStatus(ShareData.EKeySd.KEY_UPLAOD_STATUS.ordinal());
      if (tmpStatus != -1) {

        EUploadStatus status = EUploadStatus.values()[tmpStatus];

        // 任务已结束
        if (status == EUploadStatus.STAT_FINISHED || status == EUploadStatus.STAT_FAILED
                || status == EUploadStatus.STAT_PASSIVE_CANCEL) {
          continue;
        }
      }
      transferManager.sendCancelUpload(share.remoteId, share.id);
    }

    // 清空上传任务列表
    manager.clearShares();
    FileIconHelper.sendActionBroadcast(this.context, EB_Action.Clear_Ul, null);
  }

  /* cancel the transfers of one remote */
  public synchronized void cancelTransfer(DownloadManager dlManager, UploadManager manager,
          String friendId) {

    // Only transfers whose share.remoteId equals friendId are stopped, and neither manager's list
    // is cleared, so the stopped entries stay in those lists.
    TransferManager transferManager = TransferManager.getInstance(this.context);

    List<ZDMTask> tasks = dlManager.getTasks();
    for (ZDMTask task : tasks) {
      ShareData share = DownloadUtils.findShareData(dlManager, task, this);
      if (share != null) {

        // 任务已结束
        int tmpStatus = share.getTmpStatus(ShareData.EKeySd.KEY_DOWNLAOD_STATUS.ordinal());
        if (tmpStatus != -1) {

          EDownLoadStatus status = EDownLoadStatus.values()[tmpStatus];

          if (status == EDownLoadStatus.STAT_FINISHED || status == EDownLoadStatus.STAT_FAILED
                  || status == EDownLoadStatus.STAT_STOPPED
                  || status == EDownLoadStatus.STAT_PASSIVE_CANCEL) {
            continue;
          }
        }

        if (share.remoteId.equals(friendId)) {
          // stop the task passively
          task.stopPassively();

          transferManager.sendCancelDownload(share.remoteId, share.id);
        }
      }
    }

    // 上传任务
    List<ShareData> uploadTasks = manager.getShares();
    for (ShareData share : uploadTasks) {
      // Shares in the upload manager's list whose curStatus is DOWLOAD are skipped here.
      if (share.curStatus == ShareData.EStatusSd.DOWLOAD) {
        continue;// pass download share
      }

      int tmpStatus = share.getTmpStatus(ShareData.EKeySd.KEY_UPLAOD_STATUS.ordinal());
      if (tmpStatus != -1) {
        EUploadStatus status = EUploadStatus.values()[tmpStatus];

        // 任务已结束
        if (status == EUploadStatus.STAT_FINISHED || status == EUploadStatus.STAT_FAILED
                || status == EUploadStatus.STAT_PASSIVE_CANCEL) {
          continue;
        }
      }

      if (share.remoteId.equals(friendId)) {
        // Going through the manager records the status, stamps finishedTime and notifies listeners
        // before the remote is told to cancel.
        manager.setUploadStatus(share, EUploadStatus.STAT_PASSIVE_CANCEL);
        transferManager.sendCancelUpload(share.remoteId, share.id);
      }
    }

  }

  /* collect all running transfers */
  public List<ShareData> collectTransfers(UploadManager manager, DownloadManager dlManager) {
    // Builds a new list: upload shares first, then shares resolved from download tasks. A null
    // manager contributes nothing, and tasks that resolve to no share are left out.
    List<ShareData> shares = new ArrayList<ShareData>();

    if (shares.size() < 1) {
      // collect upload tasks
      if (manager != null) {
        shares.addAll(manager.getShares());
      }

      // collect download tasks
      if (dlManager != null) {
        List<ZDMTask> tasks = dlManager.getTasks();
        for (ZDMTask task : tasks) {
          // instance is the singleton, which is this object once getInstance has built it.
          ShareData share = DownloadUtils.findShareData(dlManager, task, instance);
          if (share != null) {
            shares.add(share);
          }
        }
      }

    }

    return shares;
  }

}
