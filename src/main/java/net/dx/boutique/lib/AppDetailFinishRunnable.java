/*
 * When run, finishes the activity reached through the AppInfoLoader's activity field; nothing on
 * the loader itself is touched.
 */
package net.dx.boutique.lib;

class AppDetailFinishRunnable implements Runnable
{
    final AppDetailActivity.AppInfoLoader detailTask;

    AppDetailFinishRunnable(AppDetailActivity.AppInfoLoader detailTask)
    {
        this.detailTask = detailTask;
    }

    @Override
    public void run()
    {
        detailTask.activity.finish();
    }
}
