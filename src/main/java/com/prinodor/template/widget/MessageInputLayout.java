/*
 * Builds a comment input bar from an inflated layout holding a voice button, a text field and a
 * send button. The field's text is cut to at most messageLength characters, and a speech
 * recognizer dialog can fill it. Typing and voice input both need a nickname first: when UserUtils
 * has none, inputNick shows a nickname dialog instead. Recognition results come back through
 * onResults into the same field, so they are also cut to the length cap.
 */
package com.prinodor.template.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.prinodor.template.Device;
import com.prinodor.template.R;
import com.prinodor.template.activity.comment.InputNickDialog;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;

import java.util.ArrayList;

public class MessageInputLayout extends RelativeLayout implements RecognizerDialogListener, OnClickListener {
	private TextView voiceView;
	private EditText msgView;
	private Button sendView;
	private RecognizerDialog iatDialog;
	/**
	 * Maximum characters kept in the field; a new value from setMessageLength only applies on the
	 * next text change, not to text already present.
	 */
	private int messageLength = 140;
	public MessageInputLayout(Context context) {
		super(context);
		init();
	}

	public MessageInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	public int getMessageLength() {
		return messageLength;
	}

	public void setMessageLength(int messageLength) {
		this.messageLength = messageLength;
	}

	private void init() {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.editor_comment, null);
		voiceView = (TextView) view.findViewById(R.id.btn_voice);
		voiceView.setOnClickListener(this);
		msgView = (EditText) view.findViewById(R.id.et_comment);
		// Returning true consumes the touch when no nickname is set, so the field does not get the
		// event. The nickname listener does nothing, so the user must tap again afterwards.
		msgView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				String s = UserUtils.getNickname();
				if (TextUtils.isEmpty(s)) {
					inputNick(new InputNickDialog.OnInputNameFinishedListener() {
						@Override
						public void onInputNameOK(String inputStr) {
						}
					});
					return true;
				}
				return false;
			}
		});
		msgView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String broadcastmsg = msgView.getText().toString();
				int length = broadcastmsg.length();
				// Cutting the text calls this method again, but the length then equals the limit,
				// so it stops. With a limit of 140, pasting 150 characters keeps the first 140 and
				// puts the cursor at 140.
				if (length > messageLength) {
					ToastUtils.toastShort("内容长度不能大于" + messageLength);
					msgView.setText(broadcastmsg.subSequence(0, messageLength));
					msgView.setSelection(messageLength);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// No click listener is attached to the send button here; getSendView hands it to callers.
		sendView = (Button) view.findViewById(R.id.btn_send);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(view, params);
		iatDialog = new RecognizerDialog(getContext(), "appid=YOUR_APP_ID");
		iatDialog.setListener(this);
	}

	@Override
	public void onEnd(SpeechError error) {
	}

	@Override
	public void onResults(ArrayList<RecognizerResult> result, boolean isLast) {
		// Joins the text of every result in the batch, appends it after the existing text and
		// moves the cursor to the end; the length watcher may cut the appended part.
		StringBuilder sb = new StringBuilder();
		for (RecognizerResult recognizerResult : result) {
			sb.append(recognizerResult.text);
		}
		msgView.append(sb);
		msgView.setSelection(msgView.length());
	}

	public RecognizerDialog getIatDialog() {
		return iatDialog;
	}

	public TextView getVoiceView() {
		return voiceView;
	}

	public void setVoiceView(TextView voiceView) {
		this.voiceView = voiceView;
	}

	public EditText getMsgView() {
		return msgView;
	}

	public Button getSendView() {
		return sendView;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.btn_voice: {
				String s = UserUtils.getNickname();
				if (TextUtils.isEmpty(s)) {
					inputNick(new InputNickDialog.OnInputNameFinishedListener() {
						@Override
						public void onInputNameOK(String inputStr) {
							// Once a nickname is entered, the click runs again and checks the
							// nickname before opening recognition.
							onClick(v);
						}
					});
				} else {
					iatDialog.setEngine("sms", null, null);
					iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);
					iatDialog.show();
				}
			}
			break;
			default:
				break;
		}
	}

	InputNickDialog dlg = null;

	public void inputNick(InputNickDialog.OnInputNameFinishedListener inputOkListener) {
		// While a nickname dialog is showing, later calls are ignored along with their listener,
		// so repeated taps do not stack dialogs.
		if (null == dlg || !dlg.isShowing()) {//dlg为空或没有显示时才弹出
			dlg = new InputNickDialog(getContext(), R.style.Theme_dialog);
			dlg.setInputOkListener(inputOkListener);
			dlg.show();

			//针对不同的机型，在代码中设置dialog大小，强制占满大部分屏幕
			WindowManager.LayoutParams p = dlg.getWindow().getAttributes();
			// The dialog width is the device width minus 90 dp converted to pixels.
			p.width = Device.width - BaseUtils.dip2px(90);
			dlg.getWindow().setAttributes(p);
		}
	}

}
