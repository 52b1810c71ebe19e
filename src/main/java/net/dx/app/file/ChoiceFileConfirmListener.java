/*
 * Confirm handler that dismisses the dialog and sets finishRequested before calling onBackPressed,
 * so the flag is already true during that call, then applies the transfer action for the current
 * mode.
 */
package net.dx.app.file;

import android.content.DialogInterface;

/** 对话框确认按钮的监听器，关闭对话框并返回。 */
class ChoiceFileConfirmListener implements DialogInterface.OnClickListener {
    final ChoiceFileActivity activity;

    ChoiceFileConfirmListener(ChoiceFileActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        activity.finishRequested = true;
        activity.onBackPressed();
        activity.applyTransferAction(activity.mode);
    }
}
