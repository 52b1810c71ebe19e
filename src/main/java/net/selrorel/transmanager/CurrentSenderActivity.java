/*
 * Live list of outgoing transfers. Adapter setup registers an upload listener with the
 * UploadManager singleton, fetches the ShareDataStore, and loads shareDataList. It then attaches
 * the clear-action receiver; onDestroy removes the upload listener. Swipe-menu clicks act through
 * the adapter and then update the count, and row clicks show the adapter's popup menu.
 */
package net.selrorel.transmanager;

import android.view.View;

import net.dx.lx.fileshare.custom.BroadcastHelper;
import net.dx.lx.fileshare.manager.ShareDataStore;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.lx.transmanager.adapter.TransferListAdapter;

/***
 * 当前发送传输列表
 */
public class CurrentSenderActivity extends BaseNetActivity {

    private UploadManager uploadManager;

    private ShareDataStore shareDataManager;

    @Override
    void initAdapter() {
        super.initAdapter();

        this.uploadManager = UploadManager.getInstance(activity);
        this.uploadManager.addListener(uploadListener);

        this.shareDataManager = ShareDataStore.getInstance(activity);

        // Both managers must be set above before this runs, and the adapter must come from
        // super.initAdapter.
        initViews();

        broadcastHelper.addActionReceiver(actionReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uploadManager.removeListener(uploadListener);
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
     * Built at construction time, so both objects are ready before initAdapter registers them.
     */
    private UploadManager.TransferListener uploadListener = new CurrentSenderUploadListener(this);

    private BroadcastHelper.ActionReceiver actionReceiver =  new CurrentSenderActionReceiver(this);

    final void initViews(){
        // The upload manager fills the first slot and the download slot is null, the reverse of
        // the receive screen.
        this.shareDataList = shareDataManager.collectTransfers(uploadManager, null);
        refreshItem(0, null, shareDataList);
    }
}
