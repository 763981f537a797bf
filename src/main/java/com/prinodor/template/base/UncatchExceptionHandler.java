package com.prinodor.template.base;

import android.content.Context;

import com.android.kit.utils.KitLog;

/**
 * The process's uncaught-exception handler: logs the failure, then hands it on to the
 * handler that was there before, so the process still ends as usual.
 */
public class UncatchExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final UncatchExceptionHandler INSTANCE = new UncatchExceptionHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;

	private UncatchExceptionHandler() {
	}

	public static UncatchExceptionHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		KitLog.e("UncatchExceptionHandler", "uncaught in " + thread.getName(), ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
