/*
 * Backs a BaseAdapter with dataList, and subclasses supply getView. Count and items come straight
 * from dataList, so the ListView sees whichever list updateList or setData last installed once
 * notifyDataSetChanged runs.
 */
package net.dx.lx.fileshare.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over dataList for the transfer screens. listView is the view showing it, so
 * subclasses can find rows by tag; tagKey is the key subclasses keep their row holders under.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected int tagKey;
    protected List<T> dataList = new ArrayList<T>();
    protected View listView;

    public BaseListAdapter(Context context, View listView) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items are inserted or removed.
        return position;
    }

    /**
     * Shows the given list itself, so later changes to it (and removals here) are shared with
     * the caller.
     */
    public void updateList(List<T> list) {
        this.dataList = list;
        notifyDataSetChanged();
    }

    /**
     * Shows a copy of the given list, so the caller may refill its list in the background.
     */
    public void setData(List<T> list) {
        // A null list throws here, before the adapter changes.
        this.dataList = new ArrayList<T>(list);
        notifyDataSetChanged();
    }

    public void refreshList(List<T> list) {
        // Same as updateList: the list is shared, not copied.
        updateList(list);
    }
}
