/*
 * Shows video files as square thumbnails with a check box, four per row. The side length is worked
 * out once in the constructor, and each bind sets the check box from isSelected and loads the
 * thumbnail through imageLoader at that size.
 */
package net.dx.lx.file.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.dx.lx.R;
import net.dx.lx.bean.FileInfoBean;
import net.dx.utils.ActivityHelper;
import net.dx.views.CustomCheckBox;

public class VideoAdapter extends FileInfoAdapterBase {
	float itemSize = 0F;
	ActivityHelper screen;
	
	public VideoAdapter(Context context) {
		super(context);
		screen = ActivityHelper.getInstance(context);
		
		// Screen width less four topbar margins, split four ways; at 1080 pixels with a 12-pixel
		// margin each side is (1080 - 48) / 4 = 258.
		itemSize = (screen.getScreenWidth() - context.getResources().getDimension(R.dimen.topbar_margin) * 4F) / 4F;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoHolder holder;
		
		if (convertView == null ) {
			convertView = inflater.inflate(R.layout.file_video, null);
			holder = new VideoHolder();
			
			holder.thumb = (ImageView) convertView.findViewById(R.id.file_video_ico);
			holder.tagIcon = (ImageView) convertView.findViewById(R.id.file_video_tag);
			holder.checkBox = (CustomCheckBox) convertView.findViewById(R.id.file_check);
			
			// Sizes are set only when a cell is inflated; recycled cells keep them.
			FrameLayout.LayoutParams thumbParams = (FrameLayout.LayoutParams) holder.thumb.getLayoutParams(); 
			thumbParams.width = (int) itemSize;
			thumbParams.height = (int) itemSize;
			holder.thumb.setLayoutParams(thumbParams);
			
			FrameLayout.LayoutParams tagParams = (FrameLayout.LayoutParams) holder.tagIcon.getLayoutParams();
			// The tag icon's width matches the thumbnail; its height comes from the layout.
			tagParams.width = (int)itemSize;
			holder.tagIcon.setLayoutParams(tagParams);
			
			convertView.setTag(holder);
		} else {
			holder = (VideoHolder) convertView.getTag();
		}
		
		FileInfoBean info = getItem(position);
		holder.checkBox.setChecked(isSelected(info));		
		// Loads at the cell size, with default_ico shown until the image is ready.
		imageLoader.displayImage(info.getPath(), holder.thumb, (int)itemSize, (int)itemSize, R.drawable.default_ico);
		
		return convertView;
	}
}
