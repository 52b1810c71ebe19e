package net.dx.lx;

class MainRefreshRunnable implements Runnable {

    final MainActivity activity;

    MainRefreshRunnable(final MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Lets taskManager.refresh() be scheduled as a task. It keeps a reference to the activity.
     */
    @Override
    public void run() {
        activity.taskManager.refresh();
    }
}
