/*
 * Broadcast handler that updates one category row when transfers change. It reads the EB_Action
 * and FILE_TYPE extras and finds the adapter item whose type matches. It then either sets that
 * item's count or clears its new-item dot, redrawing only that row through refreshCount.
 */
package net.selrorel.transmanager;

import android.content.Context;
import android.content.Intent;

import net.dx.lx.bean.TransManagerBean;
import net.dx.lx.fileshare.custom.BroadcastHelper;
import net.dx.lx.fileshare.event.EB_Action;
import net.dx.utils.FileUtil;
import net.dx.utils.LogUtil;

class TransEventReceiver implements BroadcastHelper.ActionReceiver {

	final TransManagerActivity activity;

	TransEventReceiver(TransManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAction(Context context, Intent intent) {
		EB_Action action = (EB_Action) intent
				.getSerializableExtra(EB_Action.class.getSimpleName());
		LogUtil.log(activity.className, "onReceive B_action: "
				+ intent.getAction() + " \\ extra: " + action);
		TransManagerBean bean = null;
		FileUtil.FILE_TYPE type = (FileUtil.FILE_TYPE) intent
				.getSerializableExtra(FileUtil.FILE_TYPE.class
						.getSimpleName());
		for (int j = 0; j < activity.adapter.getCount(); j++) {
			bean = (TransManagerBean) activity.adapter.getItem(j);
			if (bean.getType().equals(type)) {
				break;
			}
		}
		switch (action) {
		case Update_File_Type_List:
			// The count arrives as text in the first element of the extra_array string extra; for
			// example, "7" becomes 7.
			bean.setCount(Integer.valueOf(intent
					.getStringArrayExtra("extra_array")[0]));
			activity.adapter.refreshCount(bean);
			break;
		case Update_File_Type_Had_Found:
			bean.setHasNewAdd(false);
			activity.adapter.refreshCount(bean);
			break;
		default:
			break;
		}
	}
}
