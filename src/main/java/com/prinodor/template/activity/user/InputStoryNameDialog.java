/*
 * Shows a dialog for typing a Story name. The send button trims the text and shows a toast,
 * keeping the dialog open, when the text is empty or longer than 10 characters. Otherwise it
 * passes the name to the registered listener and dismisses the dialog.
 */
package com.prinodor.template.activity.user;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prinodor.template.R;
import com.prinodor.template.utils.ToastUtils;

/**
 * Story名称输入框
 * 
 */
public class InputStoryNameDialog extends Dialog {

	public EditText editTextNick;
	private Button mBtnSend;

	public void setInputOkListener(OnInputNameFinishedListener inputOkListener) {
		this.inputOkListener = inputOkListener;
	}

	/**
	 * May be null; the send button then only dismisses the dialog.
	 */
	public OnInputNameFinishedListener inputOkListener;

	public InputStoryNameDialog(Context context) {
		super(context);
	}

	public InputStoryNameDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_story_name_dialog);

		editTextNick = (EditText) findViewById(R.id.editNickName);
		mBtnSend = (Button) findViewById(R.id.btnsend);
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String story = editTextNick.getText().toString().trim();
				if(TextUtils.isEmpty(story)){
					ToastUtils.toastShort("请输Story名称");
					return;
				}
				
				// length() counts UTF-16 chars, not bytes, so for example ten Chinese characters
				// still pass.
				if (story.length() > 10) {
					ToastUtils.toastShort("Story名称不能超过10个字节");
					return;
				}
				
				if (inputOkListener != null) {
					inputOkListener.onInputNameOK(story);
				}

				InputStoryNameDialog.this.dismiss();
			}
		});
	}

	public interface OnInputNameFinishedListener {
		void onInputNameOK(String new_name);
	}

}
