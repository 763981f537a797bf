/*
 * Shows and posts comments for one article or stream post, picked by the article_id or post_id
 * intent extra. Each list task (first load, pull-down reload, pull-up paging, and fetching newer
 * comments after a post) runs its request in onTaskLoading, which turns the JSON reply into row
 * maps via initCommentData; onTaskFinish then merges those maps into dataSource. Two lists run
 * side by side: dataSource feeds the adapter, and beans keeps the parsed CommentBean objects. Row
 * binding and clicks look comments up in beans by row position, so the two lists must keep one
 * order. The lt and gt timestamps serve as cursors for older and newer pages, and tapping a row
 * arms a reply through quote_id before the send button posts the text.
 */
package com.prinodor.template.activity.comment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.kit.bitmap.core.DisplayImageOptions;
import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitAdapter;
import com.android.kit.utils.KitLog;
import com.android.kit.utils.SpecialViewBinderListener;
import com.prinodor.template.R;
import com.prinodor.template.activity.user.UserInfoPagerActivity;
import com.prinodor.template.activity.user.UserPhotosActivity;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.CommentBean;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;
import com.prinodor.template.widget.MessageInputLayout;
import com.prinodor.template.widget.ResizeLayout;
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
 * Acts as its own row binder, row-click, pull-to-refresh, layout-resize and send-button listener,
 * so every callback shares the fields below.
 */
public class CommentListActivity extends YRootActivity implements
		SpecialViewBinderListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView>,ResizeLayout.OnResizeListener,View.OnClickListener {
	/**
	 * Task ids passed to startTask and runAsyncTask and switched on in onTaskLoading and
	 * onTaskFinish. REFRESH_COMMENT_CODE is also reused as the request code when opening a
	 * profile.
	 */
	private final static int GET_COMMENT_CODE = 1; // 获取评论ID
	private final static int REFRESH_COMMENT_CODE = 2; // 刷新评论ID
	private final static int MORE_COMMENT_CODE = 3; // 更多评论ID

	private final static int SEND_COMMENT_CODE = 4; // 发布评论ID
	
	/**
	 * Fetches only comments newer than gt; it runs after a successful send so the new comment
	 * appears at the top.
	 */
	private final static int REFRESH_NEW_DATA = 5; // 更新评论

	private PullToRefreshListView refreshListView;
	private View footerView;
	private String article_id = "";
	private String post_id = "";
	/**
	 * Empty means a top-level comment. input and replyChoices set it; initInput clears it, and so
	 * does OnResize when the keyboard closes with no text.
	 */
	private String quote_id = ""; // 评论ID
	private EditText commEditText;
	/**
	 * One map per comment, using the keys listed in onCreate; it is only changed in onTaskFinish.
	 */
	private List<HashMap<String, Object>> dataSource = new ArrayList<HashMap<String, Object>>();
	private KitAdapter adapter = null;
	private DisplayImageOptions options;
	/**
	 * Kept in the same order as dataSource. Every insert or clear here must mirror one in
	 * dataSource, because onSpecialViewBinder and the click handlers index beans by row position.
	 */
	private ArrayList<CommentBean> beans = new ArrayList<CommentBean>();
	
	MessageInputLayout inputLayout;
	private Button sendButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.comment_list);
		setTitleText("评论");
		// Avatars are cached in memory and on disc, and one placeholder serves for loading,
		// failure and empty URLs.
		options = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.ARGB_8888)
				.showImageOnFail(R.drawable.moren) // 设置图片加载/解码过程中错误时候显示的图片
				.showImageForEmptyUri(R.drawable.moren) // 设置图片Uri为空或是错误的时候显示的图片
				.showStubImage(R.drawable.moren).build();// 设置图片下载期间显示的图片
		refreshListView = (PullToRefreshListView) findViewById(R.id.lv_comment);

		refreshListView.getRefreshableView().setDivider(
				getResources().getDrawable(R.drawable.line_bg));

		// BOTH allows pull-down reload and pull-up paging; onTaskFinish switches to
		// PULL_FROM_START once a short page shows the end has been reached.
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshListView.setOnItemClickListener(this);
		refreshListView.setOnRefreshListener(this);
		
		inputLayout = (MessageInputLayout) findViewById(R.id.ll_buttom_content);
		inputLayout.setMessageLength(140);
		commEditText = inputLayout.getMsgView();
		sendButton = inputLayout.getSendView();
		sendButton.setOnClickListener(this);
		
		ResizeLayout resizeLayout = (ResizeLayout) findViewById(R.id.resize_layout);
		resizeLayout.setOnResizeListener(this);
		
		// Every request checks article_id first and uses post_id only when article_id is empty.
		article_id = getIntent().getStringExtra("article_id");
		post_id = getIntent().getStringExtra("post_id");


		// Each key in from binds to the view id at the same index; onSpecialViewBinder takes over
		// four of these views.
		String[] from = new String[] { "thumb_url", "nick_name",
				"quote_nick_name", "time", "quote_content", "content" };

		adapter = new KitAdapter(this, dataSource, R.layout.comment_list_item,
				from, new int[] { R.id.user_logo, R.id.tv_nick_name,
						R.id.tv_quote_nick_name, R.id.tv_add_time,
						R.id.tv_quote_text, R.id.tv_content });

		adapter.setSpecialViewBinderListener(this);
		adapter.setCurrentViewBackground(R.drawable.moren1, R.drawable.moren1);

		refreshListView.setAdapter(adapter);
		// lt is still empty here, so the first request asks for the newest page.
		startTask(GET_COMMENT_CODE);
	}

	/**
	 * List tasks deliver a list of row maps, while a send delivers the raw reply string. A null
	 * result means onTaskLoading caught a request error and already reported it through
	 * baseHandler.
	 */
	@Override
	public void onTaskFinish(int taskId, Object result) {
		finishLoading();
		switch (taskId) {
		case GET_COMMENT_CODE:
		case REFRESH_COMMENT_CODE:
		case MORE_COMMENT_CODE:
			// Ends the pull animation even when the request failed.
			refreshListView.onRefreshComplete();
			List<HashMap<String, Object>> temp = (List<HashMap<String, Object>>) result;
			if (result != null && temp != null) {
				// A pull-down replaces every row. For example, 35 shown rows plus a 20-row page
				// gives 55 beans; subList(0, 35) is cleared, leaving 20 beans in step with the 20
				// new maps.
				if (taskId == REFRESH_COMMENT_CODE) {
					dataSource.clear();
					// the worker added this page's beans after the shown ones
					beans.subList(0, beans.size() - temp.size()).clear();
				}
				dataSource.addAll(temp);
				adapter.notifyDataSetChanged();
			}
			if (dataSource.size() > 0) {
				if (refreshListView.getRefreshableView().getFooterViewsCount() > 0)
					refreshListView.getRefreshableView().removeFooterView(
							footerView);
				// A page with fewer than 20 rows is treated as the last one: 12 rows adds the end
				// footer and turns off pull-up, while exactly 20 keeps pull-up on. A failed
				// request (temp null) restores BOTH.
				if (temp != null && temp.size() < 20) {
					footerView = BaseUtils.getErrorPageView(this, "已经是最后一条评论啦");
					refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					refreshListView.getRefreshableView().addFooterView(
							footerView, null, false);
				} else
					refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			}
			break;
		case SEND_COMMENT_CODE:
			// A failed post returns null, which also counts as empty here.
			if (TextUtils.isEmpty((String) result)) {
				ToastUtils.toastShort("评论失败");
			} else {
				try {
					JSONObject object = new JSONObject((String) result);
					// On success the input is reset, and only comments newer than gt are fetched
					// instead of reloading the whole list.
					if (object.optBoolean("success")) {
						ToastUtils.toastShort("评论成功");
						initInput();
						runAsyncTask(this, REFRESH_NEW_DATA);
					} else {
						// When the failure reply carries a data message, that message becomes the
						// toast and the input is still cleared.
						if (!TextUtils.isEmpty(object.optString("data"))) {
							initInput();
							ToastUtils.toastShort(object.optString("data"));
						} else
							ToastUtils.toastShort("评论出现异常");
					}
				} catch (JSONException e) {
					ToastUtils.toastShort("评论出现异常");
				}
			}
			break;
		case REFRESH_NEW_DATA:
			refreshListView.onRefreshComplete();
			// initCommentData already inserted these beans at indexes 0 through n-1, so prepending
			// the maps keeps both lists aligned. For example, new comments a and b become rows 0
			// and 1 in each list.
			if (result != null) {
				List<HashMap<String, Object>> result2 = (List<HashMap<String, Object>>) result;
				if (result2 != null && result2.size() > 0) {
					dataSource.addAll(0, result2);
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}

	}
	
	/**
	 * Returns the input to a plain, non-reply state after a post: empty text, default hint, no
	 * quote_id, keyboard hidden.
	 */
	private void initInput() {
		commEditText.setText("");
		commEditText.setHint(R.string.comment_content_hint);
		quote_id = "";
		((InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).
		hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Returns what onTaskFinish receives: a row list for list tasks, the raw response for a send,
	 * or null after a request throws, once an error code has been sent to baseHandler.
	 */
	@Override
	public Object onTaskLoading(int taskId) {
		switch (taskId) {
		case GET_COMMENT_CODE:
		case REFRESH_COMMENT_CODE:
		case MORE_COMMENT_CODE:
			String url = "http://api.example/open/article/comments/";
			YHttpClient yHttpClient = new YHttpClient();
			HashMap<String, String> params = new HashMap<String, String>();
			// Article comments and stream-post comments use different endpoints and different id
			// parameter names.
			if (!TextUtils.isEmpty(article_id)) {
				params.put("article_id", article_id);
				url = "http://api.example/open/article/comments/";
			} else if (!TextUtils.isEmpty(post_id)) {
				params.put("post_id", post_id);
				url = "http://api.example/open/stream/comments/";
			}
			// lt asks for comments older than the oldest one loaded; a pull-down clears it first
			// so the reload starts from the top.
			if (!TextUtils.isEmpty(lt)) {
				params.put("lt", lt);
			}
			try {
				String result = yHttpClient.getString(url, params);
				return initCommentData(result, taskId);
			} catch (ClientProtocolException e) {

				baseHandler.sendEmptyMessage(17);

			} catch (IOException e) {

				baseHandler.sendEmptyMessage(17);
			}
			/**
			 * 没有网络
			 */
			catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case SEND_COMMENT_CODE:
			url = "http://api.example/open/comment/add/";
			String id = "";
			yHttpClient = new YHttpClient();
			params = new HashMap<String, String>();
			// For a stream post the request also carries article_id "0", and that "0" is the id
			// that goes into the signature below.
			if (!TextUtils.isEmpty(article_id)) {
				params.put("article_id", article_id);
				id = article_id;
			} else if (!TextUtils.isEmpty(post_id)) {
				params.put("stream_post_id", post_id);
				params.put("article_id", "0");
				id = "0";
			}
			params.put("nick_name", UserUtils.getNickname());
			params.put("content", commEditText.getText().toString());
			// code is an MD5 value built from the target id, the device IMEI, the comment text and
			// the nickname, using the same values sent in the other params.
			String code = BaseUtils.getMD5Code(id, BaseUtils.getIMEI(this),
					commEditText.getText().toString(), UserUtils.getNickname());
			params.put("code", code);
			// quote_id is added only when a reply target is armed, which makes this post a reply
			// rather than a top-level comment.
			if (!TextUtils.isEmpty(quote_id)) {
				params.put("quote_id", quote_id);
			}
			try {
				return yHttpClient.postString(url, params);
			} catch (ClientProtocolException e) {

				baseHandler.sendEmptyMessage(17);

			} catch (IOException e) {

				baseHandler.sendEmptyMessage(17);
			}
			/**
			 * 没有网络
			 */
			catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case REFRESH_NEW_DATA:
			url = "http://api.example/open/article/comments/";
			yHttpClient = new YHttpClient();
			params = new HashMap<String, String>();
			if (!TextUtils.isEmpty(article_id)) {
				params.put("article_id", article_id);
				url = "http://api.example/open/article/comments/";
			} else if (!TextUtils.isEmpty(post_id)) {
				params.put("post_id", post_id);
				url = "http://api.example/open/stream/comments/";
			}
			// gt is the added_on of the newest loaded comment, so this fetch returns only comments
			// posted since then.
			if (!TextUtils.isEmpty(gt)) {
				params.put("gt", gt);
			}
			try {
				String result = yHttpClient.getString(url, params);
				return initCommentData(result, taskId);
			} catch (ClientProtocolException e) {

				baseHandler.sendEmptyMessage(17);

			} catch (IOException e) {

				baseHandler.sendEmptyMessage(17);
			}
			/**
			 * 没有网络
			 */
			catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		}
		return null;
	}

	/**
	 * Paging cursors taken from added_on: lt bounds the next older page, and gt bounds the fetch
	 * of newer comments.
	 */
	private String lt = "";
	private String gt = "";

	/**
	 * Also appends the parsed beans to beans and updates lt and gt. It always returns a list,
	 * which is empty when the reply has no rows or fails to parse; the error paths report through
	 * baseHandler instead.
	 */
	private synchronized List<HashMap<String, Object>> initCommentData(
			String result, int taskId) {
		List<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
		try {
			JSONObject object = new JSONObject(result);
			if (object.has("data")) {
					JSONArray data = object.optJSONArray("data");
				if (data != null && data.length() > 0) {
					if (taskId == REFRESH_COMMENT_CODE) {
						baseHandler.sendEmptyMessage(34);
					}
					int size = data.length();
					for (int i = 0; i < size; i++) {
						JSONObject item = data.optJSONObject(i);
						CommentBean bean = getCommentBean(item);
						// A MORE page is fetched past lt, below the rows already shown, so only
						// the other tasks take gt from their first item.
						if(i == 0 && taskId != MORE_COMMENT_CODE) {
							gt = bean.added_on;
						}
						HashMap<String, Object> hashMap = bean2map(bean);
						// The last item sets lt. The exception is REFRESH_NEW_DATA once lt exists,
						// because those rows sit above the list and must not move the older-page
						// cursor. For example, a 20-row first page sets lt to item 19's added_on.
						if(REFRESH_NEW_DATA != taskId || TextUtils.isEmpty(lt)) {
							if(i == (size -1)) {
								lt = bean.added_on;
							}
						}
						temp.add(hashMap);
						// Newer comments go in order at indexes 0, 1, 2 and so on, ahead of
						// existing beans, to match how onTaskFinish prepends their maps; every
						// other task appends.
						if(taskId == REFRESH_NEW_DATA) {
							beans.add(i, bean);
						}else {
							beans.add(bean);
						}
					}
				} else {
					// An empty page shows the first-comment empty view only when the list has no
					// rows, and the view change is posted to the UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (dataSource.size() <= 0)
								refreshListView
										.setEmptyView(BaseUtils
												.getErrorPageView(
														CommentListActivity.this,
														"快来写第一条评论吧:)"));

						}
					});
				}
			} else
				baseHandler.sendEmptyMessage(17);
		} catch (JSONException e) {
			baseHandler.sendEmptyMessage(136);
		}
		return temp;
	}

	/**
	 * bean转化成map在显示
	 * 
	 * @param bean
	 * @return
	 */
	private HashMap<String, Object> bean2map(CommentBean bean) {
		// Uses "" for a missing avatar or quote field so the binder's isEmpty checks hide those
		// views.
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		if (bean.user != null && bean.user.avatar != null
				&& !TextUtils.isEmpty(bean.user.avatar.thumb_url))
			hashMap.put("thumb_url", bean.user.avatar.thumb_url);
		else
			hashMap.put("thumb_url", "");

		// When the comment has a user record, that user's name is shown instead of the comment's
		// own nick_name.
		String nick_name = "";
		if (bean.user == null)
			nick_name = bean.nick_name;
		else
			nick_name = bean.user.name;

		hashMap.put("nick_name", nick_name);
		// The quoted name appears only if the quote has a nick_name, and even then the quoted
		// user's name is preferred.
		if (bean.quote != null && !TextUtils.isEmpty(bean.quote.nick_name)) {
			hashMap.put("quote_nick_name", bean.quote.user == null ? bean.quote.nick_name : bean.quote.user.name);
		} else
			hashMap.put("quote_nick_name", "");
		hashMap.put("time", bean.time);
		if (bean.quote != null && !TextUtils.isEmpty(bean.quote.content))
			hashMap.put("quote_content", bean.quote.content);
		else
			hashMap.put("quote_content", "");
		hashMap.put("content", bean.content);
		return hashMap;
	}

	/**
	 * Missing string fields become empty through optString. Recurses for the quote only when it
	 * has a content key; otherwise quote stays null and the row is treated as a plain comment.
	 */
	private CommentBean getCommentBean(JSONObject item) {
		CommentBean commentBean = new CommentBean();
		commentBean.added_on = item.optString("added_on");
		commentBean.article_id = item.optString("article_id");
		commentBean.id = item.optString("id");
		commentBean.time = item.optString("time");
		commentBean.stream_post_id = item.optString("stream_post_id");
		commentBean.content = item.optString("content");
		commentBean.nick_name = item.optString("nick_name");

		if (item.has("quote")) {
			JSONObject quote = item.optJSONObject("quote");
			if (quote != null && quote.has("content"))
				commentBean.quote = getCommentBean(quote);
		}
		if (item.has("user"))
			commentBean.user = UserUtils.json2User(item.optJSONObject("user"));
		return commentBean;
	}

	/**
	 * Looks comments up in beans by position, which relies on beans and dataSource sharing one
	 * order; the returned flag is true for the four views bound here.
	 */
	@Override
	public boolean onSpecialViewBinder(final View view, Object text, View parent,
			Map<String, ?> data, final int position) {
		boolean handled = false;
		switch (view.getId()) {
		case R.id.user_logo: // 用户头像
			// The avatar is shown only for users with a mobile number, and the same check guards
			// the click, so a hidden avatar never opens a profile.
			if (beans.get(position).user == null
					|| TextUtils.isEmpty(beans.get(position).user.mobile)) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				adapter.getImageLoader().displayImage((String) text,
						(ImageView) view, options);
			}
			// 头像点击
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (beans.get(position).user != null
							&& !TextUtils.isEmpty(beans.get(position).user.mobile)) {
						Intent intent = new Intent();
						// Tapping one's own entry (a mobile equal to the logged-in user's) opens
						// UserPhotosActivity, and anyone else opens UserInfoPagerActivity.
						if(UserUtils.getMobile().equals(beans.get(position).user.mobile)) {
							intent.setClass(CommentListActivity.this, UserPhotosActivity.class);
						}else {
							intent.setClass(CommentListActivity.this, UserInfoPagerActivity.class);
						}

						intent.putExtra("user", beans.get(position).user);
						intent.putExtra("name", beans.get(position).nick_name);
						intent.putExtra("mobile",beans.get(position).user.mobile);
						startActivityForResult(intent,REFRESH_COMMENT_CODE);
					}
				}
			});
			handled = true;
			break;
		case R.id.tv_nick_name: // 昵称
			if (TextUtils.isEmpty((CharSequence) text)) {
				view.setVisibility(View.GONE);
				((TextView) view).setText("");
			} else {
				// Only comments with a user record get a clickable name in the link colour, and
				// the click still requires a mobile number; names without a user are plain text.
				if(beans.get(position).user != null) {
					view.setClickable(true);
					((TextView) view).setTextColor(getResources().getColor(R.color.link_color));
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (beans.get(position).user != null
									&& !TextUtils.isEmpty(beans.get(position).user.mobile)) {
								Intent intent = new Intent();
								if(UserUtils.getMobile().equals(beans.get(position).user.mobile)) {
									intent.setClass(CommentListActivity.this, UserPhotosActivity.class);
								}else {
									intent.setClass(CommentListActivity.this, UserInfoPagerActivity.class);
								}
								intent.putExtra("user", beans.get(position).user);
								intent.putExtra("name", beans.get(position).nick_name);
								intent.putExtra("mobile",beans.get(position).user.mobile);
								startActivityForResult(intent,REFRESH_COMMENT_CODE);
							}
						}
					});
				}else {
					view.setClickable(false);
					((TextView) view).setTextColor(getResources().getColor(R.color.light_black));
				}
				view.setVisibility(View.VISIBLE);
				// Names longer than 10 characters are cut, so a 12-character name shows its first
				// 10 characters plus "…".
				String str = (String) text;
				if (str.length() > 10)
					str = str.substring(0, 10) + "…";
				((TextView) view).setText(str);
			}
			handled = true;
			break;
		case R.id.tv_quote_nick_name: // 引用昵称
			// With no quote, the name becomes INVISIBLE and keeps its space, while the tv_reply
			// label is removed with GONE.
			if (TextUtils.isEmpty((CharSequence) text)) {
				view.setVisibility(View.INVISIBLE);
				parent.findViewById(R.id.tv_reply).setVisibility(View.GONE);
			} else {
				parent.findViewById(R.id.tv_reply).setVisibility(View.VISIBLE);
				view.setVisibility(View.VISIBLE);
				String str = (String) text;
				if (str.length() > 10)
					str = str.substring(0, 10) + "…";
				((TextView) view).setText(str);
				
				//监听引用图标点击
				if(beans == null || beans.get(position) == null || beans.get(position).quote == null || beans.get(position).quote.user == null) {
					view.setClickable(false);
					((TextView) view).setTextColor(getResources().getColor(R.color.light_black));
				}else {
					// The quoted name links to a profile only when the quoted comment has a user;
					// the click then checks that user's mobile and applies the same own-profile
					// rule as the avatar.
					view.setClickable(true);
					((TextView) view).setTextColor(getResources().getColor(R.color.link_color));
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(beans.get(position).quote.user != null
									&& !TextUtils.isEmpty(beans.get(position).quote.user.mobile)) {
								Intent intent = new Intent();
								if(UserUtils.getMobile().equals(beans.get(position).quote.user.mobile)) {
									intent.setClass(CommentListActivity.this, UserPhotosActivity.class);
								}else {
									intent.setClass(CommentListActivity.this, UserInfoPagerActivity.class);
								}
								intent.putExtra("user", beans.get(position).quote.user);
								intent.putExtra("name", beans.get(position).quote.nick_name);
								intent.putExtra("mobile",beans.get(position).quote.user.mobile);
								startActivityForResult(intent,REFRESH_COMMENT_CODE);
							}
						}
					});
				}
					
			}
			handled = true;
			break;
		case R.id.tv_quote_text: // 引用内容
			// Empty for plain comments, because bean2map stores "" when there is no quote content.
			if (TextUtils.isEmpty((CharSequence) text)) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				((TextView) view).setText((CharSequence) text);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}

	/**
	 * With the keyboard up, a tap only hides it. Otherwise the row becomes the reply target, after
	 * first asking for a nickname if none is saved.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		if(isShow) {
			((InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).
			hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}else {
			// List positions run one ahead of beans, so position 1 maps to beans[0].
			final CommentBean itemBean = beans.get(position - 1);
			
			String nick = UserUtils.getNickname();
			if(TextUtils.isEmpty(nick)) {
				inputLayout.inputNick(new InputNickDialog.OnInputNameFinishedListener() {
					
					@Override
					public void onInputNameOK(String inputStr) {
						input(itemBean, position);
					}
				});
			}else {
				input(itemBean, position);
			}
			
			KitLog.e(TAG, itemBean.nick_name);
		}
	}
	
	/**
	 * Targets a plain comment directly; a comment that itself quotes another asks which of the two
	 * to answer.
	 */
	private void input(CommentBean itemBean,int position) {
		if (itemBean.quote == null) {// 不用弹出选择框
			quote_id = itemBean.id;
			// Removing pending what-0 messages stops repeated taps from queuing several prompts;
			// after 200 ms the handler focuses the input and opens the keyboard.
			handler.removeMessages(0);
			Message message = new Message();
			message.what = 0;
			message.obj = itemBean.user == null ? itemBean.nick_name
					: itemBean.user.name;
			message.arg1 = position;
			handler.sendMessageDelayed(message, 200);
			KitLog.err("不弹提示......");
		} else {
			KitLog.err("弹提示......");
			replyChoices(itemBean, position);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		lt = "";
		runAsyncTask(this, REFRESH_COMMENT_CODE);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		runAsyncTask(this, MORE_COMMENT_CODE);

	}

	/**
	 * Choice 0 replies to the comment, 1 to its quoted comment, and 2 returns without touching
	 * quote_id. Touches outside the dialog do not dismiss it.
	 */
	private void replyChoices(final CommentBean itemBean,final int  position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		String[] items = new String[] { "回复评论", "回复引用的评论", "取消" };
		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String who = "";
				switch (which) {
				case 0:
					who = itemBean.user == null ? itemBean.nick_name
							: itemBean.user.name;
					quote_id = itemBean.id;
					break;
				case 1:
					who = itemBean.quote.user == null ? itemBean.quote.nick_name
							: itemBean.quote.user.name;
					quote_id = itemBean.quote.id;
					break;
				case 2:
					return;
				default:
					break;
				}
				handler.removeMessages(0);
				Message message = new Message();
				message.what = 0;
				message.obj = who;
				message.arg1 = position;
				handler.sendMessageDelayed(message, 500);
			}
		});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * True while the last resize shrank the layout, which OnResize takes to mean the soft keyboard
	 * is up.
	 */
	private boolean isShow = false;
	
	/**
	 * what 0 prepares the input for a reply to msg.obj and then schedules what 1, which scrolls
	 * the list to the tapped row.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				try {
					refreshListView.getRefreshableView().setSelection(msg.arg1);
				} catch (Exception e) {
					KitLog.printStackTrace(e);
				}
				break;
			case 0:
				commEditText.setText("");
				commEditText.requestFocus();
				commEditText.setHint("回复：" + msg.obj);
				((InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).
					showSoftInput(commEditText, 0);
				Message message1 = new Message();
				message1.what = 1;
				// arg1 holds the tapped list position, and one less gives the selection index; the
				// scroll runs 600 ms after the keyboard is requested.
				message1.arg1 = msg.arg1-1;
				handler.sendMessageDelayed(message1, 600);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * A drop in height counts as the keyboard opening, and anything else as closed; the logged
	 * case, 896 to 350, sets isShow to true.
	 */
	@Override
	public void OnResize(int w, int h, int oldw, int oldh) {
		//w640:h350:oldw640:oldh896
		KitLog.err("w"+w+":h"+h+":oldw"+oldw+":oldh"+oldh);
		if(oldh > h) {
			isShow = true;
		}else {
			isShow = false;
		}
		// When the layout grows back with nothing typed and inputLayout's Iat dialog not showing,
		// the reply target is dropped, so the next send is a plain comment.
		if(oldh < h) {
			String comment = commEditText.getText().toString();
			//Edittext中是否有输入内容
			//是否有弹出窗口显示
			if(TextUtils.isEmpty(comment)
					&& !inputLayout.getIatDialog().isShowing()) {
				quote_id = "";
				commEditText.setHint(R.string.comment_content_hint);
			}	
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			String comment = commEditText.getText().toString();
			// Empty text is refused here; otherwise the SEND task reads the text and quote_id when
			// it runs.
			if(TextUtils.isEmpty(comment)) {
				ToastUtils.toastShort("请输入回复内容");
			}else {
				startTask(SEND_COMMENT_CODE);
			}
			break;

		default:
			break;
		}
	}

}
