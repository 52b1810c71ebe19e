/*
 * Adapter for a mixed listing of folders and files. Each row shows the name, the description, and
 * a checkbox that is hidden for folders. Its icon is either a fixed drawable for the item's mime
 * kind or, for video, photo and app items, an image loaded from the item's path. Every icon view
 * is sized to the generic file icon.
 */
package net.dx.lx.file.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dx.lx.R;
import net.dx.lx.bean.FileInfoBean;
import net.dx.utils.FileUtil;
import net.dx.views.CustomCheckBox;

public class OtherFileAdapter extends FileInfoAdapterBase {

    private int iconWidth;
    private int iconHeight;

    public OtherFileAdapter(Context activity){
        super(activity);
        // Icon width and height come from the intrinsic size of the generic file drawable, read
        // once per adapter.
        Drawable drawable = context.getResources().getDrawable(R.drawable.file_other);
        iconWidth = drawable.getIntrinsicWidth();
        iconHeight = drawable.getIntrinsicHeight();
    }

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		VideoHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.file_other, null);
			holder = new VideoHolder();
			holder.thumb = (ImageView) view.findViewById(R.id.file_other_ico);
			holder.title = (TextView) view.findViewById(R.id.file_other);
			holder.subtitle = (TextView) view.findViewById(R.id.file_other_des);
			holder.checkBox = (CustomCheckBox) view.findViewById(R.id.file_check);

            /** 设置图标的大小。 */
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumb.getLayoutParams();
            layoutParams.width  = iconWidth;
            layoutParams.height = iconHeight;
            holder.thumb.setLayoutParams(layoutParams);
			view.setTag(holder);
		} else {
			holder = (VideoHolder) view.getTag();
		}
		
		FileInfoBean item = getItem(position);
		
		holder.title.setText(item.getName());
		holder.subtitle.setText(item.getFiledes());
        holder.checkBox.setChecked(isSelected(item));

        // Folder status comes from getType, while the icon below is picked from getMime. INVISIBLE
        // keeps the checkbox's space, and the else branch restores it on rows recycled from a
        // folder.
        if(item.getType() == FileUtil.FILE_TYPE.FOLDER){
            holder.checkBox.setVisibility(View.INVISIBLE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
        }
		
		// PDF has no case here, so it falls to the generic icon, unlike in the document adapter.
		switch (item.getMime()) {
		case FOLDER:
            holder.thumb.setImageResource(R.drawable.folder);
            break;
        case TXT:
            holder.thumb.setImageResource(R.drawable.file_txt);
            break;
        case WORD:
            holder.thumb.setImageResource(R.drawable.file_word);
            break;
        case EXCEL:
            holder.thumb.setImageResource(R.drawable.file_xls);
            break;
        case PPT:
            holder.thumb.setImageResource(R.drawable.file_ppt);
            break;
        case MUSIC:
            holder.thumb.setImageResource(R.drawable.file_music);
            break;
        case VIDEO:
            imageLoader.displayImage(item.getPath(), holder.thumb, R.drawable.file_other);
            break;
        case ZIP:
            holder.thumb.setImageResource(R.drawable.file_zip);
            break;
		case PHOTO:
            imageLoader.displayImage(item.getPath(), holder.thumb, R.drawable.file_other);
            break;
		case APP:
            imageLoader.displayImage(item.getPath(), holder.thumb, R.drawable.file_other);
            break;
        default:
            holder.thumb.setImageResource(R.drawable.file_other);
            break;	
		}

		return view;
	}

}
