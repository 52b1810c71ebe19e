/*
 * Click handler for a popup menu item: it dismisses the popup, then opens MySelfActivity through
 * MainActivity.startPage.
 */
package net.dx.lx;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import net.dx.lx.myself.MySelfActivity;

/**
 * 我的菜单项事件监听器
 */
class PopupMySelfClickListener implements View.OnClickListener {

    final MainActivity activity;
    private final PopupWindow popupWindow;

    PopupMySelfClickListener(final MainActivity activity, final PopupWindow popupWindow) {
        this.activity = activity;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onClick(View v) {
        popupWindow.dismiss();
        // activity.activity serves as the Intent's context, and MainActivity.startPage then
        // receives the Intent.
        Intent intent = new Intent(activity.activity, MySelfActivity.class);
        activity.startPage(intent);
    }
}
