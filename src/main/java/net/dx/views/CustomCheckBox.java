/*
 * An ImageView that acts as a Checkable. It reads two drawables and a starting state from the
 * CustomCheckBox styleable, and every change of state goes through showState, which swaps the
 * picture shown.
 */
package net.dx.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import net.dx.lx.R;

/**
 * A check box drawn as one of two pictures: checkImage when checked, uncheckImage when not
 * (styleable CustomCheckBox; setCheck gives the starting state).
 */
public class CustomCheckBox extends ImageView implements Checkable {
	private boolean checked;
	private Drawable checkImage;
	private Drawable uncheckImage;

	public CustomCheckBox(Context context) {
		this(context, null);
	}

	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomCheckBox);
		checkImage = a.getDrawable(R.styleable.CustomCheckBox_checkImage);
		uncheckImage = a.getDrawable(R.styleable.CustomCheckBox_uncheckImage);
		checked = a.getBoolean(R.styleable.CustomCheckBox_setCheck, false);
		a.recycle();
		// Called here so the view shows the starting state before any call to setChecked.
		showState();
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		showState();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	private void showState() {
		// A drawable not set in XML is null, and the view then shows no picture for that state.
		setImageDrawable(checked ? checkImage : uncheckImage);
	}
}
