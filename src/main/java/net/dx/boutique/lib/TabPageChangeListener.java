/*
 * Keeps the two tab buttons in step with the pager. Page 0 checks the left tab, any other page
 * checks the right tab, and the tab not chosen is unchecked. Scroll callbacks do nothing.
 */
package net.dx.boutique.lib;

import android.support.v4.view.ViewPager;

class TabPageChangeListener implements ViewPager.OnPageChangeListener {

	final DownloadManagerActivity activity;
	TabPageChangeListener(DownloadManagerActivity activity) {
		this.activity = activity;
	}

	public void onPageSelected(int position) {
		if (position == 0) {
			activity.leftTab.setChecked(true);
			activity.rightTab.setChecked(false);
		} else {
			activity.leftTab.setChecked(false);
			activity.rightTab.setChecked(true);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
}
