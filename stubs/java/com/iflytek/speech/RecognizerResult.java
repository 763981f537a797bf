// Plain stand-in for the iFlytek speech SDK's RecognizerResult (not rebuilt).
package com.iflytek.speech;

public class RecognizerResult {
	public String text;
}
