/*
 * Drives the avatar turning of ModifyPictureActivity by reading and writing its fields on this
 * handler's thread.
 */
package net.dx.lx;

import android.os.Handler;
import android.os.Message;

import net.dx.lx.config.AppConfig;

/**
 * Turns the avatars of the picture screen: message 6 shows the next avatar and keeps turning
 * while the screen is at stage 4; message 7 stops on the one shown.
 */
class PictureHandler extends Handler {
	static final long TURN_MILLIS = 100;

	final ModifyPictureActivity activity;

	PictureHandler(ModifyPictureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 6:
			if (activity.changeStage == 4) {
				// Wraps to 0 after the last picture; e.g. with 5 pictures, index 4 goes to 0.
				activity.pictureIndex = (activity.pictureIndex + 1) % AppConfig.defaultPictures.length;
				activity.avatarView.setImageResource(AppConfig.defaultPictures[activity.pictureIndex]);
				sendEmptyMessageDelayed(6, TURN_MILLIS);
			}
			break;
		case 7:
			// Dropping the queued turn ends the chain of delayed 6 messages.
			removeMessages(6);
			break;
		}
	}
}
