/*
 * ListView adapter that shows package items from a ResultBean. Each row gets an icon, a title, an
 * install-count and size line, and a download control. setBundle replaces the list and
 * appendBundle extends it; both run the status checker over all items before redrawing. getView
 * tags each row with its item id and records it by package name, so refreshItem can rebind one row
 * in place and findViewByPkg can return the row for a package. refreshItem depends on setListView
 * having been called first.
 */
package net.dx.listing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.bean.lib.ResultBean;
import net.dx.boutique.lib.ItemViewBinder;
import net.dx.boutiqueapp.R;
import net.dx.imagecache.utils.ImageCacheManager;
import net.dx.utils.lib.ApkStatusChecker;
import net.dx.utils.lib.StringUtils;
import net.dx.utils.LogUtil;

public class BoutiqueAdapter extends BaseAdapter {
    static final String TAG = BoutiqueAdapter.class.getSimpleName();

    public ResultBean bundle = null;

    private Context context;

    private LayoutInflater inflater;
    private ImageCacheManager imageLoader;

    /**
     * This is the adapter's own copy, so it is separate from bundle.pkgItems, and bundle only
     * keeps the latest ResultBean passed in.
     */
    private List<PkgBundleItem> items = new ArrayList<PkgBundleItem>();
    /**
     * Used as a keyed-tag key to store the ViewHolder, leaving the plain tag free for the item id.
     */
    private int progressViewId = R.id.lv_boutique_download_pb;

    private View.OnClickListener clickListener;
    private ListView listView;
    
    /**
     * Keyed by item pkg and filled in getView. Entries are replaced when a package is bound again,
     * and removed when their view is recycled for another package.
     */
    Map<String,View>viewsByPkg;
    
    public BoutiqueAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        imageLoader = ImageCacheManager.getInstance(context);
        
        viewsByPkg = new HashMap<String, View>();
    }

    public void setListView(ListView v) {
    	this.listView = v;
    }
    
    public void setBundle(ResultBean bndl) {
        this.bundle = bndl;
        this.items.clear();
        this.items.addAll(bndl.pkgItems);

        new ApkStatusChecker(this.context).checkItems(this.items); // check status

        notifyDataSetChanged();
    }

    public void appendBundle(ResultBean bndl) {
        this.bundle = bndl;
        // Existing items stay in place and the new page is added after them. The status check
        // below then runs over the whole list again, not only the new items.
        this.items.addAll(bndl.pkgItems);

        new ApkStatusChecker(this.context).checkItems(this.items); // check status

        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener l) {
        this.clickListener = l;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only when the list is empty. Otherwise an out-of-range position fails in
        // get.
        return items.size() == 0 ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        public ImageView iconView;
        public TextView titleText;
        public ProgressBar progressBar;
        public TextView downloadText;
        public RelativeLayout downloadButton;
        public TextView countText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;

        if (v == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.listview_item_boutique, null);
            holder.iconView = (ImageView) v.findViewById(R.id.lv_boutique_icon);
            holder.titleText = (TextView) v.findViewById(R.id.lv_boutique_title_tv);
            holder.progressBar = (ProgressBar) v.findViewById(R.id.pb_downloading);
            holder.downloadText = (TextView) v
                    .findViewById(R.id.lv_boutique_download_tv);
            holder.downloadButton = (RelativeLayout) v
                    .findViewById(R.id.lv_boutique_download_pb);
            // The listener is set once per inflated row. The row's current item reaches it through
            // the button's tag set below.
            holder.downloadButton.setOnClickListener(clickListener);
            holder.countText = (TextView) v.findViewById(R.id.lv_boutique_count_tv);

            v.setTag(progressViewId, holder);
        } else {
            holder = (ViewHolder) v.getTag(progressViewId);
        }

        imageLoader.displayImage(items.get(position).icon_url, holder.iconView, R.drawable.icon_default_cjg);
        holder.titleText.setText(items.get(position).name);
        holder.countText.setText(String.format(context.getResources().getString(R.string.download_and_type), StringUtils.formatCount((int) items.get(position).installCount, false), StringUtils.formatFileSizeTwoDecimals(items.get(position).size)));
        // This plain tag is what refreshItem's findViewWithTag matches on, so it must stay the
        // item id.
        v.setTag(items.get(position).id);
        holder.downloadButton.setTag(items.get(position));
        
        // bindView may return a different view, and whatever it returns is what gets recorded and
        // handed back to the ListView.
        v = ItemViewBinder.bindView(context, v, parent, items.get(position), holder.progressBar,
                holder.downloadText);
        // Removes an entry still pointing at this view, so a recycled row stops answering for the
        // package it showed before.
        viewsByPkg.values().remove(v);
        viewsByPkg.put(items.get(position).pkg, v);
        
        return v;
    }

    public void refreshItem(PkgBundleItem item) {
        // With a null item, the whole list is redrawn instead of a single row.
        if (item == null) {
            notifyDataSetChanged();
        } else {
            // If setListView was never called, listView is null and the resulting exception is
            // caught and logged here.
            try {
				View v = listView.findViewWithTag(item.id);
				if (v != null) {
				    // The row is rebound in place with a null parent and bindView's return value
				    // is ignored, so this relies on bindView updating the given view.
				    ItemViewBinder.bindView(context, v, null, item,
				            ((ProgressBar) v.findViewById(R.id.pb_downloading)),
				            ((TextView) v.findViewById(R.id.lv_boutique_download_tv)));
				}
			} catch (Exception e) {
				LogUtil.logException(e);
			}
        }
    }
    
    /**
     * Returns null for a package whose row has not been bound yet or whose view was recycled to
     * another package.
     */
    public View findViewByPkg(String pkg) {
    	return viewsByPkg.get(pkg);
    }

}
