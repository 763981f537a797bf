// Plain stand-in for the iFlytek speech SDK's SpeechError (not rebuilt; a type only).
package com.iflytek.speech;

public class SpeechError {
}
