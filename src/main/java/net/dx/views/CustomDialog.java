/*
 * Builds the app's alert dialog from one fixed layout. The builder stores the title, the message
 * or content view, and the two button setups; create inflates the layout, fills it, and wires each
 * button to call its DialogInterface listener with the dialog and the matching BUTTON_NEGATIVE or
 * BUTTON_POSITIVE code. The divider setters work on views found during create, so they act on the
 * most recently created dialog.
 */
package net.dx.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dx.lx.R;
import net.dx.views.listener.UserItemListener;

/**
 * The app's own alert dialog (layout dialog_custom): a title, a top and a bottom divider, a
 * message or a content view, and up to two buttons. Built with {@link AlertDialogBuilder}.
 */
public class CustomDialog extends Dialog {

	/**
	 * The builder passes comm_dialog_style here.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Collects the parts, then create() builds the dialog. A button whose listener is not set is
	 * hidden. The buttons do not close the dialog by themselves: their listeners do.
	 */
	public static class AlertDialogBuilder implements UserItemListener {
		private final Context context;
		private String title;
		private String message;
		private View contentView;
		/**
		 * String resource ids for the button labels, 0 until a button is set. That is harmless
		 * because a button without a listener is hidden before its text is read.
		 */
		private int negativeText, positiveText;
		private DialogInterface.OnClickListener negativeListener, positiveListener;
		/**
		 * Kept from the last create so the divider setters can reach that dialog's lines.
		 */
		private ImageView topLine, bottomLine;

		public AlertDialogBuilder(Context context) {
			this.context = context;
		}

		public AlertDialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public AlertDialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		/** Shown in place of the message. */
		public AlertDialogBuilder setView(View view) {
			this.contentView = view;
			return this;
		}

		public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			this.negativeText = textId;
			this.negativeListener = listener;
			return this;
		}

		public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			this.positiveText = textId;
			this.positiveListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.comm_dialog_style);
			View root = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
			TextView titleView = (TextView) root.findViewById(R.id.dlg_custom_tv_title);
			titleView.setText(title);
			topLine = (ImageView) root.findViewById(R.id.dlg_custom_iv_top_line);
			bottomLine = (ImageView) root.findViewById(R.id.dlg_custom_iv_bottom_line);
			TextView messageView = (TextView) root.findViewById(R.id.dlg_custom_tv_message);
			// A content view empties the content area and is added at full width; in that case the
			// message text is never set.
			if (contentView != null) {
				LinearLayout content = (LinearLayout) root.findViewById(R.id.dlg_custom_ll_content);
				content.removeAllViews();
				content.addView(contentView, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				messageView.setText(message);
			}
			// The left button is the negative one and the right button the positive one.
			bindButton(dialog, (Button) root.findViewById(R.id.dlg_custom_btn_left), negativeText,
					negativeListener, DialogInterface.BUTTON_NEGATIVE);
			bindButton(dialog, (Button) root.findViewById(R.id.dlg_custom_btn_right), positiveText,
					positiveListener, DialogInterface.BUTTON_POSITIVE);
			dialog.setContentView(root);
			return dialog;
		}

		private void bindButton(final CustomDialog dialog, Button button, int textId,
				final DialogInterface.OnClickListener listener, final int which) {
			// A missing listener hides the button entirely (GONE), so a dialog with neither
			// listener shows no buttons.
			if (listener == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(textId);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener gets the dialog and the button code, so one listener can serve
					// both buttons.
					listener.onClick(dialog, which);
				}
			});
		}

		/** Shows or hides the lines above and below the content; call after create(). */
		public void setDividerVisible(boolean top, boolean bottom) {
			topLine.setVisibility(top ? View.VISIBLE : View.GONE);
			bottomLine.setVisibility(bottom ? View.VISIBLE : View.GONE);
		}

		/** Draws both divider lines with the given picture; call after create(). */
		public void setDividerDrawable(int resId) {
			topLine.setImageResource(resId);
			bottomLine.setImageResource(resId);
		}
	}
}
