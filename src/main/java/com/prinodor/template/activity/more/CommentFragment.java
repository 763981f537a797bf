/*
 * Shows a paged list of comments fetched from the URL passed in, either replies the user received
 * or the user's own comments, and lets the user reply to a row. A load runs through onTaskLoading,
 * which fetches a page using the lt cursor and parses it with initReplies or initComment. The
 * parser returns row maps and appends matching entries to beans and objects. onTaskFinish then
 * merges the rows into dataSource and sets the end-of-list footer. Tapping a row opens showDialog,
 * which leads to gotoOriginal or to input, and the send button posts the reply as ADD_COMMENT.
 */
package com.prinodor.template.activity.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.prinodor.template.Device;
import com.prinodor.template.R;
import com.prinodor.template.activity.RefreshListener;
import com.prinodor.template.activity.article.ArticleDetailsActivity;
import com.prinodor.template.activity.blog.StreamPostActivity;
import com.prinodor.template.activity.comment.InputNickDialog;
import com.prinodor.template.activity.user.UserInfoPagerActivity;
import com.prinodor.template.activity.user.UserPhotosActivity;
import com.prinodor.template.base.YRootFragment;
import com.prinodor.template.bean.CommentBean;
import com.prinodor.template.bean.MagazineBean;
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
 * The binder and click handlers rely on dataSource, beans and objects lining up by index. Each
 * parsed row adds one entry to each list, and onTaskFinish trims beans and objects when it
 * replaces dataSource on a pull-down refresh.
 */
public class CommentFragment extends YRootFragment implements PullToRefreshBase.OnRefreshListener2<ListView>, SpecialViewBinderListener, AdapterView.OnItemClickListener, View.OnClickListener, ResizeLayout.OnResizeListener {
	/**
	 * Task tags passed to startTask and runAsyncTask and switched on in onTaskLoading and
	 * onTaskFinish. LOAD and REFRESH replace the list, MORE appends to it, and ADD posts a reply.
	 */
	private static final int LOAD_COMMENT = 1;
	private static final int REFRESH_COMMENT = 2;
	private static final int MORE_COMMENT = 3;
	private static final int ADD_COMMENT = 4;
	/**
	 * Paging cursor sent as the lt parameter; empty means the first page. The parsers set it to an
	 * id from the last row of each page, and a pull-down or a posted reply resets it to empty.
	 */
	private String lt = "";
	private CommentType type;
	private List<HashMap<String, Object>> dataSource = new ArrayList<HashMap<String, Object>>();
	/**
	 * One entry per row: a MagazineBean when the row has an article, the stream post JSON text
	 * when it has a stream post, or null for neither. gotoOriginal opens it.
	 */
	private ArrayList<Object> objects = new ArrayList<Object>();
	/**
	 * Parsed comment per row, read by the binder for name colours and click targets and by input
	 * for the ids of a reply.
	 */
	private ArrayList<CommentBean> beans = new ArrayList<CommentBean>();
	private MessageInputLayout inputView;
	private Button sendButton;
	private EditText commEditText;
	private PullToRefreshListView messageListView;
	private DisplayImageOptions options;
	private KitAdapter adapter;
	private View footerView;
	private String quote_id;// 回复的评论id
	/**
	 * article_id and post_id are copied from the row being replied to and decide which target id
	 * the ADD_COMMENT request carries.
	 */
	private String article_id;
	private String post_id;
	private String url;

	/**
	 * Packs the comment kind and list URL into the arguments bundle, from which onCreate reads
	 * them back.
	 */
	public static CommentFragment getInstance(CommentType type, String url) {
		CommentFragment mFragment = new CommentFragment();
		Bundle mBundle = new Bundle();
		mBundle.putString("url", url);
		mBundle.putSerializable("type", type);
		mFragment.setArguments(mBundle);
		return mFragment;
	}
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are read before super.onCreate, so url and type are already set when the base
		// class's onCreate runs.
		url = getArguments().getString("url");
		type = (CommentType) getArguments().getSerializable("type");
		super.onCreate(savedInstanceState);
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.comment_list, container, false);
		inputView = (MessageInputLayout) view.findViewById(R.id.ll_buttom_content);
		// Caps replies at 140 characters. The input bar stays hidden until input opens it for a
		// chosen row.
		inputView.setMessageLength(140);
		inputView.setVisibility(View.GONE);
		ResizeLayout resizeLayout = (ResizeLayout) view.findViewById(R.id.resize_layout);
		resizeLayout.setOnResizeListener(this);
		sendButton = inputView.getSendView();
		sendButton.setOnClickListener(this);
		commEditText = inputView.getMsgView();
		options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showStubImage(R.drawable.moren).bitmapConfig(Bitmap.Config.ARGB_8888).
				build();
		messageListView = (PullToRefreshListView) view.findViewById(R.id.lv_comment);
		messageListView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.line_bg));
		// BOTH allows pull-down refresh and pull-up paging. onTaskFinish switches to
		// PULL_FROM_START once a short page marks the end.
		messageListView.setMode(PullToRefreshBase.Mode.BOTH);
		messageListView.setOnRefreshListener(this);
		messageListView.getRefreshableView().setCacheColorHint(000000);
		// Each key in from binds to the view id at the same index in the array below, so both
		// arrays must keep the same order and length. thumb_url, nick_name, quote_nick_name,
		// quote_content and title are bound in onSpecialViewBinder.
		String[] from = new String[] { "thumb_url", "nick_name", "quote_nick_name", "time", "quote_content", "content","title" };
		adapter = new KitAdapter(getActivity(), dataSource, R.layout.comment_list_item, from, new int[] { R.id.user_logo, R.id.tv_nick_name, R.id.tv_quote_nick_name, R.id.tv_add_time,
				R.id.tv_quote_text, R.id.tv_content ,R.id.tv_title });
		adapter.setSpecialViewBinderListener(this);
		adapter.setCurrentViewBackground(R.drawable.moren1, R.drawable.moren1);
		messageListView.setAdapter(adapter);
		messageListView.setOnItemClickListener(this);
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The first load runs with lt still empty, so it fetches the first page.
		startTask(LOAD_COMMENT);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clearing the cursor makes the refresh fetch the first page again.
		lt = "";
		runAsyncTask(CommentFragment.this, REFRESH_COMMENT);

	}
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Keeps lt as the last parser left it, so the next page starts after the last row shown.
		runAsyncTask(CommentFragment.this, MORE_COMMENT);
	}

	@Override
	public void onTaskFinish(int tag, Object result) {
		switch (tag) {
		case REFRESH_COMMENT:
		case LOAD_COMMENT:
		case MORE_COMMENT:
			// The refresh indicator is closed for every load result, including after a failed
			// request.
			finishLoading();
			messageListView.onRefreshComplete();
			List<HashMap<String, Object>> temp = (List<HashMap<String, Object>>) result;
			// A failed request leaves onTaskLoading returning the base class's value instead of a
			// list, and this check skips merging when that is null. An empty page gives an empty,
			// non-null list, which still clears dataSource on a load or refresh.
			if(result != null && temp != null) {
				if(tag == REFRESH_COMMENT || tag == LOAD_COMMENT) {
					dataSource.clear();
					// Only a pull-down refresh drops the beans and objects shown before; the
					// worker added this page's after them.
					if (tag == REFRESH_COMMENT) {
						// Example: 20 rows were shown and the refresh parsed 5, so beans holds 25.
						// Clearing the first 20 leaves the 5 that match the new dataSource.
						beans.subList(0, beans.size() - temp.size()).clear();
						objects.subList(0, objects.size() - temp.size()).clear();
					}
					// The refresh listener is told only of a first load or pull-down that returned
					// a list, not of paging.
					if(listener!=null){
						listener.onRefresh();
					}
				}
				dataSource.addAll(temp);
				adapter.notifyDataSetChanged();
			}
			if (dataSource.size() > 0) {
				// Any old end footer is removed first so that at most one is attached.
				if (messageListView.getRefreshableView().getFooterViewsCount() > 0) {
					messageListView.getRefreshableView().removeFooterView(footerView);
				}
				// Pages are treated as 20 rows. A page of 7 rows means there is no more data, so
				// an end footer is added and pull-up is switched off. A full page of 20 keeps both
				// directions. When temp is null the mode stays as it was.
				if (temp != null && temp.size() < 20) {
					footerView = BaseUtils.getErrorPageView(getActivity(), "已经是最后一条评论啦");
					messageListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					messageListView.getRefreshableView().addFooterView(footerView, null, false);
				} else {
					messageListView.setMode(PullToRefreshBase.Mode.BOTH);
				}
			} 
			break;
		case ADD_COMMENT:
			finishLoading();
			// A null or empty response counts as a failed post.
			if (TextUtils.isEmpty((String) result)) {
				ToastUtils.toastShort("评论失败");
			} else {
				try {
					JSONObject object = new JSONObject((String) result);
					// initInput also clears lt, so the next list load starts from the first page.
					if (object.optBoolean("success")) {
						ToastUtils.toastShort("回复成功");
						initInput();
						messageListView.setRefreshing();
					} else {
						// A failure that carries a message in data clears the input and shows that
						// message. Without one, a generic error is shown.
						if (!TextUtils.isEmpty(object.optString("data"))) {
							initInput();
							ToastUtils.toastShort(object.optString("data"));
						} else {
							ToastUtils.toastShort("回复出现异常");
						}

					}
				} catch (JSONException e) {
					ToastUtils.toastShort("回复出现异常");
				}
			}
			break;
		}

	}

	@Override
	public Object onTaskLoading(int tag) {
		switch (tag) {
		case REFRESH_COMMENT:
		case LOAD_COMMENT:
		case MORE_COMMENT:
			HashMap<String, String> params = new HashMap<String, String>();
			// The lt parameter is left out on the first page, when the cursor is empty.
			if (!TextUtils.isEmpty(lt)) {
				params.put("lt", lt);
			}
			YHttpClient httpClient = new YHttpClient();
			try {
				String result = httpClient.getString(url, params);
				// Replies and own comments come back in different JSON shapes, so each type has
				// its own parser.
				if (type == CommentType.replies) {
					return initReplies(tag, result);
				} else {
					return initComment(tag, result);
				}
			} catch (ClientProtocolException e) {
				// A request error posts a code to baseHandler and then breaks out to the base
				// class's return value, so onTaskFinish gets no list.
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case ADD_COMMENT:
			String url_add = "http://u14.api.example/open/comment/add/";
			httpClient = new YHttpClient();
			params = new HashMap<String, String>();
			String id = "";
			// An article id wins over a stream post id, and an id of "0" counts as absent. For a
			// stream post the request sends article_id "0" and the signed id is "0". With neither
			// set, no target id is sent and the signed id stays empty.
			if (!TextUtils.isEmpty(article_id) && !"0".equals(article_id)) {
				params.put("article_id", article_id);
				id = article_id;
			} else if (!TextUtils.isEmpty(post_id) && !"0".equals(post_id)) {
				params.put("stream_post_id", post_id);
				params.put("article_id", "0");
				id = "0";
			}
			params.put("nick_name", UserUtils.getNickname());
			params.put("content", commEditText.getText().toString());
			// The code field is the MD5 helper applied to the target id, the value from getIMEI,
			// the reply text and the nickname, in that order. The text and nickname must match the
			// values put in params above.
			String code = BaseUtils.getMD5Code(id, BaseUtils.getIMEI(getActivity()), commEditText.getText().toString(), UserUtils.getNickname());
			params.put("code", code);
			// quote_id is sent only when replying to a specific row. initInput and OnResize clear
			// it.
			if (!TextUtils.isEmpty(quote_id)) {
				params.put("quote_id", quote_id);
			}

			try {
				return httpClient.postString(url_add, params);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		}
		return super.onTaskLoading(tag);
	}


	/**
	 * Parses a page of replies. Each array entry wraps the comment under reply and carries its
	 * article or stream_post beside it. It returns the rows for dataSource and appends to beans
	 * and objects as a side effect, so it must run exactly once per fetched page.
	 */
	private List<HashMap<String, Object>> initReplies(int tag, String result) {
		List<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
		try {

			JSONObject object = new JSONObject(result);
			JSONObject data = object.optJSONObject("data");
			if (data != null) {
				JSONArray replies = data.optJSONArray("replies");
				JSONObject item;
				if (replies != null && replies.length() > 0) {
					int size = replies.length();
					for (int i = 0; i < size; i++) {
						// The comment itself sits under reply, while id, article and stream_post
						// are read from the wrapper entry.
						item = replies.optJSONObject(i).optJSONObject("reply");
						CommentBean bean = getCommentBean(item);
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						if (bean.user != null && bean.user.avatar != null && !TextUtils.isEmpty(bean.user.avatar.thumb_url)) {
							hashMap.put("thumb_url", bean.user.avatar.thumb_url);
						} else {
							hashMap.put("thumb_url", "");
						}
						hashMap.put("nick_name", bean.user == null ? bean.nick_name : bean.user.name);
						// The current user's name takes precedence here. The quote's user name, or
						// else its nickname, is used only when that name is empty, and null when
						// there is no quoted nickname.
						String quote_name = UserUtils.getName();
						if (TextUtils.isEmpty(quote_name)) {
							if (bean.quote == null || TextUtils.isEmpty(bean.quote.nick_name)) {
								quote_name = null;
							} else {
								quote_name = bean.quote.user == null ? bean.quote.nick_name : bean.quote.user.name;
							}
						}
						hashMap.put("quote_nick_name",quote_name);

						hashMap.put("time", bean.time);
						if (bean.quote == null || TextUtils.isEmpty(bean.quote.content)) {
							hashMap.put("quote_content", "");
						} else {
							hashMap.put("quote_content", bean.quote.content);
						}

						hashMap.put("content", bean.content);

						if (i == size - 1) {
							// The wrapper's id, not the reply's, becomes the cursor for the next
							// page.
							lt = replies.optJSONObject(i).optString("id");
						}

						JSONObject article = null;
						if (replies.optJSONObject(i).has("article")) {
							article = replies.optJSONObject(i).optJSONObject("article");
						}
						JSONObject stream_post = null;
						if (replies.optJSONObject(i).has("stream_post")) {
							stream_post = replies.optJSONObject(i).optJSONObject("stream_post");
						}
						Object detail = null;
						String title="";
						// An article with a non-empty id wins over a stream post. title stays
						// empty for stream posts and for rows with neither, and the binder then
						// shows a fixed string.
						if (article != null && !TextUtils.isEmpty(article.optString("id"))) {// 有文章信息
							detail=initMagazineBean(article);
							title = article.optString("title");
						} else if (stream_post != null && !TextUtils.isEmpty(stream_post.optString("id"))) {// 呦品信息
							detail = stream_post.toString();
						}
						hashMap.put("title", title);
						// The three lists are appended together for every entry, which keeps their
						// indexes aligned.
						beans.add(bean);
						temp.add(hashMap);
						objects.add(detail);
					}

				} else {
					// An empty page posts to the UI thread, where it always shows a toast. It sets
					// an empty-list view matching the type only when nothing is shown yet. temp is
					// returned empty.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.toastShort("暂无评论");
							if(dataSource.size()<=0){
								switch (type) {
								case mycomment:
									messageListView.setEmptyView(BaseUtils.getErrorPageView(getActivity(), "您还没有留下任何评论信息:)"));
									break;
								case replies:
									messageListView.setEmptyView(BaseUtils.getErrorPageView(getActivity(), "未收到任何回复评论:)"));
									break;
								}
							}

						}
					});
				}
			} else {
				// A missing data object, or JSON that fails to parse, posts code 136 to
				// baseHandler, and an empty list is returned.
				baseHandler.sendEmptyMessage(136);
			}
		} catch (JSONException e) {
			baseHandler.sendEmptyMessage(136);
		}
		return temp;
	}

	/**
	 * Parses a page of the user's own comments, where each array entry is the comment itself with
	 * any article or stream_post inside it. It shapes rows as initReplies does and appends to
	 * beans and objects in the same way.
	 */
	private List<HashMap<String, Object>> initComment(int tag, String result) {
		List<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
		try {
			JSONObject object = new JSONObject(result);
			JSONObject data = object.optJSONObject("data");
			if (data != null) {
				JSONArray comments = data.optJSONArray("comments");
				JSONObject item;
				if (comments != null && comments.length() > 0) {
					int size = comments.length();
					for (int i = 0; i < size; i++) {
						item = comments.optJSONObject(i);
						CommentBean bean = getCommentBean(item);
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						// The avatar, and the name when set, come from the current user rather
						// than from the comment. The avatar is empty when the user has none.
						if (!TextUtils.isEmpty(UserUtils.getThumbUrl())) {
							hashMap.put("thumb_url", UserUtils.getThumbUrl());
						} else {
							hashMap.put("thumb_url", "");
						}
						String nick_name = UserUtils.getName();
						if (TextUtils.isEmpty(nick_name)) {
							nick_name = bean.user == null ? bean.nick_name : bean.user.name;
						}
						hashMap.put("nick_name", nick_name);

						// The quoted name is null without a quoted nickname. Otherwise it is the
						// quote's user name if the quote has a user, or else its nickname.
						hashMap.put("quote_nick_name", (bean.quote == null || TextUtils.isEmpty(bean.quote.nick_name)) ? null : (bean.quote.user == null ? bean.quote.nick_name : bean.quote.user.name));

						hashMap.put("time", bean.time);

						if (bean.quote == null || TextUtils.isEmpty(bean.quote.content)) {
							hashMap.put("quote_content", "");
						} else {
							hashMap.put("quote_content", bean.quote.content);
						}

						hashMap.put("content", bean.content);

						if (i == size - 1) {
							// Here the comment's own id becomes the cursor.
							lt = bean.id;
						}

						JSONObject article = null;
						if (item.has("article")) {
							article = item.optJSONObject("article");
						}
						JSONObject stream_post = null;
						if (item.has("stream_post")) {
							stream_post = item.optJSONObject("stream_post");
						}
						Object detail = null;
						String title="";
						if (article != null && !TextUtils.isEmpty(article.optString("id"))) {// 有文章信息
							detail=initMagazineBean(article);
							title = article.optString("title");
						} else if (stream_post != null && !TextUtils.isEmpty(stream_post.optString("id"))) {// 呦品信息
							detail = stream_post.toString();
						}
						hashMap.put("title", title);
						temp.add(hashMap);
						beans.add(bean);
						objects.add(detail);
					}

				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.toastShort("暂无评论");
							if(dataSource.size()<=0){
								switch (type) {
								case mycomment:
									messageListView.setEmptyView(BaseUtils.getErrorPageView(getActivity(), "您还没有留下任何评论信息:)"));
									break;
								case replies:
									messageListView.setEmptyView(BaseUtils.getErrorPageView(getActivity(), "未收到任何回复评论:)"));
									break;
								}
							}

						}
					});
				}
			} else {
				baseHandler.sendEmptyMessage(136);
			}
		} catch (JSONException e) {
			baseHandler.sendEmptyMessage(136);
		}
		return temp;
	}
	/**
	 * Copies the fields with optString, so a missing key gives an empty string rather than an
	 * exception.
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
		// The quote is parsed with this same method, but only when the quote object has at least
		// one key. An empty or null quote leaves quote null.
		if (item.has("quote")) {
			JSONObject quote = item.optJSONObject("quote");
			if (quote != null && quote.length() > 0) {
				commentBean.quote = getCommentBean(quote);
			}
		}
		if (item.has("user")) {
			// user is left null when the key is absent. The binder treats a null user, or one with
			// an empty mobile, as not linkable.
			commentBean.user = UserUtils.json2User(item.optJSONObject("user"));
		}
		return commentBean;
	}

	/**
	 * 创建杂志信息
	 * 
	 * @param jsonObj
	 * @return 杂志信息
	 */
	private MagazineBean initMagazineBean(final JSONObject jsonObj) {
		return new MagazineBean(jsonObj);
	}
	@Override
	public boolean onSpecialViewBinder(View view, Object text, View viewParent, Map<String, ?> map, final int position) {
		switch (view.getId()) {
		case R.id.tv_title:
			view.setVisibility(View.VISIBLE);
			// A row with no article title shows the fixed bottom_fun_too_text string instead.
			if (TextUtils.isEmpty((CharSequence) text)) {
				((TextView) view).setText(getString(R.string.bottom_fun_too_text));
			} else {
				((TextView) view).setText((CharSequence) text);
			}
			return true;
		case R.id.user_logo:
			// Rows without an avatar URL hide the image. Otherwise the URL is loaded with the
			// shared options and their stub image.
			if (TextUtils.isEmpty((CharSequence) text)) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				adapter.getImageLoader().displayImage((String) text, (ImageView) view, options);
			}
			return true;
		case R.id.tv_nick_name:
			view.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty((CharSequence) text)) {
				view.setVisibility(View.GONE);
				((TextView) view).setText("");
			} else {
				String str = (String) text;
				// Names over 10 characters are cut: a 12-character name keeps its first 10
				// characters followed by an ellipsis.
				if (str.length() > 10) {
					str = str.substring(0, 10) + "…";
				}
				((TextView) view).setText(str);
				// The colour marks whether tapping the name opens a profile. For own comments that
				// depends on the current user having a name; for replies it depends on the row's
				// user having a mobile number.
				if (type == CommentType.mycomment) {
					if (TextUtils.isEmpty(UserUtils.getName())) {
						((TextView) view).setTextColor(getResources().getColor(R.color.light_black));
					} else {
						((TextView) view).setTextColor(getResources().getColor(R.color.link_color));
					}
				} else {
					if (beans.get(position) != null && beans.get(position).user != null && !TextUtils.isEmpty(beans.get(position).user.mobile)) {
						((TextView) view).setTextColor(getResources().getColor(R.color.link_color));
					} else {
						((TextView) view).setTextColor(getResources().getColor(R.color.light_black));
					}
				}
				// The listener is replaced on every bind, so it captures this row's position.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (type == CommentType.mycomment) {
							if (!TextUtils.isEmpty(UserUtils.getName())) {
								Intent intent = new Intent();
								intent.setClass(getActivity(), UserPhotosActivity.class);
								intent.putExtra("user", UserUtils.userInfo2Bean());
								intent.putExtra("name", UserUtils.getName());
								intent.putExtra("mobile", UserUtils.getMobile());
								startActivityForResult(intent, 2);
							}
						} else {
							Intent intent = new Intent();
							if (beans.get(position) != null && beans.get(position).user != null && !TextUtils.isEmpty(beans.get(position).user.mobile)) {

								// Matching mobile numbers mean the row's author is the current
								// user, which opens their own photos; anyone else opens the
								// profile pager. Request code 2 is used for every profile launch
								// here.
								if (UserUtils.getMobile().equals(beans.get(position).user.mobile)) {
									intent.setClass(getActivity(), UserPhotosActivity.class);
								} else {
									intent.setClass(getActivity(), UserInfoPagerActivity.class);
								}
								intent.putExtra("user", beans.get(position).user);
								intent.putExtra("name", beans.get(position).nick_name);
								intent.putExtra("mobile", beans.get(position).user.mobile);
								startActivityForResult(intent, 2);
							}
						}
					}
				});
			}

			return true;
		case R.id.tv_quote_nick_name:
			// With no quoted name, the view keeps its space but is hidden and unclickable, and the
			// tv_reply label is removed.
			if (TextUtils.isEmpty((CharSequence) text)) {
				view.setClickable(false);
				view.setVisibility(View.INVISIBLE);
				viewParent.findViewById(R.id.tv_reply).setVisibility(View.GONE);
			} else {
				view.setClickable(true);
				viewParent.findViewById(R.id.tv_reply).setVisibility(View.VISIBLE);
				view.setVisibility(View.VISIBLE);
				String str = (String) text;
				if (str.length() > 10) {
					str = str.substring(0, 10) + "…";
				}
				((TextView) view).setText(str);
				// For own comments, the link colour follows whether the row's user has a mobile
				// number. For replies, it follows whether the current user has a name.
				if (type == CommentType.mycomment) {
					if (beans.get(position) != null && beans.get(position).user != null && !TextUtils.isEmpty(beans.get(position).user.mobile)) {
						((TextView) view).setTextColor(getResources().getColor(R.color.link_color));
					} else {
						((TextView) view).setTextColor(getResources().getColor(R.color.light_black));
					}
				} else {
					if (TextUtils.isEmpty(UserUtils.getName())) {
						((TextView) view).setTextColor(getResources().getColor(R.color.light_black));
					} else {
						((TextView) view).setTextColor(getResources().getColor(R.color.link_color));
					}
				}
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// For own comments, a tap opens the quoted author's profile, or the user's
						// own photos when the mobile matches. For replies, it opens the current
						// user's photos when a name is set.
						if (type == CommentType.mycomment) {
							Intent intent = new Intent();
							if (beans.get(position).quote != null && beans.get(position).quote.user != null && !TextUtils.isEmpty(beans.get(position).quote.user.mobile)) {
								if (UserUtils.getMobile().equals(beans.get(position).quote.user.mobile)) {
									intent.setClass(getActivity(), UserPhotosActivity.class);
								} else {
									intent.setClass(getActivity(), UserInfoPagerActivity.class);
								}
								intent.putExtra("user", beans.get(position).quote.user);
								intent.putExtra("name", beans.get(position).quote.nick_name);
								intent.putExtra("mobile", beans.get(position).quote.user.mobile);
								startActivityForResult(intent, 2);
							}
						} else {
							if (!TextUtils.isEmpty(UserUtils.getName())) {
								Intent intent = new Intent();
								intent.setClass(getActivity(), UserPhotosActivity.class);
								intent.putExtra("user", UserUtils.userInfo2Bean());
								intent.putExtra("name", UserUtils.getName());
								intent.putExtra("mobile", UserUtils.getMobile());
								startActivityForResult(intent, 2);
							}
						}
					}
				});
			}
			return true;
		case R.id.tv_quote_text:
			// Empty quoted text removes the view from the layout, unlike the quoted name, which
			// only turns invisible.
			if (TextUtils.isEmpty((CharSequence) text)) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				((TextView) view).setText((CharSequence) text);
			}
			return true;

		default:
			break;
		}

		return false;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is passed on as the list reports it. gotoOriginal and input subtract one from
		// it to reach the matching entry in objects and beans.
		showDialog(position);
	}
	private void gotoOriginal(int position) {
		Intent intent = new Intent();
		KitLog.d(TAG, "" + position);
		Object object=objects.get(position-1);
		// A row with neither an article nor a stream post has no original to open.
		if(object == null){
			ToastUtils.toastShort("原文不存在");
			return;
		}
		// A MagazineBean opens the article screen marked as coming from comments. Anything else is
		// the stream post JSON text, passed as a string to the stream post screen.
		if(object instanceof MagazineBean){
			KitLog.err("MagazineBean......");
			intent.putExtra("magazineBean", (MagazineBean)object);
			intent.putExtra("FromType", ArticleDetailsActivity.FromType.comment);
			intent.setClass(getActivity(), ArticleDetailsActivity.class);
		}else{
			intent.putExtra("stream", object.toString());
			intent.setClass(getActivity(), StreamPostActivity.class);
			KitLog.err("String......"+object);
		}
		startActivity(intent);
	}
	public enum CommentType {
		replies, mycomment
	}
	private void showDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示");
		String[] items;
		// Replies offer reply, view original and cancel, while own comments offer only view
		// original and cancel. Indexes 0 and 1 therefore mean different actions for each type.
		if (type == CommentType.replies) {

			String[] temp = { "回复评论", "查看原文", "取消" };
			items = temp;
		} else {
			String[] temp = { "查看原文", "取消" };
			items = temp;
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					if (type == CommentType.replies) {
						// Replying needs a nickname. Without one, the nickname dialog is shown
						// first, and on confirm input runs 300 ms later through handler message 2
						// with the same raw position.
						String nick = UserUtils.getNickname();
						if (TextUtils.isEmpty(nick)) {
							showNickDialog(new InputNickDialog.OnInputNameFinishedListener() {
								@Override
								public void onInputNameOK(String inputStr) {
									Message message = new Message();
									message.what = 2;
									message.arg1 = position;
									handler.sendMessageDelayed(message, 300);
								}
							});

						} else {
							input(position);
						}
					} else {
						gotoOriginal(position);
					}
					break;
				case 1:
					// For own comments index 1 is cancel, so nothing runs.
					if (type == CommentType.replies) {
						gotoOriginal(position);
					}
					break;
				default:
					break;
				}
			}
		});
		Dialog dialog = builder.create();
		// Touches outside the dialog do not dismiss it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	private void input(final int position) {
		// Records which comment is being answered and its article or stream post, which
		// ADD_COMMENT reads when it builds the request.
		quote_id = beans.get(position - 1).id;
		article_id = beans.get(position - 1).article_id;
		post_id = beans.get(position - 1).stream_post_id;
		inputView.setVisibility(View.VISIBLE);
		commEditText.requestFocus();
		// Cancels a pending hint message from an earlier tap, so only the latest row's name is
		// shown.
		handler.removeMessages(0);
		Message msg = new Message();
		msg.what = 0;
		msg.obj = beans.get(position - 1).user == null ? beans.get(position - 1).nick_name : beans.get(position - 1).user.name;
		msg.arg1 = position - 1;
		// Message 0 runs after 500 ms and schedules message 1 another 500 ms later. Its arg1
		// already holds the index with one subtracted.
		handler.sendMessageDelayed(msg, 500);
	}
	/**
	 * Runs the delayed steps of opening a reply: 0 sets the hint and shows the keyboard, 1 selects
	 * the row in the list, and 2 calls input again after a nickname was entered.
	 */
	private Handler handler = new Handler() {


		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				commEditText.requestFocus();
				commEditText.setHint("回复：" + msg.obj);
				((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(commEditText, 0);
				Message message = new Message();
				message.what = 1;
				message.arg1 = msg.arg1;
				handler.sendMessageDelayed(message, 500);
				break;
			case 1:
				try {
					// Any exception from selecting the row is ignored, which leaves the list where
					// it is.
					messageListView.getRefreshableView().setSelection(msg.arg1);
				} catch (Exception e) {
				}
				break;
			case 2:
				input(msg.arg1);
				break;

			}
		}
	};
	private void showNickDialog(InputNickDialog.OnInputNameFinishedListener inputOkListener) {
		InputNickDialog dlg = new InputNickDialog(getActivity(), R.style.Theme_dialog);
		dlg.setInputOkListener(inputOkListener);
		dlg.show();
		// The width is applied after show, set to Device.width less 90 dp.
		WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
		params.width = Device.width - BaseUtils.dip2px(90);
		dlg.getWindow().setAttributes(params);
	}

	/**
	 * Restores the empty input with the default hint, clears the reply target and hides the
	 * keyboard using the window token of the activity's current focus. lt is cleared too, so the
	 * next load starts from the first page.
	 */
	private void initInput() {
		commEditText.setText("");
		commEditText.setHint(R.string.comment_content_hint);
		quote_id = "";
		article_id = "";
		post_id ="";
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		lt = "";
	}
	@Override
	public void OnResize(int w, int h, int oldw, int oldh) {
		// A layout taller than before is taken as the keyboard closing. If nothing was typed and
		// the dialog from getIatDialog is not showing, the reply target is cleared and the bar
		// hidden.
		if (oldh < h) {
			String comment = commEditText.getText().toString();

			if (TextUtils.isEmpty(comment) && !inputView.getIatDialog().isShowing()) {
				quote_id = "";
				commEditText.setHint(R.string.comment_content_hint);
				inputView.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			String comment = commEditText.getText().toString();
			// Empty text is refused with a toast. Otherwise the reply is posted as ADD_COMMENT
			// with the ids set by input.
			if (TextUtils.isEmpty(comment)) {
				ToastUtils.toastShort("请输入回复内容");
			} else {
				startTask(ADD_COMMENT);
			}
			break;
		}
	}
	/**
	 * Called from onTaskFinish after a first load or pull-down returns a list. It may be left
	 * null.
	 */
	RefreshListener listener;
	public void setRefreshListener(RefreshListener listener){
		this.listener=listener;
	}
}
