// Stand-in for the com.android.kit library's KitLog, own small replacement; writes to android.util.Log.
package com.android.kit.utils;

import android.util.Log;

public class KitLog {
	private static final String TAG = "KitLog";

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}

	public static void err(Object msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void printStackTrace(Exception e) {
		Log.e(TAG, "", e);
	}
}
