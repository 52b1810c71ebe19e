/*
 * Restores the static ripple drawable on the scan screen's head icon once the frame animation
 * stops.
 */
package net.dx.lx.home;

import net.dx.lx.R;

class RippleBackgroundRunnable implements Runnable{
    final ScanAnimationRunnable owner;

    RippleBackgroundRunnable(ScanAnimationRunnable animation){
        owner = animation;
    }
    @Override
    public void run() {
        owner.activity.headIconBg.setBackgroundResource(R.drawable.ripple);
    }
}
