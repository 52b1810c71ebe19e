/*
 * Loops on a worker thread, posting a frame change to the head icon every 300 ms and counting
 * frames. An interrupt during the sleep posts the static ripple background and ends the loop.
 */
package net.dx.lx.home;

class ScanAnimationRunnable implements Runnable{
    int frame;
    final ScanHomeActivity activity;

    ScanAnimationRunnable(ScanHomeActivity activity){
        this.activity = activity;
        frame = 0;
    }

    public void run() {
        //radar scanning
        while (true){
            activity.headIconBg.post(new BackgroundFrameRunnable(this));
            try {
                //Wait for a while
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
                activity.headIconBg.post(new RippleBackgroundRunnable(this));
                break;
            }
            frame++;
        }
    }

}
