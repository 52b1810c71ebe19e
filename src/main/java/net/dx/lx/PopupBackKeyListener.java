/*
 * Closes a popup window when the back key reaches the view this listener is set on.
 */
package net.dx.lx;

import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 返回键响应事件监听器
 */
class PopupBackKeyListener implements View.OnKeyListener {

    final MainActivity activity;
    private final PopupWindow popupWindow;

    PopupBackKeyListener(final MainActivity activity, final PopupWindow popupWindow) {
        this.activity = activity;
        this.popupWindow = popupWindow;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the back key is consumed by returning true; any other key returns false, so the
        // view handles it as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            popupWindow.dismiss();
            handled = true;
        }
        return handled;
    }
}
