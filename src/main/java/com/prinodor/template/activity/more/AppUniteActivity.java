/*
 * Shows a pull-to-refresh list of recommended apps fetched from a feed endpoint and lets the user
 * open an app's download link. onCreate wires the list, an adapter over the shared source list,
 * and the click and binder callbacks, then starts task 1; a pull down starts the same task again.
 * onTaskLoading fetches the JSON text and onTaskFinish rebuilds source from its data array.
 * onSpecialViewBinder customises the name cell, and onItemClick shows a download dialog for the
 * tapped row.
 */
package com.prinodor.template.activity.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitAdapter;
import com.android.kit.utils.KitLog;
import com.android.kit.utils.SpecialViewBinderListener;
import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.widget.list.PullToRefreshBase;
import com.prinodor.template.widget.list.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用推荐
 * 
 */
public class AppUniteActivity extends YRootActivity implements
		PullToRefreshBase.OnRefreshListener2<ListView>, SpecialViewBinderListener,AdapterView.OnItemClickListener {

	private PullToRefreshListView mListView;

	/**
	 * Rows of the list, one map per app keyed by the feed's field names. The adapter reads this
	 * same list, so it is changed in place and then followed by notifyDataSetChanged.
	 */
	private List<HashMap<String, Object>> source = new ArrayList<HashMap<String, Object>>();

	private KitAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.article_fragment);
		mListView = (PullToRefreshListView) findViewById(R.id.lv_message);
		mListView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.line_bg));
		mListView.setOnRefreshListener(this);
		mListView.getRefreshableView().setDrawingCacheBackgroundColor(
				Color.TRANSPARENT);
		mListView.getRefreshableView().setCacheColorHint(Color.TRANSPARENT);
		mListView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		mListView.setOnItemClickListener(this);
		// Each key in from is bound to the view id at the same index: icon_url to the icon, name
		// to the title and description to the description text.
		String[] from = new String[] { "icon_url", "name", "description" };
		adapter = new KitAdapter(this, source, R.layout.app_unite_list_item,
				from, new int[] { R.id.image_app_icon, R.id.text_app_name,
						R.id.text_app_desc });
		adapter.setSpecialViewBinderListener(this);
		adapter.setCurrentViewBackground(R.drawable.moren, R.drawable.moren);
		mListView.setAdapter(adapter);

		setTitleText("应用推荐");
		showLoading();
		runAsyncTask(this, 1);
	}

	@Override
	public void onTaskFinish(int taskId, Object result) {
		// The refresh indicator and the loading state are cleared before any parsing, so they end
		// even when the reply is empty, malformed or has no rows.
		mListView.onRefreshComplete();
		finishLoading();
		switch (taskId) {
		case 1:
			String jsonString = (String) result;
			if (!TextUtils.isEmpty(jsonString)) {
				try {
					JSONObject json = new JSONObject(jsonString);
					if (json == null || json.length() <= 0) {
						return;
					}
					JSONArray arr = json.optJSONArray("data");
					// source is cleared only once a non-empty array arrives, so an empty or
					// missing data array leaves the rows already shown. The early returns in this
					// method also skip super.onTaskFinish.
					if (arr != null && arr.length() > 0) {
						int len = arr.length();
						source.clear();
						for (int i = 0; i < len; i++) {
							JSONObject object = arr.optJSONObject(i);
							// Empty or non-object entries are skipped. Every field is copied with
							// optString, so missing keys become empty strings.
							if (object != null && object.length() > 0) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("download_url", object.optString("download_url"));
								map.put("description", object.optString("description"));
								map.put("icon_url", object.optString("icon_url"));
								map.put("latest_version", object.optString("latest_version"));
								map.put("schema_url", object.optString("schema_url"));
								map.put("platform", object.optString("platform"));
								map.put("update_memo", object.optString("update_memo"));
								map.put("unique_label", object.optString("unique_label"));
								map.put("icon_retina_url", object.optString("icon_retina_url"));
								map.put("id", object.optString("id"));
								map.put("name", object.optString("name"));
								source.add(map);
							}
						}
						adapter.notifyDataSetChanged();
					} else {
						return;
					}
				} catch (JSONException e) {
					KitLog.printStackTrace(e);
				}
			}
			break;

		default:
			break;
		}
		super.onTaskFinish(taskId, result);
	}

	@Override
	public Object onTaskLoading(int taskId) {
		switch (taskId) {
		case 1:
			YHttpClient mClient = new YHttpClient();
			String url = "https://api.example/open/app/feeds/";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("app", "YOUR_APP_ID");
			params.put("os", "android");
			try {
				return mClient.getString(url, params);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		default:
			break;
		}
		// After a caught failure, or for any other task id, the superclass result is returned
		// instead.
		return super.onTaskLoading(taskId);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		runAsyncTask(this, 1);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-up loads nothing; it only ends the refresh animation.
		mListView.onRefreshComplete();
	}

	@Override
	public boolean onSpecialViewBinder(View view, Object data,
			View binderView, Map<String, ?> map, int position) {
		boolean handle = false;
		switch (view.getId()) {
		// The name cell shows the name followed by the version in brackets; for example, name
		// "Foo" with latest_version "2.1" gives "Foo  (2.1)". A missing name becomes an empty
		// string first, and a missing version adds nothing. This method returns true for this view
		// and false for all others.
		case R.id.text_app_name:
			String content = (String)data;
			if(TextUtils.isEmpty(content)){
				content = "";
			}
			String ver = (String)map.get("latest_version");
			if(!TextUtils.isEmpty(ver)){
				content += "  ("+ver+")";
			}
			TextView mTextView = (TextView)view;
			mTextView.setText(content);
			handle = true;
			break;
		}
		return handle;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		HashMap<String, Object> itemMap = (HashMap<String, Object>)parent.getItemAtPosition(position);
		try {
			if(itemMap != null){
				final String downUrl = (String)itemMap.get("download_url");
				String name = (String)itemMap.get("name");
				String ver = (String)itemMap.get("latest_version");
				String desc = (String)itemMap.get("description");
				String update_memo = (String)itemMap.get("update_memo");
				// The update notes are appended only when present and not the literal text "null",
				// which optString produces for a JSON null value.
				if(!TextUtils.isEmpty(update_memo) && !"null".equals(update_memo)){
					update_memo = "\n\n更新内容\n"+update_memo;
				}else{
					update_memo = "";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("APP下载提示");
				builder.setMessage(name+"("+ver+")\n\n"+desc+update_memo);
				builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The download URL is checked only when the button is pressed. A non-empty
						// value is opened with a VIEW intent, so the system picks the app that
						// handles it.
						if(TextUtils.isEmpty(downUrl)){
							ToastUtils.toastShort("未知下载地址");
						}else{
							Intent intent = new Intent();        
							intent.setAction("android.intent.action.VIEW");    
							Uri content_url = Uri.parse(downUrl);   
							intent.setData(content_url);  
							AppUniteActivity.this.startActivity(intent);
						}
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}
		} catch (Exception e) {
			
		}
	}
}
