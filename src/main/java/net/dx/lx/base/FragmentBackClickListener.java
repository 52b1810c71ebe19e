/*
 * Handler for the left top-bar button, attached by BaseFragmentActivity.setupTopBar; a click runs
 * onBackPressed like the system back key.
 */
package net.dx.lx.base;

import android.view.View;

class FragmentBackClickListener implements View.OnClickListener {

    final BaseFragmentActivity activity;

    FragmentBackClickListener(final BaseFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
