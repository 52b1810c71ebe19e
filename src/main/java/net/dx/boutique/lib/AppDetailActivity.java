/*
 * Shows the detail page for one app package named by the "id" extra and drives its download,
 * install or launch from one button. onCreate looks the item up in ItemCache, swaps in the
 * DownloadManager's copy when a task exists, renders its status and starts AppInfoLoader. On the
 * UI thread AppInfoLoader fills the page from the server result and may replace currentItem.
 * onClick dispatches on currentItem's status fields. The broadcast receiver, and the ApkObserver
 * started in onStart and stopped in onStop, call back into this activity to keep the item and its
 * label current.
 */
package net.dx.boutique.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.bean.lib.ResultBean;
import net.dx.boutiqueapp.R;
import net.dx.download.config.DownloadConfig;
import net.dx.imagecache.utils.ImageCacheManager;
import net.dx.utils.lib.ApkObserver;
import net.dx.utils.lib.ApkStatusChecker;
import net.dx.utils.lib.AppUtils;
import net.dx.utils.lib.DownloadManager;
import net.dx.utils.lib.DownloadTask;
import net.dx.utils.lib.StringUtils;
import net.dx.utils.StorageUtil;
import net.dx.utils.LogUtil;
import net.dx.utils.lib.ZPackageHelper;
import net.dx.utils.lib.ZPackageInstaller;

public class AppDetailActivity extends Activity implements View.OnClickListener {
	static final String TAG = AppDetailActivity.class.getSimpleName();

	/**
	 * Item the download button acts on. It starts as the cached entry, is swapped for the download
	 * manager's copy when a task exists, and is replaced by the server item in showAppInfo when no
	 * task exists or a tag was passed. onClick reads it without a null check.
	 */
	PkgBundleItem currentItem;
	/**
	 * First item of the latest server response; the title, description, icon, score, rating,
	 * version line and screenshots are all taken from it.
	 */
	private PkgBundleItem loadedItem;
	AppInfoLoader infoTask;
	ItemCache itemCache;
	private Context context;
	private Intent intent;

	private ImageCacheManager imageLoader;
	private ApkObserver statusObserver;
	private ApkStatusChecker statusChecker;
	ZPackageHelper packageHelper;

	DownloadManager downloadManager;

	private TextView titleView, scoreView, topTitleView, contentView, backButton, versionView;
	private ScrollView downloadScrollView;
	private RatingBar ratingBar;
	private ImageView iconView;
	private RelativeLayout downloadLayout, detailLayout;
	View emptyView, preshowView;
	private LinearLayout preImgLayout;
	/**
	 * Collects screenshot URLs from each response; this class only adds to it.
	 */
	private List<String> screenShotUrls = new ArrayList<String>();
	private ImageStripBuilder galleryAdapter = null;

	/**
	 * Built while the activity is constructed and used only to post the delayed finish when the
	 * server returns no item.
	 */
	private Handler handler = new Handler();
	/**
	 * Null when the launching intent has no "id" extra; onCreate then skips all setup after the
	 * layout, including receiver registration.
	 */
	String appId = null;
	/**
	 * When set, a cache miss still triggers the server load, and showAppInfo always makes the
	 * server item current and re-renders it.
	 */
	private String intentTag = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_detail);

		ItemCache.getInstance().init();

		context = this;
		intent = getIntent();
		appId = intent.getStringExtra("id");
		intentTag = intent.getStringExtra("tag");
		// Every listener, helper and view reference below is set up only inside this branch.
		if (appId != null) {
			currentItem = ItemCache.getInstance().findById(appId);

			imageLoader = ImageCacheManager.getInstance(context);
			downloadManager = DownloadManager.getInstance(context);
			packageHelper = ZPackageHelper.getInstance(context);
			statusChecker = new ApkStatusChecker(context);
			itemCache = ItemCache.getInstance();
			itemCache.init();
			registerStatusReceiver();

			initViews();

			// On a cache miss nothing is rendered until the server answers, and the request is
			// sent only if a tag was passed; without one the preshow view stays up.
			if (currentItem == null) {
				if (intentTag != null) {
					infoTask = new AppInfoLoader(appId);
					infoTask.execute("GetAppInfoByApkId");
				}
			} else {
				// An existing download task owns fresher progress and status than the cached
				// listing entry, so its item replaces the cached one before rendering.
				if (downloadManager.containsItem(PkgBundleItem.classIdentity, currentItem.id)) {
					currentItem = downloadManager.findBundleItem(currentItem.id);
				}
				// Status is re-derived from the device before the first render, then a fresh copy
				// is requested for the same id.
				statusChecker.checkItem(currentItem);
				refreshItemView(currentItem);
				infoTask = new AppInfoLoader(currentItem.id);
				infoTask.execute("GetAppInfoByApkId");
			}
		}
	}

	/**
	 * Starts with the preshow view visible and the detail and empty views hidden; showAppInfo
	 * switches these once the response arrives.
	 */
	private void initViews() {
		detailLayout = (RelativeLayout) findViewById(R.id.ay_app_detail_layout);
		preImgLayout = (LinearLayout) findViewById(R.id.ay_app_detail_pre_img);
		topTitleView = (TextView) findViewById(R.id.ay_app_detail_top_title);
		iconView = (ImageView) findViewById(R.id.ay_app_detail_icon);
		titleView = (TextView) findViewById(R.id.ay_app_detail_title);
		scoreView = (TextView) findViewById(R.id.ay_app_detail_score);
		ratingBar = (RatingBar) findViewById(R.id.ay_app_detail_ratingbar);
		contentView = (TextView) findViewById(R.id.ay_app_detail_content);
		backButton = (TextView) findViewById(R.id.ay_app_detail_back_btn);
		versionView = (TextView) findViewById(R.id.ay_app_detail_version);
		downloadLayout = (RelativeLayout) findViewById(R.id.ay_app_download_layout);
		downloadLayout.setOnClickListener(this);
		preshowView = findViewById(R.id.vp_layout_preshow);
		preshowView.setVisibility(View.VISIBLE);
		detailLayout.setVisibility(View.GONE);
		emptyView = findViewById(R.id.empty_view);
		emptyView.setVisibility(View.GONE);
		emptyView.findViewById(R.id.refresh_btn).setOnClickListener(new AppDetailRetryClickListener(this));
		downloadScrollView = (ScrollView) findViewById(R.id.ay_app_detail_download_layout);
		backButton.setOnClickListener(new AppDetailCloseClickListener(this));
	}

	@Override
	public void onClick(View v) {
		if (!StorageUtil.isExternalStorageAvailable()) {
			Toast.makeText(context, getString(R.string.sdcard_not_working), Toast.LENGTH_SHORT).show();
			return;
		}
		// Null when the manager has no task for this id; the pending and stopped branches create
		// one in that case.
		DownloadTask task = downloadManager.queryTask(PkgBundleItem.classIdentity, currentItem.id);
		switch (currentItem.status) {
		case PkgBundleItem.NEEDS_DOWNLOAD:
			switch (currentItem.download_status) {
			// The default state always goes through startTask instead of reusing the queried task,
			// as does the failed state below.
			case PkgBundleItem.DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD:
				getDownloadTask(currentItem, false, true).markPending();
				break;
			case DownloadTask.STATUS_PENDING:
				if (task == null) {
					task = getDownloadTask(currentItem, false, true);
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
					task = getDownloadTask(currentItem, false, true);
				}
				task.markPending();
				break;
			case DownloadTask.STATUS_FAILED:
				getDownloadTask(currentItem, false, true).markPending();
				break;
			default:
				break;
			}
			break;
		case PkgBundleItem.NEEDS_INSTALL:
			if (packageHelper.isValidApkFile(currentItem.path)) {
				// The installer is initialised on every install tap before the item is handed
				// over.
				ZPackageInstaller.initInstaller(context);
				ZPackageInstaller.installBundleItem(currentItem);
			} else {
				// The file fails validation, so progress becomes 0, size is kept (-1), status
				// becomes 0, download_status -1, install_status is kept (-10) and path is emptied
				// before a new download starts.
				updateItemState(currentItem, 0l, -1l, 0, -1, -10, "");
				getDownloadTask(currentItem, false, true).markPending();
			}
			break;
		case PkgBundleItem.INSTALLED:
		case PkgBundleItem.NEEDS_UPDATE:
			AppUtils.launchApp(context, currentItem.pkg);
			break;
		default:
			break;
		}
	}

	/**
	 * Only broadcast reaches startTask; isSaveInfo has no effect here.
	 */
	private DownloadTask getDownloadTask(PkgBundleItem item, boolean isSaveInfo, boolean broadcast) {
		return downloadManager.startTask(item, broadcast);
	}

	// -10 keeps the current download/install status, -1 the current size and "@@@" the current path
	void updateItemState(PkgBundleItem item, long progress, long size, int status, int download_status,
			int install_status, String path) {
		// progress is the bytes fetched so far. The total size comes only from size.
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
	 * Looks up the progress bar and label on every call and passes null for the button and group,
	 * which updateStatusViews never reads. Any exception is logged rather than thrown.
	 */
	public void refreshItemView(PkgBundleItem item) {
		try {
			ProgressBar downloadingView = (ProgressBar) findViewById(R.id.pb_downloading);
			TextView downloadingTv = (TextView) findViewById(R.id.ay_app_detail_downloading_tv);
			updateStatusViews(null, null, item, downloadingView, downloadingTv);
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	}

	/**
	 * Sets the bar to AppUtils.getPercent(progress, size) for NEEDS_DOWNLOAD and to 100 for the
	 * install and open states, then picks the label from the matching sub-status. Sub-status
	 * values without a case leave the label unchanged.
	 */
	private void updateStatusViews(View downloadBtn, ViewGroup viewGroup, PkgBundleItem item, ProgressBar downloadingView,
			TextView downloadingTv) {
		// The label's drawables are cleared in every state except status 0 with download_status
		// -1.
		if (item.status != 0 || item.download_status != -1) {
			downloadingTv.setCompoundDrawables(null, null, null, null);
		}
		switch (item.status) {
		case PkgBundleItem.NEEDS_DOWNLOAD:
			int progress = AppUtils.getPercent(item.progress, item.size);
			downloadingView.setProgress(progress);
			switch (item.download_status) {
			case DownloadTask.STATUS_PENDING:
				downloadingTv.setText(R.string.status_pending_app);
				break;
			case DownloadTask.STATUS_DOWNLOADING:
				// At 0% a downloading item shows the waiting text; at 42% the label reads the
				// downloading string followed by "...(42%)".
				if (progress == 0) {
					downloadingTv.setText(R.string.status_waiting);
					break;
				}
				downloadingTv.setText(new StringBuilder(getString(R.string.status_downloading)).append("...").append("(")
						.append(progress).append("%").append(")").toString());
				break;
			case DownloadTask.STATUS_STOPPED:
				downloadingTv.setText(R.string.status_loading_app2);
				break;
			case DownloadTask.STATUS_FAILED:
				downloadingTv.setText(R.string.status_reload_app);
				break;
			case DownloadTask.STATUS_FINISHED:
				downloadingTv.setText(R.string.status_toinstall_app);
				break;
			default:
				break;
			}

			break;
		case PkgBundleItem.NEEDS_INSTALL:
			downloadingView.setProgress(100);
			switch (item.install_status) {
			case PkgBundleItem.DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD:
				downloadingTv.setText(R.string.status_install_app);
				break;
			case ZPackageInstaller.STATE_WAITING:
				downloadingTv.setText(R.string.status_toinstall_app);
				break;
			case ZPackageInstaller.STATE_INSTALLING:
				downloadingTv.setText(R.string.status_installing_app);
				break;
			case ZPackageInstaller.STATE_INSTALLED:
				downloadingTv.setText(R.string.load_control_open);
				break;
			case ZPackageInstaller.STATE_FAILED:
				downloadingTv.setText(R.string.status_install_app);
				break;
			default:
				break;
			}
			break;
		case PkgBundleItem.INSTALLED:
			downloadingView.setProgress(100);
			// falls through
		case PkgBundleItem.NEEDS_UPDATE:
			downloadingView.setProgress(100);
			downloadingTv.setText(R.string.load_control_open);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		statusObserver = new ApkObserver(context, new AppDetailItemUpdateListener(this));
		statusObserver.startWatching();
	}

	@Override
	protected void onStop() {
		super.onStop();
		statusObserver.stopWatching();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels a running server load, interrupting it, before finishing, so showAppInfo
		// does not run on a closed page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (infoTask != null && !infoTask.isCancelled()) {
				infoTask.cancel(true);
			}
			finish();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The builder exists only after a response that contained an item.
		if (galleryAdapter != null) {
			galleryAdapter.clearViews(preImgLayout);
		}
		// Registered only when an id was given (see onCreate).
		if (appId != null) {
			unregisterReceiver(statusReceiver);
		}
	}

	/**
	 * Builds the APK file name from package and version, e.g. pkg "com.a" with versionName "1.0"
	 * gives "com.a_1.0.apk".
	 */
	final String getApkFileName(PkgBundleItem dItem) {
		return new StringBuilder().append(dItem.pkg).append("_").append(dItem.versionName).append(".apk").toString();
	}

	private void registerStatusReceiver() {
		// Listens for install-status changes and for APK added and removed actions.
		IntentFilter intent = new IntentFilter();
		intent.addAction(DownloadConfig.ACTION_PKG_INSTALL_STATUS);
		intent.addAction(DownloadConfig.ACTION_NET_APK_ADDED);
		intent.addAction(DownloadConfig.ACTION_NET_APK_REMOVED);
		registerReceiver(statusReceiver, intent);
	}

	/**
	 * Created with the instance, so the same receiver object is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver statusReceiver = new AppStatusReceiver(this);

	/**
	 * Fetches the detail for the id given at construction on a background thread and applies it on
	 * the UI thread; the strings passed to execute are not used.
	 */
	public class AppInfoLoader extends AsyncTask<String, Void, ResultBean> {

		final AppDetailActivity activity = AppDetailActivity.this;

		private String appId;

		public AppInfoLoader(String appId) {
			this.appId = appId;
		}

		@Override
		protected ResultBean doInBackground(String... params) {
			return fetchAppInfo(params);
		}

		@Override
		protected void onPostExecute(ResultBean result) {
			showAppInfo(result);
		}

		protected ResultBean fetchAppInfo(String... params) {
			return BoutiqueApi.requestAppDetail(this.appId);
		}

		/**
		 * Hides the loading view and shows the scroll view. When result.status equals a fixed
		 * message the empty view with its retry button is shown; otherwise the detail page
		 * appears.
		 */
		protected void showAppInfo(ResultBean result) {
			super.onPostExecute(result);
			preshowView.setVisibility(View.GONE);
			preshowView.setVisibility(View.GONE);
			downloadScrollView.setVisibility(View.VISIBLE);
			if (result.status.equals("\u8bf7\u6c42\u8fd4\u56de\u5185\u5bb9\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u8bd5\uff01")) {
				emptyView.setVisibility(View.VISIBLE);
				detailLayout.setVisibility(View.GONE);
			} else {
				detailLayout.setVisibility(View.VISIBLE);
				// An empty item list shows a toast and finishes the page one second later.
				if (result.pkgItems.size() != 0) {
					detailLayout.setVisibility(View.VISIBLE);
					loadedItem = result.pkgItems.get(0);

					// The server item becomes current only when no download task exists for it, so
					// a local task's progress is not overwritten. It is checked as the cached item
					// was, so that taps act on its install status.
					if (!downloadManager.containsItem(PkgBundleItem.classIdentity, loadedItem.id)) {
						currentItem = loadedItem;
						statusChecker.checkItem(currentItem);
					}

					topTitleView.setText(loadedItem.name);
					titleView.setText(loadedItem.name);
					contentView.setText(Html.fromHtml(loadedItem.description));
					float px = getResources().getDimension(R.dimen.wh_item_more_max_icon);
					imageLoader.displayImage(loadedItem.icon_url, iconView, (int) px, (int) px, R.drawable.icon_default_cjg);
					// A missing or empty grade shows "0"; otherwise the last character is dropped,
					// e.g. "4.5x" shows "4.5".
					if (loadedItem.grade == null || loadedItem.grade.length() == 0) {
						scoreView.setText("0");
					} else {
						String grade = loadedItem.grade;
						scoreView.setText(grade.substring(0, grade.length() - 1));
					}
					// suggestRate is halved for the bar, so 8 shows as 4 stars.
					ratingBar.setRating(loadedItem.suggestRate / 2.0F);
					String version = loadedItem.versionName;
					// A bare version gains a "V" prefix, so "1.2" becomes "V1.2". A version
					// starting with "v" or "V" is upper-cased whole, so "v1.2b" becomes "V1.2B".
					if (!version.startsWith("v") && !version.startsWith("V")) {
						version = "V" + version;
					} else {
						version = version.toUpperCase(Locale.getDefault());
					}
					versionView.setText(new StringBuilder().append(version).append(getString(R.string.version_word))
							.append(StringUtils.formatFileSizeTwoDecimals(loadedItem.size)).toString());
					// Screenshot URLs are separated by ";", so "a;b" gives two entries;
					// String.split drops trailing empty parts.
					String[] aScreenShots = loadedItem.screenShots.split(";");
					for (int i = 0; i < aScreenShots.length; i++) {
						String url = aScreenShots[i];
						screenShotUrls.add(url);
					}
					galleryAdapter = new ImageStripBuilder(context, screenShotUrls, false);
					galleryAdapter.setContent(preImgLayout, null);
					// With a tag the server item becomes current even if a task exists, and this
					// is the only place where the view is re-rendered after the load.
					if (intentTag != null) {
						currentItem = loadedItem;
						statusChecker.checkItem(currentItem);
						refreshItemView(currentItem);
					}
				} else {
					handler.postDelayed(new AppDetailFinishRunnable(this), 1000l);
					Toast.makeText(context, getString(R.string.app_sold_out), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
