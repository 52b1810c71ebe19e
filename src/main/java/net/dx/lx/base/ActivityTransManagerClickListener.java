/*
 * Handler for the manage button of BaseActivity's top bar: it hides the dot indicator with GONE,
 * then opens TransManagerActivity via startPage.
 */
package net.dx.lx.base;

import android.content.Intent;
import android.view.View;

import net.selrorel.transmanager.TransManagerActivity;

class ActivityTransManagerClickListener implements View.OnClickListener {

    final BaseActivity activity;

    ActivityTransManagerClickListener(final BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // setupTopBar assigns dotImage in the same call that attaches this listener, so the field
        // is set before any click.
        activity.dotImage.setVisibility(View.GONE);
        Intent intent = new Intent(activity.activity, TransManagerActivity.class);
        activity.startPage(intent);
    }
}
