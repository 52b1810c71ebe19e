/*
 * Runs a sharing-room screen: a file-type grid plus either a live member list fed by room-change
 * broadcasts, for the host, or the local and host user bars, for a guest. onCreate reads the mode
 * from the "MODE" extra and tells RoomManager about it. It then builds the matching views and
 * starts CommManager. Leaving through back or destruction calls release, which unregisters the
 * receiver, exits the room and then stops the hotspot or leaves it depending on the mode.
 */
package net.dx.app.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.dx.lx.R;
import net.dx.lx.base.BaseActivity;
import net.dx.lx.bean.UserInfoBean;
import net.dx.room.comm.CommManager;
import net.dx.lx.config.AppConfig;
import net.dx.lx.home.adapter.UserInfoAdapter;
import net.dx.lx.hotspot.FileTypeGridHelper;
import net.dx.lx.hotspot.HotspotManager;
import net.dx.lx.hotspot.RoomManager;
import net.dx.lx.receiver.ReceiverManager;
import net.dx.utils.LogUtil;
import net.dx.views.HorizontalListView;

/**
 * Shows the file-type grid plus either the member list (when hostMode is true) or the local/host
 * user bars.
 */
public class LocalFileActivity extends BaseActivity implements ReceiverManager.HomeManageListener {
	private CommManager commManager;
	private ReceiverManager homeReceiver;
	private HotspotManager hotspotManager;
	private RoomManager userManager;
	private List<UserInfoBean> userInfos;
	private static final String MODE_KEY = "mode";
	HorizontalListView userListView;
	TextView emptyView;
	UserInfoAdapter userAdapter;
	View localUserBar, hostUserBar;
	TextView localNameView, hostNameView;
	ImageView localIcon, hostIcon;
	int iconSize;
	boolean hostMode;
	/**
	 * Makes release run only once, although both onBackPressed and onDestroy call it.
	 */
	private boolean released;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		released = false;
		// 房间管理监听
		homeReceiver = new ReceiverManager(this, "net.dx.HOMEMANAGE_CHANGED");
		homeReceiver.setHomeManageListener(this);
		commManager = CommManager.getInstance(this);
		hotspotManager = HotspotManager.getInstance();
		userManager = RoomManager.getInstance();
		if (savedInstanceState != null) {
			hostMode = savedInstanceState.getBoolean(MODE_KEY);
			// When restored from saved state the activity finishes at once without building views.
			// homeReceiver and hostMode are already set, so release() in onDestroy still works.
			finish();
		} else {
			final Intent intent = getIntent();
			// This phone is the host when hostMode is true: release() then stops the hotspot; when
			// false, it leaves the room.
			hostMode = intent.getBooleanExtra("MODE", false);
			setContentView(R.layout.activity_local_file);
			setupTopBar(R.string.back, R.string.title_local_files, R.drawable.top_btn_manage, false);
			// Icons are 80% of the default picture's intrinsic height, truncated to an int: a
			// 100-pixel drawable gives 80.
			iconSize = (int) (getResources().getDrawable(R.drawable.picture_default).getIntrinsicHeight() * 0.8f);
			GridView gridView = (GridView) findViewById(R.id.ft_local_gridview);
			localUserBar = findViewById(R.id.local_user_bar);
			hostUserBar = findViewById(R.id.host_user_bar);
			new FileTypeGridHelper().setup(this, gridView);
			// Must follow the lookup of the two user bars, because updateUserBars toggles their
			// visibility.
			applyMode(hostMode);
			// Started only on a fresh launch, never on the restored path.
			commManager.start();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so a restored instance knows whether release must stop the hotspot or leave the
		// room.
		outState.putBoolean(MODE_KEY, hostMode);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		LogUtil.i(className, "onDestroy()");
		release();
		super.onDestroy();
	}

	/**
	 * 释放资源
	 */
	private void release() {
		if (released == false) {
			homeReceiver.unregister();
			// The room is left in both modes; only the hotspot step differs.
			userManager.exitRoom();
			if (hostMode) {
				hotspotManager.stopHotspot();
			} else {
				hotspotManager.exitRoom();
			}
			released = true;
		}
	}

	@Override
	public void onBackPressed() {
		LogUtil.i(className, "onBackPressed()");
		release();
		super.onBackPressed();
		// Plays the slide animation for leaving this screen.
		overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
	}

	/***
	 * 根据图标大小调整图标
	 */
	private void sizeIcons() {
		// Also binds the name views that updateUserInfo writes to. In guest mode this must run
		// before updateUserBars, and applyMode keeps that order.
		hostIcon = (ImageView) findViewById(R.id.host_ico);
		localIcon = (ImageView) findViewById(R.id.local_ico);
		localNameView = (TextView) findViewById(R.id.local_name);
		hostNameView = (TextView) findViewById(R.id.host_name);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hostIcon.getLayoutParams();
		layoutParams.width = iconSize;
		layoutParams.height = iconSize;
		hostIcon.setLayoutParams(layoutParams);
		layoutParams = (RelativeLayout.LayoutParams) localIcon.getLayoutParams();
		layoutParams.width = iconSize;
		layoutParams.height = iconSize;
		localIcon.setLayoutParams(layoutParams);
	}

	private void initUserList() {
		HorizontalListView listView = (HorizontalListView) findViewById(R.id.userList);
		emptyView = (TextView) findViewById(R.id.empty_view);

		emptyView.setText("等待对方加入共享…");
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView.getLayoutParams();
		// The row height fits one icon, a line of normal text and a margin above and below:
		// iconSize 80 with text 16 and margin 8 gives 80 + 16 + 16 = 112.
		layoutParams.height = (int) (iconSize + getResources().getDimension(R.dimen.text_size_normal) + 2 * getResources().getDimension(R.dimen.listview_item_margin));
		listView.setLayoutParams(layoutParams);
		userAdapter = new UserInfoAdapter(this);
		userAdapter.setEmptyView(emptyView);
		listView.attachAdapter(userAdapter);
		// Fills the list with the room's current members at setup; onHomeManageChanged reloads it
		// on each broadcast.
		userInfos = userManager.getHomeInfo().getUserInfos2List();
		userAdapter.setItems(userInfos);
		// Registered only after userAdapter exists, because onHomeManageChanged writes to it.
		homeReceiver.register();
	}

	/***
	 * 根据模式初始化界面
	 */
	public void initViews(boolean hostMode) {
		if (hostMode) {
			initUserList();
		} else {
			sizeIcons();
		}
	}

	/**
	 * 应用模式
	 */
	private void applyMode(boolean hostMode) {
		// RoomManager learns the mode before any view reads room data from it.
		userManager.setHostMode(hostMode);
		initViews(hostMode);
		updateUserBars(hostMode);
	}

	/***
	 * 根据模式切换用户栏
	 */
	private void updateUserBars(boolean hostMode) {
		if (hostMode) {
			localUserBar.setVisibility(View.GONE);
			hostUserBar.setVisibility(View.VISIBLE);
		} else {
			localUserBar.setVisibility(View.VISIBLE);
			hostUserBar.setVisibility(View.GONE);
			updateUserInfo();
		}
	}

	/***
	 * 更新用户信息
	 */
	public void updateUserInfo() {
		// Both users come from RoomManager; each one's picture field is an index into
		// AppConfig.defaultPictures.
		UserInfoBean self = userManager.getLocalUser();
		UserInfoBean host = userManager.getHost();
		localNameView.setText(self.getNickname());
		hostNameView.setText(host.getNickname());
		localIcon.setImageResource(AppConfig.defaultPictures[self.picture]);
		hostIcon.setImageResource(AppConfig.defaultPictures[host.picture]);
	}

	@Override
	public void onHomeManageChanged(Intent intent) {
		// 更新成员列表
		userInfos = userManager.getHomeInfo().getUserInfos2List();
		userAdapter.setItems(userInfos);
	}
}
