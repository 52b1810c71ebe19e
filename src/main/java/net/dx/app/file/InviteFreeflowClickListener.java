/*
 * Click handler that opens the invite page through startPage, with isCloseWifiAP set to false and
 * the current hotspot SSID attached.
 */
package net.dx.app.file;

import android.content.Intent;
import android.view.View;

import net.dx.lx.hotspot.HotspotController;
import net.dx.lx.hotspot.HotspotManager;
import net.dx.lx.myself.Invite4FreeflowActivity;

/**
 * 邀请加入所属热点Hotspot的事件Listener。
 */
class InviteFreeflowClickListener implements View.OnClickListener {
    final ChoiceFileActivity activity;

    InviteFreeflowClickListener(ChoiceFileActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        Intent intent = new Intent(activity, Invite4FreeflowActivity.class);
        String ssid = HotspotController.getInstance().getSsid();
        boolean inRoom = HotspotManager.getInstance().isRoomSsid(ssid);
        intent.putExtra("isCloseWifiAP", false);
        // The SSID is passed only when isRoomSsid accepts it; any other hotspot passes an empty
        // string.
        intent.putExtra("SSID", inRoom ? ssid : "");

        activity.startPage(intent);
    }
}
