/*
 * Lists download tasks on two ViewPager pages, one for items still downloading and one for items
 * downloaded, installed or updatable, each drawn by a DownloadListAdapter over the shared lists
 * downloadingItems and downloadedItems. refreshItems rebuilds both lists from DownloadManager's
 * tasks after ApkStatusChecker sets each item's status. Rows are bound through
 * updateDownloadingItem and updateDownloadedItem. Later changes come from the status receiver and
 * the ApkObserver; updateItemState writes values with sentinels that keep fields unchanged, and
 * refreshItemView redraws the visible row found by its tag.
 */
package net.dx.boutique.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dx.bean.lib.PkgBundleItem;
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

/**
 * 下载管理Activity
 * 
 */
public class DownloadManagerActivity extends Activity implements
		View.OnClickListener {
	static final String TAG = DownloadManagerActivity.class.getSimpleName();

	private Context context;

	private ViewPager viewPager;

	RadioButton leftTab;

	RadioButton rightTab;

	ExpandableListView downloadingList;

	ExpandableListView downloadedList;

	View downloadingEmptyView;

	View downloadedEmptyView;

	DownloadListAdapter downloadedAdapter;

	DownloadListAdapter downloadingAdapter;

	private ImageCacheManager imageLoader;

	/**
	 * Page 0 is the downloading page and page 1 the downloaded page; onClick and onGroupExpanded
	 * rely on that order.
	 */
	ArrayList<View> pageViews = new ArrayList<View>();

	private ApkStatusChecker statusChecker;

	/**
	 * Both lists are cleared and refilled in place by refreshItems, never reassigned, so the
	 * adapters, which read these fields on every call, see the current contents.
	 */
	List<PkgBundleItem> downloadedItems = new ArrayList<PkgBundleItem>();
	List<PkgBundleItem> downloadingItems = new ArrayList<PkgBundleItem>();

	DownloadManager downloadManager;

	ZPackageHelper packageHelper;

	ItemCache itemCache;

	private TextView backButton;

	private LayoutInflater inflater;

	/**
	 * Used as view-tag keys, so each row's ViewHolder sits under a keyed tag and the plain tag
	 * stays free for the values refreshItemView searches for.
	 */
	private int downloadedLineId = R.id.lv_downloaded_line;

	private int downloadingLineId = R.id.lv_downloading_line;

	private ApkObserver apkObserver;

	/**
	 * Built with this activity at construction; registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver statusReceiver = new DownloadActionReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters here. statusChecker and downloadManager must exist before
		// refreshItems reads them, and initViews must assign viewPager before the adapter and page
		// listener are set on it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		context = this;

		statusChecker = new ApkStatusChecker(context);

		imageLoader = ImageCacheManager.getInstance(context);

		downloadManager = DownloadManager.getInstance(context);
		packageHelper = ZPackageHelper.getInstance(context);
		itemCache = ItemCache.getInstance();

		itemCache.init();

		registerStatusReceiver();

		initPageViews();

		initViews();

		refreshItems();

		viewPager.setAdapter(new DownloadPagerAdapter(this));

		viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
		viewPager.setCurrentItem(0);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		// 下载列表
		viewPager = (ViewPager) findViewById(R.id.ay_download_vp);

		leftTab = ((RadioButton) findViewById(R.id.ay_download_rb_bottom_left));
		leftTab.setOnClickListener(this);

		rightTab = ((RadioButton) findViewById(R.id.ay_download_rb_bottom_right));
		rightTab.setOnClickListener(this);

		backButton = ((TextView) findViewById(R.id.ay_cloudgame_top_back_btn));
		backButton.setOnClickListener(new CloseClickListener(this));

		downloadingAdapter = new DownloadListAdapter(context, 1);
		downloadedAdapter = new DownloadListAdapter(context, 2);
	}

	/**
	 * 初始化页面管理器需要的页面
	 */
	private void initPageViews() {
		// 创建界面列表视图
		inflater = LayoutInflater.from(context);
		
		// Inflated without a parent; the views go into pageViews in page order.
		View downloadingView = inflater.inflate(R.layout.vp_download_ing, null);
		View downloadedView = inflater.inflate(R.layout.vp_download_ed, null);

		pageViews.add(downloadingView);
		pageViews.add(downloadedView);

		downloadingEmptyView = downloadingView
				.findViewById(R.id.vp_downloading_empty);
		((TextView) downloadingView.findViewById(R.id.elv_download_empty_word))
				.setText(getString(R.string.empty_text_left));

		downloadedEmptyView = downloadedView
				.findViewById(R.id.vp_downloaded_empty);
		((TextView) downloadedView.findViewById(R.id.elv_download_empty_word))
				.setText(getString(R.string.empty_text_right));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The left tab selects page 0 and the right tab page 1; clicks from any other view do
		// nothing.
		if (id == R.id.ay_download_rb_bottom_left) {
			viewPager.setCurrentItem(0);
		} else if (id == R.id.ay_download_rb_bottom_right) {
			viewPager.setCurrentItem(1);
		}
	}

	/**
	 * Binds a downloading row. For an item that still needs downloading it sets the bar from
	 * AppUtils.getPercent(progress, size), the progress and speed texts, and a button label chosen
	 * by download_status. For an item that now needs install, is installed or needs update, it
	 * rebuilds both lists, notifies both adapters and labels the button as updateDownloadedItem
	 * does. gView comes back unchanged and parent is never read, so refreshItemView can pass null.
	 */
	public View updateDownloadingItem(View gView, ViewGroup parent,
			PkgBundleItem pkgBundleItem, ProgressBar pbDownloading,
			TextView tvDownloadingSpeed, TextView tvDownloadingCurrent,
			TextView btnDownloadingChange) {

		switch (pkgBundleItem.status) {
		case PkgBundleItem.NEEDS_DOWNLOAD:
			int percent = AppUtils.getPercent(pkgBundleItem.progress,
					pkgBundleItem.size);
			String rightText = AppUtils.formatProgress(pkgBundleItem.progress,
					pkgBundleItem.size);

			pbDownloading.setProgress(percent);
			tvDownloadingSpeed.setText(AppUtils
					.formatSpeed(pkgBundleItem.download_speed));
			tvDownloadingCurrent.setText(rightText);

			switch (pkgBundleItem.download_status) {
			case DownloadTask.STATUS_PENDING:
				// Pending, stopped and finished rows show a speed of zero whatever download_speed
				// holds.
				tvDownloadingSpeed.setText(AppUtils.formatSpeed(0.0F));
				btnDownloadingChange.setText(R.string.status_pending_app);
				break;
			case DownloadTask.STATUS_DOWNLOADING:
				// A download at 0 percent is labelled as waiting until its percent rises above
				// zero.
				if (percent == 0) {
					btnDownloadingChange.setText(R.string.status_waiting);
				} else {
					btnDownloadingChange
							.setText(R.string.status_loading_app);
				}
				break;
			case DownloadTask.STATUS_STOPPED:
				btnDownloadingChange.setText(R.string.status_stopped_app);
				tvDownloadingSpeed.setText(AppUtils.formatSpeed(0.0F));
				break;
			case DownloadTask.STATUS_FAILED:
				btnDownloadingChange.setText(R.string.status_reload_app);
				break;
			case DownloadTask.STATUS_FINISHED:
				btnDownloadingChange.setText(R.string.status_toinstall_app);
				tvDownloadingSpeed.setText(AppUtils.formatSpeed(0.0F));
				break;
			default:
				break;
			}
			break;
		case PkgBundleItem.NEEDS_INSTALL:
		case PkgBundleItem.INSTALLED:
		case PkgBundleItem.NEEDS_UPDATE:
			// The item has left the downloading state, so both lists are re-sorted from the tasks
			// and the adapters redraw; the row can move to the other page.
			refreshItems();
			downloadingAdapter.notifyDataSetChanged();
			downloadedAdapter.notifyDataSetChanged();
			updateDownloadedItem(gView, parent, pkgBundleItem,
					btnDownloadingChange);
			break;

		default:
			break;
		}

		return gView;
	}

	/**
	 * Only sets the state button's text. Needs-install items take their label from install_status,
	 * and a failed install shows the same install label as the default state. Installed and
	 * updatable items show the open label. Other statuses leave the text as it was on the reused
	 * view.
	 */
	public View updateDownloadedItem(View gView, ViewGroup parent,
			PkgBundleItem pkgBundleItem, TextView btnDownloadedChange) {

		switch (pkgBundleItem.status) {
		case PkgBundleItem.NEEDS_INSTALL:
			switch (pkgBundleItem.install_status) {
			case PkgBundleItem.DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD:
				btnDownloadedChange.setText(R.string.status_install_app);
				break;
			case ZPackageInstaller.STATE_WAITING:
				btnDownloadedChange.setText(R.string.status_toinstall_app);
				break;
			case ZPackageInstaller.STATE_INSTALLING:
				btnDownloadedChange.setText(R.string.status_installing_app);
				break;
			case ZPackageInstaller.STATE_INSTALLED:
				btnDownloadedChange.setText(R.string.load_control_open);
				break;
			case ZPackageInstaller.STATE_FAILED:
				btnDownloadedChange.setText(R.string.status_install_app);
				break;
			default:
				break;
			}
			break;
		case PkgBundleItem.INSTALLED:
		case PkgBundleItem.NEEDS_UPDATE:
			btnDownloadedChange.setText(R.string.load_control_open);
			break;

		default:
			break;
		}

		return gView;
	}

	/**
	 * Refills both lists from all tasks in DownloadManager's order, running
	 * statusChecker.checkItem on each item first so sorting uses a fresh status. Status 1, 2 or 3
	 * goes to downloaded; status 0 goes to downloading only with a non-empty id and a
	 * download_status other than -1. Anything else, such as status 0 with download_status -1,
	 * lands in neither list. Callers notify the adapters afterwards, as updateDownloadingItem
	 * does.
	 */
	public void refreshItems() {
		List<DownloadTask> list = downloadManager.getAllTasks();

		downloadedItems.clear();
		downloadingItems.clear();

		PkgBundleItem pkg;
		for (DownloadTask task : list) {
			pkg = downloadManager.getBundleItem(task);
			statusChecker.checkItem(pkg);
			if (pkg.status == 1 || pkg.status == 3 || pkg.status == 2) {
				downloadedItems.add(pkg);
			} else if (pkg.status == 0 && !pkg.id.equals("")
					&& pkg.download_status != -1) {
				downloadingItems.add(pkg);
			}
		}
	}

	/**
	 * Adapter for one page, chosen by mode: each item is a group with exactly one child row that
	 * holds an action button. getGroup and getChild return the group position itself rather than
	 * the item.
	 */
	class DownloadListAdapter extends BaseExpandableListAdapter {

		final DownloadManagerActivity activity = DownloadManagerActivity.this;

		private LayoutInflater inflater;

		/** 1: downloading list, 2: downloaded list */
		private int mode;

		public DownloadListAdapter(Context context, int listMode) {
			inflater = LayoutInflater.from(context);
			mode = listMode;
		}

		@Override
		public int getGroupCount() {
			if (mode == 1) {
				return downloadingItems.size();
			} else {
				return downloadedItems.size();
			}
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groupPosition;
		}

		/**
		 * Ids come from the item's id, so an expanded group stays with its item after refreshItems.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return (mode == 1 ? downloadingItems : downloadedItems).get(groupPosition).id.hashCode();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Each group has one child, so this id is always 0.
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View gView, ViewGroup parent) {
			// Reuses gView when given and takes its ViewHolder from the mode's keyed tag. Binding
			// is skipped when groupPosition is past the end of the current list, and the view is
			// returned as it was.
			ViewHolder viewHolder = null;
			final PkgBundleItem pkgBundleItem;
			if (mode == 1) {
				if (gView == null) {
					viewHolder = new ViewHolder();
					gView = inflater.inflate(R.layout.lv_download_ing_item,
							null);
					viewHolder.lineView = ((ImageView) gView
							.findViewById(R.id.lv_downloading_line));
					viewHolder.iconView = ((ImageView) gView
							.findViewById(R.id.lv_icon));
					viewHolder.titleText = ((TextView) gView
							.findViewById(R.id.tv_downloading_title));
					viewHolder.progressBar = ((ProgressBar) gView
							.findViewById(R.id.pb_downloading));
					viewHolder.speedText = ((TextView) gView
							.findViewById(R.id.tv_downloading_speed));
					viewHolder.currentText = ((TextView) gView
							.findViewById(R.id.tv_downloading_current));
					viewHolder.stateButton = ((TextView) gView
							.findViewById(R.id.lv_downloading_btn));
					viewHolder.stateButton
							.setOnClickListener(new HolderClickListener(
									this));
					gView.setTag(downloadingLineId, viewHolder);
				} else {
					viewHolder = (ViewHolder) gView.getTag(downloadingLineId);
				}
				if (downloadingItems.size() > groupPosition) {
				pkgBundleItem = downloadingItems.get(groupPosition);

				imageLoader.displayImage(
						pkgBundleItem.icon_url, viewHolder.iconView,
						R.drawable.icon_default_cjg);
				viewHolder.titleText.setText(pkgBundleItem.name);

				if (isExpanded) {
					viewHolder.lineView.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.lineView.setVisibility(View.VISIBLE);
				}
				// refreshItemView looks for downloading rows with findViewWithTag(item), which
				// compares tags with equals, so the row is tagged with the item itself.
				gView.setTag(pkgBundleItem);
				// The click handlers cast the clicked view's tag to PkgBundleItem, so the state
				// button carries the item.
				viewHolder.stateButton.setTag(pkgBundleItem);

				gView = updateDownloadingItem(gView, parent, pkgBundleItem,
						viewHolder.progressBar, viewHolder.speedText,
						viewHolder.currentText, viewHolder.stateButton);
				}

			} else {
				if (gView == null) {
					viewHolder = new ViewHolder();
					gView = inflater.inflate(R.layout.lv_download_ed_item, null);
					viewHolder.iconView = ((ImageView) gView
							.findViewById(R.id.lv_download_ed_img));
					viewHolder.titleText = ((TextView) gView
							.findViewById(R.id.tv_downloaded_title));
					viewHolder.versionText = ((TextView) gView
							.findViewById(R.id.tv_downloaded_version_and_size));
					viewHolder.stateButton = ((TextView) gView
							.findViewById(R.id.btn_downloaded_state_change));
					viewHolder.lineView = ((ImageView) gView
							.findViewById(R.id.lv_downloaded_line));
					viewHolder.stateButton
							.setOnClickListener(new HolderSecondaryClickListener(
									this));
					gView.setTag(downloadedLineId, viewHolder);
				} else {
					viewHolder = (ViewHolder) gView.getTag(downloadedLineId);
				}
				if (downloadedItems.size() > groupPosition) {
				pkgBundleItem = downloadedItems.get(groupPosition);

				imageLoader.displayImage(
						pkgBundleItem.icon_url, viewHolder.iconView,
						R.drawable.icon_default_cjg);
				viewHolder.titleText.setText(pkgBundleItem.name);

				String version = pkgBundleItem.versionName;
				String versionName = "V";

				// Normalises the version label: "v1.2" and "1.2" both become "V1.2"; the whole
				// string is upper-cased, so "v1.0b" becomes "V1.0B".
				if (version.startsWith("v") || version.startsWith("V")) {
					versionName = version.toUpperCase(Locale.getDefault());
				} else {
					versionName += version;
				}

				viewHolder.versionText.setText(versionName
						+ "版 | "
						+ StringUtils.formatFileSizeTwoDecimals(pkgBundleItem.size));
				if (isExpanded) {
					viewHolder.lineView.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.lineView.setVisibility(View.VISIBLE);
				}
				// Downloaded rows are tagged with the id string, which is what refreshItemView
				// searches the downloaded list for.
				gView.setTag(pkgBundleItem.id);
				viewHolder.stateButton.setTag(pkgBundleItem);

				gView = updateDownloadedItem(gView, parent, pkgBundleItem,
						viewHolder.stateButton);
				}

			}
			return gView;
		}

		/**
		 * Acts on a click from a view whose tag is the item; without external storage it only
		 * shows a toast. For an item that needs downloading, the default and failed statuses start
		 * a new task, while pending and stopped reuse the queried task or start one. Each of these
		 * then marks the task pending. A downloading item is paused if its task exists, and a
		 * finished one is left alone. Other item statuses do nothing here.
		 */
		protected void handleDownloadClick(View clickView) {
			PkgBundleItem pkgBundleItem = (PkgBundleItem) clickView.getTag();

			if (!StorageUtil.isExternalStorageAvailable()) {
				Toast.makeText(context,
						getString(R.string.sdcard_not_working),
						Toast.LENGTH_SHORT).show();
				return;
			}
			DownloadTask task = downloadManager.queryTask(
					PkgBundleItem.classIdentity, pkgBundleItem.id);
			switch (pkgBundleItem.status) {
			case PkgBundleItem.NEEDS_DOWNLOAD:
				switch (pkgBundleItem.download_status) {
				case PkgBundleItem.DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD:
					LogUtil.log(TAG, "DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD");
					task = createTask(pkgBundleItem, false, true);
					task.markPending();
					break;
				case DownloadTask.STATUS_PENDING:
					if (task == null) {
						task = createTask(pkgBundleItem, false, true);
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
						task = createTask(pkgBundleItem, false, true);
					}
					task.markPending();
					break;
				case DownloadTask.STATUS_FAILED:
					task = createTask(pkgBundleItem, false, true);
					task.markPending();
					break;
				case DownloadTask.STATUS_FINISHED:
					break;
				}
				break;
			case PkgBundleItem.NEEDS_INSTALL:
			case PkgBundleItem.INSTALLED:
			case PkgBundleItem.NEEDS_UPDATE:
				break;

			default:
				break;
			}

		}

		/**
		 * Only broadcast is passed on to startTask.
		 */
		private DownloadTask createTask(PkgBundleItem pkgBundleItem,
				boolean needCover, boolean broadcast) {
			return downloadManager.startTask(pkgBundleItem,
					broadcast);
		}

		/**
		 * Needs-install items are installed only when the file at their path passes
		 * isValidApkFile, with initInstaller run before installBundleItem. Installed or updatable
		 * items are launched by package name. Without external storage it shows a toast and does
		 * nothing else.
		 */
		protected void handleInstallClick(View clickView) {
			PkgBundleItem pkgBundleItem = (PkgBundleItem) clickView.getTag();
			if (!StorageUtil.isExternalStorageAvailable()) {
				Toast.makeText(context,
						getString(R.string.sdcard_not_working),
						Toast.LENGTH_SHORT).show();
				return;
			}

			switch (pkgBundleItem.status) {
			case PkgBundleItem.NEEDS_INSTALL:
				if (packageHelper.isValidApkFile(pkgBundleItem.path)) {
					ZPackageInstaller.initInstaller(context);
					ZPackageInstaller.installBundleItem(pkgBundleItem);
				}
				break;
			case PkgBundleItem.INSTALLED:
			case PkgBundleItem.NEEDS_UPDATE:
				AppUtils.launchApp(context, pkgBundleItem.pkg);
				break;

			default:
				break;
			}
		}

		/**
		 * Child rows keep their ViewHolder under the plain tag. The action button's tag is reset
		 * to the group position on every bind, because a reused child view may have served another
		 * group.
		 */
		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (mode == 1) {
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = inflater.inflate(R.layout.elv_downloading_item,
							null);
					viewHolder.actionButton = ((TextView) convertView
							.findViewById(R.id.elv_downloading_btn));
					viewHolder.actionButton
							.setOnClickListener(new ClearRecordClickListener(
									this));
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				viewHolder.actionButton.setTag(groupPosition);
			} else {
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = inflater.inflate(R.layout.elv_downloaded_item,
							null);
					viewHolder.actionButton = ((TextView) convertView
							.findViewById(R.id.elv_downloaded_btn));
					viewHolder.actionButton
							.setOnClickListener(new ItemActionClickListener(
									this));
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				viewHolder.actionButton.setTag(groupPosition);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

		/**
		 * Keeps one group open at a time: expanding one collapses every other index in the list of
		 * the page currently shown.
		 */
		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
			if (viewPager.getCurrentItem() == 0) {
				for (int i = 0; i < downloadingList.getCount(); i++) {
					if (i != groupPosition) {
						downloadingList.collapseGroup(i);
					}
				}
			} else {
				for (int i = 0; i < downloadedList.getCount(); i++) {
					if (i != groupPosition) {
						downloadedList.collapseGroup(i);
					}
				}
			}
		}
	}

	/**
	 * Shared by group and child rows of both pages; fields absent from a given layout stay null,
	 * such as progressBar in downloaded rows or iconView in child rows.
	 */
	private class ViewHolder {
		public ImageView iconView;

		public TextView titleText;

		public ProgressBar progressBar;

		public TextView speedText;

		public TextView currentText;

		public TextView stateButton;

		public TextView actionButton;

		public TextView versionText;

		public ImageView lineView;
	}

	/**
	 * Redraws one item's row on the page now shown, finding it by the tags getGroupView sets: the
	 * item object on page 0, its id on page 1. A row not on screen is not found and waits for the
	 * next getGroupView. Any exception is logged and swallowed.
	 */
	public void refreshItemView(PkgBundleItem item) {
		try {
			if (viewPager.getCurrentItem() == 0) {
				View curView = downloadingList.findViewWithTag(item);
				if (curView != null) {
					updateDownloadingItem(curView, null, item,
							(ProgressBar) curView
									.findViewById(R.id.pb_downloading),
							(TextView) curView
									.findViewById(R.id.tv_downloading_speed),
							(TextView) curView
									.findViewById(R.id.tv_downloading_current),
							(TextView) curView
									.findViewById(R.id.lv_downloading_btn));
				}
			} else {
				View curView = downloadedList.findViewWithTag(item.id);
				if (curView != null) {
					updateDownloadedItem(curView, null, item,
							(TextView) curView
									.findViewById(R.id.btn_downloaded_state_change));
				}
			}
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	}

	/**
	 * Scans all tasks and returns the first whose bundle item equals the given one under
	 * PkgBundleItem.equals, or null when none matches.
	 */
	public DownloadTask findTask(PkgBundleItem item) {
		DownloadTask downloadTask = null;
		List<DownloadTask> list = downloadManager.getAllTasks();
		for (final DownloadTask task : list) {
			PkgBundleItem pkg = downloadManager.getBundleItem(task);
			if (pkg.equals(item)) {
				downloadTask = task;
				break;
			}
		}
		return downloadTask;
	}

	public void uninstallApp(PkgBundleItem item) {
		String packageName = item.pkg;
		// Opens the system uninstall screen for the package through a package: URI; this method
		// does not wait for the outcome.
		Uri packageURI = Uri.parse("package:" + packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivity(uninstallIntent);
	}

	public void deleteApkFile(PkgBundleItem pkgBundleItem) {
		// The path follows getApkFileName's naming under downloadPath; nothing happens if the file
		// is absent.
		String apkPath = DownloadConfig.downloadPath
				+ "/" + getApkFileName(pkgBundleItem);
		File file = new File(apkPath);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Builds pkg_versionName.apk; for example pkg "a.b" with version "2.1" gives "a.b_2.1.apk".
	 */
	final String getApkFileName(PkgBundleItem pkgBundleItem) {
		StringBuilder builder = new StringBuilder();
		builder.append(pkgBundleItem.pkg).append("_")
				.append(pkgBundleItem.versionName).append(".apk");
		return builder.toString();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new observer is made on each start and stopped in onStop, so APK changes are watched
		// only between the two.
		apkObserver = new ApkObserver(context, new ItemInstallListener(this));
		apkObserver.startWatching();
	}

	@Override
	protected void onStop() {
		super.onStop();
		apkObserver.stopWatching();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(statusReceiver);
	}

	/**
	 * progress and status are always written. The other fields use sentinels that keep the current
	 * value: -10 for installStatus and downloadStatus, -1 for size, "@@@" for path. For example,
	 * (item, 100, -1, 2, -10, -10, "@@@") changes only progress and status. path must not be null,
	 * since equals is called on it.
	 */
	void updateItemState(PkgBundleItem pkgBundleItem, long progress, long size,
			int status, int downloadStatus, int installStatus, String path) {
		pkgBundleItem.progress = progress;
		pkgBundleItem.status = status;
		if (installStatus != -10) {
			pkgBundleItem.install_status = installStatus;
		}
		if (downloadStatus != -10) {
			pkgBundleItem.download_status = downloadStatus;
		}
		
		if (size != -1) {
			pkgBundleItem.size = size;
		}
		
		if (!path.equals("@@@")) {
			pkgBundleItem.path = path;
		}
	}

	private void registerStatusReceiver() {
		// Only these three actions reach statusReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadConfig.ACTION_PKG_INSTALL_STATUS);
		filter.addAction(DownloadConfig.ACTION_NET_APK_ADDED);
		filter.addAction(DownloadConfig.ACTION_NET_APK_REMOVED);
		registerReceiver(statusReceiver, filter);
	}
}
