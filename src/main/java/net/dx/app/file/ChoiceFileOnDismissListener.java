/*
 * Runs whenever the user-choice dialog goes away, however it was closed, and tidies the activity
 * state tied to it.
 */
package net.dx.app.file;

import android.content.DialogInterface;

/** 用户选择对话框取消的事件监听器。 */
class ChoiceFileOnDismissListener implements DialogInterface.OnDismissListener {
    final ChoiceFileActivity activity;

    ChoiceFileOnDismissListener(ChoiceFileActivity activity) {
        this.activity = activity;
    }

    /* (非 Javadoc)
     * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Releases the receiver and clears the dialog reference, so the activity stops pointing at
        // a closed dialog.
        activity.homeManageReceiver.release();
        activity.userMenuDialog = null;
    }
}
