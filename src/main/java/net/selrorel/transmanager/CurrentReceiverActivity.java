/*
 * Live list of transfers on the receiving side. Adapter setup registers a download listener with
 * the DownloadManager singleton, fetches the ShareDataStore, and fills shareDataList from the
 * store. It then attaches the clear-action receiver; onDestroy removes the download listener.
 * Swipe-menu clicks go to the adapter and then re-sync the count, and plain row clicks open the
 * adapter's popup menu.
 */
package net.selrorel.transmanager;

import android.view.View;

import net.dx.lx.fileshare.custom.BroadcastHelper;
import net.dx.lx.fileshare.download.DownloadManager;
import net.dx.lx.fileshare.download.TaskManagerBase;
import net.dx.lx.fileshare.manager.ShareDataStore;
import net.dx.lx.transmanager.adapter.TransferListAdapter;

/***
 * 当前接收传输列表
 */
public class CurrentReceiverActivity extends BaseNetActivity {

    DownloadManager taskManager;
    ShareDataStore shareDataManager;

    @Override
    void initAdapter() {
        super.initAdapter();
        // 初始化DM.TaskManager
        this.taskManager = DownloadManager.getInstance(activity);
        this.taskManager.addListener(taskListener);

        this.shareDataManager = ShareDataStore.getInstance(activity);

        // Needs taskManager and shareDataManager, assigned just above, and the adapter that
        // super.initAdapter created.
        initViews();

        broadcastHelper.addActionReceiver(actionReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        taskManager.removeListener(taskListener);
    }

    @Override
    public void onMenuClick(int position) {
        ((TransferListAdapter) adapter).onItemClick(position);
        updateFileList(shareDataList);
    }

    @Override
    public void onItemClick(int position, View view) {
        ((TransferListAdapter) adapter).showPopupMenu(position, view);
    }


    /**
     * Field initializers run at construction, so both objects exist before onCreate reaches
     * initAdapter.
     */
    private TaskManagerBase.TaskListener taskListener = new ReceiverTaskListener(this);

    private BroadcastHelper.ActionReceiver actionReceiver = new CurrentReceiverActionReceiver(this);

    final void initViews(){
        // The upload slot is null and the download manager fills the second slot; the send screen
        // passes the opposite pair.
        this.shareDataList = shareDataManager.collectTransfers(null, taskManager);
        refreshItem(0, null, shareDataList);
    }
}
