/*
 * Drives the create-home screen from hotspot state messages on the main thread. Message 0 carries
 * a state ordinal under "WIFI_AP_STATE". The ordinal is mapped back to the enum to set the
 * activity's state field (0 while off or starting, 1 when enabled, -1 on failure) and its texts.
 * Reaching ENABLED schedules message 1 one second later. Message 1 stops loading, then either
 * opens the file chooser in mode 1 or, in create mode, sets result 1, and finishes the activity.
 */
package net.dx.lx.home;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import net.dx.lx.R;
import net.dx.app.file.ChoiceFileActivity;
import net.dx.utils.ZWifiApUtil;

class CreateHomeHandler extends Handler {

    final CreateHomeActivity activity;

    CreateHomeHandler(CreateHomeActivity activity){
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                int stateIndex = msg.getData().getInt("WIFI_AP_STATE");
                // An index outside the enum's range throws ArrayIndexOutOfBoundsException here.
                switch (ZWifiApUtil.WIFI_AP_STATE.values()[stateIndex]) {
                    case WIFI_AP_STATE_DISABLED:
                        activity.state = 0;
                        break;
                    case WIFI_AP_STATE_DISABLING:
                        activity.state = 0;
                        break;
                    case WIFI_AP_STATE_ENABLING:
                        activity.state = 0;
                        activity.progressText.setText("50% 正在发起...");
                        break;
                    case WIFI_AP_STATE_ENABLED:
                        activity.state = 1;
                        activity.createButton.setText("发起成功");
                        activity.progressText.setText("100% 成功发起共享");
                        // Leaves the success text visible for one second before message 1 moves
                        // on.
                        activity.handler.sendEmptyMessageDelayed(1, 1000);
                        break;
                    case WIFI_AP_STATE_FAILED:
                        activity.state = -1;
                        activity.createButton.setText("重新发起");
                        activity.progressText.setText("发起失败");
                        // Loading stops here only on failure; on success it stops in message 1.
                        activity.setLoading(false);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                activity.setLoading(false);
                if (!activity.createMode){
                    Intent intent = new Intent(activity, ChoiceFileActivity.class);
                    intent.putExtra("MODE", 1);
                    activity.startPage(intent);
                    activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
                } else {
                    activity.setResult(1);
                }
                // Both branches end by finishing this screen.
                activity.finish();
                break;
        }
        super.handleMessage(msg);
    }
}
