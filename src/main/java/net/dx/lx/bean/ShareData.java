/*
 * Describes one file in a share or transfer list: its kind, path, size, progress, speed, links,
 * transfer status and remote owner. Fields marked @Expose are the ones Gson writes and reads when
 * it is set to honor that annotation; strTag and the per-key status map are not among them. A
 * per-key map of temporary status values sits beside one shared last-set value, which getTmpStatus
 * falls back to when a key has no entry.
 */
package net.dx.lx.bean;

import android.util.SparseIntArray;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.util.UUID;

import net.dx.utils.FileUtil;
import net.dx.utils.LogUtil;
import net.dx.utils.StringUtil;
import net.dx.utils.TimeUtil;

public class ShareData implements Cloneable {

    private static final String TAG = ShareData.class.getSimpleName();
    /** 标签信息 */
    public static final String  classIdentity = TAG;

    @Expose
    public FileUtil.FILE_TYPE_MIME dataType   = FileUtil.FILE_TYPE_MIME.OTHER;

    @Expose
    public FileUtil.FILE_TYPE   sortType      = FileUtil.FILE_TYPE.OTHER;

    @Expose
    public String               id            = "";

    @Expose
    public String               name          = "";

    @Expose
    public String               filePath      = "";

    @Expose
    public long                 progress      = 0l;

    @Expose
    public long                 length        = 0l;

    /** 下载完成的时间 */
    @Expose
    public long                 finishedTime  = 0;

    @Expose
    public float                Bps           = 0F;

    @Expose
    public EStatusSd            curStatus     = EStatusSd.DOWLOAD;

    @Expose
    public EStatusSd            status        = EStatusSd.STAT_NEEDS_DOWNLOAD;

    @Expose
    public String               downUrl       = "";

    @Expose
    public String               iconUrl       = "";

    @Expose
    public String               md5           = "";

    @Expose
    public String               thumbnailUrl  = "";

    @Expose
    private int                 tempStatus    = -1;

    @Expose
    public boolean              isStopUpload  = false;

    @Expose
    public boolean              isAddedUploadList = false;

    @Expose
    public String               remoteId      = "";

    @Expose
    public String               remoteName    = "";

    /**
     * Download, install and upload states of a file. curStatus starts at DOWLOAD and status starts
     * at STAT_NEEDS_DOWNLOAD.
     */
    public enum EStatusSd {
        DOWLOAD, // 下载中
        STAT_NEEDS_DOWNLOAD, // 未下载
        STAT_NEEDS_INSTALL, // 未安装
        STAT_INSTALLED, // 已安装
        UPLOAD, // 上传中
        STAT_NEEDS_UPLOAD, // 未上传
        STAT_UPLOADED, // 已上传
    }

    public enum EKeySd {
        KEY_INSTALL_STATUS, KEY_DOWNLAOD_STATUS, KEY_UPLAOD_STATUS
    }

    /**
     * Per-key temporary status where -1 means no value, so a stored -1 and a missing key read the
     * same.
     */
    private SparseIntArray tmpStatusMap = new SparseIntArray();

    /**
     * Also resets the shared fallback, so every key without its own entry then reads -1.
     */
    public void clearTmpStatus(int key) {
        tempStatus = -1;
        tmpStatusMap.put(key, tempStatus);
    }

    /**
     * Falls back to the last value set under any key: after setTmpStatus(1, 5), getTmpStatus(2)
     * returns 5 because key 2 has no entry.
     */
    public int getTmpStatus(int key) {
        int status = tmpStatusMap.get(key, -1);
        if (status == -1)
            status = this.tempStatus;
        return status;
    }

    public void setTmpStatus(int key, int tempStatus) {
        this.tempStatus = tempStatus;
        tmpStatusMap.put(key, this.tempStatus);
    }

    public String getFormatLength() {
        return StringUtil.formatBytes(length);
    }

    /**
     * 下载完成的时间
     */
    public String getFinishedTime() {
        return TimeUtil.formatTime(finishedTime, TimeUtil.FINISHED_TIME_FORMAT);
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares tmpStatusMap with the original,
     * and per-key statuses set on one show up on the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        ShareData o = null;
        try {
            o = (ShareData) super.clone();
        } catch (CloneNotSupportedException e) {
            LogUtil.logException(e);
        }
        return o;
    }

    /** 标签 */
    public String strTag = "";

    private ShareData() {

    }

    /**
     * 根据文件路径创建，文件名取自路径
     */
    public ShareData(String path) {
        // Each instance gets a fresh random id. A null path leaves filePath and name empty; for
        // "/sdcard/a/b.apk" the name becomes "b.apk".
        this.id = UUID.randomUUID().toString();
        if (null != path) {
            filePath = path;
            try {
                File file = new File(filePath);
                name = file.getName();
            } catch (Exception e) {
            }
        }
    }
}
