/*
 * Dismisses its held InviteBottomDialog on any click; the dialog attaches it to its panel image.
 */
package net.dx.lx.home;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
  final InviteBottomDialog dialog;
  DismissClickListener(InviteBottomDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    dialog.dismiss();
  }
}
