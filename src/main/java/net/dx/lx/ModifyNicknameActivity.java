/*
 * Edits a nickname in a dialog-styled screen, starting from the "key_nickname" extra. On confirm,
 * the trimmed text is checked by NicknameFilter. A null or empty result means the name is valid,
 * and it is returned under the same key with RESULT_OK. Any other result is shown as a toast and
 * the screen stays open. Cancel goes back without setting a result.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import net.dx.lx.base.BaseActivity;
import net.dx.utils.NicknameFilter;
import net.dx.utils.ScreenUtil;

public class ModifyNicknameActivity extends BaseActivity implements
		OnClickListener {

	private EditText nicknameInput;
	TextView hintView;
	private Button cancelButton;
	Button confirmButton;
	private LinearLayout dialogContainer;

	private Intent intent;
	private String originalNickname;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_nickname);

		// setFinishOnTouchOutside exists only from API 11, so older devices skip it and keep the
		// platform default.
		if (Build.VERSION.SDK_INT >= 11) {
			setFinishOnTouchOutside(false);
		}

		intent = getIntent();
		originalNickname = intent.getStringExtra("key_nickname");
		dialogContainer = (LinearLayout) findViewById(R.id.dialog_container);
		// The width is 90% of the screen, truncated by the cast; for example, a 1080 px screen
		// gives 972.
		dialogContainer.setLayoutParams(new LayoutParams(
				(int) (ScreenUtil.getScreenWidth() * 0.9),
				LayoutParams.WRAP_CONTENT));
		nicknameInput = (EditText) findViewById(R.id.nickname);
		hintView = (TextView) findViewById(R.id.hint);
		cancelButton = (Button) findViewById(R.id.cancel);
		confirmButton = (Button) findViewById(R.id.confirm);
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		nicknameInput.setText(originalNickname);
		// The watcher is attached after setText, so filling in the original nickname does not
		// reach it.
		nicknameInput.addTextChangedListener(new NicknameTextWatcher(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			onBackPressed();
			break;
		case R.id.confirm:
			String nickname = nicknameInput.getText().toString().trim();
			String hint = NicknameFilter.validate(nickname);
			if (TextUtils.isEmpty(hint)) {
				// The launching intent is reused as the result, so any other extras it carried go
				// back to the caller too.
				intent.putExtra("key_nickname", nickname);
				setResult(RESULT_OK, intent);
				onBackPressed();
			} else {
				showToast(hint);
			}
			break;
		default:
			break;
		}

	}
}
