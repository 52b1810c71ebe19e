/*
 * Dialog confirm handler that deletes each finished file in a category's folder, skipping files
 * with ZDMTask's temp suffix, then records how many remain. The stored count is what
 * FileTypeLoader compares against, so saving it clears the new-item dot.
 */
package net.selrorel.transmanager;

import android.content.DialogInterface;

import java.io.File;

import net.dx.lx.bean.TransManagerBean;
import net.dx.lx.fileshare.download.ZDMTask;

class DeleteFilesListener implements DialogInterface.OnClickListener {

	private final TransManagerBean bean;

	final TransManagerActivity activity;
	
	DeleteFilesListener(TransManagerActivity activity, TransManagerBean bean) {
		this.activity = activity;
		this.bean = bean;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		File file = new File(bean.getPath());
		File[] files = file.listFiles();
		int fileCount = 0;
		int deletedCount = 0;
		if (files != null && files.length > 0) {
			for (int i = 0, length = files.length; i < length; i++) {
				file = files[i];
				if (!file.getPath().endsWith(ZDMTask.TEMP_SUFFIX)) {
					fileCount++;
					if (file.delete()) {
						deletedCount++;
					} else {
						activity.showToast(bean.getName() + " : " + "删除失败 !");
					}
				}
			}
		}
		// Files that failed to delete stay counted: 4 finished files with 3 deleted leaves a count
		// of 1.
		bean.setCount(fileCount - deletedCount);
		// 去掉红点
		activity.helper
				.putInt(bean.getType().toString(), bean.getCount());
		bean.setHasNewAdd(false);
		activity.adapter.refreshCount(bean);
	}
}
