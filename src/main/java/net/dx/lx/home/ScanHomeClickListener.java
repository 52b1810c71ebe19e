/*
 * Shows the invite bottom dialog when its view is clicked, built from the scan screen's activity
 * field.
 */
package net.dx.lx.home;

import android.view.View;

class ScanHomeClickListener implements View.OnClickListener{
    final ScanHomeActivity activity;

    ScanHomeClickListener(ScanHomeActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new InviteBottomDialog(activity.activity).showInviteDialog();
    }
}
