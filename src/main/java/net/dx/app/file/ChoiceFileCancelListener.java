/*
 * Click handler for the dialog's cancel button that only dismisses the dialog and leaves the
 * stored activity alone.
 */
package net.dx.app.file;

import android.content.DialogInterface;

/** 对话框取消按钮的监听器。 */
class ChoiceFileCancelListener implements DialogInterface.OnClickListener {
    final ChoiceFileActivity activity;

    ChoiceFileCancelListener(ChoiceFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
