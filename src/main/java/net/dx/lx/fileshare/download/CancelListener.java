/*
 * Clears the owning DownloadManager's networkDialog reference when the dialog is canceled, so a
 * later mobile-network check can build a new one.
 */
package net.dx.lx.fileshare.download;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
    final DownloadManager manager;
    
    CancelListener(DownloadManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        manager.networkDialog = null;
    }
}
