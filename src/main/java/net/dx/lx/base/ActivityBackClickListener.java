/*
 * Handler for the left top-bar button, attached by BaseActivity.setupTopBar; a click runs
 * onBackPressed as the system back key would.
 */
package net.dx.lx.base;

import android.view.View;

class ActivityBackClickListener implements View.OnClickListener {

    final BaseActivity activity;

    ActivityBackClickListener(final BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
