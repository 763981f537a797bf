/*
 * Shows the songs from the "songs" SongBean extra as a fixed list, where KitAdapter fills three
 * text views per row and onSpecialViewBinder styles them. Tapping a row opens MusicWebActivity
 * with request code 1 and that row's bean. Strings it returns with result code 1 are collected in
 * newData. Leaving by the left button or back returns newData to the caller with result code 1.
 */
package com.prinodor.template.activity.hi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.kit.utils.KitAdapter;
import com.android.kit.utils.KitLog;
import com.android.kit.utils.SpecialViewBinderListener;
import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.SongBean;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.widget.list.PullToRefreshBase;
import com.prinodor.template.widget.list.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MusicListActivity extends YRootActivity implements
		AdapterView.OnItemClickListener, SpecialViewBinderListener {
	private KitAdapter adapter;
	/**
	 * Row maps from the search; each also holds its own SongBean under "bean".
	 */
	ArrayList<HashMap<String, Object>> dataList = null;
	private PullToRefreshListView messageListView;
	/**
	 * Gathers strings returned by MusicWebActivity across plays and is handed back on exit.
	 */
	ArrayList<String> newData = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.article_fragment);
		SongBean sb = (SongBean) getIntent().getSerializableExtra("songs");
		// A missing or empty list closes the activity at once, so dataList and messageListView are
		// set whenever rows can be tapped.
		if (sb != null && sb.songlist != null && sb.songlist.size() > 0) {
			dataList = sb.songlist;
			setTitleText("搜索到的音乐");
			messageListView = (PullToRefreshListView) findViewById(R.id.lv_message);
			messageListView.getRefreshableView().setDivider(
					getResources().getDrawable(R.drawable.line_bg));
			messageListView.setOnItemClickListener(this);
			// DISABLED turns pull-to-refresh off, since the rows are a fixed search result.
			messageListView.setMode(PullToRefreshBase.Mode.DISABLED);
			// Transparent cache colors stop a dark background from showing while the list scrolls.
			messageListView.getRefreshableView().setCacheColorHint(0);
			messageListView.getRefreshableView()
					.setDrawingCacheBackgroundColor(0);
			// Keys pair with view ids by index: "name" goes to tv_song_name, "album" to
			// tv_song_album, "author" to tv_song_author.
			String[] from = { "name", "album", "author" };
			adapter = new KitAdapter(
					this,
					dataList,
					R.layout.music_list_item,
					from,
					new int[] { R.id.tv_song_name, R.id.tv_song_album,
							R.id.tv_song_author });
			adapter.setSpecialViewBinderListener(this);
			messageListView.getRefreshableView().setAdapter(adapter);
		} else {
			ToastUtils.toastShort("未搜索到任何音乐");
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reuses the incoming intent so its extras reach the player along with the added "song".
		Intent intent = getIntent();
		intent.setClass(this, MusicWebActivity.class);
		// the list view's header takes position 0
		SongBean sb = (SongBean) dataList.get(position - 1).get("bean");
		if (TextUtils.isEmpty(sb.url)) {
			ToastUtils.toastShort("未找到播放地址");
		} else {
			intent.putExtra("song", sb);
			// Request code 1 sends the result to the code-1 branch of onActivityResult.
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Returns true for the three song fields bound here and false for any other view id.
	 */
	@Override
	public boolean onSpecialViewBinder(View view, Object data,
			View convertView, Map<String, ?> dataMap, int position) {
		switch (view.getId()) {
		case R.id.tv_song_name: {
			String text = (String) data;
			TextView mTextView = (TextView) view;
			// An empty name only clears the text and keeps the view's visibility, while empty
			// album and author views are hidden with GONE.
			if (!TextUtils.isEmpty(text)) {
				mTextView.setText(Html.fromHtml(text));
				mTextView.setVisibility(View.VISIBLE);
			} else {
				mTextView.setText("");
			}
			return true;
		}
		case R.id.tv_song_album: {
			String text = (String) data;
			TextView mTextView = (TextView) view;
			if (!TextUtils.isEmpty(text)) {
				mTextView.setText(Html.fromHtml(text));
				// The dash follows the album text, so album "Blue" shows as "Blue-".
				mTextView.append("-");
				mTextView.setVisibility(View.VISIBLE);
			} else {
				mTextView.setText("");
				mTextView.setVisibility(View.GONE);
			}
			return true;
		}
		case R.id.tv_song_author: {
			String text = (String) data;
			TextView mTextView = (TextView) view;
			if (!TextUtils.isEmpty(text)) {
				// The author is wrapped in a font tag so Html.fromHtml shows it in #20a6e8.
				mTextView.setText(Html.fromHtml("<font color=\"#20a6e8\">"+text+"</font>"));
				mTextView.setVisibility(View.VISIBLE);
			} else {
				mTextView.setText("");
				mTextView.setVisibility(View.GONE);
			}
			return true;
		}
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		KitLog.e(TAG, "onActivityResult……");
		// Code 10 only sets a fade-out animation.
		if (requestCode == 10) {
			overridePendingTransition(0, android.R.anim.fade_out);
		} else if (requestCode == 1) {
			if (resultCode == 1 && intent != null) {
				KitLog.e(TAG, "播放歌曲返回……");
				// Only a non-empty "data" list is merged; other result codes or a null intent are
				// ignored.
				ArrayList<String> temp = intent.getStringArrayListExtra("data");
				if (temp != null && temp.size() > 0) {
					KitLog.e(TAG, "添加歌曲到缓存……");
					newData.addAll(temp);
				}
			}
		}
	}
	@Override
	public void leftClick(View v) {
		// The collected list is sent even when empty, and the caller's code-1 branch merges it.
		Intent intent = new Intent();
		intent.putStringArrayListExtra("data", newData);
		setResult(1, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back takes the same path, so the collected strings reach the caller instead of a plain
		// cancel.
		leftClick(leftButton);
	}
}
