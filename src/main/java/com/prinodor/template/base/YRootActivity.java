/*
 * Base screen for activities. It inflates a root layout with a title bar and an empty container,
 * and subclasses place their content there. startTask shows a loading dialog and then runs work
 * through runAsyncTask, with subclasses overriding the onTaskStart, onTaskLoading and onTaskFinish
 * callbacks. Dismissing that dialog, by any route, marks the last started task as cancelled.
 * baseHandler turns a few message codes into toasts, and onPause and onResume report the session
 * to analytics.
 */
package com.prinodor.template.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.kit.activity.AsyncTask;
import com.android.kit.activity.BaseActivity;
import com.android.kit.utils.KitLog;
import com.umeng.analytics.MobclickAgent;
import com.prinodor.template.R;
import com.prinodor.template.utils.ToastUtils;

public class YRootActivity extends BaseActivity implements AsyncTask {

	public RelativeLayout container;

	protected String TAG = null;

	public ImageButton leftButton, rightButton;
	public TextView titleTextView;
	private Dialog msgDialog;

	public LinearLayout titleBar, rightLayout, middleLayout;

	public boolean isDestroyed = false;
	private TaskThread taskThread;

	@SuppressLint("HandlerLeak")
	public Handler baseHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 68:
					ToastUtils.toastShort(getString(R.string.no_network_msg));
					break;
				case 136:
					ToastUtils.toastShort(getString(R.string.handle_msg_fail));
					break;
				case 85:
					ToastUtils.toastShort(getString(R.string.no_more_msg));
					break;
				case 17:
					ToastUtils.toastShort(getString(R.string.http_lose_msg));
					break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(R.drawable.yaya_color_bg);
		setContentView(R.layout.root);
		// These view fields stay null until onCreate has run setContentView(R.layout.root).
		container = (RelativeLayout) findViewById(R.id.yy_container);

		leftButton = (ImageButton) findViewById(R.id.btn_title_left);
		rightButton = (ImageButton) findViewById(R.id.btn_title_right);
		titleTextView = (TextView) findViewById(R.id.tv_title_text);
		titleBar = (LinearLayout) findViewById(R.id.ll_title_bar);
		rightLayout = (LinearLayout) findViewById(R.id.ll_title_right);
		middleLayout = (LinearLayout) findViewById(R.id.ll_title_middle);

		// Uses the runtime class, so log lines name the subclass rather than this base class.
		TAG = getClass().getSimpleName();

		KitLog.d(TAG, "onCreate");
	}

	public void setYYContentView(int layoutResID) {
		// Inflating with a null parent drops the layout params of the XML root. MATCH_PARENT
		// params are applied instead, and removeAllViews keeps only one content view at a time.
		View root = getLayoutInflater().inflate(layoutResID, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		container.removeAllViews();
		container.addView(root, params);
	}

	public void setYYContentView(View view) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		container.removeAllViews();
		container.addView(view, params);
	}

	public void leftClick(View view) {
		this.finish();
	}

	public void rightClick(View view) {

	}

	public void setTitleText(CharSequence text) {
		titleTextView.setText(text);
	}

	public void setTitleText(int id) {
		titleTextView.setText(id);
	}

	/**
	 * The dialog opens before the task starts, and the returned thread is kept so the dismiss
	 * listener can cancel it. A second call replaces the reference, and its showLoading returns
	 * early if a dialog is already up.
	 */
	protected void startTask(int what) {
		showLoading();
		taskThread = runAsyncTask(this, what);
	}

	@Override
	public void onTaskFinish(int what, Object result) {
		KitLog.d(TAG, "onTaskFinish");
	}

	@Override
	public Object onTaskLoading(int what) {
		KitLog.d(TAG, "onTaskLoading");
		return null;
	}

	@Override
	public void onTaskStart(int what) {
		KitLog.d(TAG, "onTaskStart");
	}

	@Override
	protected void onDestroy() {
		KitLog.d(TAG, "onDestroy");
		// The flag is set before super.onDestroy, so showLoading refuses to open a dialog from
		// then on. A dialog still showing is closed with the activity, and its dismissal cancels
		// the task.
		isDestroyed = true;
		finishLoading();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		KitLog.e(TAG, TAG + "has onPause……");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		KitLog.d(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		KitLog.e(TAG, TAG + " has onResume……");
		super.onResume();
	}

	@Override
	protected void onStart() {
		KitLog.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		KitLog.d(TAG, "onStop");
		super.onStop();
	}

	public void showLoading() {
		showLoading(getString(R.string.loading_msg));
	}

	public void showLoading(String msg) {
		if (!isDestroyed) {
			if (msgDialog != null && msgDialog.isShowing()) {
				return;
			}
			View view = getLayoutInflater().inflate(R.layout.loading, null);
			TextView message = (TextView) view.findViewById(R.id.loading_msg);
			message.setText(msg);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			// AlertDialog builds its own layout when first shown, so the custom view is set after
			// show(); if it were set before, the dialog's own layout would replace it.
			msgDialog = alertDialog.create();
			msgDialog.show();
			msgDialog.setContentView(view);
			// Taps outside cannot close the dialog, but the back key still can, and that dismissal
			// cancels the task.
			msgDialog.setCanceledOnTouchOutside(false);
			// The listener fires on every dismissal, including finishLoading after a task has
			// ended, and then calls setCancel(true) on the most recent task.
			msgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (taskThread != null) {
						taskThread.setCancel(true);
					}
				}
			});
		}
	}

	public void finishLoading() {
		// Does nothing if no dialog was ever made or it is already closed.
		if (msgDialog != null && msgDialog.isShowing()) {
			msgDialog.dismiss();
		}
	}
}
