/*
 * Dialog button handler that only dismisses the dialog it was clicked in, leaving activity state
 * unchanged.
 */
package net.dx.app.file;

import android.content.DialogInterface;

/** Dialog对话框，消失的监听器。 */
class ChoiceFileDismissListener implements DialogInterface.OnClickListener {
    final ChoiceFileActivity activity;

    ChoiceFileDismissListener(ChoiceFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
