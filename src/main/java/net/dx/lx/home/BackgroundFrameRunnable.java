/*
 * Shows one of four ripple frames on the scan screen's head icon, picked by the owning animation's
 * frame counter modulo four.
 */
package net.dx.lx.home;

class BackgroundFrameRunnable implements Runnable{
    final ScanAnimationRunnable owner;

    BackgroundFrameRunnable(ScanAnimationRunnable animation){
        owner = animation;
    }

    @Override
    public void run() {
        owner.activity.headIconBg.setBackgroundResource(owner.activity.rippleImages[owner.frame %4]);
    }
}
