/*
 * Shows a paged list of app packages for the category code passed as "class_code" and lets each
 * row start, pause, resume, install or open its app. onCreate reads the launch options, clears the
 * download folder when no tasks exist, registers a broadcast receiver, builds the views and loads
 * page 1 through ItemListLoadTask, which reports to BoutiqueListLoadCallback. onStart sends
 * install records, re-renders every row that has a task, refreshes the pending-download badge and
 * starts the observer. onStop stops and releases it, and onDestroy unregisters the receiver and
 * clears ItemCache. Row buttons carry their PkgBundleItem as the view tag, rows carry the app id.
 */
package net.dx.boutique.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;
import java.util.List;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.bean.lib.ResultBean;
import net.dx.boutiqueapp.R;
import net.dx.download.config.DownloadConfig;
import net.dx.listing.adapter.BoutiqueAdapter;
import net.dx.utils.lib.ApkObserver;
import net.dx.utils.lib.ApkStatusChecker;
import net.dx.utils.lib.AppUtils;
import net.dx.utils.TimeUtil;
import net.dx.utils.lib.DownloadManager;
import net.dx.utils.lib.DownloadTask;
import net.dx.utils.StorageUtil;
import net.dx.utils.FileUtil;
import net.dx.utils.lib.FileUtils;
import net.dx.utils.LogUtil;
import net.dx.utils.lib.ZPackageHelper;
import net.dx.utils.lib.ZPackageInstaller;
import net.dx.xlistview.lib.XListView;

public class BoutiqueActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		XListView.OnLoadListener {
	static final String TAG = BoutiqueActivity.class.getSimpleName();

	Context context;
	XListView listView;
	private TextView downloadCountView;
	private View topDownloadButton;

	View preshowView, emptyView;
	private TextView backButton, titleView;
	BoutiqueAdapter adapter;

	/**
	 * Page of the list; refresh resets it to 1, and loadMore asks for page + 1 without changing it
	 * here.
	 */
	int page = 1;

	private boolean showBackButton = true;
	private String customTitle = null, classCode;
	private boolean showDownloadButton = true;

	DownloadManager downloadManager;
	ZPackageHelper packageHelper;
	private ApkObserver statusObserver;
	ItemCache itemCache;
	private ApkStatusChecker statusChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_boutique);

		context = this;
		initCacheDir();

		Intent intent = getIntent();
		classCode = intent.getStringExtra("class_code");
		showBackButton = intent.getBooleanExtra("show_back_btn", true);
		customTitle = intent.getStringExtra("title_custom");
		showDownloadButton = intent.getBooleanExtra("show_download_activity", true);
		// A missing category code shows a short toast and closes the activity.
		if (classCode == null) {
			Toast.makeText(context, "参数不正确", Toast.LENGTH_SHORT).show();
			finish();
		}
		adapter = new BoutiqueAdapter(context);
		itemCache = ItemCache.getInstance();
		itemCache.init();
		statusChecker = new ApkStatusChecker(context);
		registerStatusReceiver();
		initStatusObserver();
		initViews();
		updateDownloadCount();
		loadPage(page);
	}

	/**
	 * The download folder is deleted only when the manager holds no tasks, so files of existing
	 * tasks are kept.
	 */
	private void initCacheDir() {
		if (DownloadManager.getInstance(context).getAllTasks().size() == 0) {
			if (FileUtil.fileExists(DownloadConfig.downloadPath)) {
				FileUtils.delete(new File(DownloadConfig.downloadPath));
			}
		}
	}

	private void initStatusObserver() {
		// Created once per activity; onStart replaces its listener with a BoutiqueRefreshListener.
		statusObserver = new ApkObserver(context, new BoutiqueItemUpdateListener(this));
	}

	private void initViews() {
		// The installer is initialised once here; onClick installs without re-initialising it.
		ZPackageInstaller.initInstaller(context);
		downloadManager = DownloadManager.getInstance(context);
		packageHelper = ZPackageHelper.getInstance(context);
		listView = (XListView) findViewById(R.id.vp_layout_lv);
		topDownloadButton = findViewById(R.id.ay_boutique_top_download_btn_in);
		downloadCountView = (TextView) findViewById(R.id.ay_boutique_download_count);
		backButton = (TextView) findViewById(R.id.ay_boutique_top_back_btn);
		titleView = (TextView) findViewById(R.id.ay_boutique_top_title);
		preshowView = findViewById(R.id.vp_layout_preshow);
		// The list stays hidden behind the preshow view until the first page arrives.
		listView.setVisibility(View.GONE);
		preshowView.setVisibility(View.VISIBLE);

		if (showBackButton) {
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new BoutiqueCloseClickListener(this));
		} else {
			backButton.setVisibility(View.INVISIBLE);
		}
		if (customTitle != null && !customTitle.equals("")) {
			titleView.setText(customTitle);
		}
		if (showDownloadButton) {
			topDownloadButton.setVisibility(View.VISIBLE);
			downloadCountView.setVisibility(View.VISIBLE);
			topDownloadButton.setOnClickListener(new BoutiqueDownloadClickListener(this));
		} else {
			topDownloadButton.setVisibility(View.INVISIBLE);
			downloadCountView.setVisibility(View.INVISIBLE);
		}

		emptyView = findViewById(R.id.empty_view);
		emptyView.findViewById(R.id.refresh_btn).setOnClickListener(new BoutiqueRetryClickListener(this));
		listView.setAdapter(adapter);
		listView.setOnLoadListener(this);
		listView.setOnItemClickListener(this);
		adapter.setListView(listView);
		adapter.setClickListener(this);
	}

	@Override
	public void refresh() {
		// Pull-to-refresh starts again from page 1.
		page = 1;
		loadPage(page);
	}

	@Override
	public void loadMore() {
		loadPage(page + 1);
	}

	void loadPage(int pageNum) {
		// Each call runs a new task; results and errors go to the callback holding this activity.
		new ItemListLoadTask(0, classCode, pageNum, new BoutiqueListLoadCallback(this))
				.execute("BoutiqueActivity");
	}

	/**
	 * Stops both the refresh and load-more indicators whichever was active, and stamps the current
	 * time as the last refresh.
	 */
	void finishListLoading(XListView listView) {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(TimeUtil.format(new Date(), TimeUtil.DATE_TIME_FORMAT));
	}

	@Override
	public void onClick(View v) {
		// Row buttons must carry their PkgBundleItem as the tag; the badge is updated before the
		// action, so it shows the state from before this tap.
		PkgBundleItem dItem = (PkgBundleItem) v.getTag();
		updateDownloadCount();
		if (!StorageUtil.isExternalStorageAvailable()) {
			Toast.makeText(context, getString(R.string.sdcard_not_working), Toast.LENGTH_SHORT).show();
		} else {
			DownloadTask task = downloadManager.queryTask(PkgBundleItem.classIdentity,
					dItem.id);
			switch (dItem.status) {
			case PkgBundleItem.NEEDS_DOWNLOAD:
				switch (dItem.download_status) {
				case PkgBundleItem.DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD:
					LogUtil.d(TAG, "DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD");
					getDownloadTask(dItem, false, true).markPending();
					break;
				case DownloadTask.STATUS_PENDING:
					if (task == null) {
						task = getDownloadTask(dItem, false, true);
					}
					task.markPending();
					break;
				case DownloadTask.STATUS_DOWNLOADING:
					if (task != null) {
						task.pause();
					}
					break;
				case DownloadTask.STATUS_STOPPED:
					if (task == null) {
						task = getDownloadTask(dItem, false, true);
					}
					task.markPending();
					break;
				case DownloadTask.STATUS_FAILED:
					getDownloadTask(dItem, false, true).markPending();
					break;
				default:
					break;
				}
				break;
			case PkgBundleItem.NEEDS_INSTALL:
				if (packageHelper.isValidApkFile(dItem.path)) {
					ZPackageInstaller.installBundleItem(dItem);
				} else {
					// The file fails validation, so the item is reset to status 0, download_status
					// -1, progress 0 and an empty path, keeping size and install_status, and a new
					// download starts.
					updateItemState(dItem, 0l, -1l, 0, -1, -10, "");
					getDownloadTask(dItem, false, true).markPending();
				}
				break;
			case PkgBundleItem.INSTALLED:
			case PkgBundleItem.NEEDS_UPDATE:
				AppUtils.launchApp(context, dItem.pkg);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 方法名称：updateItemState<br>
	 * 内容摘要：更新下载模型信息<br>
	 * <br>
	 * 输入参数： @param item
	 * 输入参数： @param progress
	 * 输入参数： @param size
	 * 输入参数： @param status
	 * 输入参数： @param download_status
	 * 输入参数： @param path
	 */
	void updateItemState(PkgBundleItem item, long progress, long size, int status, int download_status,
			int install_status, String path) {
		item.progress = progress;
		item.status = status;
		if (download_status != -10) {
			item.download_status = download_status;
		}
		if (install_status != -10) {
			item.install_status = install_status;
		}
		if (size != -1) {
			item.size = size;
		}
		if (!path.equals("@@@")) {
			item.path = path;
		}
	}

	/**
	 * Only broadcast reaches startTask; isSaveInfo has no effect here.
	 */
	private DownloadTask getDownloadTask(PkgBundleItem item, boolean isSaveInfo, boolean broadcast) {
		return downloadManager.startTask(item, broadcast);
	}

	public void refreshItemView(PkgBundleItem item) {
		adapter.refreshItem(item);
	}

	public View findItemView(String pkgName) {
		return adapter.findViewByPkg(pkgName);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String apkId = (String) view.getTag();
		Intent intent = new Intent(context, AppDetailActivity.class);
		intent.putExtra("id", apkId);
		context.startActivity(intent);
	}

	@Override
	protected void onStart() {
		// Install records are sent on every start, then each row with a download task is
		// re-rendered from the manager's item, so progress made while hidden shows up.
		super.onStart();
		startUpload();
		List<DownloadTask> tasks = downloadManager.getAllTasks();
		for (int i = 0; i < tasks.size(); i++) {
			PkgBundleItem dItem = downloadManager.getBundleItem(tasks.get(i));
			refreshItemView(dItem);
		}
		updateDownloadCount();
		statusObserver.startWatching();
		// The observer is started before its listener is swapped for the refresh listener.
		statusObserver.setListener(new BoutiqueRefreshListener(this));
	}

	@Override
	protected void onStop() {
		super.onStop();
		statusObserver.stopWatching();
		// After release the same observer object is started again on the next onStart.
		statusObserver.release();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(statusReceiver);
		itemCache.clear();
	}

	/**
	 * 方法名称：updateDownloadCount<br>
	 * 内容摘要：更新下载列表中的未下载项个数<br>
	 * <br>
	 */
	public void updateDownloadCount() {
		if (showDownloadButton) {
			int count = 0;
			List<DownloadTask> tasks = downloadManager.getAllTasks();
			for (DownloadTask task : tasks) {
				PkgBundleItem dItem = downloadManager.getBundleItem(task);
				// Status is re-derived from the device before each item is tested.
				statusChecker.checkItem(dItem);
				if (dItem.status == 0
						&& !dItem.id.equals("")
						&& dItem.download_status != -1) {
					count++;
				}
			}
			if (count == 0) {
				downloadCountView.setVisibility(View.GONE);
			} else {
				downloadCountView.setVisibility(View.VISIBLE);
				downloadCountView.setText(String.valueOf(count));
			}
			downloadCountView.invalidate();
		}
	}

	/**
	 * Builds the APK file name from package and version, e.g. "com.a" with "1.0" gives
	 * "com.a_1.0.apk".
	 */
	final String getApkFileName(PkgBundleItem dItem) {
		return new StringBuilder().append(dItem.pkg).append("_").append(dItem.versionName).append(".apk").toString();
	}

	private void registerStatusReceiver() {
		IntentFilter intent = new IntentFilter();
		intent.addAction(DownloadConfig.ACTION_PKG_INSTALL_STATUS);
		intent.addAction(DownloadConfig.ACTION_NET_APK_ADDED);
		intent.addAction(DownloadConfig.ACTION_NET_APK_REMOVED);
		registerReceiver(statusReceiver, intent);
	}

	/**
	 * Created with the instance, so it exists before onCreate registers it.
	 */
	private BroadcastReceiver statusReceiver = new BoutiqueInstallReceiver(this);

	private void startUpload() {
		new UploadTask(context).execute("upload");
	}

	/**
	 * Static, so it holds only the context it is given. The install-record response is logged and
	 * null is returned as the task result.
	 */
	public static class UploadTask extends AsyncTask<String, Void, ResultBean> {

		private Context context;

		public UploadTask(Context context) {
			this.context = context;
		}

		@Override
		protected ResultBean doInBackground(String... params) {
			return uploadInfo(params);
		}

		protected ResultBean uploadInfo(String... params) {
			ResultBean result = BoutiqueApi.checkInstallRecords(context);
			LogUtil.i(TAG, result.toString());
			return null;
		}
	}
}
