// Plain stand-in for the iFlytek speech SDK's RecognizerDialog (not rebuilt): the speech service is absent.
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.iflytek.speech.SpeechConfig;

/** Shows a small notice that speech input is unavailable; dismissing it ends with no result. */
public class RecognizerDialog extends Dialog {
	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context, String params) {
		super(context);
		TextView text = new TextView(context);
		text.setText("语音识别不可用");
		text.setPadding(40, 40, 40, 40);
		setContentView(text);
		setOnDismissListener(dialog -> {
			if (listener != null) {
				listener.onEnd(null);
			}
		});
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	public void setEngine(String engine, String params, String grammar) {
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
	}
}
