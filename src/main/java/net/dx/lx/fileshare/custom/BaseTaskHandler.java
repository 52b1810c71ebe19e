/*
 * A Handler on the main looper whose execute splits one job into three steps. Subclasses override
 * the steps they need; by default each does nothing.
 */
package net.dx.lx.fileshare.custom;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs one load off the main thread: onPrepare on the caller's (main) thread, loadFileTypes on a
 * new background thread, then onFinish back on the main thread. what is passed to all three.
 */
public class BaseTaskHandler extends Handler {

    public BaseTaskHandler() {
        super(Looper.getMainLooper());
    }

    public void start(int what) {
        // Only an alias for execute.
        execute(what);
    }

    public void execute(int what) {
        onPrepare(what);
        // Each call starts its own thread, so overlapping calls run their loads at the same time.
        new Thread(new LoadRunnable(this, what)).start();
    }

    @Override
    public void handleMessage(Message msg) {
        // The finish message carries only what, so onFinish always gets empty args.
        onFinish(msg.what);
    }

    public void onPrepare(int what, Object... args) {
    }

    /**
     * Runs on the background thread.
     */
    public void loadFileTypes(int what, Object... args) {
    }

    public void onFinish(int what, Object... args) {
    }

    /**
     * Loads on the background thread and then posts the finish message to the main thread.
     */
    private static class LoadRunnable implements Runnable {
        final BaseTaskHandler handler;
        final int what;

        LoadRunnable(BaseTaskHandler handler, int what) {
            this.handler = handler;
            this.what = what;
        }

        @Override
        public void run() {
            handler.loadFileTypes(what);
            // Sent from the background thread; the handler's main looper makes onFinish run on the
            // main thread.
            handler.sendEmptyMessage(what);
        }
    }
}
