package com.prinodor.template.utils;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The bridge a test article's page calls. It is registered once per JS name (isFinished,
 * getResult, getResultImg, showComments, shareWechat), and each passes the page's call on to the
 * detail page. The calls arrive on the WebView's JS thread.
 */
public class JSInterface {
	private Context context;
	private notifyDetailActivity notify;

	public JSInterface(Context context, notifyDetailActivity notify) {
		this.context = context;
		this.notify = notify;
	}

	/** 测试是否完成，1为完成 */
	@JavascriptInterface
	public void notifyFinished(int status) {
		notify.notifyFinished(status);
	}

	/** 测试结果 */
	@JavascriptInterface
	public void notifyResult(String msg) {
		notify.notifyResult(msg);
	}

	/** 测试结果图片 */
	@JavascriptInterface
	public void notifyResultImg(String msg) {
		notify.notifyResultImg(msg);
	}

	@JavascriptInterface
	public void showComments() {
		notify.showComments();
	}

	@JavascriptInterface
	public void shareWechat() {
		notify.shareWechat();
	}

	public interface notifyDetailActivity {
		void notifyFinished(int status);

		void notifyResult(String msg);

		void notifyResultImg(String msg);

		void showComments();

		void shareWechat();
	}
}
