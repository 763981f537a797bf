/*
 * Dialog that asks for a nickname, checks it when send is tapped, stores it through UserUtils,
 * passes it to an optional listener and then closes.
 */
package com.prinodor.template.activity.comment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prinodor.template.R;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;

public class InputNickDialog extends Dialog {
	public EditText editTextNick;
	private Button mBtnSend;

	public OnInputNameFinishedListener inputOkListener;

	public void setInputOkListener(OnInputNameFinishedListener inputOkListener) {
		this.inputOkListener = inputOkListener;
	}

	public InputNickDialog(Context context) {
		super(context);
	}

	public InputNickDialog(Context context, int theme) {
		super(context, theme);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.input_nickname_dialog);
		// The views exist only after setContentView, so editTextNick stays null until onCreate has
		// run.
		editTextNick = (EditText) this.findViewById(R.id.editNickName);
		mBtnSend = (Button) this.findViewById(R.id.btnsend);
		mBtnSend.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				// The text is trimmed first, so an entry of only spaces counts as empty and the
				// length check sees the trimmed text.
				String input = editTextNick.getText().toString().trim();
				if (TextUtils.isEmpty(input.trim())) {
					ToastUtils.toastShort("请输入您的昵称");
					return;
				}
				// String.length counts chars, so "abcdefghijk" (11) is rejected while ten Chinese
				// characters pass.
				if (input.length() > 10) {
					ToastUtils.toastShort("昵称不能超过10个字节");
					return;
				}
				// The nickname is saved before the listener check, so it is stored even when no
				// listener is set.
				UserUtils.saveNickname(input);
				if (inputOkListener != null) {
					inputOkListener.onInputNameOK(
							input);
				}
				InputNickDialog.this.dismiss();
			}
		});
	}

	/**
	 * Receives the trimmed nickname after it passed both checks and was saved.
	 */
	public interface OnInputNameFinishedListener {
		public void onInputNameOK(String nickname);
	}

}
