/*
 * Lists the media store's videos in a grid from which the user picks files for ChoiceFileActivity.
 * onCreateView sets up VideoAdapter and starts VideoLoadTask, which runs queryVideos on a
 * background thread only once and caches the result in videos. onPostExecute then swaps the
 * loading view for the empty view and hands the list to the adapter. Tapping a cell toggles its
 * checkbox and reports the video and its holder to the activity.
 */
package net.dx.app.file;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.dx.lx.R;
import net.dx.lx.bean.FileInfoBean;
import net.dx.lx.file.adapter.FileInfoAdapterBase;
import net.dx.lx.file.adapter.VideoAdapter;
import net.dx.lx.file.adapter.VideoHolder;
import net.dx.utils.FileUtil.FILE_TYPE;
import net.dx.utils.FileUtil.FILE_TYPE_MIME;
import net.dx.utils.LogUtil;

public class VideoFragment extends Fragment implements OnItemClickListener
{
	private ChoiceFileActivity activity;
	private View rootView;
	private GridView gridView;
	FileInfoAdapterBase videoAdapter;
	/**
	 * Null until the first load; after that, a recreated view reuses this list instead of querying
	 * again.
	 */
	private List<FileInfoBean> videos;
	View emptyView;
	View loadingView;
	public static final String logTag=VideoFragment.class.getSimpleName();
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
		rootView=inflater.inflate(R.layout.file_fragment_video, container,false);
		gridView=(GridView) rootView.findViewById(R.id.file_video);
		emptyView=rootView.findViewById(R.id.empty_file);
		loadingView=rootView.findViewById(R.id.load_file);
		// The loading view acts as the empty view until showVideos swaps in emptyView, so an empty
		// result shows the empty state rather than the loading indicator.
		gridView.setEmptyView(loadingView);
		gridView.setOnItemClickListener(this);
		videoAdapter=new VideoAdapter(activity);
		gridView.setAdapter(videoAdapter);
		gridView.setOnScrollListener(new VideoFragmentScrollListener(this));
		// executeOnExecutor exists only from API 11, so older versions fall back to execute().
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			new VideoLoadTask().executeOnExecutor(FileExecutors.executor);
		}
		else
		{
			new VideoLoadTask().execute();
		}
		
		return rootView;
	}
	class VideoLoadTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			return loadVideos(params);
		}
		protected List<FileInfoBean> loadVideos(Object... params)
		{
			// Runs on the worker thread, which is where the shared videos field is assigned.
			if(videos==null)
			{
				videos=queryVideos(activity);
			}
			return videos;
		}
		@Override
		protected void onPostExecute(Object	result)
		{
			showVideos((List<FileInfoBean>) result);
			super.onPostExecute(result);
		}
		protected void showVideos(List<FileInfoBean> result)
		{			
			gridView.setEmptyView(emptyView);
			loadingView.setVisibility(View.GONE);
			videoAdapter.setItems(result);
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
	public List<FileInfoBean> queryVideos(Context context)
	{
		List<FileInfoBean> videos=new ArrayList<FileInfoBean>();
		// Rows are ordered by title, and every row is kept; unlike the photo query, there is no
		// size threshold.
		Cursor cursor=context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Video.Media.TITLE);
		if(cursor!=null)
		{
			while(cursor.moveToNext())
			{
				FileInfoBean info=new FileInfoBean();
				String path=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				String name=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
				long size=cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
				info.setPath(path);
				info.setName(name);
				info.setFileSize(size);
				info.setType(FILE_TYPE.VIDEO);
				info.setMime(FILE_TYPE_MIME.VIDEO);
				videos.add(info);
			}
			cursor.close();
		}
		return videos;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The checkbox is toggled before the activity is called, so the holder it receives already
		// shows the new state.
		VideoHolder holder=(VideoHolder) view.getTag();
		holder.checkBox.toggle();
		FileInfoBean info=videoAdapter.getItem(position);
		activity.onFileChecked(info, holder);		
	}
	public void refreshList()
	{
		// Redraws cells from the adapter's current items without querying the media store again.
		videoAdapter.notifyDataSetChanged();
	}
}
