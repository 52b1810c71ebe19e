/*
 * Adapter for photo cells that shows each item as a square thumbnail loaded from its path, sized
 * so four fit across the screen, with a checkbox for selection.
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

public class PhotoFileAdapter extends FileInfoAdapterBase {

    /** 缩略图的尺寸。 */
    float thumbSize = 0;
    ActivityHelper displayHelper;
    public PhotoFileAdapter(Context activity) {
        super(activity);

        displayHelper = ActivityHelper.getInstance(activity);
        // The screen width minus four margins is split four ways; a 1080 px screen with a 12 px
        // margin gives (1080 - 48) / 4 = 258.
        thumbSize = (displayHelper.getScreenWidth() - activity.getResources().getDimension(
                R.dimen.topbar_margin) * 4) / 4;
    }

    @Override
	public View getView(int position, View view, ViewGroup parent) {
		VideoHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.file_photo, null);
			holder = new VideoHolder();
			holder.thumb = (ImageView) view.findViewById(R.id.file_photo_ico);
			holder.checkBox = (CustomCheckBox) view.findViewById(R.id.file_check);
            /** 设置图片的大小。 */
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.thumb.getLayoutParams();
            // The float size is truncated to whole pixels and set once per inflated cell; the
            // FrameLayout params cast means the thumb must sit in a FrameLayout.
            layoutParams.width  = (int) thumbSize;
            layoutParams.height = (int) thumbSize;
            holder.thumb.setLayoutParams(layoutParams);
			view.setTag(holder);
		} else {
			holder = (VideoHolder) view.getTag();
		}
		
		FileInfoBean item = getItem(position);
        holder.checkBox.setChecked(isSelected(item));
        imageLoader.displayImage(item.getPath(), holder.thumb, (int) thumbSize, (int) thumbSize, R.drawable.default_ico);
		return view;
	}

}
