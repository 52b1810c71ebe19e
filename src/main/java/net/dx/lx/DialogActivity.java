/*
 * Shows a dialog-style screen that lets the user re-create a lost sharing hotspot or rejoin a lost
 * room, picked by the boolean "MODE" extra. Button clicks dispatch on the STATE tag stored in each
 * button; retryCreate or retryJoin starts the attempt and retags the cancel button so a second
 * press aborts it. Hotspot state changes and the host's join reply reach the UI as messages to a
 * handler. In join mode, scan results pick the target room, and a CONNECTED network event then
 * starts a background connect task. The success and failure methods retag the action button so its
 * next press leaves the screen.
 */
package net.dx.lx;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dx.lx.base.BaseActivity;
import net.dx.lx.bean.HomeInfoBean;
import net.dx.lx.bean.HomeScanResultBean;
import net.dx.lx.bean.UserInfoBean;
import net.dx.room.comm.CommManager;
import net.dx.room.comm.CommManager.BodyListener;
import net.dx.room.comm.DataBodyBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.hotspot.HotspotController;
import net.dx.lx.hotspot.HotspotManager;
import net.dx.lx.hotspot.RoomManager;
import net.dx.utils.LogUtil;
import net.dx.utils.ZWifiApUtil.WIFI_AP_STATE;

/**
 * Dialog式样页，重新创建/重新加入时使用
 * 
 */
public class DialogActivity extends BaseActivity implements OnClickListener, HotspotController.ScanResultListener, HotspotController.ApStateListener,
		HotspotController.NetworkStateListener, BodyListener {
	/**
	 * 控制器状态
	 */
	public enum STATE {
		/**
		 * 取消
		 */
		CACLE,
		/**
		 * 新建
		 */
		CREATE,
		/**
		 * 正在新建
		 */
		CREATEING,
		/**
		 * 新建成功
		 */
		CREATEED,
		/**
		 * 新建失败
		 */
		CREATEFAIL,
		/**
		 * 加入
		 */
		JOIN,
		/**
		 * 正在加入
		 */
		JOINING,
		/**
		 * 加入成功
		 */
		JOINED,
		/**
		 * 加入失败
		 */
		JOINFAIL
	}

	/**
	 * 新建模式
	 */
	private boolean									createMode;

	/**
	 * 目标主机
	 */
	private HomeScanResultBean						matchedRoom;

	/**
	 * Wi-Fi共享控制器
	 */
	private HotspotManager							hotspotManager;
	// 用户
	RoomManager										roomManager;
	// 信息移动对象
	CommManager										messenger;
	/**
	 * 监听器
	 */
	private Map<DataBodyBean.DataType, BodyListener>	responseHandlers;
	/**
	 * Wi-Fi 新建前布局
	 */
	private View									recreateLayout;
	/**
	 * Wi-Fi 加入前布局
	 */
	private View									rejoinLayout;
	/**
	 * 进度条布局(闪电)
	 */
	private View									progressBarLayout;
	/**
	 * 布局标题栏
	 */
	private TextView								dialogTitleView;
	/**
	 * 布局 Button
	 */
	private Button									cancelButton, actionButton;
	/**
	 * 布局:进度图标，
	 */
	private ImageView								progressIcon;
	/**
	 * 布局:本地，主持人图标
	 */
	private ImageView								localIcon, hostIcon;
	/**
	 * 布局:本地，主持人名
	 */
	private TextView								localNameView, hostNameView;
	/**
	 * 中央布局
	 */
	private LinearLayout							centerLayout;
	/**
	 * 进度条旋转
	 */
	private Animation								rotateAnimation;
	/**
	 * 图标尺寸
	 */
	private int										iconSize;

	/**
	 * Callbacks post to this handler instead of touching views: what 0 carries a hotspot state and
	 * what 1 marks the host's join reply, and WifiApStateHandler decides what each does.
	 */
	@SuppressLint("HandlerLeak")
	private Handler									handler	= new WifiApStateHandler(this);

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// A missing extra defaults to false, so the dialog opens in join mode unless the caller
		// asks for create mode.
		createMode = i.getBooleanExtra("MODE", false);
		hotspotManager = HotspotManager.getInstance();
		roomManager = RoomManager.getInstance();
		setContentView(R.layout.activity_dialog);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Only available from API 11, so older devices keep the default touch-outside
			// behaviour.
			setFinishOnTouchOutside(false);
		}

		centerLayout = (LinearLayout) findViewById(R.id.dialog_center);
		// The centre panel takes 90% of the screen width, e.g. 0.9 × 1080 = 972 px.
		int width = (int) (0.9 * helper.getScreenWidth());
		centerLayout.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Avatars are drawn at 80% of the default picture's intrinsic height, e.g. 100 px gives 80
		// px; this must be set before showMode, because bindRejoinViews uses it.
		iconSize = (int) (getResources().getDrawable(R.drawable.picture_default).getIntrinsicHeight() * 0.8f);
		recreateLayout = findViewById(R.id.dialog_recreate);
		rejoinLayout = findViewById(R.id.dialog_rejoin);
		dialogTitleView = (TextView) findViewById(R.id.dialog_title);
		actionButton = (Button) findViewById(R.id.btn_right);
		cancelButton = (Button) findViewById(R.id.btn_left);
		actionButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// The cancel button starts as a plain exit; retryCreate and retryJoin later retag it so a
		// press aborts the running attempt.
		cancelButton.setTag(STATE.CACLE);
		showMode(createMode);
		// Loaded after showMode, which is fine because the animation is first needed on a button
		// press, when setProgressVisible(true) runs.
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.offset);
		rotateAnimation.setInterpolator(new LinearInterpolator());
	}

	@Override
	protected void onDestroy() {
		// messenger is only assigned in join mode, through loadUsersAndAvatars, so in create mode
		// there is nothing to unregister.
		if (messenger != null)
			messenger.removeListener(responseHandlers);
		super.onDestroy();
	}

	/**
	 * @param createMode
	 *            If true,show the create layout,else show the join layout
	 */
	public void showMode(boolean createMode) {
		// The tag set here on the action button is what onClick switches on, and the bind method
		// fills progressIcon and progressBarLayout from whichever layout is shown.
		if (createMode) {
			recreateLayout.setVisibility(View.VISIBLE);
			rejoinLayout.setVisibility(View.GONE);
			dialogTitleView.setText("对不起\n你创建的共享连接已断开！");
			actionButton.setText("重新创建");
			actionButton.setTag(STATE.CREATE);
			bindRecreateViews();

		} else {
			recreateLayout.setVisibility(View.GONE);
			rejoinLayout.setVisibility(View.VISIBLE);
			dialogTitleView.setText("对不起\n你加入的共享连接已断开！");
			actionButton.setText("重新加入");
			actionButton.setTag(STATE.JOIN);
			bindRejoinViews();
		}
	}

	/**
	 * 设定设置recreate布局
	 */
	private void bindRecreateViews() {
		progressIcon = (ImageView) recreateLayout.findViewById(R.id.dialog_progress);
		progressBarLayout = recreateLayout.findViewById(R.id.dialog_progress_bar);
	}

	private void bindRejoinViews() {
		progressIcon = (ImageView) rejoinLayout.findViewById(R.id.dialog_progress);
		progressBarLayout = rejoinLayout.findViewById(R.id.dialog_progress_bar);
		localIcon = (ImageView) rejoinLayout.findViewById(R.id.local_ico);
		hostIcon = (ImageView) rejoinLayout.findViewById(R.id.host_ico);
		localNameView = (TextView) rejoinLayout.findViewById(R.id.local_name);
		hostNameView = (TextView) rejoinLayout.findViewById(R.id.host_name);
		// Both avatars are forced to a square of iconSize so host and local icons match whatever
		// size the layout file gives them.
		RelativeLayout.LayoutParams lpH = (RelativeLayout.LayoutParams) hostIcon.getLayoutParams();
		lpH.width = iconSize;
		lpH.height = iconSize;
		hostIcon.setLayoutParams(lpH);
		RelativeLayout.LayoutParams lpL = (RelativeLayout.LayoutParams) localIcon.getLayoutParams();
		lpL.width = iconSize;
		lpL.height = iconSize;
		localIcon.setLayoutParams(lpL);
		loadUsersAndAvatars();
	}

	/**
	 * 更新用户名、加载用户对应图像
	 */
	private void loadUsersAndAvatars() {
		// Only RESPONSE_JOIN is routed to this activity, so the host's reply to a join arrives in
		// onDataBody; the same map is later passed to removeListener in onDestroy.
		responseHandlers = new HashMap<DataBodyBean.DataType, BodyListener>();
		messenger = CommManager.getInstance(this);
		responseHandlers.put(DataBodyBean.DataType.RESPONSE_JOIN, DialogActivity.this);
		messenger.addListener(responseHandlers);
		messenger.start();

		UserInfoBean localUser = roomManager.getLocalUser();
		UserInfoBean hostUser = roomManager.getHost();
		localNameView.setText(localUser.getNickname());
		hostNameView.setText(hostUser.getNickname());
		// picture is used as an index into AppConfig.defaultPictures, so it has to fall within
		// that array.
		localIcon.setImageResource(AppConfig.defaultPictures[localUser.picture]);
		hostIcon.setImageResource(AppConfig.defaultPictures[hostUser.picture]);
	}

	/***
	 * 重试recreate
	 */
	private void retryCreate() {
		// Passing this makes hotspot state changes arrive in onWifiApStateChanged.
		hotspotManager.createRoom(roomManager.getLocalUser(), this);
		// The action button is hidden while the attempt runs, so the only way out is the cancel
		// button, now tagged CREATEING.
		setProgressVisible(true);
		dialogTitleView.setText("正在尝试重新发起");
		actionButton.setVisibility(View.GONE);
		cancelButton.setTag(STATE.CREATEING);
	}

	/***
	 * create失败
	 */
	final void onCreateFailed() {
		setProgressVisible(false);
		dialogTitleView.setText("操作失败");
		progressIcon.setImageResource(R.drawable.dialog_fork_1);
		cancelButton.setVisibility(View.GONE);
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setText("返回");
		actionButton.setTag(STATE.CREATEFAIL);
	}

	/***
	 * create成功
	 */
	final void onCreateSucceeded() {
		setProgressVisible(false);
		cancelButton.setVisibility(View.GONE);
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setText("确定");
		dialogTitleView.setText("发起成功！\n等待对方加入...");
		progressIcon.setImageResource(R.drawable.dialog_tick);
		// Marks the local device as host; the CREATEED tag makes the next press simply go back.
		progressBarLayout.setBackgroundResource(R.drawable.dialog_blue_link);
		actionButton.setTag(STATE.CREATEED);
		roomManager.setHostMode(true);
	}

	/***
	 * 重试加入
	 */
	private void retryJoin() {
		// Registering this as scan listener routes results to onScanResults, where the target room
		// is matched and joined.
		hotspotManager.setScanResultListener(this);
		setProgressVisible(true);
		dialogTitleView.setText("正在尝试重新加入");
		actionButton.setVisibility(View.GONE);
		cancelButton.setTag(STATE.JOINING);
	}

	/***
	 * 加入失败
	 */
	private void onJoinFailed() {
		// Reached from onNetworkStateChanged on DISCONNECTED; the action button becomes a JOINFAIL
		// return-home button.
		setProgressVisible(false);
		dialogTitleView.setText("操作失败");
		progressIcon.setImageResource(R.drawable.dialog_fork);
		cancelButton.setVisibility(View.GONE);
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setText("返回");
		actionButton.setTag(STATE.JOINFAIL);
	}

	/***
	 * join成功
	 */
	final void onJoinSucceeded() {
		setProgressVisible(false);
		cancelButton.setVisibility(View.GONE);
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setText("确定");
		dialogTitleView.setText("加入成功!");
		progressIcon.setImageResource(R.drawable.dialog_tick);
		progressBarLayout.setBackgroundResource(R.drawable.dialog_blue_bar);
		actionButton.setTag(STATE.JOINED);
		// The local device becomes a guest; the JOINED tag makes the next press simply go back.
		roomManager.setHostMode(false);
	}

	/**
	 * 显示 隐藏 进度条
	 * 
	 * @param visible
	 */
	public void setProgressVisible(boolean visible) {
		if (visible) {
			// The progress drawable is set before rotating because the success and failure methods
			// replace it with a tick or cross after clearing the animation.
			progressIcon.setImageResource(R.drawable.dialog_progress);
			progressIcon.startAnimation(rotateAnimation);
		} else {
			progressIcon.clearAnimation();
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener and carry their own STATE tags, so the same enum value
		// means the same action from either button.
		STATE tag = (STATE) v.getTag();
		switch (tag) {
			case CACLE:
				goBackOrHome(true);
				break;
			case CREATE:
				retryCreate();
				break;
			case CREATEING:
				// Aborting a creation stops the hotspot before leaving, so it does not keep
				// running after the dialog closes.
				hotspotManager.stopHotspot();
				goBackOrHome(true);
				break;
			case CREATEED:
				onBackPressed();
				break;
			case CREATEFAIL:
				goBackOrHome(true);
				break;
			case JOIN:
				retryJoin();
				break;
			case JOINING:
				// Cancelling a join stops the scan and leaves the room before returning to the home
				// screen.
				hotspotManager.stopScan();
				hotspotManager.exitRoom();
				goBackOrHome(true);
				break;
			case JOINED:
				onBackPressed();
				break;
			case JOINFAIL:
				goBackOrHome(true);
				break;
			default:
				break;
		}
	}

	/***
	 * @param backHome
	 *            回首页
	 */
	public void goBackOrHome(boolean backHome) {
		if (backHome) {
			// true finishes every activity except the one tagged MainActivity.TAG, returning to
			// the home screen; false only pops this dialog.
			app.finishActivitiesExcept(MainActivity.TAG);
		} else {
			onBackPressed();
		}
	}

	/**
	 * 热点状态变化处理
	 */
	@Override
	public void onWifiApStateChanged(WIFI_AP_STATE wifiApState) {
		Message message = handler.obtainMessage(0);
		Bundle bundle = new Bundle();
		// The state travels as its ordinal under "WIFI_AP_STATE", so the handler has to map it
		// back with the same enum order.
		bundle.putInt("WIFI_AP_STATE", wifiApState.ordinal());
		message.setData(bundle);
		handler.sendMessage(message);
	}

	/**
	 * 房主反馈加入结果
	 */
	@Override
	public void onDataBody(String fromIP, DataBodyBean body) {
		LogUtil.d(className, "收到房主反馈结果");
		// Clearing the matched room makes later CONNECTED events skip connectInBackground, so no
		// second connect task starts after the host has answered.
		matchedRoom = null;
		HomeInfoBean home = body.parseAs(HomeInfoBean.class);
		// The reply body is parsed into a HomeInfoBean and pushed into RoomManager before the UI
		// is told, so success handling sees the updated room data.
		roomManager.syncFromHome(home);
		Message message = handler.obtainMessage(1);
		handler.sendMessage(message);
	}

	/**
	 * 网络状态变化处理
	 */
	@Override
	public void onNetworkStateChanged(State state) {
		switch (state) {
			// A CONNECTED event only counts as part of a join once a scan has matched the room.
			case CONNECTED:
				// No room is matched before a scan finds it, nor after the host's reply clears it.
				if (matchedRoom != null)
					connectInBackground(matchedRoom);
				break;
			case DISCONNECTED:
				onJoinFailed();
				break;
			default:
				break;
		}
	}

	/**
	 * 扫描wifi 状态事件处理
	 */
	@Override
	public void onScanResults(List<ScanResult> results) {
		// Raw Wi-Fi results are turned into room beans first; once a room is matched, later
		// results are converted but ignored.
		List<HomeScanResultBean> rooms = hotspotManager.scanRooms(results);
		// 如果没有找到目标房间
		if (null == matchedRoom) {
			matchedRoom = findRoom(hotspotManager.getTargetRoom(), rooms);
			if (null != matchedRoom) {
				LogUtil.d(className, "找到房间");
				// Scanning stops before joinRoom, and joinRoom is given this listener so its
				// network state changes reach onNetworkStateChanged.
				hotspotManager.stopScan();
				// 连接WIFI热点
				hotspotManager.joinRoom(matchedRoom, this);
			}
		}
	}

	/**
	 * 找到想要的房间,并给予确认
	 */
	private HomeScanResultBean findRoom(HomeScanResultBean exitedRoom, List<HomeScanResultBean> rooms) {
		// Returns the first scanned room whose id equals the target's id, or null when the list is
		// empty or nothing matches; the other ids are only logged.
		HomeScanResultBean result = null;
		for (HomeScanResultBean room : rooms) {
			if (room.id.equals(exitedRoom.id)) {
				result = room;
				LogUtil.d(className, "房间找到");
				break;
			} else {
				LogUtil.d(className, room.id + "====" + exitedRoom.id);
			}
		}
		return result;
	}

	/**
	 * 在后台线程中连接房间
	 */
	private void connectInBackground(HomeScanResultBean room) {
		// Each CONNECTED event with a matched room starts a new thread. The room passed is whatever
		// matchedRoom holds at that moment.
		new Thread(new DelayedConnectTask(this, room)).start();
	}
}
