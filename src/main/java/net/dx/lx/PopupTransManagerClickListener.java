/*
 * Click handler for the transfer-manager item of a popup menu. It dismisses the popup, builds an
 * Intent for TransManagerActivity with activity.activity as context, and passes it to
 * MainActivity.startPage.
 */
package net.dx.lx;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import net.selrorel.transmanager.TransManagerActivity;

/**
 * 文件传输管理菜单项事件监听器
 */
class PopupTransManagerClickListener implements View.OnClickListener {

    final MainActivity activity;
    private final PopupWindow popupWindow;

    PopupTransManagerClickListener(final MainActivity activity, final PopupWindow popupWindow) {
        this.activity = activity;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onClick(View v) {
        popupWindow.dismiss();
        Intent intent = new Intent(activity.activity, TransManagerActivity.class);
        activity.startPage(intent);
    }
}
