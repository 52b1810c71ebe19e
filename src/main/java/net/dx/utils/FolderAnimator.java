/*
 * Works on a given activity's window. animate adds a temporary ImageView to the decor view, runs a
 * scale and move on it, and removes it one frame after the end.
 */
package net.dx.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Flies a copy of a picked item's picture into the folder on the bottom bar.
 */
public class FolderAnimator {
	/**
	 * The length of the flight, in milliseconds.
	 */
	private static final long DURATION = 500;
	private final Activity activity;

	public FolderAnimator(Activity activity) {
		this.activity = activity;
	}

	/**
	 * A copy of source's picture is laid over the window where source is, then shrinks while it
	 * moves to the centre of target, and is removed when it arrives. A source with no picture
	 * gives no flight.
	 */
	public void animate(ImageView source, View target) {
		Drawable picture = source.getDrawable();
		if (picture == null) {
			return;
		}
		// The flyer is added straight to the window's decor view, so it is drawn above all of the
		// content.
		final ViewGroup overlay = (ViewGroup) activity.getWindow().getDecorView();
		int[] base = new int[2];
		int[] from = new int[2];
		int[] to = new int[2];
		// Screen positions are taken relative to the decor view's own place in the window, so the
		// margins below are in its coordinates.
		overlay.getLocationInWindow(base);
		source.getLocationInWindow(from);
		target.getLocationInWindow(to);

		final ImageView flyer = new ImageView(activity);
		// A new drawable from the constant state gives the flyer its own bounds and state while
		// the source is left as it is; with no constant state, the two share one drawable.
		flyer.setImageDrawable(picture.getConstantState() != null
				? picture.getConstantState().newDrawable() : picture);
		flyer.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The flyer starts at the source's size, placed over it by its margins.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(source.getWidth(), source.getHeight());
		params.leftMargin = from[0] - base[0];
		params.topMargin = from[1] - base[1];
		overlay.addView(flyer, params);

		// The shift runs from the source's centre to the target's: a source centred at x 100 and a
		// target at 400 with width 80 give dx = 440 - 100 = 340.
		float dx = to[0] + target.getWidth() / 2f - (from[0] + source.getWidth() / 2f);
		float dy = to[1] + target.getHeight() / 2f - (from[1] + source.getHeight() / 2f);
		// true makes both animations share one interpolator, so they run in step.
		AnimationSet flight = new AnimationSet(true);
		// The flyer shrinks to a fifth of its size about its own centre.
		flight.addAnimation(new ScaleAnimation(1f, 0.2f, 1f, 0.2f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		flight.addAnimation(new TranslateAnimation(0, dx, 0, dy));
		flight.setDuration(DURATION);
		flight.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removing a view inside its own animation callback is unsafe, so it goes on the
				// next frame.
				overlay.post(new Runnable() {
					@Override
					public void run() {
						overlay.removeView(flyer);
					}
				});
			}
		});
		flyer.startAnimation(flight);
	}
}
