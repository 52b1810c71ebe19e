/*
 * Row-tap handler for the file-type screen. It takes the ShareData at the tapped position and
 * passes its path and its MIME type, which the scan set, to DownloadUtils.openFile along with the
 * activity's package helper.
 */
package net.selrorel.transmanager;

import android.view.View;
import android.widget.AdapterView;

import net.dx.lx.bean.ShareData;
import net.dx.lx.fileshare.download.DownloadUtils;

class FileTypeItemClickListener implements AdapterView.OnItemClickListener {
    final FileTypeActivity activity;

    FileTypeItemClickListener(FileTypeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        ShareData share = (ShareData) activity.listView
                .getItemAtPosition(position);
        DownloadUtils.openFile(share.filePath, share.dataType,
                activity.packageHelper, activity.activity);
    }
}
