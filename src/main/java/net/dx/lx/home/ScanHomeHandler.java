/*
 * Handles the join result on the main thread. Message 0 shows the join success, opens the file
 * chooser in mode 2 with a slide transition, and finishes the scan screen. Other codes only reach
 * the base handler.
 */
package net.dx.lx.home;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import net.dx.lx.R;
import net.dx.app.file.ChoiceFileActivity;

class ScanHomeHandler extends Handler {

    final ScanHomeActivity activity;

    ScanHomeHandler(ScanHomeActivity activity){
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                activity.showJoinSuccess();
                Intent intent = new Intent(activity, ChoiceFileActivity.class);
                intent.putExtra("MODE", 2);
                activity.startPage(intent);
                activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
                activity.finish();
                break;
        }
        super.handleMessage(msg);
    }
}
