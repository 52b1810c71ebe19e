/*
 * Handles any message under the fragment's lock by pushing the scanned files into the adapter.
 * Once the scan state is 2, it also hides the loading view and attaches the empty view to the
 * list.
 */
package net.dx.app.file;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class DocFragmentHandler extends Handler {
    final DocFragment fragment;

    DocFragmentHandler(DocFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        synchronized (fragment.lock) {
            // 2：扫描已完成
            if (fragment.scanState == 2) {
                fragment.listView.setEmptyView(fragment.emptyView);
                fragment.loadingView.setVisibility(View.GONE);
            }

            fragment.adapter.setItems(fragment.scannedFiles);

            super.handleMessage(msg);
        }
    }
}
