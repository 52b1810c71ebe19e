/*
 * Loads and shows the files for FileTypeActivity. loadFileTypes rescans the type's download
 * directory into the activity's fileList and sorts it by name. onFinish binds that list, toggles
 * the empty view, stores the count and broadcasts it. The what code lets callers choose whether
 * the found-type broadcast goes out.
 */
package net.selrorel.transmanager;

import java.io.File;
import java.util.Collections;

import net.dx.lx.bean.ShareData;
import net.dx.lx.fileshare.custom.BaseTaskHandler;
import net.dx.lx.fileshare.download.DownloadUtils;
import net.dx.lx.fileshare.download.ZDMTask;
import net.dx.lx.fileshare.event.EB_Action;
import net.dx.lx.fileshare.view.holder.FileIconHelper;
import net.dx.utils.FileUtil;

class FileTypeLoadHandler extends BaseTaskHandler {
    final FileTypeActivity activity;

    FileTypeLoadHandler(FileTypeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepare(int what, Object... args) {
        super.onPrepare(what, args);
    }

    @Override
    public void loadFileTypes(int what, Object... args) {
        super.loadFileTypes(what, args);
        // Cleared first so that a rescan replaces the list instead of adding to it.
        activity.fileList.clear();
        String path = DownloadUtils.getFileTypeDir(activity.activity, activity.fileType);
        // A null directory path, or a null result from listFiles when the path is not a readable
        // directory, leaves the list empty.
        if (path != null) {
            // 遍历所有文件
            File[] files = new File(path).listFiles();
            if (files != null) {
                for (File f : files) {
                    String filePath = f.getPath();
                    // 过滤 *.dm! 文件，不显示在列表中
                    if (filePath.endsWith(ZDMTask.TEMP_SUFFIX)) {
                        continue;
                    }
                    // Type, MIME type, length and last-modified time are read once here for the
                    // adapter and the opener.
                    ShareData share = new ShareData(filePath);
                    share.sortType = activity.fileType;
                    share.dataType = FileUtil.getMimeType(f,
                            activity.activity);
                    share.length = f.length();
                    share.finishedTime = f.lastModified();
                    activity.fileList.add(share);
                }
            }
        }
        // Sorted once after the scan, so the adapter receives the rows in name order.
        Collections.sort(activity.fileList, activity.comparator);
    }

    @Override
    public void onFinish(int what, Object... args) {
        super.onFinish(what, args);
        activity.adapter.updateList(activity.fileList);
        int count = activity.fileList.size();
        activity.setListVisible(count > 0);

        // 更新传输列表界面
        if (activity.count != count) {
            FileIconHelper.sendActionBroadcast(activity.activity,
                    EB_Action.Update_File_Type_List, activity.fileType,
                    String.valueOf(count));
        }

        activity.adapter.notifyDataSetChanged();
        // Stored under fileType.toString() through the activity's helper.
        activity.helper.putInt(activity.fileType.toString(), count);

        // Only what 0 sends this; the delete path passes 1.
        if (what == 0) {
            FileIconHelper.sendActionBroadcast(activity.activity,
                    EB_Action.Update_File_Type_Had_Found, activity.fileType,
                    String.valueOf(count));
        }

    }
}
