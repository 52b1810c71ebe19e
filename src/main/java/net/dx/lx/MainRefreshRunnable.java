package net.dx.lx;

class MainRefreshRunnable implements Runnable {

    final MainActivity activity;

    MainRefreshRunnable(final MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Starts the pending downloads (downloadManager.start) off the main thread. It keeps a reference to the activity.
     */
    @Override
    public void run() {
        activity.downloadManager.start();
    }
}
