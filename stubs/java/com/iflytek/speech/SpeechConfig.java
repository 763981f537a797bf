// Plain stand-in for the iFlytek speech SDK's SpeechConfig (not rebuilt).
package com.iflytek.speech;

public class SpeechConfig {

	public enum RATE {
		rate8k, rate16k
	}
}
