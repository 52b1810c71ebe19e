/*
 * Shows file groups as an expandable list: each group gets a header row with a check box and
 * count, and its files are sliced by FileUtil.splitList with 4 into child rows, each drawn as a
 * GridView backed by a cached PhotoFileAdapter. getChildLists caches the slices, and bindChildView
 * caches one adapter per group and slice. Selection is read from the hosting ChoiceFileActivity by
 * file path. bindChildView leaves selectedCount and totalCount for the group it last bound, and
 * ItemClickListener adjusts them. setGroups must run before rows are drawn and resets the
 * per-group caches.
 */
package net.dx.lx.file.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dx.imagecache.utils.ImageCacheManager;
import net.dx.lx.R;
import net.dx.lx.bean.FileInfoBean;
import net.dx.app.file.ChoiceFileActivity;
import net.dx.utils.FileUtil;
import net.dx.utils.LogUtil;

public class FileGroupAdapter extends BaseExpandableListAdapter {
	public final static String logTag = FileGroupAdapter.class.getSimpleName();
	
	/**
	 * Cached in the header view's tag so a recycled header skips the findViewById lookups.
	 */
	class GroupHolder {
		CheckBox check;
		TextView  title;
		TextView  count;
	}
	
	public Context     context;
	private LayoutInflater inflater;
	
	public  ImageCacheManager imageLoader;
	private List<FileInfoBean>                  fileGroups;
	/**
	 * Group position to that group's file slices, filled lazily by getChildLists.
	 */
	public  Map<Integer, List<List<FileInfoBean>>> groupChildren;
	/**
	 * Group position, then slice position, to the PhotoFileAdapter built for that slice.
	 */
	public  Map<Integer, Map<Integer, Adapter>>          adapterCache;
	public  Map<Integer, GridView>                 gridViews;
	public CompoundButton.OnCheckedChangeListener checkListener;
	
	/**
	 * Group of the child row bound most recently; starts at -1 so the first bind always sets an
	 * adapter.
	 */
	public int lastGroup = -1;
	/**
	 * Selected files in the last bound group; ItemClickListener moves it up or down by one per
	 * tap.
	 */
	public int selectedCount;
	int totalCount;
	PhotoFileAdapter gridAdapter;
	
	@SuppressLint("UseSparseArrays") 
	public FileGroupAdapter(Context context) {
		this.context = context;
		
		inflater = LayoutInflater.from(context);
		imageLoader = ImageCacheManager.getInstance(context);
		groupChildren = new HashMap<Integer, List<List<FileInfoBean>>>();
		
		// 缓存(同上)
		adapterCache = new HashMap<Integer, Map<Integer,Adapter>>();
		gridViews = new HashMap<Integer, GridView>();
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildBean(groupPosition, childPosition);
	}
	
	/**
	 * Indexes the group's full file list directly, not the four-wide slices that getChildrenCount
	 * counts.
	 */
	public FileInfoBean getChildBean(int groupPosition, int childPosition) {
		return fileGroups.get(groupPosition).getChildList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@SuppressLint({ "InflateParams", "UseSparseArrays" })
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LogUtil.d(logTag, groupPosition + " " + childPosition);
		if (convertView == null ) {
			// A recycled convertView is reused as a GridView, so this layout's root must be a
			// GridView.
			convertView = inflater.inflate(R.layout.view_grideview, null);
		}
		// bindChildView still sees the previous lastGroup here, which is how it notices a switch
		// of group; lastGroup is updated only afterwards.
		bindChildView(groupPosition, childPosition, convertView, null);
		lastGroup = groupPosition;
		return convertView;
	}
	
	@SuppressLint("UseSparseArrays") 
	protected void bindChildView(int groupPosition, int childPosition, View convertView, CheckBox check) {
		GridView gridView = (GridView) convertView;
		
		// 获取缓存Map
		Map<Integer, Adapter> groupCache = adapterCache.get(groupPosition);
		// Each group gets its adapter map on first bind, so unopened groups cost nothing.
		if (groupCache == null ) {
			groupCache = new HashMap<Integer, Adapter>();
			adapterCache.put(groupPosition, groupCache);
		}
		
		// 配置gridView的Adapter
		{
			gridAdapter = (PhotoFileAdapter) groupCache.get(childPosition);
			// An adapter is built once per slice; later binds reuse it, so its items stay those
			// from the first bind until setGroups clears the cache.
			if (gridAdapter == null ) {
				gridAdapter = new PhotoFileAdapter(context);
				LogUtil.d(logTag, String.valueOf(groupPosition));
				List<FileInfoBean> subList = getChildLists(groupPosition).get(childPosition);
				gridAdapter.setItems(subList);
				groupCache.put(childPosition, gridAdapter);
			}
			
			// 如果是第一次加载,设置Adapter			
			ListAdapter currentAdapter = gridView.getAdapter();
			// The adapter is reset when the grid is new, the group changed, or a recycled grid
			// still holds another slice's adapter.
			if (currentAdapter == null || lastGroup != groupPosition || currentAdapter != gridAdapter)
				gridView.setAdapter(gridAdapter);
			
			// 设置最后勾选的总数
			{
				// Counts cover the whole group, not just this slice, because the header check box
				// reflects all of the group's files.
				List<FileInfoBean> files = this.getGroupBean(groupPosition).getChildList();
				totalCount = files.size();
				selectedCount = countSelected(files);
			}
			
			// ItemClickListener takes the files from the grid that was clicked; gridViews holds
			// the grids by child position for PhotoFragment.
			gridView.setOnItemClickListener(new ItemClickListener(this, childPosition));
			gridViews.put(childPosition, gridView);
		}
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		List<List<FileInfoBean>> childs =  getChildLists(groupPosition);
		return childs == null ? 0 : childs.size();
	}

	/**
	 * Returns null when the group list is empty; otherwise slices the group's files once and
	 * caches them.
	 */
	public List<List<FileInfoBean>> getChildLists(int groupPosition) {
		List<List<FileInfoBean>> childs = groupChildren.get(groupPosition);
		if (childs == null) {
			FileInfoBean info = getGroupBean(groupPosition);
			if (info != null) {
				childs =  FileUtil.splitList(info.getChildList(), 4);
				groupChildren.put(groupPosition, childs);
			}
		}
		return childs;
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return getGroupBean(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return fileGroups == null ? 0 : fileGroups.size(); 
	}

	public FileInfoBean getGroupBean(int groupPosition) {
		// Yields null for an empty list; a position past the end still throws from List.get.
		return getGroupCount() == 0 ? null : fileGroups.get(groupPosition);
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		GroupHolder holder;
		if (convertView == null ) {
			holder = new GroupHolder();
			convertView = inflater.inflate(R.layout.file_photo_bar, null);
			holder.title = (TextView) convertView.findViewById(R.id.photo_group_name);
			holder.count = (TextView) convertView.findViewById(R.id.photo_group_count);
			holder.check = (CheckBox) convertView.findViewById(R.id.photo_group_check);
			// The listener is attached only when a header is inflated, so setCheckListener has to
			// be called before the first header is drawn.
			holder.check.setOnCheckedChangeListener(checkListener);
			
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		
		FileInfoBean group = fileGroups.get(groupPosition);
		
		// Setting check_state_tag to false around setChecked gives checkListener a way to tell
		// this refresh from a user tap.
		holder.check.setTag(R.id.check_state_tag, false);
		holder.check.setChecked(isGroupChecked(group));
		holder.check.setTag(R.id.check_state_tag, true);
		
		holder.title.setText(group.getName());
		
		// The first group shows no count.
		if (groupPosition == 0)
			holder.count.setText("");
		else
			holder.count.setText(String.format("(%d)", fileGroups.get(groupPosition).getChildList().size()));
		
		// Lets checkListener find which group this header belongs to.
		holder.check.setTag(R.id.check_item_tag, groupPosition);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public void setCheckListener(CompoundButton.OnCheckedChangeListener checkListener) {
		this.checkListener = checkListener;
	}

	public void setGroups(List<FileInfoBean> groups) {
		this.fileGroups = groups;
		// The slices and grid adapters of the old groups no longer apply.
		groupChildren.clear();
		adapterCache.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * True when every file is selected; an empty group gives 0 == 0 and counts as checked.
	 */
	public boolean isGroupChecked(FileInfoBean group) {
		List<FileInfoBean> files = group.getChildList();
		return files.size() == countSelected(files);
	}
	
	public int countSelected(List<FileInfoBean> files) {
		// context must be a ChoiceFileActivity, or this cast throws; files are matched by their
		// path as the map key.
		Map<String, FileInfoBean> selectedFiles = ((ChoiceFileActivity)context).getSelectedFiles();
		
		LogUtil.log(logTag, selectedFiles.size() + "  " + files.size());
	
		int count = 0;
		for(FileInfoBean f : files) {
			if (selectedFiles.containsKey(f.getPath())) {
				++count;
			}
		}
		return count;
	}
}
