package com.prinodor.template.activity.article;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinodor.template.base.YRootActivity;

/**
 * Shows the page at the extra "link" (music and article links), with the optional extra "title"
 * as the title.
 */
public class LinkWebActivity extends YRootActivity {
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links followed in the page stay in this screen.
		webView.setWebViewClient(new WebViewClient());
		setYYContentView(webView);
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			setTitleText(title);
		}
		webView.loadUrl(getIntent().getStringExtra("link"));
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
