/*
 * Shows the signed-in user's profile header above a pull-to-refresh feed of friends' posts, and
 * lets the user comment on a post or reply to a comment. Rows come first from the cached JSON
 * string passed in the arguments; pulling down fetches a fresh first page, and pulling up fetches
 * the next one using the lt cursor. Network and file work runs in onTaskLoading on a worker thread
 * and its result is applied in onTaskFinish on the UI thread, with the task tag choosing the
 * branch in both. The row maps in data and the parallel postIds and postsBeans lists must stay
 * aligned, because the binders, comment updates and deletes all look them up by the same position.
 * The comment target lives in post_id and quote_id from the moment a comment button or comment is
 * tapped until the comment is sent or the input is closed.
 */
package com.prinodor.template.activity.hi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.kit.activity.AsyncTask;
import com.android.kit.bitmap.core.DisplayImageOptions;
import com.android.kit.bitmap.core.ImageLoader;
import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitAdapter;
import com.android.kit.utils.SpecialViewBinderListener;
import com.prinodor.template.Device;
import com.prinodor.template.R;
import com.prinodor.template.activity.PhotoPagerActivity;
import com.prinodor.template.activity.PhotoPagerActivity.SupportReport;
import com.prinodor.template.activity.RefreshListener;
import com.prinodor.template.activity.article.LinkWebActivity;
import com.prinodor.template.activity.more.PersonalSettingActivity;
import com.prinodor.template.activity.user.StoryListActivity;
import com.prinodor.template.activity.user.UserInfoPagerActivity;
import com.prinodor.template.activity.user.UserPhotosActivity;
import com.prinodor.template.base.YRootFragment;
import com.prinodor.template.bean.PhotoBean;
import com.prinodor.template.bean.PostsBean;
import com.prinodor.template.bean.PostsCommentBean;
import com.prinodor.template.bean.UserBean;
import com.prinodor.template.cache.RefreshTypeCache;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.LocationUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;
import com.prinodor.template.widget.MessageInputLayout;
import com.prinodor.template.widget.ResizeLayout;
import com.prinodor.template.widget.ResizeLayout.OnResizeListener;
import com.prinodor.template.widget.list.PullToRefreshBase;
import com.prinodor.template.widget.list.PullToRefreshBase.Mode;
import com.prinodor.template.widget.list.PullToRefreshBase.OnRefreshListener2;
import com.prinodor.template.widget.list.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own async task, its own row binder and the click listener for the header, send
 * button, comment buttons, comment texts and music icons; onClick dispatches on the view id.
 */
public class FriendsPostFragment extends YRootFragment implements
		OnRefreshListener2<ListView>, SpecialViewBinderListener, AsyncTask,
		OnClickListener, OnResizeListener {
	/**
	 * Read and changed from onTaskLoading work as well as the UI thread, so it is synchronized.
	 * Row i here must match postIds[i] and postsBeans[i],
	 * because binders and comment updates index all three by the same position.
	 */
	private List<HashMap<String, Object>> data = Collections
			.synchronizedList(new ArrayList<HashMap<String, Object>>());

	private PullToRefreshListView refreshListView;
	/**
	 * Binds each row map to friends_post_list_item through the key and id arrays built in
	 * onCreateView, and asks onSpecialViewBinder about each view first.
	 */
	private KitAdapter adapter;

	/**
	 * Post ids in row order. Comment results and deletes use indexOf on this list to find the row
	 * to change.
	 */
	private ArrayList<String> postIds = new ArrayList<String>();
	/**
	 * Parsed posts in row order. Binders read series and story fields from here by position
	 * instead of from the row map.
	 */
	private ArrayList<PostsBean> postsBeans = new ArrayList<PostsBean>();

	private View footerView;

	/**
	 * Task tags. Each tag selects a branch in both onTaskLoading and onTaskFinish, so every tag
	 * value must be distinct.
	 */
	private static final int REFRESH_POSTS = 1;
	private static final int MORE_POSTS = 4;
	private static final int CACHE_POSTS = 3;

	private static final int SEND_COMMENT_CODE = 5;
	private MessageInputLayout inputView;
	EditText editText;
	Button button;
	/**
	 * Paging cursor: the added_on of the last post parsed. It is cleared on pull-down so that the
	 * first page is requested, and it is sent as "lt" only when it is not empty.
	 */
	private String lt;

	/**
	 * Id of the post the pending comment goes to. A comment button or a tap on a comment sets it;
	 * initInput and OnResize clear it.
	 */
	private String post_id;
	/**
	 * Id of the comment being replied to. When it is empty the comment is sent without a quote.
	 */
	private String quote_id;
	private static final int HANDLE_CODE = 6;
	/**
	 * Raw JSON from the "cache" argument, parsed by the CACHE_POSTS task in place of a network
	 * response.
	 */
	private String friendsCache;

	/**
	 * The mode saved by setRefresh, so that it can be restored after forcing a refresh from the
	 * top.
	 */
	private PullToRefreshBase.Mode currentMode;
	ResizeLayout resizeLayout;

	/**
	 * Notified after a refresh returns rows.
	 */
	RefreshListener listener;

	ImageView headerLogoView;
	TextView nameView;
	TextView addrView;
	TextView constellationView;
	TextView decadeView;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public FriendsPostFragment() {
	}

	/**
	 * Passes the cache through the arguments Bundle, which Android keeps when it recreates the
	 * fragment, so onCreate can read it back.
	 */
	public synchronized static FriendsPostFragment getInstance(String cache) {
		FriendsPostFragment fragment = new FriendsPostFragment();
		Bundle bundle = new Bundle(1);
		bundle.putString("cache", cache);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		friendsCache = getArguments().getString("cache");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		imageLoader = ImageLoader.getInstance();
		// Images are cached in memory and on disk, with a transparent stub shown while they load.
		options = new DisplayImageOptions.Builder().cacheInMemory()
				.showStubImage(R.drawable.lucency).cacheOnDisc()
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();
		// The keys pair with the view ids below by index, 13 of each. The empty keys go to
		// tv_user_count, btn_one and btn_two, which the binder fills no matter what value it gets.
		// loc_city and time have no case in the binder, which returns false for them.
		String[] from = new String[] { "avatar_thumb_url", "user_name",
				"distance", "loc_city", "photos", "content", "time",
				"comments", "", "type", "", "", "series_name" };
		adapter = new KitAdapter(getActivity(), data,
				R.layout.friends_post_list_item, from, new int[] {
						R.id.iv_user_logo, R.id.tv_user_name,
						R.id.tv_user_distance, R.id.tv_user_addr,
						R.id.ll_img_container, R.id.tv_user_desc,
						R.id.tv_user_time, R.id.comments_container,
						R.id.tv_user_count, R.id.iv_play_music, R.id.btn_one,
						R.id.btn_two, R.id.tv_story_name });
		adapter.setSpecialViewBinderListener(this);
		View view = inflater.inflate(R.layout.comment_list, null);
		refreshListView = (PullToRefreshListView) view
				.findViewById(R.id.lv_comment);
		// A transparent cache color hint keeps the list background from turning solid while it
		// scrolls.
		refreshListView.getRefreshableView().setCacheColorHint(0);
		// BOTH allows pull-down refresh and pull-up paging. onTaskFinish narrows this to
		// PULL_FROM_START once the last page arrives.
		refreshListView.setMode(Mode.BOTH);
		refreshListView.setOnRefreshListener(this);
		refreshListView.getRefreshableView().setDividerHeight(0);
		View headerView = inflater.inflate(R.layout.user_header_page, null);
		headerView.findViewById(R.id.user_setting).setOnClickListener(this);
		headerLogoView = (ImageView) headerView.findViewById(R.id.user_logo);
		headerLogoView.setOnClickListener(this);
		nameView = (TextView) headerView.findViewById(R.id.user_name);
		addrView = (TextView) headerView.findViewById(R.id.user_addr);
		constellationView = (TextView) headerView
				.findViewById(R.id.user_constellation);
		decadeView = (TextView) headerView.findViewById(R.id.user_decade);
		initHeader();
		// The header is added before setAdapter, which older ListView versions require for header
		// views.
		refreshListView.getRefreshableView().addHeaderView(headerView);
		refreshListView.getRefreshableView()
				.setSelector(R.drawable.lucency);
		refreshListView.setAdapter(adapter);
		inputView = (MessageInputLayout) view
				.findViewById(R.id.ll_buttom_content);
		// The input is limited to 140 characters and stays hidden until a comment button or a
		// comment is tapped.
		inputView.setMessageLength(140);
		inputView.setVisibility(View.GONE);
		editText = inputView.getMsgView();
		button = inputView.getSendView();
		button.setOnClickListener(this);
		resizeLayout = (ResizeLayout) view.findViewById(R.id.resize_layout);
		resizeLayout.setOnResizeListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Cached posts are loaded only once the activity exists, because parsing calls
		// getActivity() to post UI work.
		startTask(CACHE_POSTS);
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Fills the header from the stored user profile. A gender of "0" shows the female icon and any
	 * other value shows the male icon. It runs again on each pull-down and from
	 * notifyDataSetChanged.
	 */
	private void initHeader() {
		imageLoader.displayImage(UserUtils.getMobileUrl(), headerLogoView,
				options);
		nameView.setText(UserUtils.getName());
		if ("0".equals(UserUtils.getGender())) {
			nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.female, 0);
		} else {
			nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.male, 0);
		}
		decadeView.setText(UserUtils.getDecade());
		constellationView.setText(UserUtils.getConstellation());
		addrView.setText(LocationUtils.getProvinceName() + "  "
				+ LocationUtils.getCityName());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onTaskFinish(int tag, Object result) {
		switch (tag) {
		case REFRESH_POSTS:
		case MORE_POSTS:
			// Loading is finished and the spinner stopped even when no rows came back; a null or
			// empty result leaves the rows and the mode as they were.
			finishLoading();
			refreshListView.onRefreshComplete();
			List<HashMap<String, Object>> listItem = (List<HashMap<String, Object>>) result;
			if (listItem != null && listItem.size() > 0) {
				// The previous end footer is removed before the page size is checked again, so
				// repeated loads do not stack footers.
				if (refreshListView.getRefreshableView()
						.getFooterViewsCount() > 0) {
					refreshListView.getRefreshableView().removeFooterView(
							footerView);
				}
				// A page with fewer than 20 posts counts as the last one. For example, 12 posts
				// add the end footer and turn off pull-up, while a full page of 20 turns it back
				// on.
				if (listItem.size() < 20) {
					footerView = BaseUtils.getErrorPageView(getActivity(),
							"已经加载到最后一页");
					refreshListView.setMode(Mode.PULL_FROM_START);
					refreshListView.getRefreshableView().addFooterView(
							footerView);
				} else {
					refreshListView.setMode(Mode.BOTH);
				}
				if (REFRESH_POSTS == tag) {
					if (listener != null) {
						listener.onRefresh();
					}
					RefreshTypeCache.setRefreshType("photo_count", "");
					// With the clear and the subList removals, all three lists keep only the new
					// page. For example, with 30 rows shown and 20 fetched, postIds holds 50
					// entries; subList(0, 50 - 20) drops the first 30, and the 20 new ids line up
					// with rows 0 to 19 of data.
					data.clear();
					// the worker added this page's posts after the shown ones
					postIds.subList(0, postIds.size() - listItem.size()).clear();
					postsBeans.subList(0, postsBeans.size() - listItem.size()).clear();
				}
				// For MORE_POSTS the rows are appended after the existing ones, in the same order
				// the worker appended their beans and ids.
				data.addAll(listItem);
				adapter.notifyDataSetChanged();
			}
			break;
		case SEND_COMMENT_CODE:
			finishLoading();
			// The raw response string. It is null when the request failed, because the worker only
			// sent an error message in that case.
			String str = (String) result;
			if (!TextUtils.isEmpty(str)) {
				try {
					JSONObject object = new JSONObject(str);
					// A "data" object is the new comment, and any other "data" value is shown as a
					// toast. When "data" is missing nothing happens and the input keeps its text.
					if (object.has("data")) {
						Object strObject = object.opt("data");
						if (strObject instanceof JSONObject) {
							PostsCommentBean pcb = new PostsCommentBean(
									(JSONObject) strObject);
							// The post is looked up by id to find its row; none is left when the
							// input closed or the post went while the comment was sent. The count on
							// the bean goes up even when the shown comments are already at the limit
							// of 3.
							int position = postIds.indexOf(post_id);
							if (position >= 0) {
								postsBeans.get(position).num_of_comments = postsBeans
										.get(position).num_of_comments + 1;
							}
							ArrayList<PostsCommentBean> pcbs = position < 0 ? null
									: (ArrayList<PostsCommentBean>) data.get(position).get("comments");
							if (pcbs == null) {
								pcbs = new ArrayList<PostsCommentBean>();
							}
							// The list is the same object the row map holds, so adding to it
							// changes the row in place and notifying the adapter redraws it. A row
							// shows at most 3 comments.
							if (pcbs.size() < 3) {
								pcbs.add(pcb);
								adapter.notifyDataSetChanged();
							}
							ToastUtils.toastShort("评论成功");
							// Clears the target and hides the keyboard. If hiding the keyboard
							// makes the layout taller, OnResize then hides the input row.
							initInput();
						} else {
							ToastUtils.toastShort((String) strObject);
						}
					}
				} catch (JSONException e) {
					// A reply that is not valid JSON is reported through the base handler.
					baseHandler.sendEmptyMessage(136);
				}
			}
			break;
		case CACHE_POSTS:
			List<HashMap<String, Object>> cacheData = (List<HashMap<String, Object>>) result;
			// The cached rows are shown and the list is then put into refreshing. When there is no
			// cache, the worker has already started REFRESH_POSTS and returned null, so nothing is
			// shown here.
			if (cacheData != null && cacheData.size() > 0) {
				data.addAll(cacheData);
				adapter.notifyDataSetChanged();
				refreshListView.setRefreshing();
			}
			break;
		case HANDLE_CODE:
			// Applied here on the UI thread, since add and delete notify the list. Falls through
			// to default, which only breaks.
			ArrayList<String> deletes = ((ArrayList<String>[]) result)[0];
			if (deletes != null && deletes.size() > 0) {
				delete(deletes);
			}
			ArrayList<String> adds = ((ArrayList<String>[]) result)[1];
			if (adds != null && adds.size() > 0) {
				add(adds);
			}
			adapter.notifyDataSetChanged();
		default:
			break;
		}
	}

	/**
	 * Resets the input after a comment has been sent: the text and quote are cleared, the default
	 * hint is restored, the keyboard is hidden, and post_id is emptied last.
	 */
	private void initInput() {
		editText.setText("");
		editText.setHint(R.string.comment_content_hint);
		quote_id = "";
		((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				editText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		post_id = "";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object onTaskLoading(int tag) {
		switch (tag) {
		case REFRESH_POSTS:
		case MORE_POSTS:
			YHttpClient httpClient = new YHttpClient();
			HashMap<String, String> params = new HashMap<String, String>();
			// The first page is requested without lt. MORE_POSTS sends the added_on of the last
			// post parsed so the server continues after it.
			if (!TextUtils.isEmpty(lt)) {
				params.put("lt", lt);
			}
			params.put("latitude", LocationUtils.getLatitude());
			params.put("longitude", LocationUtils.getLongitude());
			// The request code is an MD5 value derived from the user's mobile and the device IMEI.
			// The comment request also adds the comment text to it.
			String code = BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(getActivity()));
			params.put("code", code);
			try {
				String result = httpClient.getString(
						"https://api.example/open/post/friend_posts/", params);
				// Parsing also happens on the worker thread. It returns the new rows, or null when
				// the response was empty.
				return parsePosts(tag, result);
			} catch (ClientProtocolException e) {
				// After a failure only an error message is sent. The break then returns null, so
				// onTaskFinish just stops the loading state.
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case CACHE_POSTS:
			// Without a cache, a network refresh is started instead and null is returned, so the
			// CACHE_POSTS branch of onTaskFinish shows nothing.
			if (TextUtils.isEmpty(friendsCache)) {
				runAsyncTask(this, REFRESH_POSTS);
				return null;
			}
			return parsePosts(tag, friendsCache);
		case SEND_COMMENT_CODE:
			YHttpClient commentClient = new YHttpClient();
			HashMap<String, String> params2 = new HashMap<String, String>();
			// The same text that is sent as content also goes into the code below, so both read
			// the field at the time the task runs.
			params2.put("content", editText.getText().toString());
			params2.put("post_id", post_id);
			if (!TextUtils.isEmpty(quote_id)) {
				params2.put("quote_id", quote_id);
			}
			String code2 = BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(getActivity()),
					editText.getText().toString());
			params2.put("code", code2);
			try {
				return commentClient.postString(
						"https://api.example/open/postcomment/add/", params2);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case HANDLE_CODE:
			// apply locally cached post deletions and additions
			File deleteFile = new File(SCacheFile.classDir(), "delete_photo");
			ArrayList<String> deletes = (ArrayList<String>) SCacheFile
					.getClass(deleteFile);
			File addFile = new File(SCacheFile.classDir(), "public_photo");
			ArrayList<String> adds = (ArrayList<String>) SCacheFile
					.getClass(addFile);
			// The order is fixed: index 0 holds the deletions and index 1 the additions, matching
			// how onTaskFinish reads them.
			return new ArrayList[] { deletes, adds };
		default:
			break;
		}
		return null;
	}

	/**
	 * Returns null for an empty string and otherwise a list, which is empty when the JSON has no
	 * posts or fails to parse. Along the way it appends to postsBeans and postIds, moves lt, and
	 * for a refresh saves the response as the new cache.
	 */
	private List<HashMap<String, Object>> parsePosts(int tag, String str) {
		List<HashMap<String, Object>> temp = null;
		if (TextUtils.isEmpty(str)) {
			return temp;
		} else {
			temp = new ArrayList<HashMap<String, Object>>();
		}
		try {
			JSONObject object = new JSONObject(str);
			if (object.has("data")) {
				JSONArray dataArr = object.optJSONArray("data");
				if (dataArr != null && dataArr.length() > 0) {
					int size = dataArr.length();
					// A refresh stores the raw response as the new cache. Its posts are added after
					// the shown ones; onTaskFinish drops the old rows of all three lists on the UI
					// thread.
					if (REFRESH_POSTS == tag) {
						BaseUtils.saveCacheFile(str, SCacheFile
								.getFriendsPosts());
						baseHandler.sendEmptyMessage(34);
					}
					for (int i = 0; i < size; i++) {
						JSONObject item = dataArr.optJSONObject(i);
						PostsBean postsBean = new PostsBean(item);
						// The last post of each page sets lt, so the next MORE_POSTS request
						// continues after it.
						if (i == size - 1) {
							lt = postsBean.added_on;
						}
						// The id of the first post of a fresh page is stored in RefreshTypeCache
						// under "post_id".
						if (REFRESH_POSTS == tag && i == 0) {
							RefreshTypeCache.setRefreshType("post_id",
									postsBean.id);
						}
						postsBeans.add(postsBean);
						postIds.add(postsBean.id);
						HashMap<String, Object> map = pb2ListItem(postsBean);
						temp.add(map);
					}
				} else {
					// With no posts in the page, the empty view is set only when no rows are
					// shown; otherwise a message goes to the base handler. The empty result leaves
					// the rows unchanged.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (data.size() <= 0) {
								refreshListView.setEmptyView(BaseUtils
										.getErrorPageView(getActivity(),
												"暂无朋友帖子信息"));
							} else {
								baseHandler.sendEmptyMessage(85);
							}
						}
					});
				}
			} else {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (data.size() <= 0) {
							refreshListView.setEmptyView(BaseUtils
									.getErrorPageView(getActivity(),
											"暂无朋友帖子信息"));
						} else {
							baseHandler.sendEmptyMessage(85);
						}
					}
				});
			}
		} catch (Exception e) {
			baseHandler.sendEmptyMessage(136);
		}
		return temp;
	}

	/**
	 * Copies a bean into a row map. Its keys must match the adapter's from keys and the keys the
	 * binders read, such as mobile, user_gender, music_url and id. The comments list is put in by
	 * reference, so it is shared with the bean.
	 */
	private HashMap<String, Object> pb2ListItem(PostsBean postsBean) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("id", postsBean.id);
		hashMap.put("avatar_thumb_url", postsBean.avatar_thumb_url);
		hashMap.put("photos", postsBean.photos);
		hashMap.put("user_name", postsBean.user_name);
		hashMap.put("distance", postsBean.distance);
		hashMap.put("comments", postsBean.comments);
		hashMap.put("loc_city", postsBean.loc_city);
		hashMap.put("content", postsBean.content);
		hashMap.put("time", postsBean.time);
		hashMap.put("mobile", postsBean.mobile);
		hashMap.put("music_url", postsBean.music_url);
		hashMap.put("type", postsBean.type);
		hashMap.put("user_gender", postsBean.user_gender);
		hashMap.put("num_of_series", postsBean.num_of_series);
		hashMap.put("series_name", postsBean.series_name);
		hashMap.put("series_id", postsBean.series_id);
		hashMap.put("num_of_comments", postsBean.num_of_comments);
		return hashMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onSpecialViewBinder(final View view, Object data,
			View convertView, final Map<String, ?> map, final int position) {
		boolean result = false;
		int id = view.getId();
		switch (id) {
		case R.id.iv_user_logo:
			ImageView logoImageView = (ImageView) view;
			// Rows are recycled, so the default image is set before any load; an empty URL leaves
			// only the default.
			logoImageView.setImageResource(R.drawable.img_def_bg);
			if (!TextUtils.isEmpty((String) data)) {
				imageLoader.displayImage((String) data, logoImageView, options);
			}
			logoImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Tapping your own avatar opens your photos with your user bean; any other
					// avatar opens that user's profile pager. Both receive the name and mobile.
					if (UserUtils.getMobile().equals(map.get("mobile"))) {
						intent.setClass(getActivity(), UserPhotosActivity.class);
						intent.putExtra("user",UserUtils.userInfo2Bean());
					} else {
						intent.setClass(getActivity(),
								UserInfoPagerActivity.class);
					}
					intent.putExtra("name", (String) map.get("user_name"));
					intent.putExtra("mobile", (String) map.get("mobile"));
					startActivityForResult(intent, 2);
				}
			});
			result = true;
			break;
		case R.id.tv_user_name:
			TextView textView = (TextView) view;
			if (!TextUtils.isEmpty((String) data)) {
				String gender = (String) map.get("user_gender");
				// "0" sets the female icon and "1" the male icon. Any other value sets no icon
				// here.
				if ("0".equals(gender)) {
					textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.female, 0);
				} else if ("1".equals(gender)) {
					textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.male, 0);
				}
				textView.setText((String) data);
			} else {
				textView.setText("");
			}
			result = true;
			break;
		case R.id.tv_user_distance:
			TextView distanceView = (TextView) view;
			// The distance is hidden entirely when it is empty instead of showing a blank line.
			if (!TextUtils.isEmpty((String) data)) {
				distanceView.setText((String) data);
				distanceView.setVisibility(View.VISIBLE);
			} else {
				distanceView.setText("");
				distanceView.setVisibility(View.GONE);
			}
			result = true;
			break;
		case R.id.tv_story_name:
			String storyName = (String) data;
			if (TextUtils.isEmpty(storyName)) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				((TextView) view).setText(storyName);
			}
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The bean is read at click time, using the position captured when the row was
					// bound.
					String series_id = postsBeans.get(position).series_id;
					String series_name = postsBeans.get(position).series_name;
					String user_name = postsBeans.get(position).user_name;
					String user_mobile = postsBeans.get(position).mobile;
					UserBean bean = new UserBean();
					bean.mobile=user_mobile;
					bean.name=user_name;
					Intent intent = new Intent();
					intent.setClass(getActivity(), StoryListActivity.class);
					intent.putExtra("series_id", series_id);
					intent.putExtra("series_name", series_name);
					intent.putExtra("user",bean);
					startActivityForResult(intent, 2);
				}
			});
			result = true;
			break;
		case R.id.ll_img_container:
			final ArrayList<PhotoBean> photoBeans = (ArrayList<PhotoBean>) data;
			final ArrayList<String> urls = new ArrayList<String>();
			if (photoBeans != null && photoBeans.size() > 0) {
				view.setVisibility(View.VISIBLE);
				LinearLayout content = (LinearLayout) view;
				content.removeAllViews();
				int size = photoBeans.size();
				// Photo size starts at a quarter of the device width minus 30, and grows for fewer
				// photos. For a width of 720 the base is 150, giving 180 for 3 photos, 200 for 2
				// and 230 for 1. With 4 or more photos the width is divided evenly: 5 photos give
				// 720 / 5 - 30 = 114.
				int sizeLayout = Device.width / 4 - 30;
				if (size == 3) {
					sizeLayout += 30;
				} else if (size == 2) {
					sizeLayout += 50;
				} else if (size == 1) {
					sizeLayout += 80;
				} else {
					sizeLayout = Device.width / size - 30;
				}
				for (int i = 0; i < size; i++) {
					ImageView imageView = new ImageView(getActivity());
					// The tag holds the photo's index, so the pager opens at that photo. urls is
					// filled by this loop before any click can happen and is shared by every photo
					// in the row.
					imageView.setTag(i);
					imageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							int selected = (Integer) v.getTag();
							Intent intent = new Intent();
							intent.setClass(getActivity(),
									PhotoPagerActivity.class);
							intent.putExtra("selected", selected);
							intent.putStringArrayListExtra("urls", urls);
							// Request code 10 makes onActivityResult only set the exit transition
							// and skip the delete handling.
							intent.putExtra("report", SupportReport.YES);
							intent.putExtra("id",
									"" + String.valueOf(map.get("id")));
							startActivityForResult(intent, 10);
							getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
						}
					});
					imageView.setBackgroundResource(R.drawable.img_def_bg);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							sizeLayout, sizeLayout);
					if (i != size - 1) {
						// Every photo except the last gets a 5dp gap on its right.
						params.rightMargin = BaseUtils.dip2px(5);
					}
					PhotoBean bean = photoBeans.get(i);
					String url = "";
					// Three or four-plus photos load the thumbnail, while one or two load the
					// larger mobile image. The pager always gets mobile_large_url.
					if (size == 3) {
						url = bean.thumb_url;
					} else if (size == 2) {
						url = bean.mobile_url;
					} else if (size == 1) {
						url = bean.mobile_url;
					} else {
						url = bean.thumb_url;
					}
					urls.add(bean.mobile_large_url);
					imageLoader.displayImage(url, imageView, options);
					content.addView(imageView, params);
				}
			} else {
				view.setVisibility(View.GONE);
			}
			result = true;
			break;
		case R.id.tv_user_desc:
			String descStr = (String) data;
			if (TextUtils.isEmpty(descStr)) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				TextView tvView = (TextView) view;
				tvView.setText(descStr);
			}
			result = true;
			break;
		case R.id.iv_play_music:
			String type = (String) data;
			view.setFocusable(true);
			// Only music posts show the play icon. Its tag holds music_url, which onClick opens in
			// LinkWebActivity and rejects with a toast when it is empty.
			if ("music".equals(type)) {
				view.setVisibility(View.VISIBLE);
				view.setTag(map.get("music_url"));
				view.setOnClickListener(this);
			} else {
				view.setVisibility(View.GONE);
			}
			result = true;
			break;
		case R.id.tv_user_count:
			view.setVisibility(View.GONE);
			result = true;
			break;
		case R.id.btn_one:
			Button mButton = (Button) view;
			// The story button's label depends on the series count: 0 or less hides it, 1 shows
			// "Story", 2 to 999 shows the count, for example "Story(12)", and 1000 or more shows
			// "Story(n)".
			int num = postsBeans.get(position).num_of_series;
			if (num > 1 && num < 1000) {
				mButton.setText("Story(" + num + ")");
				mButton.setVisibility(View.VISIBLE);
			} else if (num >= 1000) {
				mButton.setText("Story(n)");
				mButton.setVisibility(View.VISIBLE);
			} else if (num == 1) {
				mButton.setVisibility(View.VISIBLE);
				mButton.setText("Story");
			} else {
				mButton.setVisibility(View.GONE);
				mButton.setText("Story");
			}
			mButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String series_id = postsBeans.get(position).series_id;
					String series_name = postsBeans.get(position).series_name;
					String user_name = postsBeans.get(position).user_name;
					String user_mobile = postsBeans.get(position).mobile;
					UserBean bean = new UserBean();
					bean.mobile=user_mobile;
					bean.name=user_name;
					Intent intent = new Intent();
					intent.setClass(getActivity(), StoryListActivity.class);
					intent.putExtra("series_id", series_id);
					intent.putExtra("series_name", series_name);
					intent.putExtra("user",bean);
					startActivityForResult(intent, 2);
				}
			});
			result = true;
			break;
		case R.id.btn_two:
			Button button = (Button) view;
			button.setText("评论");
			view.setFocusable(true);
			// The button carries the post id in its tag, so onClick knows which post the comment
			// is for.
			button.setTag(map.get("id"));
			button.setOnClickListener(this);
			result = true;
			break;
		case R.id.comments_container:
			final ArrayList<PostsCommentBean> pcbs = (ArrayList<PostsCommentBean>) data;
			if (pcbs != null && pcbs.size() > 0) {
				view.setVisibility(View.VISIBLE);
				LinearLayout content = (LinearLayout) view;
				content.removeAllViews();
				int size = pcbs.size();
				// At most 3 comments are drawn. The divider under the last one is hidden only when
				// there are fewer than 3. With 5 comments, 3 are drawn, the third keeps its
				// divider, and a link to the full comment list for this post is added.
				if (size > 3) {
					size = 3;
				}
				for (int i = 0; i < size; i++) {
					final PostsCommentBean pcb = pcbs.get(i);
					if (pcb != null) {
						View item = getActivity().getLayoutInflater().inflate(
								R.layout.posts_comment_item, null);
						if (i == size - 1 && size < 3) {
							item.findViewById(R.id.view_liner).setVisibility(View.GONE);
						}
						TextView nameView = (TextView) item.findViewById(R.id.tv_name);
						nameView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								if (UserUtils.getMobile().equals(pcb.mobile)) {
									intent.setClass(getActivity(),UserPhotosActivity.class);
									intent.putExtra("user", UserUtils.userInfo2Bean());
								}else {
									intent.setClass(getActivity(),UserInfoPagerActivity.class);
								}
								intent.putExtra("name", pcb.nick_name);
								intent.putExtra("mobile", pcb.mobile);
								startActivityForResult(intent, 2);
							}
						});
						TextView quoteNameView = (TextView) item.findViewById(R.id.tv_quote_name);
						quoteNameView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								if (UserUtils.getMobile().equals(pcb.quote.mobile)) {
									intent.setClass(getActivity(),UserPhotosActivity.class);
									intent.putExtra("user", UserUtils.userInfo2Bean());
								}else {
									intent.setClass(getActivity(),UserInfoPagerActivity.class);
								}
								intent.putExtra("name", pcb.quote.nick_name);
								intent.putExtra("mobile", pcb.quote.mobile);
								startActivityForResult(intent, 2);
							}
						});
						TextView commentView = (TextView) item
								.findViewById(R.id.tv_comment);
						TextView commentContentView = (TextView) item
								.findViewById(R.id.tv_comment_conent);
						// Tapping a comment's text starts a reply to that comment, which onClick
						// reads from the tag.
						commentContentView.setOnClickListener(this);
						commentContentView.setTag(pcb);
						if (!TextUtils.isEmpty(pcb.nick_name)) {
							String temp = pcb.nick_name;
							// Names longer than 5 characters are cut to 5 and followed by "...",
							// so "Alexandra" becomes "Alexa...".
							if (temp.length() > 5) {
								temp = temp.substring(0, 5) + "...";
							}
							nameView.setText(temp);
						} else {
							nameView.setText("");
						}
						// The quoted name and its label appear only when the quote has a nickname,
						// and the quote click handler reads pcb.quote.
						if (pcb.quote != null
								&& !TextUtils.isEmpty(pcb.quote.nick_name)) {
							String temp = pcb.quote.nick_name;
							if (temp.length() > 5) {
								temp = temp.substring(0, 5) + "...";
							}
							quoteNameView.setText(temp);
							quoteNameView.setVisibility(View.VISIBLE);
							commentView.setVisibility(View.VISIBLE);
						} else {
							commentView.setVisibility(View.GONE);
							quoteNameView.setVisibility(View.GONE);
						}
						// The item is freshly inflated, so an empty comment leaves the layout's
						// own text in place.
						if (!TextUtils.isEmpty(pcb.comment)) {
							commentContentView.setText(pcb.comment);
						}
						content.addView(item);
					}
				}
				if (size >= 3) {
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					TextView moreCommView = new TextView(getActivity());
					moreCommView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(getActivity(),
									PostsCommentsListActivity.class);
							intent.putExtra("post_id",
									(String) map.get("id"));
							startActivity(intent);
						}
					});
					moreCommView.setLayoutParams(params);
					moreCommView.setGravity(Gravity.CENTER_HORIZONTAL);
					moreCommView.setText("更多评论");
					moreCommView.setTextColor(Color.BLACK);
					moreCommView.setTextSize(14);
					content.addView(moreCommView);
				}
			} else {
				view.setVisibility(View.GONE);
			}
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The header is refreshed and lt cleared, so the request returns the first page and
		// onTaskFinish replaces all rows.
		initHeader();
		lt = "";
		runAsyncTask(this, REFRESH_POSTS);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The request uses the lt set by the last parse, and its rows are appended.
		runAsyncTask(this, MORE_POSTS);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_play_music:
			Intent intent = new Intent();
			intent.setClass(getActivity(), LinkWebActivity.class);
			String link = (String) v.getTag();
			if (TextUtils.isEmpty(link)) {
				ToastUtils.toastShort("未找到播放地址");
				return;
			}
			intent.putExtra("link", link);
			startActivity(intent);
			break;
		case R.id.btn_two:
			// The comment targets the tapped post with no quote. An empty hint in the message
			// keeps the hint the field already has.
			post_id = (String) v.getTag();
			quote_id = "";
			inputView.setVisibility(View.VISIBLE);
			Message msg = new Message();
			msg.what = 1;
			msg.obj = "";
			handler.sendMessage(msg);
			break;
		case R.id.btn_send:
			// Empty text is rejected before any request is made. post_id was set when the input
			// was opened.
			String comment = editText.getText().toString();
			if (TextUtils.isEmpty(comment)) {
				ToastUtils.toastShort("请输入回复内容");
				return;
			}
			runAsyncTask(this, SEND_COMMENT_CODE);
			break;
		case R.id.user_logo:
			// Opens your own photos with request code 1. Any "delete" list it returns removes rows
			// in onActivityResult.
			intent = new Intent();
			intent.setClass(getActivity(), UserPhotosActivity.class);
			intent.putExtra("user", UserUtils.userInfo2Bean());
			intent.putExtra("name", UserUtils.getName());
			intent.putExtra("mobile", UserUtils.getMobile());
			startActivityForResult(intent, 1);
			break;
		case R.id.tv_comment_conent:
			PostsCommentBean pcb = (PostsCommentBean) v.getTag();
			post_id = pcb.post_id;
			quote_id = pcb.id;
			inputView.setVisibility(View.VISIBLE);
			Message msg2 = new Message();
			msg2.what = 1;
			// A reply takes its post and quote from the tapped comment and shows a hint naming the
			// quoted author.
			msg2.obj = "回复：" + pcb.nick_name;
			handler.sendMessage(msg2);
			break;
		case R.id.user_setting:
			intent = new Intent();
			intent.setClass(getActivity(), PersonalSettingActivity.class);
			startActivityForResult(intent, 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Message 1 focuses the comment field, sets the hint when one is given and shows the keyboard.
	 * Posting the message lets this run after the visibility change has been queued.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// focus the input and show the keyboard, with an optional hint
				editText.requestFocus();
				String str = (String) msg.obj;
				if (!TextUtils.isEmpty(str)) {
					editText.setHint(str);
				}
				((InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE)).showSoftInput(editText,
						0);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void OnResize(int w, int h, int oldw, int oldh) {
		// When the layout grows, which happens when the keyboard closes, the target is cleared and
		// the input hidden, unless the input's IatDialog is showing.
		if (oldh < h) {
			if (!inputView.getIatDialog().isShowing()) {
				post_id = "";
				quote_id = "";
				editText.setHint(R.string.comment_content_hint);
				inputView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Puts posts published here at the top of the feed, parsing each cached entry's "data" object
	 * and setting its distance to a fixed label. With entries A and B, A goes to row 0 and B to
	 * row 1, ahead of the older rows.
	 */
	public void add(ArrayList<String> datas) {
		if (datas != null && datas.size() > 0) {
			int at = 0;
			for (int i = 0; i < datas.size(); i++) {
				try {
					JSONObject dataObject = new JSONObject(datas.get(i))
							.optJSONObject("data");
					if (dataObject != null && dataObject.length() > 0) {
						PostsBean postsBean = new PostsBean(dataObject);
						postsBean.distance = "小于100m";
						// Each added entry goes below the ones added before it, so the added posts
						// keep their own order at the top. Entries that fail to parse or have no
						// data are skipped.
						postIds.add(at, postsBean.id);
						postsBeans.add(at, postsBean);
						HashMap<String, Object> map = pb2ListItem(postsBean);
						data.add(at++, map);
					}
				} catch (JSONException e) {
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	public void notifyDataSetChanged() {
		initHeader();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Removes each listed id from all three lists at the same index. Ids that are not shown are
	 * skipped, and only the first match of an id is removed.
	 */
	public void delete(ArrayList<String> deletes) {
		if (deletes != null && deletes.size() > 0) {
			for (int i = 0; i < deletes.size(); i++) {
				if (postIds.contains(deletes.get(i))) {
					int currentPosition = postIds.indexOf((deletes.get(i)));
					postIds.remove(currentPosition);
					postsBeans.remove(currentPosition);
					data.remove(currentPosition);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	public void onRefreshComplete() {
		refreshListView.onRefreshComplete();
	}

	/**
	 * Switches to PULL_FROM_START only while starting the refresh, so the indicator appears at the
	 * top, then restores the saved mode.
	 */
	public void setRefresh() {
		currentMode = refreshListView.getCurrentMode();
		refreshListView.setMode(Mode.PULL_FROM_START);
		refreshListView.setRefreshing();
		refreshListView.setMode(currentMode);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posts published or deleted on other screens since the home screen was left
		runAsyncTask(this, HANDLE_CODE);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	public void setRefreshListener(RefreshListener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The photo pager (request 10) only gets a fade-out transition. Any other result carrying
		// data may hold a "delete" list of post ids to remove.
		if (requestCode == 10) {
			getActivity().overridePendingTransition(0,android.R.anim.fade_out);
		} else if (data != null) {
			delete(data.getStringArrayListExtra("delete"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
