/*
 * Top screen of transfer history, showing one row per category in a pull-to-refresh list. Setup
 * binds the list and adapter, registers an EB_Action broadcast receiver, fetches the upload,
 * download and store singletons, and starts FileTypeLoader. Tapping a row opens the matching
 * detail screen with the row's count attached. A long press offers to clear a local category
 * through a confirm dialog.
 */
package net.selrorel.transmanager;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.dx.lx.R;
import net.dx.lx.base.BaseActivity;
import net.dx.lx.bean.TransManagerBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.fileshare.custom.BaseTaskHandler;
import net.dx.lx.fileshare.custom.BroadcastHelper;
import net.dx.lx.fileshare.download.DownloadManager;
import net.dx.lx.fileshare.event.EB_Action;
import net.dx.lx.fileshare.manager.ShareDataStore;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.lx.transmanager.adapter.TransTypeAdapter;
import net.dx.utils.FileUtil;
import net.dx.utils.TimeUtil;
import net.dx.views.CustomDialog;
import net.dx.xlistview.lib.XListView;

/***
 * 传输历史管理
 */
public class TransManagerActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private XListView listView;
    TransTypeAdapter adapter;

    UploadManager uploadManager;
    DownloadManager downloadManager;
    ShareDataStore shareDataManager;
    private BroadcastHelper broadcastHelper;

    /**
     * Backs the rows by index; onItemClick reads it using the row id.
     */
    List<TransManagerBean> beanList = new ArrayList<TransManagerBean>();

    /**
     * Created at construction and started from initManagers.
     */
    BaseTaskHandler loadHandler = new FileTypeLoader(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmanager);
        // 设置标题
        setupTopBar(R.string.transmanager_title, 0, 0, true);

        initListView();
        initManagers();
    }

    private void initListView() {
        listView = (XListView) findViewById(R.id.ay_tm_xlistview);
        // Only pull-to-refresh is enabled; load-more is off.
        listView.setPullLoadEnabled(false);
        listView.setOnLoadListener(refreshListener);
        adapter = new TransTypeAdapter(this, listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    private void initManagers() {
        this.broadcastHelper = new BroadcastHelper(this);
        IntentFilter intentFilter = new IntentFilter(
                EB_Action.class.getSimpleName());
        // Uses the same EB_Action-name filter as the detail screens.
        broadcastHelper.register(intentFilter);
        broadcastHelper.addActionReceiver(actionReceiver);

        this.uploadManager = UploadManager.getInstance(activity);
        this.downloadManager = DownloadManager.getInstance(activity);
        this.shareDataManager = ShareDataStore.getInstance(activity);

        // All three managers are assigned before the loader starts.
        loadHandler.start(0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastHelper.unregister();
    }


    /**
     * Builds the launch intent for a row. Local types open FileTypeActivity, SENDER and RECEIVER
     * open the live transfer screens, and the type is put in the intent under
     * AppConfig.fileTypeKey for BaseDetailActivity to read. A type that matches no case throws
     * NullPointerException.
     */
    Intent createIntent(FileUtil.FILE_TYPE fileType) {
        Class<?> clazz = null;

        switch (fileType) {
            case APP:
            case MUSIC:
            case VIDEO:
            case PHOTO:
            case DOC:
            case OTHER:
                clazz = FileTypeActivity.class;
                break;
            case SENDER:
                clazz = CurrentSenderActivity.class;
                break;
            case RECEIVER:
                clazz = CurrentReceiverActivity.class;
                break;
        }
        if(clazz == null){
            throw new NullPointerException(this.className + " iniIntent no class found !!!");
        }
        Intent it = new Intent(this, clazz);
        it.putExtra(AppConfig.fileTypeKey, fileType);
        return it;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Negative ids are skipped; any other id is used as an index into beanList.
        if(id>=0){
            TransManagerBean bean = beanList.get((int) id);
            if(bean != null) {
                int count = bean.getCount();
                Intent it = bean.getIt();
                // The current count becomes the "count" extra, the starting value the detail
                // screen compares new sizes against. The bean's own intent is reused, so each tap
                // overwrites this extra.
                it.putExtra("count", count);
                startActivity(it);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press reads the bean from the list view by position.
        TransManagerBean bean = (TransManagerBean) listView.getItemAtPosition(position);
        showClearDialog(bean.getName(),bean);
        return true;
    }

    public void showClearDialog(String name, final TransManagerBean bean){
        // No dialog for the live transfer rows or for categories with a count of 0.
        if(bean.getType() == FileUtil.FILE_TYPE.SENDER || bean.getType() == FileUtil.FILE_TYPE.RECEIVER
                || bean.getCount() == 0) return;
        CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(this);
        builder.setMessage("是否清除【" +name+ "】里面的所有内容？");
        builder.setTitle("提示");
        builder.setNegativeButton(R.string.cancel, new DismissDialogListener(this));
        // The positive button receives the bean through DeleteFilesListener.
        builder.setPositiveButton(R.string.ok, new DeleteFilesListener(this,bean));
        builder.create().show();
    }

    private BroadcastHelper.ActionReceiver actionReceiver = new TransEventReceiver(this);

    private XListView.OnLoadListener refreshListener = new ListRefreshListener(this);

    /**
     * Stops the pull-refresh animation and shows the current time as the last refresh time.
     */
    final void onRefreshComplete() {
        listView.stopRefresh();
        listView.setRefreshTime(TimeUtil.format(new Date(), TimeUtil.DATE_FORMAT));
    }


}
