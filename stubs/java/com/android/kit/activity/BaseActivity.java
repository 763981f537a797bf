// Stand-in for the com.android.kit library's BaseActivity, own small replacement.
package com.android.kit.activity;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

	/** Runs the task on a new thread; onTaskFinish is skipped once this activity is destroyed. */
	public AsyncTask.TaskThread runAsyncTask(AsyncTask task, int what) {
		return new AsyncTask.TaskThread(task, what, () -> !isDestroyed()).launch();
	}
}
