/*
 * Holds the metadata of one shared file (category, mime type, name, download address, local path,
 * thumbnail, size, description, parent and time), and can carry a list of child beans to form a
 * tree. Identity rests on the id alone. A new bean gets a random UUID, and equals and hashCode
 * compare only that id, so two beans with the same id count as the same file even when every other
 * field differs. copy and clone both duplicate the fields without duplicating the child list, so a
 * copied bean and its source share their children.
 */
package net.dx.lx.bean;

import java.util.List;
import java.util.UUID;

import net.dx.lx.config.AppConfig;
import net.dx.utils.FileUtil;
import net.dx.utils.LogUtil;

/**
 * @Description: 文件信息对象（APP、视频、音频、图片、文档等）
 */
public class FileInfoBean implements Cloneable {

    /**
     * Log tag built from the class name; setFileUrl logs under it.
     */
    private static final String TAG = FileInfoBean.class.getSimpleName();

    /** 所属用户id */
    private String                       remoteId   = AppConfig.userId;
    /** 文件id(用于标识唯一性) */
    private String                       id         = UUID.randomUUID().toString();
    /** 文件分类 */
    private FileUtil.FILE_TYPE           type;
    /** 文件mime类型 */
    private FileUtil.FILE_TYPE_MIME      mime;
    /** 文件名字 */
    private String                       name;
    /** 文件下载地址 */
    private String                       fileUrl;
    /** 文件本地地址 */
    private String                       filePath;
    /** 文件缩略图 */
    private String                       thumbnailUrl;
    /** 文件大小 */
    private long                         fileSize;
    /** 分享者的描述 */
    private String                       filedes;
    /** 子列表 */
    private List<FileInfoBean>           childList;
    /** 父id */
    private String                       fatherId;
    /** 父名称 */
    private String                       fatherName;
    /** 时间 */
    private long                         time;

    public FileUtil.FILE_TYPE_MIME getMime() {
        return mime;
    }

    public void setMime(FileUtil.FILE_TYPE_MIME mime) {
        this.mime = mime;
    }

    /**
     * Replacing the id changes what equals and hashCode see, so set it before the bean goes into a
     * hash set or used as a map key, or it can no longer be found there.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public FileUtil.FILE_TYPE getType() {
        return type;
    }

    public void setType(FileUtil.FILE_TYPE type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 本地路径
     * 
     * @return
     */
    public String getPath() {
        // The local path is kept in filePath but exposed through getPath and setPath.
        return filePath;
    }

    /**
     * 本地路径
     * 
     * @param path
     */
    public void setPath(String path) {
        this.filePath = path;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFiledes() {
        return filedes;
    }

    public void setFiledes(String filedes) {
        this.filedes = filedes;
    }

    /**
     * There is no setter: remoteId keeps the AppConfig.userId value read when the bean was built,
     * and only copy replaces it.
     */
    public String getRemoteId() {
        return remoteId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
        // Every URL assigned here is also written to the debug log.
        LogUtil.d(TAG, fileUrl);
    }

    /**
     * 文件缩略图地址
     * 
     * @return
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * 文件缩略图地址
     * 
     * @param thumbnailUrl
     */
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * 子列表
     * 
     * @param child
     */
    public void setChildList(List<FileInfoBean> child) {
        // Stores the caller's list itself, so later changes to that list show through
        // getChildList.
        this.childList = child;
    }

    /**
     * 子列表
     * 
     * @return
     */
    public List<FileInfoBean> getChildList() {
        return childList;
    }

    public String getFatherId() {
        return fatherId;
    }

    public void setFatherId(String fatherId) {
        this.fatherId = fatherId;
    }

    public String getFatherName() {
        return fatherName;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    /**
     * 时间
     * 
     * @return
     */
    public long getTime() {
        return time;
    }

    /**
     * 时间
     * 
     * @param time
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Compares only id, so a bean rebuilt with the same id, for example through setId or copy,
     * matches the original whatever its other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        // 按id判断是否相同
        return o instanceof FileInfoBean && ((FileInfoBean) o).id.equals(id);
    }

    /**
     * From id alone, as equals, so equal beans land together in hash sets and maps.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        // Prints identity and file fields only; childList, fatherId, fatherName and time are left
        // out.
        return "FileInfoBean [id=" + id + ", remoteId=" + remoteId + ", type=" + type + ", mime="
                + mime + ", name=" + name + ", fileUrl=" + fileUrl + ", filePath=" + filePath
                + ", thumbnailUrl=" + thumbnailUrl + ", fileSize=" + fileSize + ", filedes="
                + filedes;
    }

    /**
     * Overwrites every field with cBean's, id included, so afterwards this bean equals cBean.
     * childList is assigned by reference, not copied, and cBean must be non-null.
     */
    public void copy(FileInfoBean cBean) {
        this.id = cBean.id;
        this.remoteId = cBean.remoteId;
        this.type = cBean.type;
        this.mime = cBean.mime;
        this.name = cBean.name;
        this.fileUrl = cBean.fileUrl;
        this.filePath = cBean.filePath;
        this.thumbnailUrl = cBean.thumbnailUrl;
        this.fileSize = cBean.fileSize;
        this.filedes = cBean.filedes;
        this.childList = cBean.childList;
        this.fatherId = cBean.fatherId;
        this.fatherName = cBean.fatherName;
        this.time = cBean.time;
    }

    /**
     * Object.clone makes a shallow copy: the clone keeps the same id, so it equals its source, and
     * it shares the same childList.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        FileInfoBean o = null;
        try {
            o = (FileInfoBean) super.clone();
        } catch (CloneNotSupportedException e) {
            LogUtil.logException(e);
        }
        return o;
    }
}
