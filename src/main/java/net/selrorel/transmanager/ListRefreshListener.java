package net.selrorel.transmanager;

import net.dx.views.XListView;

class ListRefreshListener implements XListView.IXListViewListener {

	final TransManagerActivity activity;

	ListRefreshListener(TransManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reruns the loader, which rebuilds every row from disk.
		activity.loadHandler.execute(1);
	}

	@Override
	public void onLoadMore() {
	}

}
