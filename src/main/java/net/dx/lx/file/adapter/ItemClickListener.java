/*
 * Handles taps in a group's grid: it flips the cell's check box, reports the file to
 * ChoiceFileActivity and moves FileGroupAdapter.selectedCount.
 */
package net.dx.lx.file.adapter;

import android.view.View;
import android.widget.AdapterView;

import net.dx.lx.bean.FileInfoBean;
import net.dx.app.file.ChoiceFileActivity;

/**
 * ListView中GridView的条目点击监听
 * 切换勾选状态并刷新头部
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
	private final int childPosition;
	final FileGroupAdapter adapter;
	
	ItemClickListener(FileGroupAdapter adapter, final int childPosition) {
		this.adapter = adapter;
		this.childPosition = childPosition;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The cell view's tag must be a VideoHolder.
		VideoHolder holder = (VideoHolder) view.getTag();
		holder.checkBox.toggle();
		FileInfoBean bean = (FileInfoBean) parent.getAdapter().getItem(position);
		((ChoiceFileActivity)adapter.context).onFileChecked(bean, holder);
		
		if (holder.checkBox.isChecked()) {// 当前为勾选
			++ adapter.selectedCount;
		} else {
			-- adapter.selectedCount;
		}
		
		// 通知刷新父listView改变头部的状态
		if ( adapter.selectedCount == adapter.totalCount)// 所有全部勾选 
			adapter.notifyDataSetChanged();
		else if (adapter.selectedCount == 0 || adapter.selectedCount == adapter.totalCount - 1) // 头部需取消
			adapter.notifyDataSetChanged();
		
	}
}
