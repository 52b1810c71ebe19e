/*
 * Shows the device's non-system apps in a grid so the user can pick their installed package files.
 * onCreateView wires the grid and adapter, then starts AppLoadTask off the UI thread. The task
 * builds the item list once, caches it in appList and hands it to the adapter. A click toggles the
 * row's checkbox and reports the item to the host activity, which must be a ChoiceFileActivity.
 */
package net.dx.app.file;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dx.lx.R;
import net.dx.lx.bean.FileInfoBean;
import net.dx.lx.file.adapter.AppFileAdapter;
import net.dx.lx.file.adapter.FileInfoAdapterBase;
import net.dx.lx.file.adapter.VideoHolder;
import net.dx.utils.FileUtil;
import net.dx.utils.LogUtil;
import net.dx.utils.lib.ZPackageHelper;

public class AppFragment extends Fragment implements
		AdapterView.OnItemClickListener{
	public static final String TAG = AppFragment.class.getSimpleName();
	private GridView gridView;
	/**
	 * Cache of converted items; once filled, later loads reuse it instead of querying the package
	 * manager again.
	 */
	private List<FileInfoBean> appList;
	/**
	 * Set by a cast in onCreate, so hosting this fragment in any other activity throws
	 * ClassCastException.
	 */
	private ChoiceFileActivity activity;
	private ZPackageHelper packageHelper;
	FileInfoAdapterBase adapter;
	View emptyView;
	View loadingView;
	private View rootView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtil.e(TAG, "onAttach()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ChoiceFileActivity) this.getActivity();
		packageHelper = ZPackageHelper.getInstance(activity);
		LogUtil.e(TAG, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.file_fragment_app, container, false);
		adapter = new AppFileAdapter(activity);
		gridView = (GridView) rootView.findViewById(R.id.file_app);
		emptyView = rootView.findViewById(R.id.empty_file);
		loadingView = rootView.findViewById(R.id.load_file);
		// the loading view is shown until the app list has been loaded
		gridView.setEmptyView(loadingView);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(new AppFragmentScrollListener(this));
		// executeOnExecutor exists only from API level 11, so newer devices run the task on the
		// shared FileExecutors.executor and older ones fall back to execute().
		if(Build.VERSION.SDK_INT > 10)
			new AppLoadTask().executeOnExecutor(FileExecutors.executor);
		else
			new AppLoadTask().execute();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.e(TAG, "onActivityCreated()");
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtil.e(TAG, "onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.e(TAG, "onResume()");
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.e(TAG, "onPause()");
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtil.e(TAG, "onStop()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.e(TAG, "onDestroyView()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.e(TAG, "onDestroy()");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LogUtil.e(TAG, "onDetach()");
	}

	class AppLoadTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			return loadApps(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showApps((List<FileInfoBean>) result);
		}

		/**
		 * Runs on the background thread. It fetches and converts apps only while appList is null,
		 * so recreating the view returns the cached list.
		 */
		protected List<FileInfoBean> loadApps(Object... params) {
			if (appList == null) {
				List<ApplicationInfo> apps = packageHelper.getNonSystemApplications();
				appList = toFileInfos(apps);
			}
			return appList;
		}

		/**
		 * Runs on the UI thread. Switching the grid's empty view from the loading view to
		 * emptyView makes an empty result show the empty message instead of a spinner.
		 */
		protected void showApps(List<FileInfoBean> apps) {
			gridView.setEmptyView(emptyView);
			loadingView.setVisibility(View.GONE);
			adapter.setItems(apps);
			super.onPostExecute(apps);
		}

	}

	/**
	 * Builds one item per app except this app's own package, using the install path sourceDir,
	 * that file's length as size and the loaded label as name. For example, five apps including
	 * this one give four items.
	 */
	public List<FileInfoBean> toFileInfos(List<ApplicationInfo> apps) {
		String packageName = activity.getPackageName();
		PackageManager packageManager = activity.getPackageManager();

		List<FileInfoBean> result = new ArrayList<FileInfoBean>();
		for (ApplicationInfo appInfo : apps) {
			// this app itself is not offered
			if (appInfo.packageName.equals(packageName))
				;
			else {
				FileInfoBean bean = new FileInfoBean();
				String sourceDir = appInfo.sourceDir;
				bean.setPath(sourceDir);
				bean.setFileSize(new File(sourceDir).length());
				bean.setName(appInfo.loadLabel(packageManager).toString());
				bean.setType(FileUtil.FILE_TYPE.APP);
				bean.setMime(FileUtil.FILE_TYPE_MIME.APP);
				result.add(bean);
			}
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's tag is expected to be the VideoHolder set by the adapter. The checkbox is
		// toggled before the call, so the activity receives the holder already in its new state.
		VideoHolder holder = (VideoHolder) view.getTag();
		holder.checkBox.toggle();
		FileInfoBean item = adapter.getItem(position);
		activity.onFileChecked(item, holder);

	}

	/**
	 * Re-binds the visible rows from the adapter's current items without reloading the app list.
	 */
	public void refresh() {
		adapter.notifyDataSetChanged();
	}

}
