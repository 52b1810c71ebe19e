/*
 * Main screen: a three-page ViewPager (FTP, home, local files) with dot indicators, where each
 * page sets its own title and right-button state. onCreate leaves any room, caches version info,
 * builds the pager and then starts the share stack: the service controller, the download, upload
 * and share-data singletons, a refresh thread and the socket server. The right button opens a
 * popup with the user's avatar and nickname. A second back press within 2.5 s stops the services,
 * pauses downloads, closes the package store and finishes, and onDestroy then ends the process.
 */
package net.dx.lx;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

import net.dx.store.record.PackageRecordStore;
import net.dx.lx.base.BaseFragmentActivity;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.fileshare.download.DownloadManager;
import net.dx.lx.fileshare.manager.ShareDataStore;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.lx.fileshare.net.holder.ServiceController;
import net.dx.lx.fileshare.view.holder.TransferManager;
import net.dx.lx.hotspot.SocketServer;
import net.dx.lx.hotspot.HotspotManager;
import net.dx.utils.LogUtil;
import net.dx.utils.TimeUtil;
import net.dx.views.CircleImageView;

public class MainActivity extends BaseFragmentActivity implements
		ViewPager.OnPageChangeListener {

	/**
	 * Page indices must match the order fragments are added in initPager and the dot indices used
	 * in onPageSelected.
	 */
	public static final int PAGE_FTP = 0;
	public static final int PAGE_HOME = 1;
	public static final int PAGE_LOCAL = 2;
	public static final String TAG = MainActivity.class.getSimpleName();

	private List<Fragment> fragments;
	private ViewPager viewPager;
	private LinearLayout dotsLayout;
	private List<ImageView> dots;
	/**
	 * The pager opens on index 1, the middle home page.
	 */
	private int currentPage = PAGE_HOME;
	private HotspotManager hotspotManager;
	SocketServer socketServer;

	private ServiceController serviceController;
	private UploadManager uploadManager;
	private ShareDataStore shareDataStore;
	DownloadManager downloadManager;
	private TransferManager transferManager;

	/**
	 * backPressed and lastBackPressTime hold the state that shouldExit uses between presses.
	 */
	private boolean backPressed;
	private long lastBackPressTime;
	/**
	 * Set from the "isShowDot" extra and cleared by PopupMenuClickListener; onPageSelected
	 * re-shows the dot on the home page only while this is true.
	 */
	boolean showDot = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		setupTopBar(0, R.string.title_home, R.drawable.top_btn_more, false);
		
		showDot = getIntent().getBooleanExtra("isShowDot", false);
		if(showDot){
			dotImage.setVisibility(View.VISIBLE);
		}
		
		hotspotManager = HotspotManager.getInstance();
		hotspotManager.leaveRoom();
		
		viewPager = (ViewPager) findViewById(R.id.ay_main_pager);
		loadVersionInfo();
		transferManager = TransferManager.getInstance(this);
		initPager();
		startShareService();
		
		/*检测更新服务*/
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateUIStyle(0);
		// The listener opens the popup and clears the dot.
		rightButton.setOnClickListener(new PopupMenuClickListener(this));
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.verbose(TAG, "onStart()");
	}

	@Override
	protected void onDestroy() {
		// The transfer manager is destroyed before super.onDestroy and before the process exit
		// below.
		transferManager.destroy();
		super.onDestroy();
		// Only the back-key exit finishes this screen, after stopping the services; then the
		// process ends. A screen destroyed otherwise (rotation, the system) leaves it running.
		if (isFinishing())
			System.exit(0);
	}
	
	/**
	 * 加载软件相关版本信息
	 */
	private void loadVersionInfo(){
		// The package manager is only queried when the cached code is 0 or the name is empty. A
		// failure resets both values, so the next creation tries again.
		if(CrashApplication.versionCode == 0 || TextUtils.isEmpty(CrashApplication.versionName)){
			PackageInfo packInfo = null;
			try {
				packInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
				CrashApplication.versionCode = packInfo.versionCode;
				CrashApplication.versionName = packInfo.versionName;
				LogUtil.debug(TAG, "versionCode is "+CrashApplication.versionCode+", versionName is "+CrashApplication.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				CrashApplication.versionCode = 0;
				CrashApplication.versionName = "";
				LogUtil.error(e);
			}
		}
	}

	private void initPager() {
		fragments = new ArrayList<Fragment>();
		fragments.add(new FtpFragment());
		fragments.add(new HomeFragment());
		fragments.add(new LocalFragment());
		MainPagerAdapter adapter = new MainPagerAdapter(
				getSupportFragmentManager(), fragments);
		// With a limit of 3 and only three pages, no fragment is torn down when swiping.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(currentPage);
		viewPager.setOnPageChangeListener(this);

		dotsLayout = (LinearLayout) findViewById(R.id.ay_main_dots);
		dots = new ArrayList<ImageView>();
		// One dot per fragment, with the focused one at currentPage: for page 1 that gives normal,
		// focused, normal.
		for (int i = 0; i < fragments.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView
					.setImageResource(currentPage == i ? R.drawable.dot_main_focused
							: R.drawable.dot_main_normal);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Layout-param margins are in pixels, not dp.
			lp.leftMargin = 10;
			imageView.setLayoutParams(lp);
			dotsLayout.addView(imageView);
			dots.add(imageView);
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
		// Indices 0 to 2 are hard-coded below, so adding a page needs a new case and extra dot
		// updates. The right button and the dot image show only on the home page.
		currentPage = position;
		switch (currentPage) {
		case PAGE_FTP:
			titleView.setText(R.string.title_ftp);
			rightButton.setVisibility(View.INVISIBLE);
			dotImage.setVisibility(View.INVISIBLE);
			dots.get(0).setImageResource(R.drawable.dot_main_focused);
			dots.get(1).setImageResource(R.drawable.dot_main_normal);
			dots.get(2).setImageResource(R.drawable.dot_main_normal);
			break;
		case PAGE_HOME:
			titleView.setText(R.string.title_home);
			rightButton.setVisibility(View.VISIBLE);
			if(showDot){
				dotImage.setVisibility(View.VISIBLE);
			}
			dots.get(0).setImageResource(R.drawable.dot_main_normal);
			dots.get(1).setImageResource(R.drawable.dot_main_focused);
			dots.get(2).setImageResource(R.drawable.dot_main_normal);
			break;
		case PAGE_LOCAL:
			titleView.setText(R.string.title_local_files);
			rightButton.setVisibility(View.INVISIBLE);
			dotImage.setVisibility(View.INVISIBLE);
			dots.get(0).setImageResource(R.drawable.dot_main_normal);
			dots.get(1).setImageResource(R.drawable.dot_main_normal);
			dots.get(2).setImageResource(R.drawable.dot_main_focused);
			break;
		}
	}
	
	@SuppressLint("InflateParams")
	final void showMorePopup(){
		UserInfoBean userInfo = app.getUserInfo();
		// With no user info, the popup is silently not shown.
		if(userInfo!=null){
			//获取PopupWindow实例
			View menuView = LayoutInflater.from(activity).inflate(R.layout.popup_more, null);
			menuView.setFocusable(true);
			menuView.setFocusableInTouchMode(true);
			
			LinearLayout layoutMyself = (LinearLayout) menuView.findViewById(R.id.popup_more_ll_myself);
			LinearLayout layoutManager = (LinearLayout) menuView.findViewById(R.id.popup_more_ll_transmanager);
			CircleImageView pictureView = (CircleImageView) menuView.findViewById(R.id.popup_more_iv_picture);
			TextView nicknameView = (TextView) menuView.findViewById(R.id.popup_more_tv_nickname);
			
			// The avatar is sized to a square of the folder drawable's intrinsic height.
			int size = activity.getResources().getDrawable(R.drawable.popup_window_folder).getIntrinsicHeight();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size,size);
			 pictureView.setLayoutParams(params);
			// The picture index selects from AppConfig.defaultPictures; a value outside that array
			// throws.
			pictureView.setImageResource(AppConfig.defaultPictures[userInfo.picture]);
			nicknameView.setText(userInfo.getNickname());
			
			double scaleWidth = 0.5;
			// Half the screen width: for example, 1080 px gives 540.
			int width = (int) (helper.getScreenWidth()*scaleWidth);
			int height = LinearLayout.LayoutParams.WRAP_CONTENT;
			// A focusable popup receives key events, which lets PopupBackKeyListener see the back
			// key.
			PopupWindow popupWindow = new PopupWindow(menuView,
					width, height, true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			menuView.setOnKeyListener(new PopupBackKeyListener(this, popupWindow));
			layoutMyself.setOnClickListener(new PopupMySelfClickListener(this, popupWindow));
			layoutManager.setOnClickListener(new  PopupTransManagerClickListener(this, popupWindow));
			if(popupWindow != null && !popupWindow.isShowing()){
				// The popup drops below the right button, shifted 10 px to the right.
				popupWindow.showAsDropDown(rightButton, 10, 0);
			}
			
		}
	}
	
	// Exit only on a second back press within 2.5 seconds of the first one
	private boolean shouldExit() {
		// Trace: the first press returns false and records time T. A press at T+1000 returns true.
		// A press at T+3000 returns false and restarts the timer from then. backPressed is never
		// cleared.
		boolean exit = true;
		if (!backPressed
				|| TimeUtil.now() - lastBackPressTime >= 2500) {
			exit = false;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			backPressed = true;
			lastBackPressTime = TimeUtil.now();
		}
		return exit;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-up events are handled. Because they are consumed, the default back handling
		// never finishes the activity; finish happens only through shouldExit.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			if (shouldExit()) {
				stopShareService();
				// Runs after the share services stop and before finish(), so tasks are paused
				// while this activity still exists.
				net.dx.utils.lib.DownloadManager.getInstance(MainActivity.this).saveAndPauseTasks();
				PackageRecordStore.getInstance(MainActivity.this).close();
				finish();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void startShareService() {
		LogUtil.info(TAG, "start-------------------------share service");
		serviceController = ServiceController.getInstance(activity);
		serviceController.startService();
		downloadManager = DownloadManager.getInstance(activity);
		uploadManager = UploadManager.getInstance(activity);
		shareDataStore = ShareDataStore
				.getInstance(activity);
		// The refresh thread starts before the socket server.
		startDownloadTasks();
		socketServer = SocketServer.getInstance();
		socketServer.start();
	}

	private void stopShareService() {
		LogUtil.info(TAG, "stop-------------------------share service");
		// Runs before uploadManager.reset() below, while the upload state is still in place.
		shareDataStore.restoreTransfers(uploadManager, downloadManager);
		stopDownloadTasks();
		uploadManager.reset();
		serviceController.stopService();
		socketServer.stop();
	}
	
	private void startDownloadTasks(){
		LogUtil.info(TAG, "startWork()");
		// Each call starts a new thread for MainRefreshRunnable.
		new Thread(new MainRefreshRunnable(MainActivity.this)).start();
	};
	
	private void stopDownloadTasks(){
		LogUtil.info(TAG, "stopZdmTask()");
		// The task list is saved before the cancel-all broadcast, with is_exit true, goes out to
		// receivers.
		downloadManager.saveTaskList();
		Intent intent = new Intent(
				"net.dx.action.DOWNLOAD_CANCLE_ALL").putExtra(
				"is_exit", true);
		getApplicationContext().sendBroadcast(intent);
	}
}
