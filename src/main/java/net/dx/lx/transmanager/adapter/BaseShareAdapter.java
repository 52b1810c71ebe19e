/*
 * Base list adapter for ShareData rows that creates each row and leaves per-row binding to
 * subclasses. getView inflates the detail row layout once, caches its child views in a
 * ShareViewHolder stored on the row under tagKey, and passes the row and holder to bindItemView.
 * Each row holds two alternative areas: an in-progress area (percent, speed, progress bar) and a
 * finished-file area (size, finish time). setTransferring shows exactly one of them. Subclasses
 * must set tagKey to a resource id before rows are created, because the same key stores and
 * fetches the holder.
 */
package net.dx.lx.transmanager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dx.lx.R;
import net.dx.lx.bean.ShareData;
import net.dx.lx.fileshare.custom.BaseListAdapter;

public abstract class BaseShareAdapter extends BaseListAdapter<ShareData> {

	public BaseShareAdapter(Context context, View handlerView) {
		super(context, handlerView);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShareViewHolder holder = null;
		// A recycled row already carries its holder, so the findViewById lookups run only once per
		// inflated row.
		if (null == convertView) {
			holder = new ShareViewHolder();
			convertView = inflater.inflate(
					R.layout.activity_transmanager_detail_listview_item, null);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.ay_tm_detail_item_im_icon);
			holder.name = (TextView) convertView
					.findViewById(R.id.ay_tm_detail_tv_name);
			holder.transingLayout = (RelativeLayout) convertView
					.findViewById(R.id.ay_tm_detail_isTransing_layout);
			holder.percent = (TextView) convertView
					.findViewById(R.id.ay_tm_detail_item_tv_percent);
			holder.speed = (TextView) convertView
					.findViewById(R.id.ay_tm_detail_item_tv_speed);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.custome_progress);
			holder.fileInfoLayout = (RelativeLayout) convertView
					.findViewById(R.id.ay_tm_detail_layout_fileinfo);
			holder.size = (TextView) convertView
					.findViewById(R.id.ay_tm_detail_item_size);
			holder.time = (TextView) convertView
					.findViewById(R.id.ay_tm_detail_item_time);
			convertView.setTag(tagKey, holder);
		} else {
			holder = (ShareViewHolder) convertView
					.getTag(tagKey);
		}
		return bindItemView(position, convertView, parent, holder);
	}

	/**
	 * Switches a row between its two states: true hides size and finish time, and false hides the
	 * progress views.
	 */
	public void setTransferring(boolean isTransing, ShareViewHolder holder) {
		if (isTransing) {
			holder.transingLayout.setVisibility(View.VISIBLE);
			holder.fileInfoLayout.setVisibility(View.GONE);
		} else {
			holder.transingLayout.setVisibility(View.GONE);
			holder.fileInfoLayout.setVisibility(View.VISIBLE);
		}
	}

	public abstract View bindItemView(int position, View convertView,
			ViewGroup parent, ShareViewHolder holder);

	public static class ShareViewHolder {
		/**
		 * 传输时使用
		 */
		RelativeLayout transingLayout;// 传输界面
		TextView percent; // 文件传输百分比
		TextView speed; // 下载速度
		ProgressBar progressBar;// 进度条

		/**
		 * 普通文件信息,文件大小,完成时间
		 */
		RelativeLayout fileInfoLayout;
		TextView size;// 文件大小
		TextView time;// 完成时间

		ImageView icon;// 图标 ,图片等
		TextView name; // 文件名
	}

}
