/*
 * Dismisses the AlertDialog stored in the clicked view's tag, so the view must carry that dialog
 * as its tag when this listener is attached.
 */
package net.dx.lx.myself;

import android.app.AlertDialog;
import android.view.View;

class DialogDismissListener implements View.OnClickListener
{

    final MySelfActivity activity;

    DialogDismissListener(MySelfActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        AlertDialog dialog = (AlertDialog) v.getTag();
        dialog.dismiss();
    }
}
