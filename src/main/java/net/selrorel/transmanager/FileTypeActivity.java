/*
 * Lists the files stored on disk for one local file type. Adapter setup fetches the package helper
 * and sends row taps to FileTypeItemClickListener, which opens the file. It then starts
 * FileTypeLoadHandler, which fills fileList and binds it. The swipe-menu action deletes the file
 * and reuses the handler's finish step to refresh the list.
 */
package net.selrorel.transmanager;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dx.lx.bean.ShareData;
import net.dx.lx.fileshare.custom.BaseTaskHandler;
import net.dx.lx.fileshare.view.holder.ItemComparable;
import net.dx.utils.LogUtil;
import net.dx.utils.lib.ZPackageHelper;

/****
 * 文件类型详细页面
 */
public class FileTypeActivity extends BaseDetailActivity {

    /**
     * Filled and sorted by FileTypeLoadHandler, which clears it before each scan.
     */
    List<ShareData> fileList = new ArrayList<ShareData>();

    ZPackageHelper packageHelper;
    /**
     * Orders the rows by name.
     */
    ItemComparable comparator = new ItemComparable(ItemComparable.ECompare.Name);
    private BaseTaskHandler loadHandler = new FileTypeLoadHandler(this);

    @Override
    void initAdapter() {
        super.initAdapter();
        this.packageHelper = ZPackageHelper.getInstance(activity);
        listView.setOnItemClickListener(itemClickListener);
        loadHandler.start(0);
    }

    @Override
    public void onMenuClick(int position) {
        // position is a list-view position, so the item is read from the list view, not from
        // fileList.
        ShareData share = (ShareData) listView.getItemAtPosition(position);
        File file = new File(share.filePath);
        boolean deleted = file.delete();
        LogUtil.log(className, "remove " + share.name
                + " file ,is successful ? " + deleted);
        if(deleted){
            fileList.remove(share);
            // A what of 1 rebinds the smaller list without the found-type broadcast that a what of
            // 0 sends.
            loadHandler.onFinish(1);
        }else{
            // On failure both the file and its row stay.
            showToast("删除失败 !");
        }
    }

    @Override
    public void onItemClick(int position, View view) {

    }

    private AdapterView.OnItemClickListener itemClickListener = new FileTypeItemClickListener(this);
}
