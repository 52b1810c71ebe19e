/*
 * Opens the free-flow invite screen from the invite dialog, asking it to stop the hotspot when the
 * user presses back, then dismisses the dialog.
 */
package net.dx.lx.home;

import android.content.Intent;
import android.view.View;

import net.dx.lx.myself.Invite4FreeflowActivity;

class InviteClickListener implements View.OnClickListener{
    final InviteBottomDialog dialog;

    InviteClickListener(InviteBottomDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(dialog.context, Invite4FreeflowActivity.class);
        intent.putExtra("isCloseWifiAP", true);
        intent.putExtra("SSID", "");
        dialog.context.startActivity(intent);
        dialog.dismiss();
    }
}
