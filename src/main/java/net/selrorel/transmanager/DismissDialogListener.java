/*
 * Dialog button handler that just dismisses the dialog, leaving files and list state untouched.
 */
package net.selrorel.transmanager;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

	final TransManagerActivity activity;

	DismissDialogListener(TransManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
