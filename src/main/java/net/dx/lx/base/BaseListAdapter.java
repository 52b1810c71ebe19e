/*
 * Generic list-view adapter base. It holds a context, an inflater built from it and a list of
 * items, answers count, item and id queries from that list, and leaves getView to subclasses.
 */
package net.dx.lx.base;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    /**
     * One static field shared by all subclasses; each constructor call overwrites it with the
     * class name of the adapter being built.
     */
    public static String tag = "";
    protected Context context;
    protected List<T> items;
    protected LayoutInflater inflater;

    private void initialize(Context ctx) {
        tag = getClass().getSimpleName();
        context = ctx;
        inflater = LayoutInflater.from(context);
    }

    public BaseListAdapter(Context ctx) {
        initialize(ctx);
    }

    public BaseListAdapter(Context ctx, List<T> objs) {
        initialize(ctx);
        // The list is kept by reference; edits made to it directly need a notifyDataSetChanged
        // call from the caller.
        items = objs;
    }

    public void setItems(List<T> objs) {
        items = objs;
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public T getItem(int pos) {
        // A null list gives null here and a count of 0. With a set list, an out-of-range position
        // throws IndexOutOfBoundsException.
        return items == null ? null : items.get(pos);
    }

    public long getItemId(int pos) {
        // The row id is the position itself, so ids shift when items are inserted or removed.
        return pos;
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Null observers are skipped, since the base observable throws on null.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    public abstract View getView(int pos, View view, ViewGroup parent);
}
