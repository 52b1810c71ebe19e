/*
 * Cycles through an array of texts on the view's own message queue. start posts this Runnable;
 * each run shows the next text with a half-second fade-in and reposts itself. stop clears the flag
 * and the pending post.
 */
package net.dx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

/**
 * A line of text that shows its texts in turn, fading from one to the next.
 */
public class MagicTextView extends TextView implements Runnable {

	static final long SHOW_MILLIS = 3000;

	private String[] texts = new String[0];
	private int index;
	private boolean running;

	public MagicTextView(Context context) {
		super(context);
	}

	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTexts(String[] texts) {
		this.texts = texts;
		index = 0;
		if (texts.length > 0) {
			setText(texts[0]);
		}
	}

	/** Starts cycling; a second start while running does nothing. */
	public void start() {
		// With one text or none there is nothing to cycle, so nothing is posted.
		if (!running && texts.length > 1) {
			running = true;
			postDelayed(this, SHOW_MILLIS);
		}
	}

	public void stop() {
		running = false;
		removeCallbacks(this);
	}

	@Override
	public void run() {
		if (!running) {
			return;
		}
		// Wraps to 0 after the last text; for example, index 2 of 3 becomes 0.
		index = (index + 1) % texts.length;
		setText(texts[index]);
		AlphaAnimation fade = new AlphaAnimation(0f, 1f);
		fade.setDuration(500);
		startAnimation(fade);
		postDelayed(this, SHOW_MILLIS);
	}
}
