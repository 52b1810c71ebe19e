/*
 * Runs after every edit of the nickname field of ModifyNicknameActivity and writes straight into
 * that activity's hintView and confirmButton. An empty result from validation means valid.
 */
package net.dx.lx.myself;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import net.dx.lx.R;
import net.dx.utils.StringUtil;

/**
 * Checks the nickname as it is typed: the hint shows what is wrong with it, and the confirm
 * button is enabled only for a valid one.
 */
class NicknameTextWatcher implements TextWatcher {

    /**
     * The activity whose package-private hint view and confirm button this writes to.
     */
    final ModifyNicknameActivity activity;

    NicknameTextWatcher(ModifyNicknameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text is trimmed first, so spaces at either end neither break nor satisfy the check.
        String hint = StringUtil.validateNickname(s.toString().trim());
        // TextUtils.isEmpty is true for both null and "", so either one counts as valid.
        if (TextUtils.isEmpty(hint)) {
            activity.hintView.setText(R.string.modify_nickname_enter_hint);
            activity.confirmButton.setEnabled(true);
        } else {
            activity.hintView.setText(hint);
            activity.confirmButton.setEnabled(false);
        }
    }
}
