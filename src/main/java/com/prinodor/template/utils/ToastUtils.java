/*
 * Shows short or long toasts with text or a custom view, optionally positioned, through one shared
 * Toast. Every call first goes through getToast, which cancels the toast on screen and creates a
 * fresh one from the application context. A new message therefore replaces the old one instead of
 * queuing behind it. The caller then sets the content, duration and gravity before show.
 */
package com.prinodor.template.utils;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Toast;

import com.prinodor.template.base.YApplication;

@SuppressLint("ShowToast")
public final class ToastUtils {
	/**
	 * Holds the most recently created toast so the next call can cancel it; getToast replaces it
	 * each time.
	 */
	static Toast mToast = null;

	private ToastUtils() {

	}

	/**
	 * 长时间显示Toast
	 * 
	 * @param message
	 */
	public static void toastLong(String message) {
		getToast();
		mToast.setText(message);
		mToast.setDuration(Toast.LENGTH_LONG);
		mToast.show();
	}

	public static void toastLong(String message, int gravity, int xOffset, int yOffset) {
		getToast();
		mToast.setText(message);
		mToast.setDuration(Toast.LENGTH_LONG);
		mToast.setGravity(gravity, xOffset, yOffset);
		mToast.show();
	}
	
	public static void toastLong(View view) {
		getToast();
		mToast.setView(view);
		mToast.setDuration(Toast.LENGTH_LONG);
		mToast.show();
	}

	public static void toastLong(View view, int gravity, int xOffset, int yOffset) {
		getToast();
		mToast.setView(view);
		mToast.setDuration(Toast.LENGTH_LONG);
		mToast.setGravity(gravity, xOffset, yOffset);
		mToast.show();
	}
	/**
	 * 短时间显示Toast
	 * 
	 * @param message
	 */
	public static void toastShort(String message) {
		getToast();
		mToast.setText(message);
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.show();
	}
	
	public static void toastShort(String message, int gravity, int xOffset, int yOffset) {
		getToast();
		mToast.setText(message);
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.setGravity(gravity, xOffset, yOffset);
		mToast.show();
	}

	public static void toastShort(View view) {
		getToast();
		mToast.setView(view);
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.show();
	}
	public static void toastShort(View view, int gravity, int xOffset, int yOffset) {
		getToast();
		mToast.setView(view);
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.setGravity(gravity, xOffset, yOffset);
		mToast.show();
	}

	/**
	 * Needs a thread with a Looper, as Toast.makeText requires; the empty text is later
	 * overwritten by setText, or the default view swapped out by setView.
	 */
	public static Toast getToast() {

		if (mToast != null)
			mToast.cancel();

		mToast = null;
		mToast = Toast.makeText(YApplication.CONTEXT, "", Toast.LENGTH_SHORT);
		return mToast;
	}
}
