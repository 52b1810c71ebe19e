/*
 * Scans external storage on a background thread for non-empty DOC-type files and shows them in a
 * checkable list. The scan walks directories a bounded depth below the storage root and skips
 * hidden folders. Each match is added to a shared list under lock, recorded in scannedFiles, and
 * followed by a debounced refresh request to handler. Clicks toggle the row's checkbox and hand
 * the item to the hosting ChoiceFileActivity. onDestroy interrupts the scan and clears the
 * collected list, and a rebuilt view reuses the existing results instead of rescanning.
 */
package net.dx.app.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dx.lx.R;
import net.dx.lx.bean.FileInfoBean;
import net.dx.lx.file.adapter.DocFileAdapter;
import net.dx.lx.file.adapter.FileInfoAdapterBase;
import net.dx.lx.file.adapter.VideoHolder;
import net.dx.utils.FileUtil;
import net.dx.utils.LogUtil;
import net.dx.utils.StorageUtil;
import net.dx.utils.StringUtil;
import net.dx.utils.TimeUtil;

@SuppressLint("HandlerLeak")
public class DocFragment extends Fragment implements AdapterView.OnItemClickListener
{
	public final static String TAG = DocFragment.class.getSimpleName();
	ChoiceFileActivity fileActivity;
	private View rootView;
	ListView listView;
	FileInfoAdapterBase adapter;
	View emptyView, loadingView;
	/**
	 * Null until the first onCreateView. Whether it is null decides if a new view starts a scan or
	 * reuses scannedFiles, and onDestroy resets it to null after interrupting it.
	 */
	Thread scanThread;
	/**
	 * Set by addFile to the scan's result list; appends and the clear in onDestroy both hold lock.
	 */
	List<FileInfoBean> scannedFiles;
	Object lock = new Object();
	/**
	 * Either 0 or 1, copied by scheduleRefresh from fileFound as it stands at the moment of the
	 * call.
	 */
	int scanState;
	boolean fileFound;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtil.e(TAG, "onAttach()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast assumes a ChoiceFileActivity host; the adapter and onItemClick both use it.
		fileActivity = (ChoiceFileActivity) getActivity();
		LogUtil.e(TAG, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		rootView = inflater.inflate(R.layout.file_fragment_doc, container, false);
		listView = (ListView) rootView.findViewById(R.id.file_doc);
		emptyView = rootView.findViewById(R.id.empty_file);
		loadingView = rootView.findViewById(R.id.load_file);
		// The loading view stands in as the list's empty view while the scan runs.
		listView.setEmptyView(loadingView);
		listView.setOnItemClickListener(this);
		adapter = new DocFileAdapter(fileActivity);
		listView.setAdapter(adapter);

		if(scanThread == null){
			startScan();
		}else{
			// When the view is rebuilt while the fragment survives, the earlier scan's results are
			// shown again through the same delayed refresh path.
			scheduleRefresh(scannedFiles);
		}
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
		if(scanThread != null){
			LogUtil.d(TAG, "停止扫描");
			// interrupt only sets the thread's flag; scanDirectory checks it before each child it
			// visits.
			scanThread.interrupt();
			scanThread = null;
		}
		if(scannedFiles != null){
			synchronized (lock) {
				// Cleared under lock so the clear cannot interleave with addFile appending on the
				// scan thread.
				scannedFiles.clear();
			}
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		LogUtil.e(TAG, "onDetach()");
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		VideoHolder holder = (VideoHolder) view.getTag();
		holder.checkBox.toggle();
		FileInfoBean item = adapter.getItem(position);
		// The checkbox is toggled first, so the activity receives the holder already in its new
		// checked state.
		fileActivity.onFileChecked(item, holder);
	}

	/**
	 * 执行扫描获取DOC文件
	 */
	public void startScan()
	{
		scanThread = new Thread(new DocFragmentLoadRunnable(this));
		scanThread.start();
	}

	/**
	 * Returns an empty list when external storage is unavailable. The slash count of the root path
	 * is the baseline for depth; a root of "/storage/emulated/0" gives 3.
	 */
	List<FileInfoBean> collectFiles(Context context){
		List<FileInfoBean> files = new ArrayList<FileInfoBean>();
		if(StorageUtil.isExternalStorageAvailable()){
			File directory = Environment.getExternalStorageDirectory();
			scanDirectory(context, directory, files, 
					StringUtil.countOccurrences(directory.getAbsolutePath(), "/"));
		}
		return files;
	}

	/**
	 * 根据给定的路径遍历获取DOC文件，相当递归操作
	 * @param context 应用程序上下文
	 * @param folder 扫描目录
	 * @param files  结果文件保存变量
	 * @param prefixCount 根目录下文件分割个数，用来计算扫描目录的深度
	 */
	private void scanDirectory(Context context,File folder,List<FileInfoBean> files,int prefixCount){
		File[] listFiles = folder.listFiles();
		if(listFiles != null){
			for (File child : listFiles) {
				// onDestroy interrupts the scan; it stops here.
				if(Thread.currentThread().isInterrupted()){
					return;
				}
				if(child.isDirectory()){
					// Directories whose name starts with '.' are never entered; hidden files are
					// still examined.
					if(child.getName().charAt(0) == '.'){
						continue;
					}
					int curCount = StringUtil.countOccurrences(child.getAbsolutePath(), "/");
					//条件为要查找的目录深度
					if((curCount - prefixCount) <= 4){
						try{
							scanDirectory(context, child, files, prefixCount);
						}catch(OutOfMemoryError ofe){
							break;
						}
					}
					continue;
				}
				FileUtil.FILE_TYPE fileType = FileUtil.getFileType(child, context);
				if(FileUtil.FILE_TYPE.DOC == fileType ){
					long fileSize = child.length();
					// Zero-length documents are left out.
					if(fileSize <=0 ){
						continue;
					}
					this.addFile(context, files,child,fileSize);
				}
			}
		}
	}

	/**
	 * Runs on the scan thread. The description is the formatted size left-justified in 15
	 * characters, followed by the file's modification date.
	 */
	protected synchronized void addFile(Context context, List<FileInfoBean> files, File child, long fileSize) {
		synchronized (lock) {
			FileInfoBean docFile = new FileInfoBean();
			docFile.setFileSize(fileSize);
			docFile.setFiledes(String.format("%-15s", StringUtil.formatBytes(fileSize)) + TimeUtil.formatTime(child.lastModified(),TimeUtil.DATE_FORMAT));
			docFile.setName(child.getName());
			docFile.setPath(child.getAbsolutePath());
			docFile.setType(FileUtil.FILE_TYPE.DOC);
			docFile.setMime(FileUtil.getMimeType(new File(docFile.getPath()),context));
			files.add(docFile);
			this.scannedFiles = files;
			// Called before fileFound is set, so the refresh for the first match still sees
			// fileFound as false.
			scheduleRefresh(files);
			fileFound = true;
		}
	}

	Handler handler = new DocFragmentHandler(this);

	protected void scheduleRefresh(List<FileInfoBean> infos){
		//扫描结束
		if(fileFound == false){
			scanState = 0;
		}else{
			scanState = 1;
		}
		// Removing any pending message 0 before posting a new one collapses a burst of calls into
		// a single refresh 500 ms after the last call.
		handler.removeMessages(0);
		Message msg = handler.obtainMessage(0);
		handler.sendMessageDelayed(msg, 500);
	}
	/**
	 * 刷新界面
	 */
	public void notifyDataChanged()
	{
		adapter.notifyDataSetChanged();
	}
}
