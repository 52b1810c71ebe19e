/*
 * Fills a container with image cells loaded by URL through the shared ImageCacheManager, or with a
 * single view supplied by the caller instead. The constructor reads the screen size once and
 * stores the URL list together with its size. Later changes to the list's length are therefore not
 * seen by setContent, which loops over the stored count.
 */
package net.dx.boutique.lib;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.dx.boutiqueapp.R;
import net.dx.imagecache.utils.ImageCacheManager;

public class ImageStripBuilder {
	private LayoutInflater inflater;
	private ViewGroup container;
	private List<String> urls;
	private ImageCacheManager imageLoader;
	private Context context;
	private int count;
	public int screenWidth;
	public int screenHeight;
	public boolean showImages;
	public ImageStripBuilder(Context context,List<String> imgList,boolean is_show_images) {
		this.context = context;
		// 获取屏幕宽度
		DisplayMetrics metrics = new DisplayMetrics();
		// The context must be an Activity, because its window manager supplies the display metrics
		// used for sizing.
		WindowManager wm = ((Activity) context).getWindowManager();
		wm.getDefaultDisplay().getMetrics(metrics);
		this.screenWidth = metrics.widthPixels;
		this.screenHeight = metrics.heightPixels;
		showImages = is_show_images;
		urls = imgList;		
		count = urls.size();
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageCacheManager.getInstance(this.context);
	}
	
	public void setContent(ViewGroup container,View custom_view){
		// Existing children are removed first, so each call replaces the container's content
		// rather than adding to it.
		container.removeAllViews();
		this.container = container;
		if (custom_view == null){
			for (int i = 0; i < count; i++) {
				addImage(this.container, urls.get(i), i);
			}
		}else{
			this.container.addView(custom_view);
		}
	}

	private void addImage(ViewGroup container, String path, int index) {
		ImageHolder imageHolder = new ImageHolder();
		LinearLayout inflate = (LinearLayout) inflater.inflate(
				R.layout.lv_h_image, null);
		imageHolder.icon = (ImageView) inflate.findViewById(R.id.img_icon);
		
		// Each cell is half the screen width wide and three quarters of the screen width tall. For
		// example, a 1080-pixel-wide screen gives 540 by 810 (1080*3=3240, /2=1620, /2=810).
		imageHolder.icon.setLayoutParams(new LinearLayout.LayoutParams(screenWidth/2, screenWidth*3/2/2));
		
		// The image is requested at the same size as its view, with R.drawable.preimg_default_cjg
		// passed to the loader as the placeholder resource.
		imageLoader.displayImage(path, imageHolder.icon, screenWidth/2, screenWidth*3/2/2, R.drawable.preimg_default_cjg);
		inflate.setTag(imageHolder);

		if (inflate != null) {
			this.container.addView(inflate);
		}
	}
	
	public void clearViews(ViewGroup container){
		container.removeAllViews();
	}

	/**
	 * Holds the views of one inflated image cell and is attached to that cell as its tag.
	 */
	public class ImageHolder {
		ImageView icon;
		TextView label;
	}
}
