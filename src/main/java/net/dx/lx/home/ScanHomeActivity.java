/*
 * Screen for finding and joining a nearby shared room. On opening it shows the Wi-Fi scan results
 * the system already holds, registers as HotspotManager's scan listener, and turns each batch of
 * results into HomeScanResultBean items for a horizontal list through scanRooms. Tapping an item
 * stops scanning, swaps the list for a ripple animation and asks the manager to join; once the
 * network reports CONNECTED, a DelayedConnectRunnable thread takes over. A RESPONSE_JOIN body from
 * CommManager is parsed into a HomeInfoBean, synced into RoomManager and posted as message 0 to
 * the handler. Back during a join cancels it and resumes scanning.
 */
package net.dx.lx.home;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dx.lx.R;
import net.dx.lx.base.BaseActivity;
import net.dx.lx.bean.HomeInfoBean;
import net.dx.lx.bean.HomeScanResultBean;
import net.dx.room.comm.CommManager;
import net.dx.room.comm.CommManager.BodyListener;
import net.dx.room.comm.DataBodyBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.home.adapter.ScanResultAdapter;
import net.dx.lx.hotspot.HotspotController.ScanResultListener;
import net.dx.lx.hotspot.HotspotController.NetworkStateListener;
import net.dx.lx.hotspot.HotspotManager;
import net.dx.lx.hotspot.RoomManager;
import net.dx.utils.LogUtil;
import net.dx.views.HorizontalListView;
import net.dx.views.MagnifierTextView;

public class ScanHomeActivity extends BaseActivity implements View.OnClickListener,
    AdapterView.OnItemClickListener, ScanResultListener, NetworkStateListener,
    BodyListener {
  private LinearLayout userView;
  private Button createButton;
  private Animation rotateAnimation;
  private HotspotManager manager;
  private ImageView rotateImage;
  private HorizontalListView userList;

  private ScanResultAdapter userAdapter;
  private TextView createProgressText;
  private LinearLayout rippleView;
  LinearLayout headIconBg;
  private MagnifierTextView emptyView;
  private TextView joinMessageText;
  private Thread rippleThread;
  private Thread joinWaitThread;
  CommManager commManager;

  private ViewFlipper tipsFlipper;

  private ImageView headImage;

  RoomManager roomManager;
  private HomeScanResultBean selectedResult;
  int[] rippleImages = new int[] {R.drawable.ripple1, R.drawable.ripple2, R.drawable.ripple3,
      R.drawable.ripple4};

  /**
   * Maps each body type to its receiver; only RESPONSE_JOIN is put here, and the same map object
   * goes to both addListener and removeListener so that registration and removal match.
   */
  private Map<DataBodyBean.DataType, BodyListener> listeners =
      new HashMap<DataBodyBean.DataType, BodyListener>();

  @SuppressLint("HandlerLeak")
  private Handler handler = new ScanHomeHandler(this);

  /**
   * Set by joinHome and cleared only by a back press that cancels, it decides whether back cancels
   * a join or leaves the screen.
   */
  private boolean joining = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home_scan);
    setupTopBar(R.string.back, R.string.home_join_share, 0, false);
    userView = (LinearLayout) findViewById(R.id.user_view);
    headImage = (ImageView) findViewById(R.id.head_ico);
    headIconBg = (LinearLayout) findViewById(R.id.head_ico_bg);
    rippleView = (LinearLayout) findViewById(R.id.ripple);
    joinMessageText = (TextView) findViewById(R.id.join_msg);
    createButton = (Button) findViewById(R.id.create_btn);
    userAdapter = new ScanResultAdapter(this);
    rotateImage = (ImageView) findViewById(R.id.create_rotate);
    createProgressText = (TextView) findViewById(R.id.create_progress);
    createProgressText.setText(Html.fromHtml("<u> 搜索不到好友？</u>"));
    createProgressText.setOnClickListener(new ScanHomeClickListener(this));
    emptyView = (MagnifierTextView) findViewById(R.id.empty_view);
    emptyView.setMagnifierText("正在搜索附近的共享");
    emptyView.start();
    userAdapter.setEmptyView(emptyView);
    userList = (HorizontalListView) findViewById(R.id.userList);
    tipsFlipper = (ViewFlipper) findViewById(R.id.flipper_tips_home_scan);
    tipsFlipper.startFlipping();
    tipsFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
    tipsFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
    userList.setOnItemClickListener(this);
    userList.attachAdapter(userAdapter);
    Drawable draw = getResources().getDrawable(R.drawable.picture_default);
    // 调整出来的图片大小合适
    int headheight = (int) (draw.getIntrinsicHeight() * 0.8f);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) userList.getLayoutParams();
    // The list is sized to fit one item: the head, one line of normal text, and the item margin
    // above and below. With head 80, text 16 and margin 10 that is 80 + 16 + 20 = 116 px.
    params.height =
        (int) (headheight + getResources().getDimension(R.dimen.text_size_normal) + getResources()
            .getDimension(R.dimen.listview_item_margin) * 2);
    userList.setLayoutParams(params);
    // 调整头像尺寸
    LinearLayout.LayoutParams headparams = (LinearLayout.LayoutParams) headImage.getLayoutParams();
    // A square head image, the same size as the heads in the list items.
    headparams.height = headheight;
    headparams.width = headheight;
    headImage.setLayoutParams(headparams);
    rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
    rotateAnimation.setInterpolator(new LinearInterpolator());
    createButton.setOnClickListener(this);
    manager = HotspotManager.getInstance();
    manager.getApController().getWifiManager().getScanResults();
    // The results from the last completed scan fill the list at once, before any new callback
    // arrives.
    showScanResults(manager.getApController().getWifiManager().getScanResults());
    // Registers this activity as the manager's scan result listener and shows the spinner.
    startScan();
    roomManager = RoomManager.getInstance();
    commManager = CommManager.getInstance(this);
    // The map is filled before it is handed to CommManager and before start, so this activity is
    // registered by the time bodies can arrive.
    listeners.put(DataBodyBean.DataType.RESPONSE_JOIN, this);
    commManager.addListener(listeners);
    commManager.start();
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

  }

  @Override
  protected void onDestroy() {
    // Passes the same map instance used in onCreate, so that exactly these registrations are
    // removed.
    commManager.removeListener(listeners);
    tipsFlipper.clearAnimation();
    // A join's ripple runs until interrupted.
    if (rippleThread != null) {
      rippleThread.interrupt();
    }
    super.onDestroy();
  }

  public void setScanning(boolean scanning) {
    // Stores the current flag as a Boolean in the button's tag.
    createButton.setTag(scanning);
    if (scanning) {
      createButton.setText("正在搜索");
      rotateImage.setVisibility(View.VISIBLE);
      createButton.setBackgroundResource(R.drawable.circle_btn);
      rotateImage.startAnimation(rotateAnimation);
    } else {
      createButton.setText("继续搜索");
      rotateImage.setVisibility(View.GONE);
      createButton.setBackgroundResource(R.drawable.circle_fill_bg);
      rotateImage.clearAnimation();
    }
  }

  @Override
  public void onScanResults(List<ScanResult> results) {
    showScanResults(results);
  }

  public void showScanResults(List<ScanResult> results) {
    // The adapter's items are replaced wholesale on every batch rather than merged.
    List<HomeScanResultBean> beans = manager.scanRooms(results);
    userAdapter.setItems(beans);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    joinHome(userAdapter.getItem(position));
  }

  public void startScan() {
    // Registering as the listener is the only manager call made here; the spinner starts whether
    // or not results come.
    manager.setScanResultListener(ScanHomeActivity.this);
    setScanning(true);
  }

  public void stopScan() {
    // 停止连续扫描
    manager.stopScan();
    setScanning(false);
  }

  public void joinHome(final HomeScanResultBean bean) {
    // Scanning is stopped and the button returned to its idle look before the join screen appears.
    stopScan();
    joining = true;
    // bean.pic is used directly as an index, so it must lie within AppConfig.defaultPictures.
    headImage.setImageResource(AppConfig.defaultPictures[bean.pic]);
    setJoinState(true);
    // Kept so that onNetworkStateChanged can hand the chosen room to the connect wait.
    selectedResult = bean;
    manager.joinRoom(bean, this);
    joinMessageText.setText("正在加入 " + bean.name + " 创建的共享...");
    joinMessageText.setTextColor(getResources().getColor(R.color.color_text_hint));
    joinMessageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
  }

  @Override
  public void onNetworkStateChanged(NetworkInfo.State state) {
    LogUtil.debug(className, "" + state);
    // Only CONNECTED starts the join wait; every other state is just logged.
    switch (state) {
      case CONNECTED:
        startJoinWait(selectedResult);
        break;
      default:
        break;
    }
  }

  /**
   * True hides the user list and starts the ripple; false brings the list back and also sets the
   * join success text.
   */
  public void setJoinState(boolean inProgress) {
    if (inProgress) {
      userView.setVisibility(View.GONE);
      rippleView.setVisibility(View.VISIBLE);
      startRipple();
    } else {
      userView.setVisibility(View.VISIBLE);
      rippleView.setVisibility(View.GONE);
      showJoinSuccess();
    }
  }

  public void startRipple() {
    // Each call starts a new thread and overwrites rippleThread; showJoinSuccess and onDestroy
    // stop it by interrupting it.
    rippleThread = new Thread(new ScanAnimationRunnable(this));
    rippleThread.start();
  }

  public void showJoinSuccess() {
    if (rippleThread != null) {
      rippleThread.interrupt();
    }
    joinMessageText.setText("加入成功");
    joinMessageText.setTextColor(getResources().getColor(R.color.color_text_blue));
    joinMessageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.draw, 0, 0, 0);
  }

  @Override
  public void onDataBody(String from, DataBodyBean body) {
    LogUtil.info(className, "收到房主反馈结果");
    HomeInfoBean bean = body.parseAs(HomeInfoBean.class);
    if (bean != null) {
      this.roomManager.syncFromHome(bean);
      handler.sendMessage(handler.obtainMessage(0));
    }
  }

  private void startJoinWait(HomeScanResultBean selectedResult) {
    // The connect step runs on its own thread with the selected room, so a back press can
    // interrupt it.
    joinWaitThread = new Thread(new DelayedConnectRunnable(this, selectedResult));
    joinWaitThread.start();
  }

  @Override
  public void onBackPressed() {
    // Cancelling a join interrupts any pending wait, leaves the room, restores the list and
    // listens for scan results again.
    if (joining) {
      // A wait that has not yet sent the join request sends none.
      if (joinWaitThread != null) {
        joinWaitThread.interrupt();
      }
      manager.exitRoom();
      setJoinState(false);
      startScan();
      joining = false;
    } else {
      // When not joining, scanning is stopped before the screen closes with a custom transition.
      manager.stopScan();
      super.onBackPressed();
      overridePendingTransition(R.anim.alpha_action_in, R.anim.scale_action_out);
    }
  }

}
