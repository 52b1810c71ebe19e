/*
 * List adapter for app entries. Each row shows an image loaded from the item's path, the item
 * name, and a checkbox for whether that path is selected.
 */
package net.dx.lx.file.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.dx.lx.R;
import net.dx.lx.bean.FileInfoBean;
import net.dx.views.CustomCheckBox;

public class AppFileAdapter extends FileInfoAdapterBase {

    int iconSize = 0;


    public AppFileAdapter(Context activity) {
        super(activity);
        iconSize = (int) activity.getResources().getDimension(R.dimen.wh_item__max_icon);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoHolder holder;
        // Row views are inflated and looked up once and cached in the tag, and a recycled row
        // reuses that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_app, null);
            holder = new VideoHolder();
            holder.thumb = (ImageView) convertView.findViewById(R.id.file_app_ico);
            holder.title = (TextView) convertView.findViewById(R.id.file_app_name);
            holder.checkBox = (CustomCheckBox) convertView.findViewById(R.id.file_check);
            convertView.setTag(holder);
        } else {
            holder = (VideoHolder) convertView.getTag();
        }


        FileInfoBean item = getItem(position);
        // Both size arguments are 0 here, unlike the photo adapter, which passes its thumbnail
        // size.
        imageLoader.displayImage(item.getPath(), holder.thumb, 0, 0,R.drawable.default_ico);

        holder.title.setText(item.getName());
        // This is set on every bind, because a recycled row still carries the previous item's
        // check state.
        holder.checkBox.setChecked(isSelected(item));

        return convertView;
    }
}
