/*
 * Fragment counterpart of the base activity. It has the same loading dialog, the same task start
 * and cancel wiring, and the same message-code toasts. It also reports page start and end to
 * analytics by a short class name, both on resume and pause and when the fragment is shown or
 * hidden. showMessage lets code running off the main thread show a toast.
 */
package com.prinodor.template.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.android.kit.activity.AsyncTask;
import com.android.kit.activity.BaseFragment;
import com.android.kit.utils.KitLog;
import com.umeng.analytics.MobclickAgent;
import com.prinodor.template.Device;
import com.prinodor.template.R;
import com.prinodor.template.utils.ToastUtils;

public class YRootFragment extends BaseFragment implements AsyncTask {

	protected String TAG = null;

	public Handler baseHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			// getString needs an attached activity. Messages that arrive after the fragment is
			// removed are dropped so that call is never reached.
			if(!isAdded()) {
				return;
			}
			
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
			};
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = getClass().getSimpleName();
		KitLog.d(TAG, "onCreate");
	}
	
	private Dialog msgDialog;
	private TaskThread taskThread;

	public void startTask(int what) {
		showLoading();
		taskThread = runAsyncTask(this, what);
	}

	@Override
	public void onTaskFinish(int what, Object result) {

	}

	@Override
	public Object onTaskLoading(int what) {
		return null;
	}

	@Override
	public void onTaskStart(int what) {

	}

	@Override
	public void onPause() {
		super.onPause();
		// The page name is the class name with the Device.packageName prefix removed. With a
		// package of "a.b", the class "a.b.ui.ListFragment" is reported as "ui.ListFragment".
		KitLog.e(TAG, "BaseFragment has onPause……" + getClass().getName().replace(Device.packageName + ".", ""));
		MobclickAgent.onPageEnd(getClass().getName().replace(Device.packageName + ".", ""));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		KitLog.e(TAG, "BaseFragment has onResume……" + getClass().getName().replace(Device.packageName + ".", ""));
		MobclickAgent.onPageStart(getClass().getName().replace(Device.packageName + ".", ""));
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding or showing a fragment inside the same activity does not trigger onPause or
		// onResume, so page end and page start are also recorded here.
		if (hidden) {
			KitLog.e(TAG, "BaseFragment has hidden……" + getClass().getName().replace(Device.packageName + ".", ""));
			MobclickAgent.onPageEnd(getClass().getName().replace(Device.packageName + ".", ""));
		} else {
			KitLog.e(TAG, "BaseFragment has show……" + getClass().getName().replace(Device.packageName + ".", ""));
			MobclickAgent.onPageStart(getClass().getName().replace(Device.packageName + ".", ""));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closing the dialog here runs its dismiss listener, which cancels any task still tied to
		// it.
		finishLoading();
	}

	public void showLoading() {
		showLoading(getString(R.string.loading_msg));
	}

	public void showLoading(String msg) {
		// The check is for a detached fragment, and both the inflater and the dialog context come
		// from getActivity().
		if(!isDetached()) {
			if(msgDialog != null && msgDialog.isShowing()) {
				return;
			}
			View view = getActivity().getLayoutInflater().inflate(R.layout.loading, null);
			TextView message = (TextView) view.findViewById(R.id.loading_msg);
			message.setText(msg);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			msgDialog = alertDialog.create();
			msgDialog.show();
			msgDialog.setContentView(view);
			msgDialog.setCanceledOnTouchOutside(false);
			msgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(taskThread != null) {
						taskThread.setCancel(true);
					}
				}
			});
		}
	}
	
	public void finishLoading() {
		if(msgDialog != null && msgDialog.isShowing()) {
			msgDialog.dismiss();
		}
	}
	
	public void showMessage(final String msg) {
		// Posts the toast to the UI thread, so this can be called from a background thread.
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				ToastUtils.toastShort(msg);
			}
		});
	}
}
