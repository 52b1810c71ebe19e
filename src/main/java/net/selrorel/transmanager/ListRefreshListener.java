/*
 * Pull-to-refresh callback that reruns the activity's load handler with code 1; loadMore does
 * nothing.
 */
package net.selrorel.transmanager;

import net.dx.xlistview.lib.XListView;

class ListRefreshListener implements XListView.OnLoadListener {

	final TransManagerActivity activity;

	ListRefreshListener(TransManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void refresh() {
		activity.loadHandler.execute(1);
	}

	@Override
	public void loadMore() {
	}

}
