/*
 * Concrete share-list adapter for finished items: it fills each row with the file icon, name,
 * formatted size and finish time, and always shows the file-info area rather than the progress
 * area.
 */
package net.dx.lx.transmanager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.dx.imagecache.utils.ImageCacheManager;
import net.dx.lx.R;
import net.dx.lx.bean.ShareData;
import net.dx.lx.fileshare.view.holder.FileIconHelper;

public class ShareItemAdapter extends BaseShareAdapter {

	private ImageCacheManager imageLoader;

	public ShareItemAdapter(Context context, View handlerView) {
		super(context, handlerView);
		// Set before any row is built, since BaseShareAdapter stores each holder under this key.
		tagKey = R.id.file_item_tag;
		imageLoader = ImageCacheManager.getInstance(this.context);
	}

	@Override
	public View bindItemView(int position, View convertView, ViewGroup parent,
			ShareViewHolder holder) {
		ShareData bean = getItem(position);

		FileIconHelper.setFileIcon(bean.dataType, imageLoader, bean.filePath,
				holder.icon, true);
		holder.name.setText(bean.name);
		holder.size.setText(bean.getFormatLength());
		holder.time.setText(bean.getFinishedTime());
		setTransferring(false, holder);

		return convertView;
	}

}
