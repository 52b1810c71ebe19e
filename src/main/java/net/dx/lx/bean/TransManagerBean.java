/*
 * Holds one entry of a transfer manager list: an icon resource, a label, a file category, a path,
 * a count, a flag for newly added items and the Intent to launch when the entry is chosen. The
 * bean is a plain holder with getters and setters and no logic of its own, and each field keeps
 * its default until it is set.
 */
package net.dx.lx.bean;

import android.content.Intent;

import net.dx.lx.R;
import net.dx.utils.FileUtil;

public class TransManagerBean {

    /** 资源图标 */
    private int     ResId       = R.drawable.ic_launcher;
    /** 有新添加 */
    private boolean hasNewAdd   = false;
    /** 数量 */
    private int     count       = 0;
    /** 文件分类 */
    private FileUtil.FILE_TYPE type = FileUtil.FILE_TYPE.OTHER;
    /** 标签名 */
    private String  name;
    /** 文件路径 */
    private String  path;
    /** 点击时使用的Intent */
    private Intent  it;

    public TransManagerBean() {
    }

    /**
     * Leaves type at OTHER and path unset; set them afterwards with setType and setPath when an
     * entry needs them.
     */
    public TransManagerBean(int resId, String name, boolean hasNewAdd, Intent it, int count) {
        this.ResId = resId;
        this.name = name;
        this.hasNewAdd = hasNewAdd;
        this.it = it;
        this.count = count;
    }

    public FileUtil.FILE_TYPE getType() {
        return type;
    }

    public void setType(FileUtil.FILE_TYPE type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getResId() {
        return ResId;
    }

    public void setResId(int resId) {
        ResId = resId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHasNewAdd() {
        return hasNewAdd;
    }

    public void setHasNewAdd(boolean hasNewAdd) {
        this.hasNewAdd = hasNewAdd;
    }

    public Intent getIt() {
        return it;
    }

    public void setIt(Intent it) {
        this.it = it;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
