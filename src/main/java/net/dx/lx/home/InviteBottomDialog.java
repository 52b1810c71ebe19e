/*
 * Bottom-anchored, semi-transparent dialog that offers an invite to install the app.
 * showInviteDialog sets the layout, makes a tap on the panel image dismiss the dialog and a tap on
 * the underlined hint run an InviteClickListener, places the window at the bottom, then shows it.
 * It must be used instead of plain show(), because the views and their listeners are only set up
 * there.
 */
package net.dx.lx.home;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import net.dx.lx.R;

public class InviteBottomDialog extends Dialog {
  Context context = null;
  private Window window = null;

  private ImageView panelView;
  private TextView notInstalledText;

  public InviteBottomDialog(Context context) {
    super(context, R.style.comm_dialog_style);
    this.context = context;
  }

  /**
   * 对话框弹出主界面.
   */
  public void showInviteDialog() {
    setContentView(R.layout.dialog_bottom);
    panelView = (ImageView) findViewById(R.id.dlg_bottom_iv_panel);
    notInstalledText = (TextView) findViewById(R.id.dlg_bottom_tv_not_installed);
    notInstalledText.setText(Html.fromHtml("<u>对方没有安装传呀？邀请安装>></u>"));
    panelView.setOnClickListener(new DismissClickListener(this));
    notInstalledText.setOnClickListener(new InviteClickListener(this));
    // Offsets of 0,0 keep the window flush against the bottom edge set by the gravity.
    applyWindowLayout(0, 0);
    setCanceledOnTouchOutside(true);
    show();
  }

  /**
   * 设置对话框窗体布局.
   */
  private void applyWindowLayout(int x, int y) {
    window = getWindow();
    window.setWindowAnimations(R.style.bottom_view_anim_style);

    WindowManager.LayoutParams params = window.getAttributes();
    params.x = x;
    params.y = y;
    // An alpha of 0.8 makes the whole window, not just its background, 80% opaque.
    params.alpha = 0.8f;
    params.gravity = Gravity.BOTTOM;
    window.setAttributes(params);
  }
}
