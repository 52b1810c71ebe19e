/*
 * Adapter for music rows that shows each item's name, its description, and whether its path is
 * currently selected.
 */
package net.dx.lx.file.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.dx.lx.R;
import net.dx.lx.bean.FileInfoBean;
import net.dx.views.CustomCheckBox;

public class MusicFileAdapter extends FileInfoAdapterBase {

	public MusicFileAdapter(Context c) {
		super(c);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		VideoHolder holder;
		// Views are inflated and looked up only for a new row, and a recycled row takes its holder
		// from the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.file_music, null);
			holder = new VideoHolder();
			holder.thumb = (ImageView) view.findViewById(R.id.file_music_ico);
			holder.title = (TextView) view.findViewById(R.id.file_music);
			holder.subtitle = (TextView) view.findViewById(R.id.file_music_des);
			holder.checkBox = (CustomCheckBox) view.findViewById(R.id.file_check);
			view.setTag(holder);
		} else {
			holder = (VideoHolder) view.getTag();
		}

        FileInfoBean item = getItem(position);
		
		holder.title.setText(item.getName());
		holder.subtitle.setText(item.getFiledes());
        // Set on every bind, because a recycled row keeps the check state of the item it last
        // showed.
        holder.checkBox.setChecked(isSelected(item));

		return view;
	}

}
