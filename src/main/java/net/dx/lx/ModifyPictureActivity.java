/*
 * Lets the user try a different avatar within a limited number of weekly chances. The integer
 * changeStage selects what refreshState draws: the message, each button's text, visibility and
 * background. Each button's tag is set to its text resource id, and onClick dispatches on that
 * tag. "Try" and "try again" move to stage 4 and send message 6 to PictureHandler. "Stop" returns
 * to stage 5 and sends message 7. "Confirm" returns pictureIndex under "key_picture" with
 * RESULT_OK.
 */
package net.dx.lx;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import net.dx.lx.config.AppConfig;
import net.dx.lx.base.BaseActivity;
import net.dx.views.CircleImageView;

public class ModifyPictureActivity extends BaseActivity implements
		OnClickListener {

	CircleImageView avatarView;
	private TextView messageView;
	private LinearLayout dialogContainer;
	private Button leftButton, rightButton;

	/**
	 * The stages are: 0 means no chances left, 1 to 3 show the remaining chances, 4 shows a stop
	 * button, 5 offers confirm or try again, and any other value falls to the default case.
	 */
	int changeStage;

	private Intent intent;
	private PictureHandler pictureHandler;

	/**
	 * A missing extra gives 0, which opens straight into the no-chance stage.
	 */
	private int chanceCount;

	int pictureIndex = 0;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_picture);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}

		pictureHandler = new PictureHandler(this);

		intent = getIntent();
		changeStage = 5;// 默认为5
		// Must index AppConfig.defaultPictures, or setting the avatar below throws.
		pictureIndex = intent.getIntExtra("key_picture", 0);

		chanceCount = intent.getIntExtra("key_chance_count", 0);

		dialogContainer = (LinearLayout) findViewById(R.id.ay_modify_picture_ll_center);
		// The dialog width is 90% of the screen width reported by the base class helper, truncated
		// to an int.
		dialogContainer.setLayoutParams(new LayoutParams(
				(int) (helper.getScreenWidth() * 0.9),
				LayoutParams.WRAP_CONTENT));
		avatarView = (CircleImageView) findViewById(R.id.ay_modify_picture_iv_picture);
		messageView = (TextView) findViewById(R.id.ay_modify_picture_tv_hint);
		leftButton = (Button) findViewById(R.id.ay_modify_picture_btn_left);
		rightButton = (Button) findViewById(R.id.ay_modify_picture_btn_right);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		// This is drawn before refreshState; in stage 0 refreshState then replaces it with the
		// weeping picture.
		avatarView.setImageResource(AppConfig.defaultPictures[pictureIndex]);
		changeStage = chanceCount;
		refreshState();
	}

	// button texts double as tags that onClick dispatches on
	private void refreshState() {
		// These defaults serve stages 1 to 3. For example, stage 2 gives the message for 2
		// chances, a visible gray "next try" button on the left and "try" on the right.
		int leftTextRes = R.string.modify_picture_btn_next_try, rightTextRes = R.string.modify_picture_btn_try, leftVisible = View.GONE, leftBgRes = R.drawable.dialog_btn_gray_bg;// 左边按钮背景
		String message = "";
		switch (changeStage) {
		case 0:
			avatarView.setImageResource(R.drawable.picture_weep);
			message = getString(R.string.modify_picture_hint_have_no_chance);
			rightTextRes = R.string.modify_picture_btn_next_week;
			leftBgRes = R.drawable.dialog_btn_blue_bg;
			break;
		case 1:
			message = "本周剩余 1 次修改头像机会";
			leftVisible = View.VISIBLE;
			break;
		case 2:
			message = "本周剩余 2 次修改头像机会";
			leftVisible = View.VISIBLE;
			break;
		case 3:
			message = "本周剩余 3 次修改头像机会";
			leftVisible = View.VISIBLE;
			break;
		case 4:
			rightTextRes = R.string.modify_picture_btn_stop;
			leftBgRes = R.drawable.dialog_btn_blue_bg;
			break;
		case 5:
			rightTextRes = R.string.modify_picture_btn_confirm_modify;
			leftTextRes = R.string.modify_picture_btn_try_again;
			leftVisible = View.VISIBLE;
			leftBgRes = R.drawable.dialog_btn_blue_bg;
			break;
		default:
			leftVisible = View.VISIBLE;
			leftBgRes = R.drawable.dialog_btn_blue_bg;
			break;
		}
		// Stages 4, 5 and the default case leave the message empty, so the previous text stays on
		// screen.
		if (!TextUtils.isEmpty(message)) {
			messageView.setText(message);
		}
		leftButton.setBackgroundResource(leftBgRes);
		// The tag holds the same id as the text, so onClick handles a click by its action,
		// whichever button shows it.
		leftButton.setTag(leftTextRes);
		leftButton.setText(leftTextRes);
		leftButton.setVisibility(leftVisible);
		rightButton.setTag(rightTextRes);
		rightButton.setText(rightTextRes);
		rightButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// The cast unboxes the tag; refreshState in onCreate gives both buttons a tag before any
		// click can happen.
		switch ((Integer) v.getTag()) {
		case R.string.modify_picture_btn_next_try:// 关闭
		case R.string.modify_picture_btn_next_week:// 关闭
			onBackPressed();
			break;
		case R.string.modify_picture_btn_try:
		case R.string.modify_picture_btn_try_again:
			// Stage 4 shows the stop button while the handler processes message 6.
			changeStage = 4;
			refreshState();
			pictureHandler.sendEmptyMessage(6);
			break;
		case R.string.modify_picture_btn_confirm_modify:// 改图
			intent.putExtra("key_picture", pictureIndex);
			setResult(RESULT_OK, intent);
			onBackPressed();
			break;
		case R.string.modify_picture_btn_stop:
			// Stage 5 brings back the confirm and try-again buttons, so the current pictureIndex
			// can be kept or another one tried.
			changeStage = 5;
			refreshState();
			pictureHandler.sendEmptyMessage(7);
			break;
		default:
			break;
		}
	}

}
