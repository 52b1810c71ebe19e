/*
 * Right-button click handler: it opens the more-menu popup and clears the new-item dot.
 */
package net.dx.lx;

import android.view.View;

class PopupMenuClickListener implements View.OnClickListener {
    final MainActivity activity;

    PopupMenuClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
	public void onClick(View v) {
		activity.showMorePopup();
		// Clearing this stops onPageSelected from re-showing the dot when the user returns to the
		// home page.
		activity.showDot = false;
        activity.dotImage.setVisibility(View.INVISIBLE);
	}
}
