/*
 * Clears the owning DownloadManager's networkDialog reference whenever the dialog is dismissed, so
 * the next mobile-network check may create and show a fresh dialog.
 */
package net.dx.lx.fileshare.download;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
    final DownloadManager manager;
    
    DismissListener(DownloadManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        manager.networkDialog = null;
    }
}
