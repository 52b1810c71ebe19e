/*
 * Shared base for the transfer detail screens. onCreate inflates one layout and binds the list and
 * no-data views. It then reads the file type and count from the launching intent, sets the title
 * and swipe-menu label from that type, and picks the adapter. Subclasses extend initAdapter to
 * load their data and implement onMenuClick for the row's swipe menu. setListVisible switches
 * between showing the list and showing the no-data text.
 */
package net.selrorel.transmanager;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.dx.lx.R;
import net.dx.lx.base.BaseActivity;
import net.dx.lx.config.AppConfig;
import net.dx.lx.transmanager.adapter.BaseShareAdapter;
import net.dx.lx.transmanager.adapter.ShareItemAdapter;
import net.dx.lx.transmanager.adapter.TransferListAdapter;
import net.dx.utils.FileUtil;
import net.dx.views.QQListView;

/***
 * 基类
 */
public abstract class BaseDetailActivity extends BaseActivity implements QQListView.OnMenuClickListener {

    public QQListView listView;
    public TextView noDataView;

    /**
     * Chosen in initAdapter from fileType; subclasses cast it to the concrete adapter they expect.
     */
    public BaseShareAdapter adapter;
    public FileUtil.FILE_TYPE fileType = FileUtil.FILE_TYPE.OTHER;
    /**
     * Item count the launching screen passed in the "count" extra; subclasses compare new list
     * sizes with it to decide whether to broadcast a new count.
     */
    public int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmanager_detail);
        // Views must be bound first, because getTitleResId calls listView.setMenuText.
        initViews();
        if(getIntent() != null){
            this.fileType = (FileUtil.FILE_TYPE) getIntent().getSerializableExtra(AppConfig.fileTypeKey);
            this.count = getIntent().getExtras().getInt("count");
            setupTopBar(getTitleResId(fileType) ,0, 0, true);
        }
        // Runs only after the intent is read, so initAdapter and every subclass override see the
        // real fileType and count.
        initAdapter();
    }

    private void initViews() {
        listView = (QQListView) findViewById(R.id.ay_tm_detail_listview);
        noDataView = (TextView) findViewById(R.id.ay_tm_detail_tv_nodata);
    }

    void initAdapter() {
        // The six local-file types get ShareItemAdapter, and the two live transfer lists get
        // TransferListAdapter.
        switch (fileType) {
            case APP:
            case MUSIC:
            case VIDEO:
            case PHOTO:
            case DOC:
            case OTHER:
                this.adapter = new ShareItemAdapter(activity, this.listView);
                break;
            case SENDER:
            case RECEIVER:
                this.adapter = new TransferListAdapter(activity, this.listView);
                break;
        }
        listView.setAdapter(adapter);
        listView.setOnMenuClickListener(this);
    }

    public void setListVisible(boolean flag) {
        if(flag){
            listView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }else{
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the title string and, as a side effect, sets the swipe-menu label: delete for local
     * files, cancel for sending, refuse for receiving. Returns -1 when the type matches no case.
     */
    private int getTitleResId(FileUtil.FILE_TYPE fileType) {
        int resId = -1;
        switch (fileType) {
            case APP:
                resId = R.string.local_app;
                listView.setMenuText("删除");
                break;
            case MUSIC:
                resId = R.string.local_music;
                listView.setMenuText("删除");
                break;
            case VIDEO:
                resId = R.string.local_audio;
                listView.setMenuText("删除");
                break;
            case PHOTO:
                resId = R.string.local_photo;
                listView.setMenuText("删除");
                break;
            case DOC:
                resId = R.string.local_document;
                listView.setMenuText("删除");
                break;
            case OTHER:
                resId = R.string.local_else;
                listView.setMenuText("删除");
                break;
            case SENDER:
                resId = R.string.lastest_send;
                listView.setMenuText("取消");
                break;
            case RECEIVER:
                resId = R.string.lastest_accept;
                listView.setMenuText("拒收");
                break;
        }
        return resId;
    }

    @Override
    public abstract void onMenuClick(int position);
}
