// Plain stand-in for the iFlytek speech SDK's RecognizerDialogListener (not rebuilt).
package com.iflytek.ui;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public interface RecognizerDialogListener {

	void onEnd(SpeechError error);

	void onResults(ArrayList<RecognizerResult> results, boolean isLast);
}
