/*
 * Toggles a user's selection when that user's row in the user-choice list is tapped.
 */
package net.dx.app.file;

import android.view.View;
import android.widget.AdapterView;

import net.dx.lx.bean.UserInfoBean;

/**
 * 用户选择对话框列表的事件监听器。功能:toggle（选中）。
 */
class UserItemClickListener implements AdapterView.OnItemClickListener {
    final ChoiceFileActivity activity;

    UserItemClickListener(ChoiceFileActivity activity) {
        this.activity = activity;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The user is looked up by row position in userMenuAdapter, the same adapter that then
        // toggles it.
        UserInfoBean user = activity.userMenuAdapter.getItem(position);
        activity.userMenuAdapter.toggleSelect(user, view);
    }
}
