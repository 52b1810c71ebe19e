/*
 * Lists users in a grid with a selectable avatar and nickname, keeping selection in a map keyed by
 * user id that the caller passes to setSelected. Only the context-only constructor works out cell
 * sizes: a quarter of the screen width less 30dp for the avatar side, and a header height for
 * lists of three or more items. notifyDataSetChanged resizes the header before refreshing.
 */
package net.dx.lx.file.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.dx.lx.CrashApplication;
import net.dx.lx.R;
import net.dx.lx.base.BaseListAdapter;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.utils.ActivityHelper;
import net.dx.utils.DensityUtil;
import net.dx.views.listener.UserItemListener;

public class UserAdapter extends BaseListAdapter<UserInfoBean> {
	UserItemListener listener;
	/**
	 * Sizes stay 0 when the (context, data) constructor is used.
	 */
	int   itemWidth   = 0;
	int   screenWidth = 0;
	int   itemHeight  = 0;
	View  headerView;
	LinearLayout.LayoutParams headerParams;
	Map<String, UserInfoBean> selected;
	
	public UserAdapter(Context context, List<UserInfoBean> data) {
		super(context, data);
	}
	
	public UserAdapter(Context context) {
		super(context);
		this.screenWidth = ActivityHelper.getInstance(context).getScreenWidth() - 
				DensityUtil.dip2px(30.0F, CrashApplication.getInstance().getDisplayMetrics().density);
		// Four cells per row; if the width left after the margin is 990, itemWidth is 247.
		itemWidth = (int) (screenWidth / 4f);
		// Two avatar widths plus one normal text size and twice the doubled item margin.
		itemHeight= itemWidth * 2 + (int) context.getResources().getDimension(R.dimen.text_size_normal) + (int)context.getResources().getDimension(R.dimen.listview_item_margin_double) * 2;
	}
	
	public void setHeaderView(View headerView) {
		this.headerView = headerView;
		this.headerParams = (LinearLayout.LayoutParams) headerView.getLayoutParams();
	}
	
	/**
	 * Needed before getView, isSelected or toggleSelect; they read this map without a null check.
	 */
	public void setSelected(Map<String, UserInfoBean> selected) {
		this.selected = selected;
	}
	
	/**
	 * Updates the map and the icon background of the given row directly, with no list refresh.
	 */
	public void toggleSelect(UserInfoBean info, View view) {
		UserHolder holder = (UserHolder) view.getTag();
		if (isSelected(info.id)) {
			selected.remove(info.id);
			holder.icon.setBackgroundResource(R.drawable.uncheck_user);
		} else {
			selected.put(info.id, info);
			holder.icon.setBackgroundResource(R.drawable.check_user);
		}
	}
	
	public boolean isSelected(String uid) {
		return selected.containsKey(uid);
	}
	
	@Override
	public void notifyDataSetChanged() {
		if (headerView != null) {
			// With fewer than three users the header wraps its content; otherwise it takes the
			// fixed itemHeight.
			if (getCount() < 3)
				headerParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			else
				headerParams.height = itemHeight;
			
			headerView.setLayoutParams(headerParams);
		}
		super.notifyDataSetChanged();
	}

	class UserHolder {
		TextView name;
		ImageView icon;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserHolder holder;
		UserInfoBean info = getItem(position);
		
		if (convertView == null ) {
			holder = new UserHolder();
			convertView = inflater.inflate(R.layout.user_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.icon = (ImageView) convertView.findViewById(R.id.ico);
			convertView.setTag(holder);
		} else {
			holder = (UserHolder) convertView.getTag();
		}
		
		if (isSelected(info.id))
			holder.icon.setBackgroundResource(R.drawable.check_user);
		else 
			holder.icon.setBackgroundResource(R.drawable.uncheck_user);
		
		// info.picture indexes AppConfig.defaultPictures, so it must be within that array.
		holder.icon.setImageResource(AppConfig.defaultPictures[info.picture]);
		holder.name.setText(info.getNickname());
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.icon.getLayoutParams();
		// The avatar is drawn square, itemWidth on both sides.
		params.width  = itemWidth;
		params.height = itemWidth;
		
		holder.icon.setLayoutParams(params);
		return convertView;
	}

	public void setListener(UserItemListener listener) {
		this.listener = listener;
	}
}
