/*
 * Shows the user's friends in a pull-to-refresh list and keeps a dot on the title bar's right side
 * that marks unread greetings. Each onResume starts a friend fetch (REFRESH_CODE) and a greeting
 * check (GREETING_CODE). For REFRESH_CODE, onTaskLoading performs the HTTP GET and onTaskFinish
 * passes the text to analyze, which rebuilds the row maps the adapter reads. The GREETING_CODE
 * task has no loading case, so its finish only reads the cached count, sets the dot and schedules
 * itself again through handler. onPause drops any pending schedule. Tapping a row opens
 * ChatActivity for that friend, and the right layout opens GreetingListActivity.
 */
package com.prinodor.template.activity.soulMate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitAdapter;
import com.android.kit.utils.KitLog;
import com.android.kit.utils.SpecialViewBinderListener;
import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.FriendsBean;
import com.prinodor.template.cache.RefreshTypeCache;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.UserUtils;
import com.prinodor.template.widget.list.PullToRefreshBase;
import com.prinodor.template.widget.list.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友列表
 * 
 */
public class FriendsListActivity extends YRootActivity implements
		PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {

	private PullToRefreshListView messageListView;

	/**
	 * Row maps shared with the adapter by reference; analyze clears and refills this same list
	 * rather than replacing it, so notifyDataSetChanged sees the new rows.
	 */
	private List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private KitAdapter adapter;
	/**
	 * Beans keyed by bean id, rebuilt on each non-empty response; a repeated id keeps the last
	 * bean.
	 */
	private HashMap<String, FriendsBean> friends = new HashMap<String, FriendsBean>();
	private static final int REFRESH_CODE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.article_fragment);
		// 初始化title和rightlayout
		setTitleText("Soul Mates");
		rightLayout.setVisibility(View.VISIBLE);
		// Must run before the first GREETING_CODE finish, because unreadGreetingCount uses the
		// greetingDotView assigned here.
		initRight();
		messageListView = (PullToRefreshListView) findViewById(R.id.lv_message);
		messageListView.getRefreshableView().setDivider(
				getResources().getDrawable(R.drawable.line_bg));
		messageListView.setOnItemClickListener(this);
		messageListView.setOnRefreshListener(this);
		messageListView.getRefreshableView().setCacheColorHint(0);
		messageListView.getRefreshableView().setDrawingCacheBackgroundColor(0);

		// Map keys and view ids pair by index, e.g. "un_read_count" binds to R.id.tv_count.
		String[] from = { "thumb_url", "name", "last_word", "un_read_count",
				"last_update" };
		adapter = new KitAdapter(this, data, R.layout.friends_list_item, from,
				new int[] { R.id.iv_friend_logo, R.id.tv_friend_name,
						R.id.tv_friend_say, R.id.tv_count, R.id.tv_time });

		adapter.setCurrentViewBackground(R.drawable.moren, R.drawable.moren);
		// Returning true means this view was bound here; false leaves the view to the adapter's
		// default binding. The count badge is hidden for an empty value or one at or below zero,
		// e.g. "0" hides it and "3" shows "3".
		adapter.setSpecialViewBinderListener(new SpecialViewBinderListener() {

			@Override
			public boolean onSpecialViewBinder(View view, Object data,
					View parent, Map<String, ?> dataMap, int position) {
				switch (view.getId()) {
				case R.id.tv_count:
					if (TextUtils.isEmpty((CharSequence) data)) {
						view.setVisibility(View.GONE);
					} else {
						int count = Integer.valueOf((String) data);
						if (count <= 0) {
							view.setVisibility(View.GONE);
						} else {
							((TextView) view).setText((String) data);
							view.setVisibility(View.VISIBLE);
						}
					}
					return true;
				default:
					return false;
				}

			}
		});
		messageListView.setAdapter(adapter);
		showLoading("正在获取好友…");
	}

	@Override
	protected void onResume() {
		// Drops any pending delayed message first, so repeated resumes keep one three-minute cycle
		// instead of stacking extra ones.
		handler.removeMessages(GREETING_CODE);
		runAsyncTask(this, GREETING_CODE);
		runAsyncTask(this, REFRESH_CODE);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// 离开时停止定时刷新，onResume 会重新开始
		handler.removeMessages(GREETING_CODE);
		super.onPause();
	}

	@Override
	public void onTaskFinish(int tag, Object result) {
		switch (tag) {
		case REFRESH_CODE:
			finishLoading();
			messageListView.onRefreshComplete();
			// A null result means onTaskLoading caught a request error and already reported it
			// through baseHandler.
			if (null != result && !TextUtils.isEmpty((String) result)) {
				analyze((String) result);
				adapter.notifyDataSetChanged();
			}
			break;
		case GREETING_CODE:
			KitLog.err("initTitle .....");
			unreadGreetingCount();
			// 180000 ms is three minutes. The handler then reruns the task, which finishes here
			// again, so the check repeats until onPause removes the message.
			handler.sendEmptyMessageDelayed(GREETING_CODE, 180000);
			break;
		}
		super.onTaskFinish(tag, result);
	}

	@Override
	public Object onTaskLoading(int tag) {
		switch (tag) {

		case REFRESH_CODE:
			YHttpClient yHttpClient = new YHttpClient();
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				// The request is identified by an MD5 code built from the stored mobile number and
				// the device IMEI.
				params.put("code", BaseUtils.getMD5Code(
						UserUtils.getMobile(), BaseUtils.getIMEI(this)));
				return yHttpClient.getString(
						"https://u14.parentsapp.example/open/user/friends/", params);

			} catch (ClientProtocolException e) {
				// Each failure sends a message number to baseHandler and then falls through to
				// return null.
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

	private void analyze(String result) {
		if (TextUtils.isEmpty(result))
			return;
		try {
			JSONArray dataArr = new JSONObject(result).optJSONArray("data");
			// With no friends, the rows are emptied and the list gets an error page as its empty
			// view. friends and the saved ids are left untouched.
			if (dataArr == null || dataArr.length() <= 0) {
				data.clear();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Checked again inside the runnable, so the empty view is set only if the
						// list is still empty when the runnable runs.
						if (data.size() <= 0)
							messageListView
									.setEmptyView(BaseUtils
											.getErrorPageView(
													FriendsListActivity.this,
													"您暂时未添加任何好友"));

					}
				});
				return;
			}
			int size = dataArr.length();
			data.clear();
			friends.clear();
			// A set, so a friend id seen twice is saved once.
			Set<String> ids = new HashSet<String>();
			for (int i = 0; i < size; i++) {
				JSONObject item = dataArr.optJSONObject(i);
				FriendsBean bean = new FriendsBean(item);
				friends.put(bean.id, bean);

				HashMap<String, Object> map = new HashMap<String, Object>();
				// Rows without a friend object get no name, thumbnail or friendMobile keys.
				if (null != bean.friend) {
					map.put("name", bean.friend.name);
					if (null != bean.friend.avatar) {
						map.put("thumb_url", bean.friend.avatar.thumb_url);
					}
				}
				map.put("last_word", bean.last_word);
				map.put("un_read_count", bean.un_read_count);
				map.put("last_update", bean.last_update);
				map.put("id", bean.id);
				if (null != bean.friend) {
					map.put("friendMobile", bean.friend.mobile);
					map.put("name", bean.friend.name);
				}
				map.put("bean", bean);
				if (null != bean.friend) {
					ids.add(bean.friend.id);
				}
				data.add(map);
			}
			// Stores every friend id from this response and resets the cached unread dialog count
			// to "0".
			UserUtils.saveFriendsId(ids);
			RefreshTypeCache.setRefreshType("unread_dialog_count", "0");

		} catch (JSONException e) {
			// Input that is not a JSON object fails at the parse above, before data is touched.
			baseHandler.sendEmptyMessage(136);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracts one from the list position to get the data index, e.g. position 1 selects
		// data.get(0).
		HashMap<String, Object> map = data.get(position - 1);
		Intent intent = new Intent();
		intent.setClass(FriendsListActivity.this, ChatActivity.class);
		intent.putExtra("person", (FriendsBean) map.get("bean"));
		intent.putExtra("type", ChatActivity.ComeFromType.frinends);
		startActivityForResult(intent, 2);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		runAsyncTask(this, REFRESH_CODE);
	}

	@Override
	public void rightClick(View v) {

		Intent intent = new Intent();
		intent.setClass(this, GreetingListActivity.class);
		startActivity(intent);
	}

	private static final int GREETING_CODE = 2;
	// 定时刷新未读招呼数
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			runAsyncTask(FriendsListActivity.this, GREETING_CODE);

			super.handleMessage(msg);
		}
	};

	ImageView greetingDotView;

	/**
	 * A missing cached count counts as "0". For example, "2" shows the dot and "0" hides it.
	 */
	private void unreadGreetingCount() {
		String greeting = RefreshTypeCache
				.getRefreshType("unread_greeting_count");// 是否有新的greeting
		if (TextUtils.isEmpty(greeting))
			greeting = "0";
		int unReadcount = Integer.valueOf(greeting);
		if (unReadcount > 0) {
			greetingDotView.setVisibility(View.VISIBLE);
		} else {
			greetingDotView.setVisibility(View.GONE);
		}
	}

	private void initRight() {
		// inflate with a root attaches the layout and returns the root, so view is rightLayout
		// itself. Its background and click listener apply to the whole right area.
		rightLayout.removeAllViews();
		View view = getLayoutInflater().inflate(R.layout.right_dot,
				rightLayout);
		view.setBackgroundResource(R.drawable.button_back_bg);
		greetingDotView = (ImageView) view.findViewById(R.id.greeting_count);
		greetingDotView.setVisibility(View.GONE);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FriendsListActivity.this,
						GreetingListActivity.class);
				startActivity(intent);
			}
		});
	}

}
