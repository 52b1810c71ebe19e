/*
 * Broadcast hook for the receive screen. It reads the EB_Action carried under the enum's simple
 * name and logs it. On Clear_Dl it reloads the activity's list from the store, and every other
 * action is ignored.
 */
package net.selrorel.transmanager;

import android.content.Context;
import android.content.Intent;

import net.dx.lx.fileshare.custom.BroadcastHelper;
import net.dx.lx.fileshare.event.EB_Action;
import net.dx.utils.LogUtil;

class CurrentReceiverActionReceiver implements BroadcastHelper.ActionReceiver {
    final CurrentReceiverActivity activity;

    CurrentReceiverActionReceiver(CurrentReceiverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAction(Context context, Intent intent) {
        EB_Action action = (EB_Action) intent.getSerializableExtra(EB_Action.class.getSimpleName());
        LogUtil.log(activity.className, "onReceive B_action: " + intent.getAction()
                + " \\ extra: " + action);

        switch (action) {
            case Clear_Dl:
                activity.initViews();
                break;
            default:
                break;
        }
    }
}
