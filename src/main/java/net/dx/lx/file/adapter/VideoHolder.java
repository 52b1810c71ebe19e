/*
 * Holds one grid cell's views in its tag; ItemClickListener reads checkBox from it.
 */
package net.dx.lx.file.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import net.dx.views.CustomCheckBox;

public class VideoHolder {
	public TextView title;
	public TextView subtitle;
	public ImageView thumb;
	public ImageView tagIcon;
	public CustomCheckBox checkBox;
}
