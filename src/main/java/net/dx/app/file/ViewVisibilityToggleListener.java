/*
 * Click handler that flips one fixed view between shown and gone, whatever view was clicked.
 */
package net.dx.app.file;

import android.view.View;

/**
 * 控件显示或隐藏的监听器（generic）。
 */
class ViewVisibilityToggleListener implements View.OnClickListener {
    final ChoiceFileActivity activity;

    private final View view; /* 需要切换显示的控件。 */

    ViewVisibilityToggleListener(ChoiceFileActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void onClick(View v) {
        // Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE, and VISIBLE becomes
        // GONE.
        if (view.getVisibility() == View.VISIBLE)
            view.setVisibility(View.GONE);
        else
            view.setVisibility(View.VISIBLE);
    }
}
