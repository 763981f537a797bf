// Stand-in for the com.android.kit library's BaseFragment, own small replacement.
package com.android.kit.activity;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

	/** Runs the task on a new thread; onTaskFinish is skipped once this fragment is not added. */
	public AsyncTask.TaskThread runAsyncTask(AsyncTask task, int what) {
		return new AsyncTask.TaskThread(task, what, this::isAdded).launch();
	}
}
