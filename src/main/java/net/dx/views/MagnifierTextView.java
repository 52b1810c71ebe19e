/*
 * Animates a plain string by enlarging one character at a time. start posts this Runnable; each
 * run rebuilds a SpannableString with the current character scaled by SCALE, advances the index,
 * and reposts after STEP_MILLIS. stop and detaching from the window cancel the pending post.
 */
package net.dx.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A line of text whose characters are enlarged one after another, as if a magnifier passed over
 * it, over and over while the view is shown.
 */
public class MagnifierTextView extends TextView implements Runnable {

	static final long STEP_MILLIS = 200;
	static final float SCALE = 1.4f;

	private String magnifierText = "";
	private int index;
	private boolean running;

	public MagnifierTextView(Context context) {
		super(context);
	}

	public MagnifierTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MagnifierTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMagnifierText(String text) {
		// Null is stored as empty, and start refuses empty text, so run always has at least one
		// character to scale.
		magnifierText = text == null ? "" : text;
		index = 0;
		setText(magnifierText);
	}

	/** Starts the magnifier; a second start while running does nothing. */
	public void start() {
		if (!running && magnifierText.length() > 0) {
			running = true;
			post(this);
		}
	}

	public void stop() {
		running = false;
		removeCallbacks(this);
		// Puts back the unscaled text.
		setText(magnifierText);
	}

	@Override
	public void run() {
		if (!running) {
			return;
		}
		SpannableString text = new SpannableString(magnifierText);
		text.setSpan(new RelativeSizeSpan(SCALE), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(text);
		// Example: with five characters, index 4 wraps to 0.
		index = (index + 1) % magnifierText.length();
		postDelayed(this, STEP_MILLIS);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(this);
		running = false;
		super.onDetachedFromWindow();
	}
}
