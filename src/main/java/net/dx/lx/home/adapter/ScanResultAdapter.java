/*
 * Renders scan results as name and icon cells and toggles an optional empty view whenever the data
 * changes. getView reuses cells through a view holder stored as the view tag. It sets the icon
 * from the default picture table by the result's pic index and forces the icon to a square of
 * picSize.
 */
package net.dx.lx.home.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.dx.lx.R;
import net.dx.lx.base.BaseListAdapter;
import net.dx.lx.bean.HomeScanResultBean;
import net.dx.lx.config.AppConfig;
import net.dx.views.CircleImageView;

public class ScanResultAdapter extends BaseListAdapter<HomeScanResultBean> {

    /**
     * Optional; when null, notifyDataSetChanged only refreshes the list.
     */
    View emptyView;

    public ScanResultAdapter(Context context) {
        super(context);
        // The icon size is 80% of the default picture's intrinsic width, for example 100 px gives
        // 80 px. Both constructors set it.
        picSize = (int)(context.getResources().getDrawable(R.drawable.picture_default).getIntrinsicWidth() * 0.8f);
    }

    public ScanResultAdapter(Context context, List<HomeScanResultBean> infos) {
        super(context, infos);
        picSize = (int)(context.getResources().getDrawable(R.drawable.picture_default).getIntrinsicWidth() * 0.8f);
    }

    public void setEmptyView(View view){
        emptyView = view;
    }

    @Override
    public void notifyDataSetChanged() {
        if (emptyView!=null){
            // Shown only when there are no results, so a single result already hides it.
            if (getCount()==0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * This initializer runs after the super constructor and before the constructor body, so the
     * value computed in the body wins.
     */
    int picSize = 0;
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomeScanResultBean result = getItem(position);

        ScanViewHolder holder;
        if (convertView == null) {
            holder = new ScanViewHolder();
            convertView = inflater.inflate(R.layout.home_user, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            // The hint colour is set only on a new cell, since every reused cell already carries
            // it.
            holder.nameView.setTextColor(context.getResources().getColor(R.color.color_text_hint));
            holder.iconView = (CircleImageView)convertView.findViewById(R.id.ico);
            convertView.setTag(holder);
        } else {
            holder= (ScanViewHolder)convertView.getTag();
        }

        // pic must be a valid index into AppConfig.defaultPictures or this throws.
        holder.iconView.setImageResource(AppConfig.defaultPictures[result.pic]);
        holder.nameView.setText(result.name);

        // The cast requires the icon's parent in home_user to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.iconView.getLayoutParams();
        params.width = picSize;
        params.height = picSize;
        holder.iconView.setLayoutParams(params);
        return convertView;
    }

    class ScanViewHolder{
        TextView nameView;
        CircleImageView iconView;
    }
}
