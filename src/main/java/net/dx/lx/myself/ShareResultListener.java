/*
 * Reports how a social share ended with a short toast on the activity's context. A status code of
 * 200 shows a success message, and any other code shows a failure message that includes the code.
 */
package net.dx.lx.myself;

import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

class ShareResultListener implements SocializeListeners.SnsPostListener
{

    final MySelfActivity activity;

    ShareResultListener(MySelfActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onStart()
    {

    }

    @Override
    public void onComplete(SHARE_MEDIA media, int eCode, SocializeEntity entity)
    {
        // Only 200 counts as success; a code such as 500 falls to the else branch and is shown to
        // the user.
        if (eCode == 200)
        {
            Toast.makeText(activity.context, "分享成功", Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(activity.context, "分享失败 : error code : " + eCode, Toast.LENGTH_SHORT).show();
        }
    }
}
