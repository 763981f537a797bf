// Plain stand-in for the Umeng analytics SDK's MobclickAgent (not rebuilt): accepts the calls and does nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void onEvent(Context context, String event) {
	}

	public static void onEvent(Context context, String event, Map<String, String> attributes) {
	}
}
