/*
 * Connects the download manager's broadcasts to screen code. startWatching registers one receiver
 * for progress and finished actions; on each broadcast it looks the item up by the intent's "id"
 * extra and calls the item listener for it, then always calls the refresh listener. The watching
 * flag pairs registration with unregistration, so stopWatching must come before the context goes
 * away.
 */
package net.dx.utils.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.download.config.DownloadConfig;

/**
 * Receives the download manager's progress and status broadcasts while watching, and tells the
 * listeners which item changed. Broadcasts arrive on the main thread, so the listeners may touch
 * views.
 */
public class ApkObserver {

	public interface ItemListener {
		void onItemChanged(PkgBundleItem item);
	}

	public interface RefreshListener {
		void onRefresh();
	}

	private Context context;
	private ItemListener itemListener;
	private RefreshListener refreshListener;
	private boolean watching = false;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// The id is resolved through DownloadManager on the context given at construction, not
			// the one the broadcast arrives with.
			PkgBundleItem item = DownloadManager.getInstance(context).findBundleItem(intent.getStringExtra("id"));
			if (item != null && itemListener != null) {
				itemListener.onItemChanged(item);
			}
			if (refreshListener != null) {
				refreshListener.onRefresh();
			}
		}
	};

	public ApkObserver(Context context, ItemListener listener) {
		this.context = context;
		this.itemListener = listener;
	}

	public void setListener(RefreshListener listener) {
		this.refreshListener = listener;
	}

	public void startWatching() {
		// The flag makes repeated starts do nothing, so the same receiver is never registered
		// twice.
		if (!watching) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(DownloadConfig.ACTION_UPDATE_DOWNLOAD_PROGRESS);
			filter.addAction(DownloadConfig.ACTION_DOWNLOAD_FINISHED);
			context.registerReceiver(receiver, filter);
			watching = true;
		}
	}

	public void stopWatching() {
		if (watching) {
			// Unregistering a receiver that is not registered throws, which the flag prevents.
			context.unregisterReceiver(receiver);
			watching = false;
		}
	}

	/** Drops the listener that setListener gave. */
	public void release() {
		// The receiver stays registered and the item listener stays set; stopWatching is still
		// needed to stop broadcasts.
		refreshListener = null;
	}
}
