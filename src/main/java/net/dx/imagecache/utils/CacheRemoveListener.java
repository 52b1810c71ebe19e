/*
 * Listener that, once ImageWorker reports a view removed, drops that view from the owning
 * ImageCacheManager's pending queue and request map, then logs how many views are still queued.
 */
package net.dx.imagecache.utils;

import android.widget.ImageView;

import net.dx.frameworks.imagecache.ImageRequest;
import net.dx.frameworks.imagecache.ImageWorker;

import net.dx.utils.LogUtil;
class CacheRemoveListener implements ImageWorker.OnViewRemovedListener {

    final ImageCacheManager owner;

    CacheRemoveListener(ImageCacheManager owner) {
        this.owner = owner;
    }

    @Override
    public void onViewRemoved(ImageView view, ImageRequest request) {
        this.owner.pendingViews.remove(view);
        this.owner.viewRequests.remove(view);
        LogUtil.warn(ImageCacheManager.TAG, "移除完成任务，当前队里还剩余=" + this.owner.pendingViews.size());
    }
}
