/*
 * Renders users as name and icon cells. The first position gets blue text and a blue border, and
 * the rest get dark text with a light gray border. Cells are reused through a view holder kept in
 * the view tag, and the icon comes from the default picture table by the user's picture index,
 * forced to a square of picSize. An optional empty view is toggled on each data change.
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
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.views.CircleImageView;

public class UserInfoAdapter extends BaseListAdapter<UserInfoBean> {

    View emptyView;

    public UserInfoAdapter(Context context) {
        super(context);
        // The icon size is 80% of the default picture's intrinsic width, for example 100 px gives
        // 80 px. Both constructors set it.
        picSize = (int)(context.getResources().getDrawable(R.drawable.picture_default).getIntrinsicWidth() * 0.8f);
    }

    public UserInfoAdapter(Context context, List<UserInfoBean> infos) {
        super(context, infos);
        picSize = (int)(context.getResources().getDrawable(R.drawable.picture_default).getIntrinsicWidth() * 0.8f);
    }

    public void setEmptyView(View view){
        emptyView = view;
    }

    @Override
    public void notifyDataSetChanged() {
        if (emptyView!=null){
            // The view stays visible while there are fewer than two users, so one user in the list
            // still shows it; two or more hide it.
            if (getCount() < 2) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * This initializer runs before the constructor body, so the value computed there replaces this
     * 0.
     */
    int picSize = 0;
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserInfoBean user = getItem(position);

        UserViewHolder holder;
        if (convertView == null) {
            holder = new UserViewHolder();
            convertView = inflater.inflate(R.layout.home_user, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.iconView = (CircleImageView)convertView.findViewById(R.id.ico);
            convertView.setTag(holder);
        } else {
            holder= (UserViewHolder)convertView.getTag();
        }

        // Both branches set colours because a recycled cell may have been position 0 before.
        if (position == 0){
            holder.nameView.setTextColor(context.getResources().getColor(R.color.color_text_blue));
            holder.iconView.setBorderColor(context.getResources().getColor(R.color.color_text_blue));
        } else {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.color_text_dark));
            holder.iconView.setBorderColor(context.getResources().getColor(R.color.color_gray_light));
        }
        // picture must be a valid index into AppConfig.defaultPictures or this throws.
        holder.iconView.setImageResource(AppConfig.defaultPictures[user.picture]);
        holder.nameView.setText(user.getNickname());

        // The cast requires the icon's parent in home_user to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.iconView.getLayoutParams();
        params.width = picSize;
        params.height = picSize;
        holder.iconView.setLayoutParams(params);
        return convertView;
    }

    class UserViewHolder{
        TextView nameView;
        CircleImageView iconView;
    }
}
