/*
 * Adapter for the transfer-manager category list, with one row per TransManagerBean showing an
 * icon, name, file count and a new-item dot. getView builds or reuses a TransTypeHolder, binds the
 * row, then tags the row view with its bean. That tag lets refreshCount find a single visible row
 * through the list view and update its count and dot without rebinding the whole list.
 * bindCountAndDot is the binding step both paths share.
 */
package net.dx.lx.transmanager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.dx.lx.R;
import net.dx.lx.bean.TransManagerBean;
import net.dx.lx.fileshare.custom.BaseListAdapter;
import net.dx.utils.LogUtil;

public class TransTypeAdapter extends BaseListAdapter<TransManagerBean> {


	public TransTypeAdapter(Context context, View handlerView) {
		super(context, handlerView);
		tagKey = -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TransTypeHolder holder = null;
		if (null == convertView) {
			holder = new TransTypeHolder();
			convertView = inflater.inflate(R.layout.activity_transmanager_list_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.ay_tm_im_icon);
			holder.desc = (TextView) convertView.findViewById(R.id.ay_tm_tv_desc);
			holder.counts = (TextView) convertView.findViewById(R.id.ay_tm_tv_counts);
			holder.dots = (ImageView) convertView.findViewById(R.id.ay_tm_im_dots);
			holder.divider = convertView.findViewById(R.id.ay_tm_bottom_view);
			convertView.setTag(tagKey, holder);
		}else {
			holder = (TransTypeHolder) convertView.getTag(tagKey);
		}
		TransManagerBean bean = dataList.get(position);
		holder.icon.setImageResource(bean.getResId());
		holder.desc.setText(bean.getName());
		convertView = bindCountAndDot(convertView,parent,bean,holder.counts,holder.dots);
		// Only the last row shows its bottom divider; INVISIBLE keeps the space on the other rows.
		if(position == dataList.size()-1){
			holder.divider.setVisibility(View.VISIBLE);
		}else {
			holder.divider.setVisibility(View.INVISIBLE);
		}
		// This plain tag is separate from the keyed holder tag, and it is what findViewWithTag
		// matches using the bean's equals.
		convertView.setTag(bean);
		return convertView;
	}

	public void refreshCount(TransManagerBean bean) {
		try {
			View view = listView.findViewWithTag(bean);
			// A null view means the row is off screen; it picks up the new values on its next
			// getView.
			if (view != null) {
				TextView countView = (TextView) view.findViewById(R.id.ay_tm_tv_counts);
				ImageView dotImageView = (ImageView) view.findViewById(R.id.ay_tm_im_dots);
				bindCountAndDot(view,null,bean, countView, dotImageView);
			}
		} catch (Exception e) {
			LogUtil.logException(e);
		}
		
	}
	
	private View bindCountAndDot(View convertView, ViewGroup parent, TransManagerBean bean,TextView countView,ImageView dotView) {
		countView.setText(String.valueOf(bean.getCount()));
		if (bean.isHasNewAdd()){
			dotView.setVisibility(View.VISIBLE);
			dotView.setImageResource(R.drawable.transmanager_count_dot);
		}else{
			dotView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private static class TransTypeHolder {

		/**子项的图片资源和描述性文字*/
		ImageView icon;
		TextView desc;
		/**子项的文件数目和更新标识*/
		TextView counts;
		ImageView dots;
		View divider;
	}
}
