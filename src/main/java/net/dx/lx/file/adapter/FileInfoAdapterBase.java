/*
 * Base for the file list adapters that shares the activity's selection map and one image loader
 * with a default placeholder, and answers whether an item is selected.
 */
package net.dx.lx.file.adapter;

import android.content.Context;

import java.util.Map;

import net.dx.imagecache.utils.ImageCacheManager;
import net.dx.lx.R;
import net.dx.lx.base.BaseListAdapter;
import net.dx.lx.bean.FileInfoBean;
import net.dx.app.file.ChoiceFileActivity;

public abstract class FileInfoAdapterBase extends BaseListAdapter<FileInfoBean>{

	protected Map<String, FileInfoBean> selectedFiles;

    public ImageCacheManager imageLoader = null;//图片加载

    public FileInfoAdapterBase(Context activity){
        super(activity);
    	// The context must be a ChoiceFileActivity, or this cast throws.
    	selectedFiles = ((ChoiceFileActivity) activity).getSelectedFiles();

        imageLoader = ImageCacheManager.getInstance(activity);
        //设置占位图
        imageLoader.setPlaceholder(R.drawable.default_ico,R.drawable.default_ico);


    }

    public boolean isSelected(FileInfoBean item){
        // Selection is keyed by file path, so two beans with the same path count as the same item.
        return selectedFiles.containsKey(item.getPath());
    }
}
