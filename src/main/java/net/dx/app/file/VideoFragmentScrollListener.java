/*
 * Pauses the video adapter's image loader during a fling or finger drag and resumes it when the
 * list comes to rest, so thumbnails load only while scrolling has stopped.
 */
package net.dx.app.file;

import android.widget.AbsListView;

class VideoFragmentScrollListener
        implements AbsListView.OnScrollListener {
    final VideoFragment fragment;

    VideoFragmentScrollListener(VideoFragment f) {
        fragment = f;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                fragment.videoAdapter.imageLoader.setPaused(true);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                fragment.videoAdapter.imageLoader.setPaused(false);
                break;
        }
    }

    /**
     * Scroll positions are ignored, and only state changes switch the loader.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) { }
}
