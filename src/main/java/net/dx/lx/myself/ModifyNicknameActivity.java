/*
 * Dialog-style screen that edits a nickname passed in "key_nickname" and returns it under the same
 * key. The confirm button trims the text and runs StringUtil.validateNickname. An empty hint means
 * valid: the name goes into the incoming intent, the result is RESULT_OK and the screen closes. A
 * non-empty hint is shown as a toast. Cancel goes through onBackPressed without setting a result.
 * hintView and confirmButton are package-visible, and NicknameTextWatcher receives this activity.
 */
package net.dx.lx.myself;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dx.lx.R;
import net.dx.lx.base.BaseActivity;
import net.dx.utils.StringUtil;

public class ModifyNicknameActivity extends BaseActivity implements View.OnClickListener {
    private EditText nicknameEdit;
    TextView hintView;

    private LinearLayout centerLayout;
    private Button cancelButton;
    Button confirmButton;

    private Intent intent;
    private String nickname;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nickname);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            /* 点击对话框外不可取消 */
            this.setFinishOnTouchOutside(false);
        }
        intent = getIntent();
        nickname = intent.getStringExtra("key_nickname");

        centerLayout = (LinearLayout) findViewById(R.id.ay_modify_nickname_ll_center);
        // The centre panel is 90% of the screen width, for example 1080 px gives 972 px, with its
        // height wrapping the content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (helper.getScreenWidth() * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        centerLayout.setLayoutParams(params);

        nicknameEdit = (EditText) findViewById(R.id.ay_modify_nickname_et_nickname);
        hintView = (TextView) findViewById(R.id.ay_modify_nickname_tv_hint);

        cancelButton = (Button) findViewById(R.id.ay_modify_nickname_btn_left);
        confirmButton = (Button) findViewById(R.id.ay_modify_nickname_btn_right);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // The text is set before the watcher is added, so the initial value does not trigger it.
        nicknameEdit.setText(nickname);
        nicknameEdit.addTextChangedListener(new NicknameTextWatcher(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ay_modify_nickname_btn_left:
                onBackPressed();
                break;
            case R.id.ay_modify_nickname_btn_right:
                // Trimmed first, so the validator and the returned result both see the name
                // without surrounding whitespace.
                String nickname = nicknameEdit.getText().toString().trim();
                String hint = StringUtil.validateNickname(nickname);
                if (TextUtils.isEmpty(hint)) {
                    /** 返回用户昵称 */
                    intent.putExtra("key_nickname", nickname);
                    // Reusing the incoming intent returns its other extras along with the new
                    // name.
                    setResult(RESULT_OK, intent);
                    onBackPressed();
                } else {
                    showToast(hint);
                }
                break;
        }
    }

}
