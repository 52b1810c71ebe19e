/*
 * Stand-in for the Umeng social SDK's share service; the SDK can't be had here. It sends nothing:
 * each share is reported to its listener as not sent.
 */
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class UMSocialService {

    /** The code reported for a share that was not sent (the SDK reports 200 for one that was). */
    public static final int NOT_SENT = -1;

    /**
     * Both callbacks run at once on the calling thread, before postShare returns, whereas the SDK
     * calls onComplete later, once the post has finished.
     */
    public void postShare(Context context, SHARE_MEDIA media, SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        listener.onComplete(media, NOT_SENT, new SocializeEntity());
    }
}
