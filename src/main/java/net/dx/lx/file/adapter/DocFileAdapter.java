/*
 * Adapter for document rows. setItems stores its own copies of the incoming beans, and getView
 * shows the name, description, selection state and an icon chosen by the item's mime kind.
 */
package net.dx.lx.file.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dx.lx.R;
import net.dx.lx.bean.FileInfoBean;
import net.dx.utils.LogUtil;
import net.dx.views.CustomCheckBox;

/*
 *  文档文件适配器。
 */
public class DocFileAdapter extends FileInfoAdapterBase {

	public DocFileAdapter(Context c) {
		super(c);
	}

    @Override
    public void setItems(List<FileInfoBean> newItems) {
        // The adapter keeps a new list of new beans, so later changes to the caller's list do not
        // change what is shown.
        List<FileInfoBean> copies = new ArrayList<FileInfoBean>();
        try{
            FileInfoBean copy = null;
            for(FileInfoBean item : newItems){
                copy = new FileInfoBean();
                copy.copy(item);
                copies.add(copy);
            }
        } catch (OutOfMemoryError e){
            LogUtil.d(tag, "内存不足");
        }

        items = copies;
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		VideoHolder holder;
		// Row views are inflated and cached once, and recycled rows reuse the tagged holder.
		if (view == null) {
			view = inflater.inflate(R.layout.file_doc, null);
			holder = new VideoHolder();
			holder.thumb = (ImageView) view.findViewById(R.id.file_doc_ico);
			holder.title = (TextView) view.findViewById(R.id.file_doc);
			holder.subtitle = (TextView) view.findViewById(R.id.file_doc_des);
			holder.checkBox = (CustomCheckBox) view.findViewById(R.id.file_check);
			view.setTag(holder);
		} else {
			holder = (VideoHolder) view.getTag();
		}

        FileInfoBean item = getItem(position);

		holder.title.setText(item.getName());
		holder.subtitle.setText(item.getFiledes());
        // Reset on every bind, so a recycled row does not keep another item's check.
        holder.checkBox.setChecked(isSelected(item));

		// Word, Excel, PowerPoint, PDF and text each get a fixed icon, and any other kind gets the
		// generic file icon.
		switch (item.getMime()) {
		case WORD:
			holder.thumb.setImageResource(R.drawable.file_word);
			break;
		case EXCEL:
			holder.thumb.setImageResource(R.drawable.file_xls);
			break;
		case PPT:
			holder.thumb.setImageResource(R.drawable.file_ppt);
			break;
		case PDF:
			holder.thumb.setImageResource(R.drawable.file_pdf);
			break;
		case TXT:
			holder.thumb.setImageResource(R.drawable.file_txt);
			break;
		default:
			holder.thumb.setImageResource(R.drawable.file_other);
			break;
		}
		
		return view;
	}

}
