package com.prinodor.template.activity.hi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.SongBean;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.utils.BaseUtils;

import java.util.ArrayList;

/**
 * Plays the chosen song's page ("song"); the right button shares it: the page as shown becomes
 * the cover (SCacheFile.getMusicImg) and PublishPhotoActivity opens in music mode. Once that
 * screen is back, the song's url is handed back under "data".
 */
public class MusicWebActivity extends YRootActivity {
	private WebView webView;
	private SongBean song;
	private ArrayList<String> newData = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		song = (SongBean) getIntent().getSerializableExtra("song");
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setYYContentView(webView);
		setTitleText(Html.fromHtml(song.name));
		rightLayout.setVisibility(View.VISIBLE);
		rightButton.setImageResource(R.drawable.icon_action_send_now);
		webView.loadUrl(song.url);
	}

	@Override
	public void rightClick(View v) {
		// the page as shown is the cover, never an earlier song's
		SCacheFile.getMusicImg().delete();
		if (container.getWidth() > 0 && container.getHeight() > 0) {
			Bitmap cover = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.RGB_565);
			container.draw(new Canvas(cover));
			BaseUtils.saveBitmap(cover, SCacheFile.getMusicImg());
		}
		// the incoming intent still carries "series_id"
		Intent intent = getIntent();
		intent.setClass(this, PublishPhotoActivity.class);
		intent.putExtra("type", PublishPhotoActivity.PublishType.music);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1 && resultCode == 1) {
			newData.add(song.url);
		}
	}

	@Override
	public void leftClick(View v) {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("data", newData);
		setResult(1, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		leftClick(leftButton);
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
