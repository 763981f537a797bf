/*
 * Searches songs by keyword. search checks the text field, shows a loading indicator and starts
 * task 1, whose onTaskLoading fetches from the search endpoint and turns the JSON into row maps.
 * onTaskFinish wraps the rows in a SongBean and opens MusicListActivity with request code 1.
 * Strings that list hands back collect in newData and go back to the caller with result code 1
 * when the user leaves.
 */
package com.prinodor.template.activity.hi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitLog;
import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.SongBean;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicSearchActivity extends YRootActivity {
	public String sid;
	public String sname;
	public String author;
	public String name;
	public String album;
	public String url;
	public SongBean songItem;
	private EditText editText;
	/**
	 * Gathers strings returned by MusicListActivity over several searches.
	 */
	private ArrayList<String> newData = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.music_search);
		setTitleText("搜索音乐");
		editText = (EditText) findViewById(R.id.et_friend_phone);
	}

	public void search(View v) {
		String keyword = editText.getText().toString();
		// Only an empty keyword is rejected; one made of spaces is sent as typed.
		if (TextUtils.isEmpty(keyword)) {
			ToastUtils.toastShort("请输入歌手/歌名");
			return;
		}
		showLoading("正在搜索音乐…");
		// Tag 1 selects the search branch in both onTaskLoading and onTaskFinish.
		runAsyncTask(this, 1);
	}

	@Override
	public void onTaskFinish(int tag, Object result) {
		// The loading indicator is dismissed first, whatever the outcome.
		finishLoading();
		switch (tag) {
		case 1:
			ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) result;
			// Null from a failed request or empty body and an empty list both end in the same
			// toast.
			if (data != null && data.size() > 0) {
				SongBean sb = new SongBean();
				sb.songlist=data;
				// Reuses the incoming intent so its extras pass on to the list and from there to
				// the player.
				Intent intent=getIntent();
				intent.setClass(this, MusicListActivity.class);
				intent.putExtra("songs", sb);
				startActivityForResult(intent, 1);
			} else {
				ToastUtils.toastShort("搜索失败/未找到相关音乐");
			}
			break;
		}

	}

	@Override
	public Object onTaskLoading(int tag) {
		switch (tag) {

		case 1:
			// Failures post message 17 for protocol or I/O errors, or 68 for no network, to
			// baseHandler, then fall through to return null.
			YHttpClient httpClient = new YHttpClient();
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				// The keyword is read from the field again here, so an edit made after tapping
				// search changes what is sent.
				params.put("key", editText.getText().toString());
				String result = httpClient.getString(
						"http://music-search.example:11114/", params);
				return parseSongs(result);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		}
		return null;
	}

	private List<HashMap<String, Object>> parseSongs(String result) {
		List<HashMap<String, Object>> data = null;
		// An empty response gives null rather than an empty list.
		if (!TextUtils.isEmpty(result)) {
			data = new ArrayList<HashMap<String, Object>>();
			// A JSONException stops parsing but keeps rows already added, so a malformed body
			// yields an empty list.
			try {
				JSONObject object = new JSONObject(result);
				if (object != null && object.length() > 0) {
					JSONArray songlist = object.optJSONArray("songlist");
					if (songlist != null && songlist.length() > 0) {
						for (int i = 0, size = songlist.length(); i < size; i++) {
							JSONObject item = songlist.optJSONObject(i);
							// Null or empty entries are skipped; optString gives "" for missing
							// fields.
							if (item != null && item.length() > 0) {
								SongBean sb = new SongBean();
								sb.url = item.optString("url");
								sb.name = item.optString("name");
								sb.album = item.optString("album");
								HashMap<String, Object> haMap = new HashMap<String, Object>();
								haMap.put("url", sb.url);
								haMap.put("name", sb.name);
								haMap.put("album", sb.album);
								// Nested songItem fields are flattened into the same map, which is
								// how the "author" column in MusicListActivity gets its value.
								JSONObject songItem=item.optJSONObject("songItem");
								if (songItem != null && songItem.length() > 0) {
									SongBean songItemBean=new SongBean();
									songItemBean.sid=songItem.optString("sid");
									songItemBean.sname=songItem.optString("sname");
									songItemBean.author=songItem.optString("author");
									haMap.put("sid", songItemBean.sid);
									haMap.put("sname", songItemBean.sname);
									haMap.put("author", songItemBean.author);
									sb.songItem=songItemBean;
								}
								// The full bean is stored under "bean" so MusicListActivity can
								// check its url and pass it to the player.
								haMap.put("bean", sb);
								data.add(haMap);
							}
						}
					}
				}
			} catch (JSONException e) {
			}

		}
		return data;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		KitLog.e(TAG, "onActivityResult……");
		if (requestCode == 10) {
			overridePendingTransition(0, android.R.anim.fade_out);
		} else if (requestCode == 1) {
			// Only result code 1 with a non-empty "data" list is merged; anything else is ignored.
			if (resultCode == 1 && intent != null) {
				KitLog.e(TAG, "歌曲列表返回……");
				ArrayList<String> temp = intent.getStringArrayListExtra("data");
				if (temp != null && temp.size() > 0) {
					KitLog.e(TAG, "添加最新歌曲……");
					newData.addAll(temp);
				}
			}
		}
	}
	@Override
	public void leftClick(View v) {
		Intent intent = new Intent();
		// The collected list is sent even when empty, so the caller always gets a "data" extra.
		intent.putStringArrayListExtra("data", newData);
		setResult(1, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back takes the same path, so collected strings are returned rather than lost to a
		// cancel.
		leftClick(leftButton);
	}
}
