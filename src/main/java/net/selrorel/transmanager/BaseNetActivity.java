/*
 * Base for the live send and receive screens. It extends adapter setup with a broadcast
 * registration filtered on EB_Action's simple name, which subclasses attach their receivers to,
 * and it unregisters in onDestroy. refreshItem sends progress either to a single row or to a full
 * list rebuild. updateFileList keeps the empty view and the reported count in step with the list.
 */
package net.selrorel.transmanager;

import android.content.IntentFilter;

import java.util.List;

import net.dx.lx.bean.ShareData;
import net.dx.lx.fileshare.custom.BroadcastHelper;
import net.dx.lx.fileshare.event.EB_Action;
import net.dx.lx.fileshare.view.holder.FileIconHelper;
import net.dx.lx.transmanager.adapter.TransferListAdapter;

/***
 * 网络文件展示基类
 */
public abstract class BaseNetActivity extends BaseDetailActivity {

    public BroadcastHelper broadcastHelper;
    /**
     * Shared with the listener classes, which append to it directly before they call refreshItem.
     */
    public List<ShareData> shareDataList;

    @Override
    void initAdapter() {
        super.initAdapter();
        this.broadcastHelper = new BroadcastHelper(this);
        // The action name is the same string the action receivers use as the extra key.
        IntentFilter intentFilter = new IntentFilter(EB_Action.class.getSimpleName());
        broadcastHelper.register(intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastHelper.unregister();
    }

    /**
     * <p>展示文件传输进度</p>
     *
     * <p>
     *     @param shareData 当等于null，调用updateList更新列表
     *         否则调用TransferListAdapter的refreshItem()方法单独更新Item的UI
     * </p>
     * <p>
     *     @param shares 更新列表进度 调用updateList更新列表的
     * </p>
     */
    public void refreshItem(int flag,ShareData shareData, List<ShareData> shares ){
        if(shareData != null){
            if(this.adapter instanceof TransferListAdapter){
                ((TransferListAdapter)adapter).refreshItem(shareData);
            }
        }else{
            // Full rebuild: rebinds the adapter, then updates visibility and the count broadcast.
            adapter.updateList(shares);
            updateFileList(shares);
        }
    }

    public void updateFileList(List<ShareData> shares){
        // Example: count arrived as 3 and the list now holds 5, so "5" is broadcast for this
        // fileType and this.count becomes 5; a later size of 5 sends nothing.
        int count = shares.size();
        setListVisible(count > 0);
        // this.count follows the last count sent, so a list that shrinks back is reported too.
        if(count != this.count) {
            FileIconHelper.sendActionBroadcast(activity, EB_Action.Update_File_Type_List,
                    fileType, String.valueOf(count));
            this.count = count;
        }
    }

}
