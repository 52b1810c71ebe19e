/*
 * Lists audio files from the MediaStore and lets the user check them and filter them by name.
 * onCreateView starts LoadMusicTask, which queries the media database off the main thread and
 * caches the rows in allFiles. When the task completes, the list switches from the loading view to
 * the empty view and the current search text is applied. Each text change filters the cached list
 * with a literal, case-insensitive substring match, and the close button clears the text, which
 * brings back the full list. Row clicks toggle the checkbox and report the item to the hosting
 * ChoiceFileActivity.
 */
package net.dx.app.file;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dx.lx.R;
import net.dx.lx.bean.FileInfoBean;
import net.dx.lx.file.adapter.FileInfoAdapterBase;
import net.dx.lx.file.adapter.MusicFileAdapter;
import net.dx.lx.file.adapter.VideoHolder;
import net.dx.utils.FileUtil;
import net.dx.utils.LogUtil;
import net.dx.utils.StringUtil;
import net.dx.utils.TimeUtil;

public class MusicFragment extends Fragment implements TextWatcher,
        View.OnClickListener, AdapterView.OnItemClickListener {
    public final static String TAG = MusicFragment.class.getSimpleName();
    private ChoiceFileActivity activity;
    private View rootView;
    private ListView listView;
    Button closeButton;
    Button searchButton;
    AutoCompleteTextView searchInput;
    private FileInfoAdapterBase adapter;
    /**
     * Null until the first load finishes. It is filled on the background thread by loadFiles and
     * read on the main thread by onTextChanged, which returns early while it is null.
     */
    private List<FileInfoBean> allFiles;
    View emptyView, loadingView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogUtil.e(TAG, "onAttach()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes a ChoiceFileActivity host; onItemClick and onClick both use it.
        activity = (ChoiceFileActivity) getActivity();
        LogUtil.e(TAG, "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.file_fragment_music, container,
                false);
        listView = (ListView) rootView.findViewById(R.id.file_music);
        closeButton = (Button) rootView.findViewById(R.id.close);
        searchButton = (Button) rootView.findViewById(R.id.search);
        searchInput = (AutoCompleteTextView) rootView
                .findViewById(R.id.autoTextView);
        // Only the close button is given this click listener, so every call to onClick is a
        // request to clear the search.
        searchInput.addTextChangedListener(this);
        closeButton.setOnClickListener(this);

        emptyView = rootView.findViewById(R.id.empty_file);
        loadingView = rootView.findViewById(R.id.load_file);
        // The loading view stays as the empty view until showFiles swaps in emptyView.
        listView.setEmptyView(loadingView);
        listView.setOnItemClickListener(this);
        adapter = new MusicFileAdapter(activity);
        listView.setAdapter(adapter);
        // 启动异步加载本地音乐文件
        if (Build.VERSION.SDK_INT > 10) {
            new LoadMusicTask().executeOnExecutor(FileExecutors.executor);
        } else {
            new LoadMusicTask().execute();
        }
        return rootView;
    }

    /**
     * 启动异步加载文件任务
     */
    class LoadMusicTask extends AsyncTask<Object, Void, List<FileInfoBean>> {
        @Override
        protected List<FileInfoBean> doInBackground(Object... params) {
            return loadFiles(params);
        }

        @Override
        protected void onPostExecute(List<FileInfoBean> result) {
            showFiles(result);
        }

        protected List<FileInfoBean> loadFiles(Object... params) {
            // A later task, for example after the view is rebuilt, reuses the cached list instead
            // of querying again.
            if (allFiles == null) {
                allFiles = queryAudioFiles(activity);
            }
            return allFiles;
        }

        protected void showFiles(List<FileInfoBean> result) {
            listView.setEmptyView(emptyView);
            // Hidden explicitly, because it is no longer the list's empty view.
            loadingView.setVisibility(View.GONE);
            // Shows the cached field, which is the same list passed in as result, filtered by a
            // keyword typed while it loaded.
            onTextChanged(searchInput.getText(), 0, 0, 0);
            super.onPostExecute(result);
        }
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

    /**
     * 扫描获取音乐文件
     *
     * @param context 应用程序上下文
     * @return 返回扫描到的音乐文件
     */
    public List<FileInfoBean> queryAudioFiles(Context context) {
        List<FileInfoBean> files = new ArrayList<FileInfoBean>();
        ContentResolver contentResolver = context.getContentResolver();
        // A null projection returns every column, and rows come back ordered by the title sort
        // key. A null cursor leaves the result empty.
        Cursor cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Audio.Media.TITLE_KEY);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                FileInfoBean info = new FileInfoBean();
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent.
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME));
                long fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(Media.SIZE));
                // DATE_ADDED is in seconds; it is multiplied by 1000 below to get milliseconds for
                // the formatter.
                long addTime = cursor.getLong(cursor.getColumnIndexOrThrow(Media.DATE_ADDED));
                info.setName(fileName);
                info.setPath(filePath);
                info.setFileSize(fileSize);
                info.setType(FileUtil.FILE_TYPE.MUSIC);
                info.setMime(FileUtil.FILE_TYPE_MIME.MUSIC);
                // The size text is left-justified and padded to 15 characters, so a 6-character
                // size is followed by 9 spaces and then the date.
                info.setFiledes(String.format("%-15s", StringUtil.formatBytes(fileSize))
                        + TimeUtil.formatTime(addTime * 1000, TimeUtil.DATE_FORMAT));
                info.setType(FileUtil.FILE_TYPE.MUSIC);
                files.add(info);
            }
            cursor.close();
        }
        return files;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VideoHolder holder = (VideoHolder) view.getTag();
        // The checkbox is toggled first, so the activity sees the holder in its new state.
        holder.checkBox.toggle();
        FileInfoBean item = adapter.getItem(position);
        activity.onFileChecked(item, holder);
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the order of allFiles and returns a new list, leaving the cache untouched.
     */
    public List<FileInfoBean> filterFiles(String keyWord, List<FileInfoBean> allFiles) {
        List<FileInfoBean> resultInfos = new ArrayList<FileInfoBean>();
        // 关键字按字面匹配，避免特殊字符导致正则解析失败
        Pattern pattern = Pattern.compile(Pattern.quote(keyWord), Pattern.CASE_INSENSITIVE);
        for (int i = 0; i < allFiles.size(); i++) {
            FileInfoBean fileInfoBean = allFiles.get(i);
            Matcher matcher = pattern.matcher(fileInfoBean.getName());
            // find succeeds when the keyword occurs anywhere in the name; it does not require a
            // whole-name match.
            if (matcher.find()) {
                resultInfos.add(allFiles.get(i));
            }
        }

        return resultInfos;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the field's full current text instead of s. Empty input restores the whole list.
        // Before the load finishes there is no list yet; showFiles filters it then.
        if (allFiles == null) {
            return;
        }
        String keyWord = searchInput.getText().toString();
        if (StringUtil.isBlank(keyWord)) {
            adapter.setItems(allFiles);
        } else {
            adapter.setItems(filterFiles(keyWord, allFiles));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        // Clearing the text fires onTextChanged, which shows the full list again.
        searchInput.setText("");
        InputMethodManager inputMethodManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard's current visibility rather than only hiding it.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
