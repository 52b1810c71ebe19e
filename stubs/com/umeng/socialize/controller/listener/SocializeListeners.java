/*
 * Stand-in for the Umeng social SDK's listener types; the SDK can't be had here. It has only the
 * listener the app implements.
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

    public interface SnsPostListener {
        void onStart();

        void onComplete(SHARE_MEDIA media, int eCode, SocializeEntity entity);
    }
}
