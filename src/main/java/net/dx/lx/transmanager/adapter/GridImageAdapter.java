/*
 * Grid adapter that shows one icon with a text label per cell, built from two parallel arrays
 * where labels[i] pairs with icons[i]. The item count comes from labels alone, so icons must have
 * at least as many entries. getItem returns the label string and the item id is the position. Each
 * cell's icon is sized to the column width passed to the constructor.
 */
package net.dx.lx.transmanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dx.lx.R;

public class GridImageAdapter extends BaseAdapter {

	LinearLayout.LayoutParams itemLayoutParams;
	
	private String[] labels;
	private int []icons;
	
	private LayoutInflater inflater;
	private int columnWidth;
	
	public GridImageAdapter(Context context,int itemWidth,String[] labels,int [] icons) {
        this.labels = labels;
        this.icons = icons;
		inflater = LayoutInflater.from(context);
		columnWidth = itemWidth;
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridItemHolder holder ;
		
		if(null == convertView){
			holder = new GridItemHolder();
			convertView = inflater.inflate(R.layout.fragment_local_masonry_middle_item,null);
			holder.icon = (ImageView) convertView.findViewById(R.id.ft_local_gridview_item_im);
			holder.label = (TextView) convertView.findViewById(R.id.ft_local_gridview_item_tv);
			convertView.setTag(holder);
		}else {
			holder = (GridItemHolder) convertView.getTag();
		}
		// The width is reapplied on every bind, recycled cells included, and the height wraps the
		// image; for example, an itemWidth of 120 gives each icon a box 120 pixels wide.
		holder.label.setText(labels[position]);
		RelativeLayout.LayoutParams lp =new RelativeLayout.LayoutParams(columnWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
		holder.icon.setLayoutParams(lp);
		holder.icon.setImageResource(icons[position]);
		return convertView;
	}

	static class GridItemHolder {
		ImageView icon;
		TextView label;
	}

}
