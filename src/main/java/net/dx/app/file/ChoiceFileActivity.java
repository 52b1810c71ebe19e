/*
 * Lets the user pick files from six tabbed fragment pages and keeps the running selection as a
 * path-keyed map plus a count and a byte total, which drive the clear and next buttons and the
 * folder badge. The next button either opens CreateHomeActivity when no room exists yet, or opens
 * a dialog for choosing which room members receive the files. An integer mode decides which bottom
 * bar is shown: mode 0 shows only the file buttons, mode 1 the host's user list, and mode 2 the
 * local and host user bar. A broadcast receiver follows the upload and download counts to switch a
 * progress indicator and show progress toasts. onDestroy releases the room, the hotspot and the
 * receivers according to launchMode.
 */
package net.dx.app.file;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dx.imagecache.utils.ImageCacheManager;
import net.dx.lx.R;
import net.dx.lx.base.BaseFragmentActivity;
import net.dx.lx.bean.FileInfoBean;
import net.dx.lx.bean.UserInfoBean;
import net.dx.room.comm.CommManager;
import net.dx.lx.config.AppConfig;
import net.dx.lx.fileshare.download.DownloadManager;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.lx.fileshare.net.holder.ServerConfig;
import net.dx.lx.fileshare.view.holder.TransferManager;
import net.dx.lx.file.adapter.TabFragmentPagerAdapter;
import net.dx.lx.file.adapter.UserAdapter;
import net.dx.lx.file.adapter.VideoHolder;
import net.dx.lx.home.CreateHomeActivity;
import net.dx.lx.home.adapter.UserInfoAdapter;
import net.dx.lx.hotspot.HotspotManager;
import net.dx.lx.hotspot.RoomManager;
import net.dx.lx.receiver.ReceiverManager;
import net.dx.utils.FolderAnimator;
import net.dx.utils.LogUtil;
import net.dx.utils.StringUtil;
import net.dx.views.CustomDialog;
import net.dx.views.HorizontalListView;
import net.dx.views.MagnifierTextView;

public class ChoiceFileActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, ReceiverManager.HomeManageListener {

    /**
     * Bundle key for the current tab index. onSaveInstanceState writes it and readLaunchMode reads
     * it back on restore.
     */
    private static final String KEY_CURRENT = "current";

    private static final String TAG = ChoiceFileActivity.class
            .getSimpleName();
    private TransferManager transferManager;
    ReceiverManager homeManageReceiver;
    /** 维护本地用户界面 */
    TextView localNameView;
    ImageView localIcon;

    ImageView hostIcon;

    TextView hostNameView;
    private RoomManager userManager;
    Fragment appFragment, photoFragment, musicFragment, videoFragment,
            docFragment, otherFragment;

    UserInfoAdapter userAdapter;
    CommManager commManager;
    /**
     * Selected files keyed by path, so the same file can be selected only once. It is created in
     * readLaunchMode and emptied only by resetSelection.
     */
    Map<String, FileInfoBean> selectedFiles;
    /**
     * Sum of getFileSize() over the entries in selectedFiles. It is kept in step with every put
     * and remove.
     */
    private long selectedSize = 0;
    /**
     * Number of entries in selectedFiles. The bottom bar uses it, not the byte total, to decide
     * whether anything is selected.
     */
    private int selectedCount = 0;
    /** 文件 资源管理 */
    TextView folderView;
    /**
     * Square edge in pixels for the user icons, and the base for the user list height in
     * initUserList.
     */
    int iconSize;
    Button clearButton, nextButton;
    UserAdapter userMenuAdapter;

    private TextView toastText;
    private Toast topRightToast;
    /**
     * Padding reapplied to both buttons every time updateBottomBar changes their text.
     */
    private int buttonPadding = 0;
    /**
     * Layout mode taken from the "MODE" extra. 0 is plain selection, 1 is host mode and 2 shows
     * the local and host user bar. A restored instance forces it to 0.
     */
    int mode = 0;
    View localUserBar, hostUserBar;
    View fileButtonBar;
    /**
     * Decides which teardown applyTransferAction does in onDestroy. It is read from the intent
     * only on the restore path, so a fresh start leaves it at 0 and onDestroy then tears nothing
     * down.
     */
    private int launchMode;
    private List<UserInfoBean> userInfoList;

    ViewPager filePager;
    /**
     * Builds the custom toast only once, and again only if the toast or its text view is null.
     * Later calls just replace the text and show the same Toast.
     */
    @SuppressLint({"InflateParams", "RtlHardcoded"})
    private void showTopRightToast(String msg) {

        if (null == topRightToast || null == toastText) {
            topRightToast = new Toast(this);
            View view = LayoutInflater.from(this).inflate(
                    R.layout.toast_top_right, null);
            toastText = (TextView) view.findViewById(R.id.toast_tv_msg);
            topRightToast.setView(view);
            topRightToast.setDuration(1000);
            topRightToast.setGravity(Gravity.RIGHT | Gravity.TOP, 0, 0);
        }
        toastText.setText(msg);
        topRightToast.show();
    }

    HotspotManager hotspotManager;
    HorizontalListView userList;
    FolderAnimator folderAnimator;

    /**
     * Keeps onCreate from registering countReceiver twice, and lets onDestroy unregister it only
     * when it was registered.
     */
    private boolean receiverRegistered = false;
    List<Fragment> fragmentList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so mode, launchMode and the empty selection map are already
        // set while the superclass restores any saved fragments.
        int pageIndex = readLaunchMode(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_file);
        setupTopBar(R.string.back, R.string.title_choice_file,
                R.drawable.top_btn_manage, false);
        filePager = (ViewPager) findViewById(R.id.file_main_pager);
        folderView = (TextView) findViewById(R.id.folder);
        clearButton = (Button) findViewById(R.id.file_clear);
        nextButton = (Button) findViewById(R.id.file_next);
        clearButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // Needs filePager already looked up, because it installs the adapter and selects
        // pageIndex.
        restoreFragments(savedInstanceState, pageIndex);
        buttonPadding = (int) getResources().getDimension(
                R.dimen.listview_item_margin);
        transferManager = TransferManager.getInstance(this);
        userManager = RoomManager.getInstance();
        hotspotManager = HotspotManager.getInstance();
        commManager = CommManager.getInstance(this);
        folderAnimator = new FolderAnimator(this);

        homeManageReceiver=new ReceiverManager(this, "net.dx.HOMEMANAGE_CHANGED");
        //创建传送广播实例
        homeManageReceiver.setHomeManageListener(this);
        // Scales the default picture's height by 0.8. For example, a 100 px drawable gives 80 px
        // icons.
        iconSize = (int) (getResources().getDrawable(R.drawable.picture_default).getIntrinsicHeight() * 0.8f);

        localUserBar = findViewById(R.id.local_user_bar);
        hostUserBar = findViewById(R.id.host_user_bar);
        fileButtonBar = findViewById(R.id.file_btn_bar);
        // Must come after the manager fields and the three bars are assigned, because switchMode
        // uses userManager and the bars, and in mode 1 also the user adapter.
        switchMode(mode);
        commManager.start();

        // Listens for the three transfer actions that TransferCountReceiver handles: the download
        // count change, the upload count change and in-progress messages.
        if(!receiverRegistered){
        	LogUtil.e(TAG, "onCreate( registerCountChangeReceiver )");
            IntentFilter countfilter = new IntentFilter();
            countfilter.addAction("action_transmanager_download_count_change");
            countfilter.addAction("action_transmanager_upload_count_change");
            countfilter.addAction("action_transmanager_ing");
            countReceiver = new TransferCountReceiver();
            registerReceiver(countReceiver, countfilter);
            receiverRegistered = true;
        }
    }

    /** 返回要显示的页签位置 */
    private int readLaunchMode(Bundle savedInstanceState) {
        int pageIndex;
        // On a restore the saved tab index is used, mode drops to 0 and finish() is called, so a
        // recreated instance closes instead of resuming the old selection.
        if (null != savedInstanceState) {
            launchMode = getIntent().getIntExtra("MODE", 0);
            mode = 0;
            selectedFiles = new HashMap<String, FileInfoBean>();
            pageIndex = savedInstanceState.getInt(KEY_CURRENT);
            finish();
        } else {
            mode = getIntent().getIntExtra("MODE", 0);
            pageIndex = getIntent().getIntExtra("Index", 0);
            selectedFiles = new HashMap<String, FileInfoBean>();
        }
        return pageIndex;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters only what onCreate registered, then clears the flag and the reference so
        // that a second pass cannot unregister again.
        if (receiverRegistered && null != countReceiver) {
            LogUtil.e(TAG, "onDestroy( unregisterCountChangeReceiver )");
            unregisterReceiver(countReceiver);
            receiverRegistered = false;
            countReceiver = null;
        } else {
            LogUtil.e(TAG, "onDestroy()");
        }
        // Dismisses a member dialog that is still open before the window goes away.
        if (null != userMenuDialog && userMenuDialog.isShowing())
            userMenuDialog.dismiss();
        // Tears down the room or the hotspot that belongs to launchMode, then cancels the image
        // loads that are still pending.
        applyTransferAction(launchMode);
        ImageCacheManager.getInstance(this).cancelAll();
        super.onDestroy();
    }
    /**
     * roomMode 1 leaves the room and stops the hotspot. roomMode 2 leaves the room and calls
     * exitRoom on the hotspot instead. Any other value does nothing, including the receiver
     * unregister.
     */
    void applyTransferAction(int roomMode){
        if (roomMode == 1) {
            homeManageReceiver.unregister();
            userManager.exitRoom();
            hotspotManager.stopHotspot();
        } else if (roomMode == 2) {
            homeManageReceiver.unregister();
            userManager.exitRoom();
            hotspotManager.exitRoom();
        }
    }
    /**
     * Fills the six fragment fields and the pager's page list, then installs the adapter, selects
     * pageIndex and attaches this activity as the page listener.
     */
    private void restoreFragments(Bundle savedInstanceState, int pageIndex) {
        if (savedInstanceState != null) {
            // On a restore, reuses the fragments the FragmentManager recreated and matches each
            // one to its field by class. If the manager returns null, the method leaves before any
            // adapter is set.
            fragmentList = getSupportFragmentManager().getFragments();
            if (fragmentList == null)
                return;
            for (Fragment f : fragmentList) {
                if (f instanceof AppFragment) {
                    appFragment = (AppFragment) f;
                } else if (f instanceof MusicFragment) {
                    musicFragment = (MusicFragment) f;
                } else if (f instanceof VideoFragment) {
                    videoFragment = (VideoFragment) f;
                } else if (f instanceof PhotoFragment) {
                    photoFragment = (PhotoFragment) f;
                } else if (f instanceof DocFragment) {
                    docFragment = (DocFragment) f;
                } else if (f instanceof OtherFragment) {
                    otherFragment = (OtherFragment) f;
                }
            }
            LogUtil.e(TAG, "savedInstanceState != null "
                    + fragmentList.size());
            for (int i = 0; i < fragmentList.size(); i++) {
                LogUtil.e(TAG,
                        i + " "
                                + fragmentList.get(i).getClass()
                                .getSimpleName());
            }
        } else {
            // List order app, music, video, photo, doc, other sets the page positions. It must
            // match the setTitles order, and it puts OtherFragment at index 5, as onBackPressed
            // expects.
            fragmentList = new ArrayList<Fragment>();
            /** Fragment容器 */
            appFragment = new AppFragment();
            photoFragment = new PhotoFragment();
            musicFragment = new MusicFragment();
            videoFragment = new VideoFragment();
            docFragment = new DocFragment();
            otherFragment = new OtherFragment();

            fragmentList.add(appFragment);
            fragmentList.add(musicFragment);
            fragmentList.add(videoFragment);
            fragmentList.add(photoFragment);
            fragmentList.add(docFragment);
            fragmentList.add(otherFragment);
        }
        TabFragmentPagerAdapter fragmentPagerAdapter = new TabFragmentPagerAdapter(
                getSupportFragmentManager(), fragmentList);
        fragmentPagerAdapter.setTitles("应用", "音乐", "视频", "图片", "文档", "其他");
        // A limit of 6 keeps every page alive next to the current one, so clearFragmentSelections
        // can refresh fragments that are not on screen.
        filePager.setOffscreenPageLimit(6);
        filePager.setAdapter(fragmentPagerAdapter);
        filePager.setCurrentItem(pageIndex);
        filePager.setOnPageChangeListener(this);
    }

    /** 退出方式结束页 */
    boolean finishRequested = false;

    /**
     * Once finishRequested is set, the real back action runs with a slide transition. Until then,
     * back is routed through page navigation and the exit checks.
     */
    @Override
    public void onBackPressed() {
        if (finishRequested) {
            super.onBackPressed();
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
                    R.anim.umeng_fb_slide_out_from_right);
        } else {
            int currentItem = filePager.getCurrentItem();
            switch (currentItem) {
                // On the "other" page, back first calls navigateUp on OtherFragment. The exit flow
                // runs only when that call returns true.
                case 5: {
                    if (((OtherFragment) otherFragment).navigateUp()) {
                        handleBackPress();
                    }
                    break;
                }
                default:
                    handleBackPress();
                    break;
            }
        }
    }
    /**
     * In mode 0 this sets finishRequested and calls onBackPressed again, which then takes the real
     * back branch. Other modes ask for confirmation first.
     */
    private void handleBackPress(){
        if (mode == 0) {
            finishRequested = true;
            onBackPressed();
        } else {
            // The active downloads plus the pending shares choose the warning. For example, 1 + 0
            // > 0 picks the text that warns a transfer in progress will be cut off.
            int count4app = DownloadManager.getInstance(this).getActiveTasks()
                    .size();
            int count4share = UploadManager.getInstance(this).getPendingShares()
                    .size();
            String msg = count4app + count4share > 0 ? "文件正在传输中，退出后将中断传输，确定要退出吗？"
                    : "退出共享后无法传输文件，确定要退出吗？";
            final CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(this);
            builder.setMessage(msg);
            builder.setTitle("退出共享");
            builder.setNegativeButton(R.string.cancel,
                    new ChoiceFileCancelListener(this));
            builder.setPositiveButton(R.string.ok,
                    new ChoiceFileConfirmListener(this));
            builder.create().show();
        }
    }
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Follows the checkbox state of the holder. A check adds the file only when its path is new,
     * flies its thumbnail to the folder view and adds its size. An uncheck removes it only when
     * present, so repeated events cannot skew the count or the size.
     */
    public void onFileChecked(FileInfoBean file, VideoHolder holder) {
        LogUtil.d(TAG, file.getPath());
        if (holder.checkBox.isChecked()) {
            if (null == selectedFiles.get(file.getPath())) {
                flyToFolder(holder.thumb, folderView);
                selectedCount++;
                selectedSize += file.getFileSize();
                selectedFiles.put(file.getPath(), file);
                // The change from 0 to 1 selected file is what slides the button bar in. Later
                // selections leave the bars as they are.
                if (selectedCount == 1)
                    animateBottomBars(true);
            }
        } else {
            if (null != selectedFiles.get(file.getPath())) {
                selectedCount--;
                selectedSize -= file.getFileSize();
                selectedFiles.remove(file.getPath());
                if (selectedCount == 0)
                    animateBottomBars(false);
            }
        }
        updateBottomBar(false);
    }

    /**
     * Same bookkeeping as onFileChecked but without the fly animation and without updateBottomBar,
     * so a caller that changes several files must refresh the bar afterwards.
     */
    public void setFileSelected(FileInfoBean file, boolean selected) {
        if (selected) {
            if (!selectedFiles.containsKey(file.getPath())) {
                selectedCount++;
                selectedSize += file.getFileSize();
                selectedFiles.put(file.getPath(), file);
                if (selectedCount == 1)
                    animateBottomBars(true);
            }
        } else {
            if (selectedFiles.containsKey(file.getPath())) {
                selectedCount--;
                selectedSize -= file.getFileSize();
                selectedFiles.remove(file.getPath());
                if (selectedCount == 0)
                    animateBottomBars(false);
            }
        }
    }

    /**
     * With anything selected, the buttons are enabled and the folder shows the formatted byte
     * total. With nothing selected, the state is reset, and fragments are refreshed only when
     * animated is true.
     */
    public void updateBottomBar(boolean animated) {
        // The empty state is judged by count, so a selection of 0-byte files stays selected.
        if (selectedCount == 0) {
            resetSelection(animated);
        } else {
            nextButton.setText("下一步");
            // For example, two files of 3 MB and 5 MB give the label "清空(2)" and a folder text
            // formatted from 8 MB.
            clearButton.setText(String.format("清空(%d)", selectedCount));
            nextButton.setEnabled(true);
            clearButton.setEnabled(true);
            folderView.setText(StringUtil.formatBytes(selectedSize));
            folderView.setBackgroundResource(R.drawable.folder_fill);
        }
        nextButton.setPadding(buttonPadding, buttonPadding, buttonPadding,
                buttonPadding);
        clearButton.setPadding(buttonPadding, buttonPadding, buttonPadding,
                buttonPadding);
    }

    /**
     * Zeroes both counters, empties the map, disables both buttons and hides the button bar. In
     * mode 0 that hide does nothing.
     */
    void resetSelection(boolean animated) {
        selectedCount = 0;
        selectedSize = 0;
        nextButton.setText("下一步");
        clearButton.setText("清空");
        nextButton.setEnabled(false);
        clearButton.setEnabled(false);
        folderView.setText("");
        folderView.setBackgroundResource(R.drawable.folder_empty);
        selectedFiles.clear();
        animateBottomBars(false);
        // Only the clear button passes true, which makes every page redraw its rows against the
        // now empty map. updateBottomBar always passes false.
        if (animated) {
            clearFragmentSelections();
        }
    }

    /**
     * Calls the refresh method each page type offers. It walks fragmentList, so it reaches only
     * the fragments that list holds.
     */
    private void clearFragmentSelections() {
        for (Fragment item : fragmentList) {
            if (item instanceof AppFragment) {
                ((AppFragment) item).refresh();
            } else if (item instanceof MusicFragment) {
                ((MusicFragment) item).refreshAdapter();
            } else if (item instanceof VideoFragment) {
                ((VideoFragment) item).refreshList();
            } else if (item instanceof PhotoFragment) {
                ((PhotoFragment) item).refreshPhotos();
            } else if (item instanceof DocFragment) {
                ((DocFragment) item).notifyDataChanged();
            } else if (item instanceof OtherFragment) {
                ((OtherFragment) item).refreshList();
            }
        }
    }

    /**
     * Returns the live map. Changing it directly does not update selectedCount or selectedSize.
     */
    public Map<String, FileInfoBean> getSelectedFiles() {
        return selectedFiles;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the tab index that readLaunchMode returns as the page to show after a restore.
        outState.putInt(KEY_CURRENT, filePager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_clear: {
                resetSelection(true);
                break;
            }
            case R.id.file_next: {
                onNextClicked();
                break;
            }
        }
    }

    /**
     * With no room yet, opens CreateHomeActivity under request code 1, and onActivityResult
     * continues from there. Otherwise the member dialog opens at once.
     */
    public void onNextClicked() {
        if (userManager.getHomeInfo() == null) {
            Intent intent = new Intent(this, CreateHomeActivity.class);
            intent.putExtra("MODE", true);
            startPageForResult(intent, 1);
            overridePendingTransition(R.anim.scale_action_in,
                    R.anim.alpha_action_out);
        } else {
            showUserMenu();
        }
    }

    CustomDialog userMenuDialog;

    /**
     * Registers the home-manage receiver and starts the comm manager so that the list can follow
     * members joining. It then builds a dialog whose grid shows the other users, or an empty view
     * with join and invite hints.
     */
    @SuppressLint("InflateParams")
    private void showUserMenu() {
        homeManageReceiver.register();
        commManager.start();
        // The same map goes to the adapter as its selection and to the send listener, so the
        // listener reads whatever selection is recorded in it when Send is pressed.
        final HashMap<String, UserInfoBean> selectedUsers = new HashMap<String, UserInfoBean>();
        CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(this);
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.dialog_user_menu, null);
        builder.setView(contentView);
        GridView gridView = (GridView) contentView.findViewById(R.id.user_menu);
        View emptyView = contentView.findViewById(R.id.empty_view);
        View hintMsg = contentView.findViewById(R.id.dialog_hint_msg);
        TextView hintButton = (TextView) contentView.findViewById(R.id.dialog_join_hint);
        MagnifierTextView textView = (MagnifierTextView) contentView.findViewById(R.id.dialog_jion_manifiertextview);
        textView.setMagnifierText("正在等待对方加入...");
        textView.start();
        hintButton.setText(Html.fromHtml("<u>对方如何加入？</u>"));
        hintButton.setOnClickListener(new ViewVisibilityToggleListener(this, hintMsg));
        TextView notInstalledView = (TextView) emptyView.findViewById(R.id.tv_not_installed);
        notInstalledView.setText(Html.fromHtml("<u>对方没有安装传呀？邀请安装>></u>"));
        notInstalledView.setOnClickListener(new InviteFreeflowClickListener(this));
        userMenuAdapter = new UserAdapter(this);
        gridView.setAdapter(userMenuAdapter);
        userMenuAdapter.setSelected(selectedUsers);
        userMenuAdapter.setHeaderView(gridView);
        gridView.setEmptyView(emptyView);
        userMenuAdapter.setListener(builder);
        userMenuAdapter.setItems(userManager.getHomeInfo()
                .getOtherUserInfos());
        builder.setTitle("选择对象发送");
        builder.setNegativeButton(R.string.cancel,
                new ChoiceFileDismissListener(this));
        builder.setPositiveButton(R.string.send,
                new ChoiceFileSendListener(this, selectedUsers));
        gridView.setOnItemClickListener(new UserItemClickListener(this));
        userMenuDialog = builder.create();
        // userMenuDialog is kept so that onDestroy can dismiss it if it is still showing.
        userMenuDialog.setOnDismissListener(new ChoiceFileOnDismissListener(this));
        userMenuDialog.show();
        // The divider settings are applied to the builder after show().
        builder.setDividerVisible(true, false);
        builder.setDividerDrawable(R.drawable.divider_blue_long);
    }

    public void flyToFolder(ImageView source, View target) {
        folderAnimator.animate(source, target);
    }

    /**
     * Runnable that passes the file list and the recipient list to transferManager.sendFiles on
     * whatever thread runs it.
     */
    class RefreshTask implements Runnable {
        List<UserInfoBean> userInfos;
        List<FileInfoBean> fileInfos;

        public RefreshTask(List<UserInfoBean> userInfos,
                           List<FileInfoBean> fileInfos) {
            super();
            this.userInfos = userInfos;
            this.fileInfos = fileInfos;
        }

        @Override
        public void run() {
            transferManager.sendFiles(fileInfos, userInfos);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only CreateHomeActivity's success (result 1) switches to host mode 1, builds the user
        // list and opens the user menu; a cancelled return stays as it was.
        if (resultCode != 1) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        userManager.setHostMode(true);
        mode = 1;
        toggleUserView(true);
        showUserMenu();
        super.onActivityResult(requestCode, resultCode, data);
    }

    String buildTransferUrl(String localAddress) {
        return String.format("http://%s:%s%s", hotspotManager
                .getLocalIp(), ServerConfig.getServerPort(), localAddress);
    }

    /** 更新用户列表 */
    @Override
    public void onHomeManageChanged(Intent intent) {
        // The dialog's adapter exists only after showUserMenu has run. The host bar list is
        // refreshed in any case, and refreshUserList checks its own adapter.
        if (null != userMenuAdapter) {
            userMenuAdapter
                    .setItems(userManager.getHomeInfo().getOtherUserInfos());
        }
        refreshUserList();
    }

    /**
     * Looks up the host and local name and icon views, which updateUserNames needs later, and
     * resizes both icons to iconSize by iconSize.
     */
    private void adjustIconSizes() {
        hostIcon = (ImageView) findViewById(R.id.host_ico);
        localIcon = (ImageView) findViewById(R.id.local_ico);
        localNameView = (TextView) findViewById(R.id.local_name);
        hostNameView = (TextView) findViewById(R.id.host_name);

        RelativeLayout.LayoutParams hostIconParams = (RelativeLayout.LayoutParams) hostIcon
                .getLayoutParams();
        hostIconParams.width = iconSize;
        hostIconParams.height = iconSize;
        hostIcon.setLayoutParams(hostIconParams);

        RelativeLayout.LayoutParams localIconParams = (RelativeLayout.LayoutParams) localIcon
                .getLayoutParams();
        localIconParams.width = iconSize;
        localIconParams.height = iconSize;
        localIcon.setLayoutParams(localIconParams);
    }

    MagnifierTextView emptyUserView;

    /**
     * Builds the host bar's horizontal member list with a waiting placeholder, loads the members
     * from the room's home info and registers for membership changes.
     */
    private void initUserList() {
        HorizontalListView userList = (HorizontalListView) findViewById(R.id.userList);
        emptyUserView = (MagnifierTextView) findViewById(R.id.empty_view);
        emptyUserView.setMagnifierText("等待对方加入共享...");
        emptyUserView.start();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) userList
                .getLayoutParams();
        // Height is the icon size, plus one line of normal text, plus a margin on both sides. For
        // example, 80 + 16 + 2 × 8 = 112 px.
        params.height = (int) (iconSize
                + getResources().getDimension(R.dimen.text_size_normal) + 2 * getResources()
                .getDimension(R.dimen.listview_item_margin));
        userList.setLayoutParams(params);
        userAdapter = new UserInfoAdapter(this);
        userAdapter.setEmptyView(emptyUserView);
        userList.attachAdapter(userAdapter);
        userInfoList = userManager.getHomeInfo().getUserInfos2List();
        userAdapter.setItems(userInfoList);
        // From here on, onHomeManageChanged keeps this list and the dialog up to date.
        homeManageReceiver.register();
    }

    /**
     * true sets up the host member list and creates userAdapter. false only binds and resizes the
     * views of the local and host bar.
     */
    public void toggleUserView(boolean enable) {
        if (enable) {
            initUserList();
        } else {
            adjustIconSizes();
        }
    }

    /**
     * Any nonzero mode sets host mode only for mode 1 and prepares the matching user views. Mode 0
     * resets the room manager instead. Either way, the layout then follows.
     */
    private void switchMode(int mode) {
        switch (mode) {
            default:
                userManager.setHostMode(mode == 1);
                toggleUserView(mode == 1);
                break;
            case 0:
                userManager.reset();
                break;
        }
        updateLayoutForMode(mode);
    }

    /**
     * Shows exactly one of the three bars. Mode 1 depends on userAdapter from initUserList, and
     * mode 2 depends on the views bound by adjustIconSizes, and switchMode prepares both before
     * this call.
     */
    private void updateLayoutForMode(int mode) {
        if (mode == 0) {
            fileButtonBar.setVisibility(View.VISIBLE);
            localUserBar.setVisibility(View.GONE);
            hostUserBar.setVisibility(View.GONE);
        } else if (mode == 1) {
            fileButtonBar.setVisibility(View.GONE);
            localUserBar.setVisibility(View.GONE);
            hostUserBar.setVisibility(View.VISIBLE);
            userAdapter.notifyDataSetChanged();
        } else if (mode == 2) {
            fileButtonBar.setVisibility(View.GONE);
            localUserBar.setVisibility(View.VISIBLE);
            hostUserBar.setVisibility(View.GONE);
            updateUserNames();
        }
    }

    /**
     * Swaps the file button bar with the bar for the current mode: the button bar slides in from
     * the right while the user bar slides out, and the reverse when hiding.
     */
    private void animateBottomBars(boolean show) {
        // In mode 0 the button bar is the only bar, so it stays visible and nothing moves.
        if (mode == 0)
            return;
        if (show) {
            fileButtonBar.setVisibility(View.VISIBLE);
            fileButtonBar.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.umeng_fb_slide_in_from_right));
            if (mode == 1) {// 主机模式
                hostUserBar.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.umeng_fb_slide_out_from_left));
                hostUserBar.setVisibility(View.GONE);
            } else {
                localUserBar.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.umeng_fb_slide_out_from_left));
                localUserBar.setVisibility(View.GONE);
            }
        } else {
            if (mode == 1) {// 主机模式
                hostUserBar.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.umeng_fb_slide_in_from_left));
                hostUserBar.setVisibility(View.VISIBLE);
                // When the host bar comes back, it reloads the members, because joins may have
                // arrived while it was hidden.
                refreshUserList();
            } else {
                localUserBar.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.umeng_fb_slide_in_from_left));
                localUserBar.setVisibility(View.VISIBLE);
            }
            fileButtonBar.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.umeng_fb_slide_out_from_right));
            fileButtonBar.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until initUserList has created userAdapter. After that it replaces the
     * adapter's items with a fresh list from the room's home info.
     */
    public void refreshUserList() {
        if (userAdapter != null) {
            userInfoList = userManager.getHomeInfo().getUserInfos2List();
            userAdapter.setItems(userInfoList);
        }
    }

    /**
     * Fills the names and default pictures of the local user and the host. picture is used as an
     * index into AppConfig.defaultPictures, so it must lie within that array.
     */
    public void updateUserNames() {
        UserInfoBean localUser = userManager.getLocalUser();
        UserInfoBean hostUser = userManager.getHost();
        localNameView.setText(localUser.getNickname());
        hostNameView.setText(hostUser.getNickname());
        localIcon.setImageResource(AppConfig.defaultPictures[localUser.picture]);
        hostIcon.setImageResource(AppConfig.defaultPictures[hostUser.picture]);
    }

    private TransferCountReceiver countReceiver;

    /**
     * Reacts to the three actions registered in onCreate. All visible changes happen only while
     * rightButton is visible.
     */
    private class TransferCountReceiver extends BroadcastReceiver {
        // The last count of each direction; a broadcast brings only its own.
        private int count4Downloading, count4Uploading;

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	// Progress text is shown only while rightButton is visible.
        	if("action_transmanager_ing".equals(action)){
        		if(rightButton.getVisibility() == View.VISIBLE){
        			String msg = intent.getStringExtra("msg");
        			showTopRightToast(msg);
        		}
        	}else{
        		// Each broadcast carries only its own count, and the other keeps its last value. For
        		// example, a download change with 0 while 1 upload runs gives 0 + 1 = 1.
        		if("action_transmanager_download_count_change".equals(action)){
        			count4Downloading = intent.getIntExtra("count4Downloading", 0);
        		}
        		if("action_transmanager_upload_count_change".equals(action)){
        			count4Uploading = intent.getIntExtra("count4Uploading", 0);
        		}
        		int count4Trans = count4Downloading + count4Uploading;
        		LogUtil.e(TAG, "count4Trans = count4Downloading + count4Uploading " 
        		+ count4Trans + " = " + count4Downloading + " + " + count4Uploading);
        		if(rightButton.getVisibility() == View.VISIBLE){
        			// A positive total shows progressDot, a total of zero shows dotImage, and a
        			// negative total hides both.
        			if(count4Trans > 0){
        				progressDot.setVisibility(View.VISIBLE);
        				dotImage.setVisibility(View.GONE);
        			}else if(count4Trans == 0){
        				progressDot.setVisibility(View.GONE);
        				dotImage.setVisibility(View.VISIBLE);
        			}else{
        				progressDot.setVisibility(View.GONE);
        				dotImage.setVisibility(View.GONE);
        			}
        		}
        	}
        }
    }

}
