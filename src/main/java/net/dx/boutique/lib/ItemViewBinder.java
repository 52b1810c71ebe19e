/*
 * Sets a row's progress bar and action button from an item's status and its download or install
 * sub-status. Each call first resets the text, colour and drawable to the gray defaults, so a
 * recycled view does not keep the previous item's look, and then only the matching branch
 * overrides them. The view passed in is returned unchanged.
 */
package net.dx.boutique.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.boutiqueapp.R;
import net.dx.utils.lib.AppUtils;
import net.dx.utils.lib.DownloadTask;
import net.dx.utils.lib.ZPackageInstaller;

public class ItemViewBinder {
    
   public static View bindView(Context ctx, View view, ViewGroup parent, PkgBundleItem item, ProgressBar progressBar, TextView actionButton) {
      actionButton.setText("");
      actionButton.setTextColor(ctx.getResources().getColor(R.color.color_black));
      progressBar.setProgressDrawable(ctx.getResources().getDrawable(R.drawable.progressbar_round_gray_fill_white_bg_cjg));
      // A status outside the four cases keeps the reset defaults and leaves the bar's progress at
      // whatever value it had before.
      switch(item.status) {
      case PkgBundleItem.NEEDS_DOWNLOAD:
          // The bar shows AppUtils.getPercent of item.progress against item.size.
          int percent = AppUtils.getPercent(item.progress, item.size);
          progressBar.setProgress(percent);
          // A sub-status that matches no case leaves the button text empty from the reset.
          switch(item.download_status) {
          case PkgBundleItem.DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD:
              actionButton.setText(R.string.top_download);
              break;
          case DownloadTask.STATUS_PENDING:
              actionButton.setText(R.string.status_pending_app);
              break;
          case DownloadTask.STATUS_DOWNLOADING:
              // At 0 percent a downloading item shows the waiting text instead of "0%" and keeps
              // the gray bar.
              if(percent == 0){
                  actionButton.setText(R.string.status_waiting);
              }else{
                  progressBar.setProgressDrawable(ctx.getResources().getDrawable(R.drawable.progressbar_round_bule_fill_white_bg_cjg));
                  actionButton.setTextColor(ctx.getResources().getColor(R.color.color_text_blue));
                  // For example, 45 percent shows "45%" in blue text over the blue bar.
                  actionButton.setText(percent+"%");
              }
              break;
          case DownloadTask.STATUS_STOPPED:
              progressBar.setProgressDrawable(ctx.getResources().getDrawable(R.drawable.progressbar_round_bule_fill_white_bg_cjg));
              actionButton.setText(R.string.status_stopped_app);
              break;
          case DownloadTask.STATUS_FINISHED:
              actionButton.setText(R.string.status_toinstall_app);
              break;
          case DownloadTask.STATUS_FAILED:
              actionButton.setText(R.string.status_reload_app);
              break;
          }
          break;
      case PkgBundleItem.NEEDS_INSTALL:
          progressBar.setProgress(100);
          actionButton.setTextColor(ctx.getResources().getColor(R.color.color_text_white));
          progressBar.setProgressDrawable(ctx.getResources().getDrawable(R.drawable.progressbar_round_blue_fill_blue_bg_cjg));
          // As in the download branch, an unlisted install sub-status leaves the button text
          // empty, although the bar is full and blue.
          switch(item.install_status) {
          case PkgBundleItem.DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD:
              actionButton.setText(R.string.status_install_app);
              break;
          case ZPackageInstaller.STATE_WAITING:
              actionButton.setText(R.string.status_toinstall_app);
              break;
          case ZPackageInstaller.STATE_INSTALLING:
              actionButton.setText(R.string.status_installing_app);
              break;
          case ZPackageInstaller.STATE_INSTALLED:
              actionButton.setText(R.string.load_control_open);
              break;
          case ZPackageInstaller.STATE_FAILED:
              actionButton.setText(R.string.status_install_app);
              break;
          }
          break;
      // INSTALLED falls through into NEEDS_UPDATE so that both share the open label. NEEDS_UPDATE
      // on its own shows a full bar but keeps the gray drawable and black text from the reset.
      case PkgBundleItem.INSTALLED:
          actionButton.setTextColor(ctx.getResources().getColor(R.color.color_text_white));
          progressBar.setProgressDrawable(ctx.getResources().getDrawable(R.drawable.progressbar_round_blue_fill_blue_bg_cjg));
          progressBar.setProgress(100);
          // 继续执行下一分支
      case PkgBundleItem.NEEDS_UPDATE:
          progressBar.setProgress(100);
          actionButton.setText(R.string.load_control_open);
      }
      return view;
  }
}
