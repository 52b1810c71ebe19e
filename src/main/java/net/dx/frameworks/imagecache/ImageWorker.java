/*
 * Binds each ImageView to at most one LoadTask through the AsyncDrawable it shows, and holds the
 * task only weakly; the view's drawable is the only record of which load the view waits for. Loads
 * run on a pool of THREADS daemon threads: each reads the disk cache, calls the subclass's
 * loadBitmap, fills the cache and posts finish to the main looper. pauseWork, guarded by
 * pauseWorkLock, holds tasks back before they start loading. exitTasksEarly makes tasks skip their
 * work and discard results.
 */
package net.dx.frameworks.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Loads bitmaps into ImageViews off the main thread. A memory hit is shown at once; otherwise the
 * view shows the loading image while a task looks in the disk cache and then calls loadBitmap.
 * The result (or the request's placeholder when it is null) is set on the main thread, but only
 * if the view is still bound to that task. All public methods are meant for the main thread.
 */
public abstract class ImageWorker {

    /**
     * Told, on the main thread, when the worker is done with a view: its task finished or was
     * replaced by another request for the same view.
     */
    public interface OnViewRemovedListener {
        void onViewRemoved(ImageView view, ImageRequest request);
    }

    /**
     * At most three loads run at once; further submits wait in the pool's queue.
     */
    private static final int THREADS = 3;

    private ImageCache imageCache;
    private Bitmap loadingBitmap;
    private OnViewRemovedListener removedListener;
    /**
     * volatile because worker threads read it while the main thread sets it.
     */
    private volatile boolean exitTasksEarly = false;
    private boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();

    protected Resources resources;
    /**
     * Daemon threads at below-normal priority, so loads do not hold up JVM exit or compete with
     * the main thread for time.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageWorker");
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected ImageWorker(Context context) {
        resources = context.getResources();
    }

    /**
     * Loads the bitmap of the request; runs on a worker thread. Null means it failed.
     */
    protected abstract Bitmap loadBitmap(ImageRequest request);

    public void loadImage(ImageRequest request, ImageView imageView) {
        if (request == null || imageView == null) {
            return;
        }
        // Only the memory tier is checked on the main thread; disk reads stay on the pool.
        Bitmap bitmap = imageCache == null ? null : imageCache.getBitmapFromMemCache(request.url);
        if (bitmap != null) {
            // Cancels a pending task for this view, so its later finish cannot replace the bitmap
            // shown now.
            removeTask(imageView);
            imageView.setImageDrawable(new BitmapDrawable(resources, bitmap));
        } else if (cancelPotentialWork(request, imageView)) {
            LoadTask task = new LoadTask(request, imageView);
            // The drawable is set before submitting, so getLoadTask already finds this task by the
            // time it can finish.
            imageView.setImageDrawable(new AsyncDrawable(resources, loadingBitmap, task));
            // future is set after submit; a cancel that arrives earlier still works through the
            // cancelled flag.
            task.future = executor.submit(task);
        }
    }

    public void addImageCache(ImageCache.CacheParams cacheParams) {
        imageCache = new ImageCache(cacheParams);
        // The disk cache opens on a pool thread; tasks that reach the disk first wait inside
        // ImageCache until it is open.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                imageCache.initDiskCache();
            }
        });
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public void setLoadingImage(int resId) {
        // Decoded once and shared by every AsyncDrawable; if it is never set it stays null and the
        // view shows an empty drawable.
        loadingBitmap = BitmapFactory.decodeResource(resources, resId);
    }

    public void setCacheRemoveListener(OnViewRemovedListener listener) {
        this.removedListener = listener;
    }

    /**
     * Cancels the task bound to the view when it loads the same url as the request.
     */
    public void cancelWork(ImageRequest request, ImageView imageView) {
        LoadTask task = getLoadTask(imageView);
        // Matching by url leaves alone a task the view has since been given for another url; no
        // removal notice is sent.
        if (task != null && request != null && equal(task.request.url, request.url)) {
            task.cancel();
        }
    }

    /**
     * While paused (a list is flinging) the tasks wait before loading.
     */
    public void setPaused(boolean pause) {
        synchronized (pauseWorkLock) {
            pauseWork = pause;
            if (!pause) {
                // Only resuming wakes waiters, and each one rechecks pauseWork and cancelled in
                // its loop.
                pauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * With true, queued and running tasks stop early and set nothing.
     */
    public void setExitTasks(boolean exitTasks) {
        exitTasksEarly = exitTasks;
        // The pause loop does not look at exitTasksEarly, so tasks are unpaused to wake, skip
        // loading and have finish discard them.
        setPaused(false);
    }

    public void clearCache() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    public void closeCache() {
        if (imageCache != null) {
            imageCache.close();
        }
    }

    /**
     * Returns false when the view already loads this url; otherwise cancels its old task.
     */
    private boolean cancelPotentialWork(ImageRequest request, ImageView imageView) {
        LoadTask task = getLoadTask(imageView);
        if (task != null) {
            // E.g. a list row rebound to the url it is already loading keeps its running task
            // instead of restarting it.
            if (equal(task.request.url, request.url) && !task.cancelled) {
                return false;
            }
            task.cancel();
            // The listener hears of the replaced request now, because that task's finish will
            // return early.
            notifyRemoved(imageView, task.request);
        }
        return true;
    }

    private void removeTask(ImageView imageView) {
        LoadTask task = getLoadTask(imageView);
        if (task != null) {
            task.cancel();
            notifyRemoved(imageView, task.request);
        }
    }

    private void notifyRemoved(ImageView imageView, ImageRequest request) {
        if (removedListener != null) {
            removedListener.onViewRemoved(imageView, request);
        }
    }

    private static LoadTask getLoadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                // The weak reference is cleared once nothing else holds the finished task, and the
                // view then counts as having no task.
                return ((AsyncDrawable) drawable).taskReference.get();
            }
        }
        return null;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The loading image of a view; it remembers which task the view waits for.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        final WeakReference<LoadTask> taskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, LoadTask task) {
            super(res, bitmap);
            // Weak so the view's drawable does not keep a finished task and its request alive.
            taskReference = new WeakReference<LoadTask>(task);
        }
    }

    private class LoadTask implements Runnable {
        final ImageRequest request;
        /**
         * Weak so a queued task does not keep a discarded view alive; finish skips a view that has
         * been collected.
         */
        final WeakReference<ImageView> viewReference;
        volatile boolean cancelled;
        Future<?> future;

        LoadTask(ImageRequest request, ImageView imageView) {
            this.request = request;
            this.viewReference = new WeakReference<ImageView>(imageView);
        }

        void cancel() {
            cancelled = true;
            if (future != null) {
                // false does not interrupt a running load; a queued one is dropped before it
                // starts.
                future.cancel(false);
            }
            synchronized (pauseWorkLock) {
                // Wakes the waiters so this task, if paused, leaves the loop at once because it is
                // cancelled.
                pauseWorkLock.notifyAll();
            }
        }

        @Override
        public void run() {
            synchronized (pauseWorkLock) {
                while (pauseWork && !cancelled) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt returns without posting finish, so no view update or
                        // removal notice follows.
                        return;
                    }
                }
            }
            Bitmap bitmap = null;
            if (imageCache != null && !cancelled && !exitTasksEarly) {
                bitmap = imageCache.getBitmapFromDiskCache(request.url);
            }
            if (bitmap == null && !cancelled && !exitTasksEarly) {
                bitmap = loadBitmap(request);
            }
            if (bitmap != null && imageCache != null) {
                // Runs even when the task was cancelled meanwhile, so a finished load still fills
                // the cache; a disk hit goes back into memory and is left on disk as it is.
                imageCache.putBitmap(request.url, bitmap);
            }
            final Bitmap result = bitmap;
            // Views may only be touched on the main thread, so the result is handed there.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish(result);
                }
            });
        }

        private void finish(Bitmap bitmap) {
            ImageView imageView = viewReference.get();
            // Checked on the main thread, where loadImage also runs, so the view cannot change
            // during the check; getLoadTask differs when the view was given another request.
            if (cancelled || exitTasksEarly || imageView == null || getLoadTask(imageView) != this) {
                return;
            }
            if (bitmap != null) {
                imageView.setImageDrawable(new BitmapDrawable(resources, bitmap));
            } else if (request.placeholder > 0) {
                imageView.setImageResource(request.placeholder);
            } else {
                imageView.setImageDrawable(new BitmapDrawable(resources, loadingBitmap));
            }
            // Sent only when a result or a fallback was set; the early return above skips it.
            notifyRemoved(imageView, request);
        }
    }
}
