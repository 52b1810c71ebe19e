/*
 * Manage-button handler for BaseFragmentActivity's top bar: it hides the dot indicator, then opens
 * TransManagerActivity through startPage.
 */
package net.dx.lx.base;

import android.content.Intent;
import android.view.View;

import net.selrorel.transmanager.TransManagerActivity;

class FragmentTransManagerClickListener implements View.OnClickListener {

    final BaseFragmentActivity activity;

    FragmentTransManagerClickListener(final BaseFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // INVISIBLE keeps the dot's space in the layout. dotImage is assigned by the same
        // setupTopBar call that attaches this listener.
        activity.dotImage.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(activity.activity, TransManagerActivity.class);
        activity.startPage(intent);
    }
}
