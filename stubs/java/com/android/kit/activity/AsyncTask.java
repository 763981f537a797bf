// Stand-in for the com.android.kit library's AsyncTask, own small replacement.
package com.android.kit.activity;

import android.os.Handler;
import android.os.Looper;

import com.android.kit.utils.KitLog;

import java.util.function.BooleanSupplier;

/**
 * A task run by runAsyncTask: onTaskStart and onTaskFinish on the main thread, onTaskLoading on
 * a worker thread.
 */
public interface AsyncTask {

	void onTaskStart(int what);

	Object onTaskLoading(int what);

	void onTaskFinish(int what, Object result);

	/**
	 * One run of a task on its own thread. onTaskFinish is skipped once cancelled, or when the
	 * owner is no longer alive.
	 */
	class TaskThread extends Thread {
		private final Handler main = new Handler(Looper.getMainLooper());
		private final AsyncTask task;
		private final int what;
		private final BooleanSupplier alive;
		private volatile boolean cancel;

		TaskThread(AsyncTask task, int what, BooleanSupplier alive) {
			this.task = task;
			this.what = what;
			this.alive = alive;
		}

		public void setCancel(boolean cancel) {
			this.cancel = cancel;
		}

		/** Calls onTaskStart on the main thread (at once when already there), then starts loading. */
		TaskThread launch() {
			Runnable begin = () -> {
				task.onTaskStart(what);
				start();
			};
			if (Looper.myLooper() == Looper.getMainLooper()) {
				begin.run();
			} else {
				main.post(begin);
			}
			return this;
		}

		@Override
		public void run() {
			Object result = null;
			try {
				result = task.onTaskLoading(what);
			} catch (Exception e) {
				KitLog.e("TaskThread", "onTaskLoading " + what + " failed", e);
			}
			final Object done = result;
			main.post(() -> {
				if (!cancel && alive.getAsBoolean()) {
					task.onTaskFinish(what, done);
				}
			});
		}
	}
}
