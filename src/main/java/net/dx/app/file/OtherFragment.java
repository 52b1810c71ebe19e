/*
 * Browses external storage as a navigable file list from which the hosting ChoiceFileActivity
 * collects files. onCreateView builds the list and calls loadDirectory, which runs FileLoadTask
 * off the UI thread. There scanDirectory turns each entry with a length above zero into a bean.
 * updateUi then records currentPath, shows or hides the back button and passes the list to
 * showFiles, which sorts it with this fragment's own comparator (folders first, then by name).
 * Tapping a folder or the back button reloads with the child or parent path, and tapping a file
 * toggles its checkbox and reports it to the activity.
 */
package net.dx.app.file;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dx.lx.R;
import net.dx.lx.bean.FileInfoBean;
import net.dx.lx.file.adapter.FileInfoAdapterBase;
import net.dx.lx.file.adapter.OtherFileAdapter;
import net.dx.lx.file.adapter.VideoHolder;
import net.dx.utils.FileUtil;
import net.dx.utils.FileUtil.FILE_TYPE;
import net.dx.utils.FileUtil.FILE_TYPE_MIME;
import net.dx.utils.LogUtil;
import net.dx.utils.StorageUtil;
import net.dx.utils.StringUtil;
import net.dx.utils.TimeUtil;

public class OtherFragment extends Fragment implements OnClickListener,OnItemClickListener,Comparator
{
	public static final String logTag=OtherFragment.class.getSimpleName();
	private View rootView;
	/**
	 * Set in onCreate by casting the host, so this fragment must be attached to a
	 * ChoiceFileActivity or that cast throws.
	 */
	private ChoiceFileActivity activity;
	/**
	 * Written only by updateUi once a load has finished; while it is null, navigateUp treats the
	 * list as being at the root.
	 */
	private String currentPath;
	private ListView listView;
	private FileInfoAdapterBase fileAdapter;
	private	Button	backButton;
	private TextView	pathText;
	View loadingView;
	View	emptyView;
	/**
	 * Absolute path of the external storage directory, assigned only when storage is available; if
	 * it stays null, navigateUp always reports being at the root.
	 */
	private String	rootPath;
	/**
	 * Last scan result, written from the background thread; onCreateView takes a non-null value to
	 * mean a load already ran and reopens currentPath instead of the root.
	 */
	private List<FileInfoBean> fileList;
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
		rootView=inflater.inflate(R.layout.file_fragment_other, container,false);		
		emptyView=rootView.findViewById(R.id.empty_file);
		loadingView=rootView.findViewById(R.id.load_file);
		listView=(ListView) rootView.findViewById(R.id.directory_list);
		backButton=(Button)rootView.findViewById(R.id.directory_back);
		pathText=(TextView) rootView.findViewById(R.id.directory);
		listView.setOnItemClickListener(this);
		backButton.setOnClickListener(this);
		
		fileAdapter=new OtherFileAdapter(activity);
		listView.setAdapter(fileAdapter);
		// The loading view stands in as the empty view until a load finishes; updateUi swaps in
		// emptyView so an empty folder shows the empty state rather than the loading indicator.
		listView.setEmptyView(loadingView);
		if(StorageUtil.isExternalStorageAvailable())
		{
			File dir=Environment.getExternalStorageDirectory();
			
			rootPath=dir.getAbsolutePath();
			if(fileList==null)
			{
				loadDirectory(dir);
			}
			else
			{
				loadDirectory(new File(currentPath));
			}
		}
		return rootView;
	}
	protected void loadDirectory(File dir)
	{
		// executeOnExecutor exists only from API 11, so on API 10 (GINGERBREAD_MR1) and below the
		// task falls back to plain execute().
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			new FileLoadTask().executeOnExecutor(FileExecutors.executor,new File[]{dir});
		}
		else
		{
			new FileLoadTask().execute(new File[]{dir});
		}
	}
	class FileLoadTask extends AsyncTask
	{
		/**
		 * Remembered by loadFiles so that updateUi, which receives only the list, knows which
		 * directory the result belongs to.
		 */
		File targetDir=null;
		@Override
		protected void onPreExecute()
		{
			loadingView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			listView.setEmptyView(loadingView);
			super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Object... params)
		{
			// The File[] passed by loadDirectory arrives as the varargs array itself, so this cast
			// succeeds.
			return loadFiles((File[]) params);
		}
		protected List<FileInfoBean> loadFiles(File... dirs)
		{					
			targetDir=dirs[0];
			fileList=scanDirectory(dirs[0]);			
			return fileList;			
		}
		@Override
		protected void onPostExecute(Object result)
		{
			updateUi((List<FileInfoBean>) result);
			super.onPostExecute(result);
		}
		protected void updateUi(List<FileInfoBean> result)
		{
			currentPath=targetDir.getAbsolutePath();
			
			// The back button is hidden only at the storage root; for example, with root /sdcard
			// and loaded /sdcard/DCIM, it is shown.
			if(!rootPath.equals(currentPath))
			{
				backButton.setVisibility(View.VISIBLE);
			}
			else
			{
				backButton.setVisibility(View.GONE);
			}
			pathText.setText(targetDir.getAbsolutePath());
			listView.setEmptyView(emptyView);
			loadingView.setVisibility(View.GONE);
			showFiles(result);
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
	public int compare(Object lhs, Object rhs)
	{		
		return compareFileInfo((FileInfoBean)lhs, (FileInfoBean)rhs);		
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
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{				
		FileInfoBean info = fileAdapter.getItem(position);
		// Folder rows navigate into the folder; every other row is treated as a selectable file.
		if(info.getType()==FILE_TYPE.FOLDER)
		{
			
			loadDirectory(new File(info.getPath()));
		}
		else
		{			
			// The row's tag is cast to VideoHolder, so the rows built by OtherFileAdapter must
			// carry that holder type.
			VideoHolder holder=
					(VideoHolder) view.getTag();
			holder.checkBox.toggle();			
			activity.onFileChecked(info, holder);
		}
	}
	
	public List<FileInfoBean> scanDirectory(File dir)
	{
		List<FileInfoBean> fileList=new ArrayList<FileInfoBean>();
		File[] files=dir.listFiles();		
		if(files!=null)
		{
			for(File file:files)
			{				
				long size=file.length();
				// Entries whose length is zero are dropped from the listing altogether, including
				// empty files.
				if(size>0)
				{
					FileInfoBean info=new FileInfoBean();
					info.setPath(file.getAbsolutePath());
					info.setName(file.getName());
					long lastModified=file.lastModified();					
					if(file.isDirectory())
					{
						info.setType(FILE_TYPE.FOLDER);
						info.setMime(FILE_TYPE_MIME.FOLDER);
						info.setFiledes(TimeUtil.formatTime(lastModified,TimeUtil.DATE_TIME_FORMAT));
					}
					else
					{
						info.setFileSize(size);
						
						// Pads the size text to 15 characters, left-aligned, so the date column
						// lines up; a 6-character size gets 9 trailing spaces before the date.
						info.setFiledes(String.format("%-15s",StringUtil.formatBytes(size))+TimeUtil.formatTime(lastModified,TimeUtil.DATE_TIME_FORMAT));
						info.setType(FILE_TYPE.OTHER);
						// Folders get the FOLDER mime above; compareFileInfo uses that mime to
						// place them ahead of files.
						info.setMime(FileUtil.getMimeType(new File(info.getPath()),activity));
					}
					fileList.add(info);
				}
			}			
		}
		return fileList;
	}

	@Override
	public void onClick(View v)
	{
		navigateUp();
	}

	public boolean navigateUp()
	{
		boolean atRoot=false;//已在根目录、无法返回上层时为true
		// The list counts as being at the root when either path is still unknown or the current
		// path equals the root.
		String path=currentPath;
		if(path!=null&&rootPath!=null)
		{
			if(rootPath.equals(path))
			{
				atRoot=true;
			}
		}
		else
		{
			atRoot=true;
		}
		if(atRoot)
		{
			// At the root, this returns true and loads nothing; false means a parent load has been
			// started.
			return atRoot;
		}
		// The parent is found by cutting at the last '/', so /a/b/c becomes /a/b.
		String parentPath=path.substring(0, path.lastIndexOf("/"));				
		loadDirectory(new File(parentPath));			
		return atRoot;		
	}

	public void showFiles(List<FileInfoBean> list)
	{
		// Sorts in place; the list is the same object held in fileList.
		Collections.sort(list,this);
		fileAdapter.setItems(list);
	}
	public void refreshList()
	{
		// Redraws rows from the adapter's current items without rescanning the directory.
		fileAdapter.notifyDataSetChanged();
	}
	/**
	 * Decides order by the FOLDER mime alone. Two folders or two files compare by name with
	 * String.compareTo, which is case-sensitive, so "Zed" sorts before "apple". A folder against a
	 * file returns -1 or 1, which puts the folder first.
	 */
	public int compareFileInfo(FileInfoBean lsh,FileInfoBean rsh)
	{
		int rtn=0;
		FILE_TYPE_MIME ltype=lsh.getMime();
		FILE_TYPE_MIME rtype=rsh.getMime();
		
		boolean lisDir=false,risDir=false;
		
		if(ltype==FILE_TYPE_MIME.FOLDER)
		{
			lisDir=true;
		}
		if(rtype==FILE_TYPE_MIME.FOLDER)
		{
			risDir=true;
		}
		if(lisDir&&risDir)
		{
			//先比较类型 再比较名字
			rtn=lsh.getName().compareTo(rsh.getName());
		}
		else if(lisDir)
		{
			rtn=-1;//目录在前
		}
		else if(risDir)
		{
			rtn=1;
		}
		else
		{
			rtn=lsh.getName().compareTo(rsh.getName());
		}
		return rtn;
	}
}
