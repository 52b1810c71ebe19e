/*
 * Shows the device's images from the media store as expandable groups of selectable grids, keeping
 * one group open at a time. onCreateView connects FileGroupAdapter through a floating-group
 * wrapper and starts PhotoGroupLoadTask. Its loadGroups step queries images larger than 50 KB,
 * sorts them newest first, and builds a leading group of up to eight recent photos, followed by
 * one group per media-store folder. Checking a group checkbox pushes every child's selection to
 * the activity, redraws the grid checkboxes and expands that group; expandedGroup lets expandOnly
 * collapse the previously open group. groups is cached, so a rebuilt view reuses the earlier
 * query.
 */
package net.dx.app.file;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.dx.data.collection.cache.LimitedCache;
import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import net.dx.lx.R;
import net.dx.lx.bean.FileInfoBean;
import net.dx.lx.file.adapter.FileGroupAdapter;
import net.dx.utils.FileUtil;
import net.dx.utils.FileUtil.FILE_TYPE;
import net.dx.utils.FileUtil.FILE_TYPE_MIME;
import net.dx.utils.LogUtil;
import net.dx.utils.StorageUtil;
import net.dx.views.CustomCheckBox;

public class PhotoFragment extends Fragment implements OnCheckedChangeListener,OnGroupClickListener
{
	/**
	 * Orders photos newest first by reversing the comparison: with lhs time 100 and rhs time 200
	 * it returns 1, so the item with time 100 sorts after the one with 200.
	 */
	public class PhotoTimeComparator implements Comparator
	{
		@Override
		public int compare(Object lhs, Object rhs)
		{
			return compareByTime((FileInfoBean) lhs, (FileInfoBean)rhs);
		}
		public int compareByTime(FileInfoBean lhs, FileInfoBean rhs)
		{
			long lhsTime=lhs.getTime();
			long rhsTime=rhs.getTime();
			return Long.valueOf(rhsTime).compareTo(Long.valueOf(lhsTime));
		}
	}	
	private ChoiceFileActivity activity;
	private View rootView;
	FileGroupAdapter photoAdapter;
	/**
	 * Null until the first load; after that, loadGroups returns this same list without querying
	 * again.
	 */
	private List<FileInfoBean> groups;
	private FloatingGroupExpandableListView groupListView;
	View emptyView;
	View loadingView;
	/**
	 * Index of the open group; -1 means no group has been expanded yet.
	 */
	private int expandedGroup=-1;
	WrapperExpandableListAdapter	wrapperAdapter;
	public static final String logTag=PhotoFragment.class.getSimpleName();
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		LogUtil.e(logTag, "onAttach()");
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity=(ChoiceFileActivity) getActivity();
		LogUtil.e(logTag, "onCreate()");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView=inflater.inflate(R.layout.file_fragment_photo, container,false);
		groupListView=(FloatingGroupExpandableListView) rootView.findViewById(R.id.file_photo_group);
		groupListView.setOnGroupClickListener(this);
		emptyView=rootView.findViewById(R.id.empty_file);
		loadingView=rootView.findViewById(R.id.load_file);
		groupListView.setEmptyView(loadingView);
		photoAdapter=new FileGroupAdapter(activity);
		wrapperAdapter=new WrapperExpandableListAdapter(photoAdapter);
		groupListView.setAdapter(wrapperAdapter);
		photoAdapter.setCheckListener(this);
		groupListView.setOnScrollListener(new PhotoFragmentScrollListener(this));
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			new PhotoGroupLoadTask().executeOnExecutor(FileExecutors.executor);
		}
		else
		{
			new PhotoGroupLoadTask().execute();
		}
		return rootView;
	}
	class PhotoGroupLoadTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			return loadGroups(params);
		}
		protected List<FileInfoBean> loadGroups(Object... params)
		{
			// Runs on the worker thread and assigns the shared groups field there.
			if(groups==null)
			{
				groups=new ArrayList<FileInfoBean>();
				List<FileInfoBean> photos=queryMediaStore(activity);
				Collections.sort(photos,new PhotoTimeComparator());
				int size=photos.size();
				if(size>0)//最近照片的分组
				{
					FileInfoBean	recentGroup=new FileInfoBean();
					// The recent group is capped at eight photos: with 5 photos it holds 5, with
					// 20 it holds 8.
					int recentCount=8;
					if(size<=8)
					{
						recentCount=size;
					}
					recentGroup.setName("最近照片");
					// subList is a view over photos, so the recent group holds the same bean
					// objects that also appear in the folder groups built below.
					List<FileInfoBean> recentPhotos=photos.subList(0,recentCount);
					recentGroup.setType(FILE_TYPE.MEDIA_PHOTO_GROUP);
					recentGroup.setChildList(recentPhotos);
					groups.add(recentGroup);
					// Groups are keyed by bucket id. Because photos is already sorted, each
					// group's children keep newest-first order, while the order of the groups
					// follows whatever order this map's entry set yields.
					Map<String,FileInfoBean> map=new LimitedCache<String, FileInfoBean>();
					for(FileInfoBean file:photos)
					{
						String key=file.getFatherId();//根据文件夹id进行分组
						FileInfoBean group=map.get(key);
						if(group==null)
						{
							FileInfoBean info=new FileInfoBean();
							info.setId(file.getFatherId());
							info.setName(file.getFatherName());
							List<FileInfoBean> children=new ArrayList<FileInfoBean>();
							children.add(file);
							info.setChildList(children);
							map.put(key, info);
						}
						else
						{
							group.getChildList().add(file);
						}
					}
					Set<Entry<String, FileInfoBean>> set = map.entrySet();
					for (Entry<String, FileInfoBean> entry : set) {
					        FileInfoBean info=entry.getValue();
					        groups.add(info);
				        }
				}
			}
			
			return groups;
		}
		@Override
		protected void onPostExecute(Object result)
		{
			showGroups((List<FileInfoBean>) result);
			super.onPostExecute(result);
		}
		protected void showGroups(List<FileInfoBean> result)
		{
			LogUtil.d(logTag, result.size()+"");
			// Group 0, the recent group whenever any photos were found, is opened and scrolled to,
			// and expandedGroup is set to match so that expandOnly knows what to collapse next.
			groupListView.setEmptyView(emptyView);
			loadingView.setVisibility(View.GONE);
			photoAdapter.setGroups(result);						
			groupListView.collapseGroup(0);	
			groupListView.expandGroup(0);		
			groupListView.setSelectedGroup(0);
			
			expandedGroup=0;
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		LogUtil.e(logTag, "onActivityCreated()");
	}
	@Override
	public void onStart()
	{
		super.onStart();
		LogUtil.e(logTag, "onStart()");
	}
	@Override
	public void onResume()
	{
		super.onResume();
		LogUtil.e(logTag, "onResume()");
		MobclickAgent.onPageStart(logTag); // 统计页面
	}
	@Override
	public void onPause()
	{
		super.onPause();
		LogUtil.e(logTag, "onPause()");
		MobclickAgent.onPageEnd(logTag); 
	}
	@Override
	public void onStop()
	{
		super.onStop();
		LogUtil.e(logTag, "onStop()");
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		LogUtil.e(logTag, "onDestroyView()");
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LogUtil.e(logTag, "onDestroy()");
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		LogUtil.e(logTag, "onDetach()");
	}	
	/**
	 * Builds photo beans by walking the DCIM folder of external storage; it returns an empty list
	 * when storage is unavailable or DCIM does not exist.
	 */
	private List<FileInfoBean> scanDcim(Context context)
	{
		List<FileInfoBean> files=new ArrayList<FileInfoBean>();
		if(StorageUtil.isExternalStorageAvailable())//检查外部存储是否可用
		{
			StringBuilder	builder=new StringBuilder();
			builder.append(Environment.getExternalStorageDirectory());
			builder.append("/DCIM");
			String scanPath=builder.toString();
			File dcim=new File(scanPath);
			if(dcim.exists())
			{
				collectPhotos(context, dcim, files);
			}
		}		
		return files;
	}
	private void collectPhotos(Context context,File dir,List<FileInfoBean> photos)
	{
		File[] files=dir.listFiles();
		if(files!=null)
		{
			for(File file:files)
			{
				if(file.isDirectory())
				{
					// Directories whose names start with '.' are skipped; all others are searched
					// recursively.
					char	firstChar=file.getName().charAt(0);
					if(firstChar!='.')//扫描子目录
					{
						collectPhotos(context, file, photos);
					}					
				}
				else
				{
					// Only files that FileUtil classifies as PHOTO are kept, and they get a size,
					// path, type and mime but no name or time.
					FILE_TYPE type=FileUtil.getFileType(file, context);
					if(FILE_TYPE.PHOTO==type)//指定类型扫描过滤
					{
						FileInfoBean info=new FileInfoBean();
						long size=file.length();
						info.setFileSize(size);
						String path=file.getAbsolutePath();
						info.setPath(path);
						info.setType(FILE_TYPE.PHOTO);
						info.setMime(FILE_TYPE_MIME.PHOTO);
						photos.add(info);
					}					
				}				
			}
		}		
	}
	public static List<FileInfoBean> queryMediaStore(Context context)
	{
		List<FileInfoBean> files=new ArrayList<FileInfoBean>();
		// The query orders rows by folder display name, but loadGroups re-sorts the result by time
		// anyway.
		Cursor cursor=context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		if(cursor!=null)
		{
			while(cursor.moveToNext())
			{
				FileInfoBean info=new FileInfoBean();
				String path=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				String name=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
				long size=cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
				// DATE_ADDED is in seconds since the epoch; only the relative order matters for
				// PhotoTimeComparator.
				long time=cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
				String folderName=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				String folderId=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
				// Images of 51200 bytes or less are skipped, so a 40 KB image never appears in any
				// group.
				if(size>50*1024)//添加文件大小要求
				{					
					info.setName(name);
					info.setPath(path);
					info.setFileSize(size);
					info.setFatherId(folderId);//目录的id
					info.setFatherName(folderName);//目录或组的名字
					info.setType(FILE_TYPE.PHOTO);
					info.setMime(FILE_TYPE_MIME.PHOTO);
					info.setTime(time);
					files.add(info);
				}
			}
			cursor.close();
		}
		return files;
	}
	public void refreshPhotos()
	{
		LogUtil.d(logTag, "刷新照片");
		// Clears the checkboxes in the adapter's lastGroup grids and redraws them; selections held
		// by the activity are not touched here.
		setGroupChecked(false, photoAdapter.lastGroup);
		photoAdapter.notifyDataSetChanged();
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The adapter tags each group checkbox. The change is acted on only when the state flag is
		// true, and check_item_tag supplies the group index.
		Object tag=buttonView.getTag(R.id.check_state_tag);	
		if((Boolean) tag)
		{
			int group=(Integer) buttonView.getTag(R.id.check_item_tag);
			FileInfoBean info=photoAdapter.getGroupBean(group);
			if(info!=null)
			{
				List<FileInfoBean> files=info.getChildList();				
				int size=files.size();
				for(int pos=0;pos<size;pos++)
				{
					FileInfoBean file=files.get(pos);					
					// Each child is marked in the activity one by one; the bottom bar is updated
					// only once, after the loop.
					activity.setFileSelected(file, isChecked);
				}	
				setGroupChecked(isChecked, group);
				photoAdapter.notifyDataSetChanged();
				activity.updateBottomBar(false);
				expandOnly(group);
			}
		}		
	}
	/**
	 * Walks the adapter's gridViews entries from index 0 up to the group's child count and stops
	 * at the first missing grid. In each grid, a cell is expected to be a FrameLayout with its
	 * checkbox at child index 1; cells without a view at that position, or with a different
	 * layout, throw and are skipped by the empty catch.
	 */
	private void setGroupChecked(boolean	isChecked,int	group)
	{
		
		int count=photoAdapter.getChildrenCount(group);
		for(int gpos=0;gpos<count;gpos++)
		{
			GridView itemGridView=photoAdapter.gridViews.get(gpos);
			if(itemGridView==null)
			{
				break;
			}
			int childCount=itemGridView.getAdapter().getCount();
			for(int cpos=0;cpos<childCount;cpos++)
			{
				try
				{
					FrameLayout	itemLayout=(FrameLayout) itemGridView.getChildAt(cpos);
					CustomCheckBox	checkBox=(CustomCheckBox) itemLayout.getChildAt(1);
					checkBox.setChecked(isChecked);
				}
				catch(Exception e)
				{}				
			}
		}
			
	}
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
	{
		//点击组
		expandOnly(groupPosition);
		// Returning true consumes the click, so the list's default toggle does not run; tapping
		// the already open group therefore leaves it expanded.
		return true;		
	}
	/**
	 * Keeps at most one group expanded. If none is open, it expands the target; if another group
	 * is open, it collapses that group first; if the target is already open, it does nothing.
	 */
	protected void expandOnly(int	groupPosition)
	{
		if(expandedGroup==-1)
		{
			groupListView.expandGroup(groupPosition);
			groupListView.setSelectedGroup(groupPosition);
			expandedGroup=groupPosition;
		}
		else
		{
			if(expandedGroup!=groupPosition)
			{
				groupListView.collapseGroup(expandedGroup);
				groupListView.expandGroup(groupPosition);
				groupListView.setSelectedGroup(groupPosition);
				expandedGroup=groupPosition;
			}
		}
	}
}
