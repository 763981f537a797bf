/*
 * Lists the greetings other users have sent, and lets the user reply to a greeting, view the
 * sender's profile or delete the greeting. onCreate starts the GREETING_CODE fetch, and
 * onTaskLoading sends either that GET or a delete POST. onTaskFinish either rebuilds the rows
 * through analyze and resets the cached unread greeting count to "0", or handles the delete
 * result. A long press shows a four-item dialog; its delete choice stores currentPosition and
 * currentid, which the DELETE_CODE load and finish then read. Coming back from ChatActivity, which
 * is started with DELETE_CODE as request code, pulls a refresh when rows exist.
 */
package com.prinodor.template.activity.soulMate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitAdapter;
import com.prinodor.template.R;
import com.prinodor.template.activity.user.UserInfoPagerActivity;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.GreetingBean;
import com.prinodor.template.cache.RefreshTypeCache;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;
import com.prinodor.template.widget.list.PullToRefreshBase;
import com.prinodor.template.widget.list.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打招呼列表
 * 
 */
public class GreetingListActivity extends YRootActivity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>,
		AdapterView.OnItemLongClickListener {

	private PullToRefreshListView messageListView;

	/**
	 * Row maps read by the adapter by reference; analyze refills this list in place, and a
	 * successful delete removes one row by index.
	 */
	private List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private KitAdapter adapter;
	private static final int GREETING_CODE = 1;
	/**
	 * Also used as the request code when starting ChatActivity, which onActivityResult checks.
	 */
	private static final int DELETE_CODE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.article_fragment);
		messageListView = (PullToRefreshListView) findViewById(R.id.lv_message);
		messageListView.getRefreshableView().setDivider(
				getResources().getDrawable(R.drawable.line_bg));
		messageListView.setOnItemClickListener(this);
		// Set on the inner ListView, the same view whose item positions onItemLongClick receives.
		messageListView.getRefreshableView().setOnItemLongClickListener(this);
		messageListView.setOnRefreshListener(this);
		messageListView.getRefreshableView().setCacheColorHint(0);
		messageListView.getRefreshableView().setDrawingCacheBackgroundColor(0);
		// Keys and view ids pair by index, e.g. "content" binds to R.id.tv_friend_say.
		String[] from = { "thumb_url", "name", "content", "time"};
		adapter = new KitAdapter(this, data, R.layout.friends_list_item, from,
				new int[] { R.id.iv_friend_logo, R.id.tv_friend_name,
						R.id.tv_friend_say, R.id.tv_time});
		adapter.setCurrentViewBackground(R.drawable.moren, R.drawable.moren);
		messageListView.getRefreshableView().setAdapter(adapter);
		setTitleText("说声Hi");

		startTask(GREETING_CODE);
	}

	@Override
	public void onTaskFinish(int tag, Object result) {
		// Runs for both tags, so any loading indicator ends after a fetch or a delete.
		finishLoading();
		switch (tag) {
		case GREETING_CODE:
			messageListView.onRefreshComplete();
			if (null != result && !TextUtils.isEmpty((String) result)) {
				analyze((String) result);
				// Reset only when some response text arrived. This cleared value is what the dot
				// in FriendsListActivity reads.
				RefreshTypeCache
						.setRefreshType("unread_greeting_count", "0");
				adapter.notifyDataSetChanged();
			}
			break;
		case DELETE_CODE:
			// A null result means the request failed and was already reported, so no toast is
			// shown. Success requires {"data":{"success":true}}. A missing data object, a false
			// flag or unparsable text shows the failure toast.
			if (result != null) {
				String rst = (String) result;
				try {
					JSONObject json = new JSONObject(rst);
					JSONObject dataObject = json.optJSONObject("data");
					boolean success = dataObject != null && dataObject.optBoolean("success");
					if (success) {
						ToastUtils.toastShort("删除成功");
						// Removes by the index stored when delete was chosen in the long-press
						// dialog.
						data.remove(currentPosition);
						adapter.notifyDataSetChanged();
					} else {
						ToastUtils.toastShort("删除失败");
					}
				} catch (JSONException e) {
					ToastUtils.toastShort("删除失败");
				}
			}
			break;
		}
	}

	@Override
	public Object onTaskLoading(int tag) {
		switch (tag) {
		case GREETING_CODE:
			YHttpClient httpClient = new YHttpClient();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("code", BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(this)));
			try {
				return httpClient.getString(
						"https://u14.parentsapp.example/open/greeting/greetings/",
						params);

			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}

			break;
		case DELETE_CODE:
			YHttpClient httpClient1 = new YHttpClient();
			HashMap<String, String> params1 = new HashMap<String, String>();
			params1.put("code", BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(this)));
			// currentid must be set before DELETE_CODE starts; the long-press delete choice sets
			// it just before startTask.
			params1.put("greeting_id", currentid);
			try {
				return httpClient1.postString(
						"https://u14.parentsapp.example/open/greeting/delete/", params1);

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

	/**
	 * Two empty cases. If the data object is missing or empty, the existing rows stay and the
	 * empty view is set only when there are none. If greetings is missing or empty, the rows are
	 * cleared first, so the empty view always applies.
	 */
	private void analyze(String result) {
		if (TextUtils.isEmpty(result))
			return;
		try {
			JSONObject obj = new JSONObject(result);
			JSONObject dataObject = obj.optJSONObject("data");
			if (dataObject == null || dataObject.length() <= 0) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (data.size() <= 0)
							messageListView.setEmptyView(BaseUtils
									.getErrorPageView(
											GreetingListActivity.this, "暂时没有对你说声Hi的人"));
					}
				});
				return;
			}
			JSONArray dataArr = dataObject.optJSONArray("greetings");
			if (dataArr == null || dataArr.length() <= 0) {
				data.clear();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (data.size() <= 0)
							messageListView.setEmptyView(BaseUtils
									.getErrorPageView(
											GreetingListActivity.this, "暂时没有对你说声Hi的人"));
					}
				});
				return;
			}
			int size = dataArr.length();
			data.clear();
			for (int i = 0; i < size; i++) {
				// optString turns a missing field into an empty string instead of throwing.
				JSONObject item = dataArr.optJSONObject(i);
				GreetingBean bean = new GreetingBean();
				bean.added_on = item.optString("added_on");
				bean.id = item.optString("id");
				bean.read = item.optString("read");
				bean.time = item.optString("time");
				bean.content = item.optString("content");
				bean.send_user = UserUtils.json2User(item
						.optJSONObject("send_user"));

				HashMap<String, Object> map = new HashMap<String, Object>();
				if (bean.send_user != null) {
					map.put("name", bean.send_user.name);
					if (bean.send_user.avatar != null)
						map.put("thumb_url", bean.send_user.avatar.thumb_url);
					
				}
				map.put("content", bean.content);
				map.put("time", bean.time);
				map.put("id", bean.id);
			    map.put("bean", bean);
				data.add(map);
			}
			// Sent once, and only after every greeting has been parsed into a row.
			baseHandler.sendEmptyMessage(34);
		} catch (JSONException e) {
			baseHandler.sendEmptyMessage(136);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions run one ahead of data indexes, e.g. position 1 reads data.get(0).
		GreetingBean gb = (GreetingBean) data.get(position-1).get("bean");
		Intent intent = new Intent();
		intent.setClass(GreetingListActivity.this, ChatActivity.class);
		intent.putExtra("person", gb);
		intent.putExtra("type", ChatActivity.ComeFromType.greeting);
	    // 有关联
		startActivityForResult(intent, DELETE_CODE);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		runAsyncTask(this, GREETING_CODE);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		// Item indexes 0 to 3 are the which values in the switch below; 3 (cancel) falls to
		// default and does nothing.
		String[] items = new String[] { "回复", "查看信息", "删除", "取消" };

		builder.setItems(items, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					// Same as a plain tap: opens ChatActivity with DELETE_CODE as request code.
					GreetingBean gb = (GreetingBean) data.get(position-1).get("bean");
					Intent intent = new Intent();
					intent.setClass(GreetingListActivity.this, ChatActivity.class);
					intent.putExtra("person", gb);
					intent.putExtra("type", ChatActivity.ComeFromType.greeting);
				    // 有关联
					startActivityForResult(intent, DELETE_CODE);
					break;

				case 1:
					GreetingBean gb1 = (GreetingBean) data.get(position-1).get("bean");
					Intent intent1 = new Intent();
					intent1.setClass(GreetingListActivity.this, UserInfoPagerActivity.class);
					intent1.putExtra("user", gb1.send_user);
					startActivity(intent1);
					break;
				case 2:
					// Stores both index and id, because the DELETE_CODE load reads currentid and
					// the DELETE_CODE finish removes data at currentPosition.
					currentPosition = position-1;
					currentid = (String) data.get(currentPosition).get("id");
					startTask(DELETE_CODE);
					break;
				default:
					break;
				}
			}
		});

		Dialog dialog = builder.create();
		// Only a list choice closes the dialog; touches outside it are ignored.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	private String currentid;
	private int currentPosition;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// resultCode is ignored. Any return to a DELETE_CODE request calls setRefreshing, but only
		// when the list is not empty.
		if (requestCode == DELETE_CODE)
		if(data.size()>0)
			messageListView.setRefreshing();
	}
	
   
	@Override
	protected void onResume() {
		super.onResume();
	}
}
