/*
 * Shows one user's posts in a pull-to-refresh list, lets the viewer comment on or reply to them,
 * and offers either a publish menu (own page) or block, unfriend and blacklist actions (someone
 * else's page). Work is keyed by integer tags given to startTask and runAsyncTask; onTaskLoading
 * builds and sends the request for a tag, and onTaskFinish applies the result to the screen.
 * Parsed posts live in three lists kept index-aligned: data (adapter rows), ids and postsBeans,
 * plus the paging cursor lt. onSpecialViewBinder fills each row's custom views, and clicks route
 * through onClick by view id, which stores post_id and quote_id for the next comment send.
 */
package com.prinodor.template.activity.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.kit.activity.AsyncTask;
import com.android.kit.bitmap.core.DisplayImageOptions;
import com.android.kit.bitmap.core.ImageLoader;
import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitAdapter;
import com.android.kit.utils.KitLog;
import com.android.kit.utils.SpecialViewBinderListener;
import com.prinodor.template.Device;
import com.prinodor.template.R;
import com.prinodor.template.activity.PhotoPagerActivity;
import com.prinodor.template.activity.article.LinkWebActivity;
import com.prinodor.template.activity.hi.MusicSearchActivity;
import com.prinodor.template.activity.hi.PostsCommentsListActivity;
import com.prinodor.template.activity.hi.PublishPhotoActivity;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.PhotoBean;
import com.prinodor.template.bean.PostsBean;
import com.prinodor.template.bean.PostsCommentBean;
import com.prinodor.template.bean.UserBean;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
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
 * Acts as its own list refresh listener, custom row binder, click listener for row and input
 * views, and resize listener for the keyboard-aware root layout.
 */
public class UserPhotosActivity extends YRootActivity implements
		OnRefreshListener2<ListView>, SpecialViewBinderListener, OnClickListener,
		OnResizeListener {
	/**
	 * Task tags: each value selects one branch in both onTaskLoading and onTaskFinish.
	 */
	private static final int REFRESH_CODE = 2;
	private static final int MORE_CODE = 3;
	private static final int SEND_COMMENT_CODE = 5;
	public static final int BLOCK_CODE = 6;
	protected static final int DELETE_CODE = 7;
	protected static final int BLACK_CODE = 8;
	/**
	 * Paging cursor: the added_on value of the last post parsed; sent as "lt" so a pull-up
	 * continues after it, and cleared on pull-down so the request starts from the newest posts.
	 */
	private String lt;
	private PullToRefreshListView refreshListView;
	/**
	 * Row maps shown by the adapter; row i must describe the same post as ids entry i and
	 * postsBeans entry i, since clicks and results look rows up by index.
	 */
	private List<HashMap<String, Object>> data = Collections
			.synchronizedList(new ArrayList<HashMap<String, Object>>());
	private KitAdapter adapter;
	/**
	 * The one footer currently attached to the list; parsePosts removes it before adding a
	 * replacement.
	 */
	View footerView;
	/**
	 * Whose posts are shown; comes from the "user" extra, or is built from the "name" and "mobile"
	 * extras.
	 */
	private UserBean ub;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private PopupWindow pop;
	private EditText editText;
	private Button button;
	/**
	 * Target post of the next comment; quote_id, when not empty, is the comment being replied to.
	 * Both are cleared by initInput and by OnResize when the keyboard closes.
	 */
	private String post_id;
	private String quote_id;
	private ResizeLayout resizeLayout;
	private MessageInputLayout inputView;
	/**
	 * Post ids in list order, used to find which row a newly created comment belongs to.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	/**
	 * Current block state of the shown user; picks is_block "0" or "1" in the request and is
	 * flipped after a successful response.
	 */
	private boolean isBlocked;
	private ArrayList<PostsBean> postsBeans = new ArrayList<PostsBean>();
	/**
	 * Ids of posts deleted from this screen, handed back to the caller in leftClick.
	 */
	private ArrayList<String> deleteIds = new ArrayList<String>();
	private ArrayList<String> newData = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.comment_list);
		rightLayout.setVisibility(View.VISIBLE);
		ub = (UserBean) getIntent().getSerializableExtra("user");
		// Callers may pass only a name and mobile; a bare bean built from them is enough for
		// loading posts.
		if (ub == null) {
			ub = new UserBean();
			ub.name = getIntent().getStringExtra("name");
			ub.mobile = getIntent().getStringExtra("mobile");
		}

		// Another user's page: takes the block state from the bean and hides the title's right
		// area. Boolean.valueOf gives true only for the text "true" in any case, so a null or
		// other value counts as not blocked.
		if (ub == null || !UserUtils.getMobile().equals(ub.mobile)) {
			isBlocked = Boolean.valueOf(ub.is_blocked);
			rightLayout.setVisibility(View.INVISIBLE);
		}
		setTitleText(ub.name);

		imageLoader = ImageLoader.getInstance();
		// Images are cached in memory and on disk, with a placeholder drawable shown while
		// loading.
		options = new DisplayImageOptions.Builder().cacheInMemory()
				.showStubImage(R.drawable.lucency).cacheOnDisc()
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();

		refreshListView = (PullToRefreshListView) findViewById(R.id.lv_comment);
		// Pull-down refreshes and pull-up loads more; parsePosts switches to start-only once a
		// short page shows the end is reached.
		refreshListView.setMode(Mode.BOTH);

		// Keys and view ids pair by position. The empty keys belong to tv_user_count, btn_one and
		// btn_two, whose binder cases ignore the bound value and read the row map or postsBeans
		// instead.
		String[] from = new String[] { "avatar_thumb_url", "user_name",
				"distance", "loc_city", "photos", "content", "time",
				"comments", "", "type", "", "", "series_name" };
		int[] to = new int[] { R.id.iv_user_logo, R.id.tv_user_name,
				R.id.tv_user_distance, R.id.tv_user_addr,
				R.id.ll_img_container, R.id.tv_user_desc, R.id.tv_user_time,
				R.id.comments_container, R.id.tv_user_count,
				R.id.iv_play_music, R.id.btn_one, R.id.btn_two,
				R.id.tv_story_name };
		adapter = new KitAdapter(this, data, R.layout.friends_post_list_item,
				from, to);
		adapter.setSpecialViewBinderListener(this);
		refreshListView.setAdapter(adapter);
		refreshListView.setOnRefreshListener(this);
		refreshListView.getRefreshableView().setDividerHeight(0);
		// The first page loads at once; lt is still null, so no cursor is sent.
		startTask(REFRESH_CODE);

		inputView = (MessageInputLayout) findViewById(R.id.ll_buttom_content);
		// The comment box takes up to 140 characters and stays hidden until a comment or reply is
		// started.
		inputView.setMessageLength(140);
		inputView.setVisibility(View.GONE);
		editText = inputView.getMsgView();
		button = inputView.getSendView();
		button.setOnClickListener(this);

		resizeLayout = (ResizeLayout) findViewById(R.id.resize_layout);
		resizeLayout.setOnResizeListener(this);
	}

	/**
	 * Called for each child view of a row: view is the child, v the whole row, position the row
	 * index. Returns true for each id it fills itself and false for any other id.
	 */
	@Override
	public boolean onSpecialViewBinder(View view, Object data, View v,
			final Map<String, ?> map, final int position) {
		// Runs once per bound child, so the header and divider are hidden again on every bind of
		// the row.
		v.findViewById(R.id.header_user_view).setVisibility(View.GONE);
		v.findViewById(R.id.view_line).setVisibility(View.GONE);
		switch (view.getId()) {
		case R.id.tv_story_name:
			String story_name = (String) data;
			if (TextUtils.isEmpty(story_name)) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				((TextView) view).setText(story_name);
			}

			// The click listener is attached even when the label is hidden. It opens the story
			// list for this row's series with request code 1, so onActivityResult can reload when
			// the cache reports changes.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String series_id = postsBeans.get(position).series_id;
					String series_name = postsBeans.get(position).series_name;
					String user_name = postsBeans.get(position).user_name;
					String user_mobile = postsBeans.get(position).mobile;
					final UserBean userBean = new UserBean();
					userBean.mobile = user_mobile;
					userBean.name = user_name;

					Intent intent2 = new Intent();
					intent2.setClass(UserPhotosActivity.this,
							StoryListActivity.class);
					intent2.putExtra("series_id", series_id);
					intent2.putExtra("series_name", series_name);
					intent2.putExtra("user", userBean);
					startActivityForResult(intent2, 1);
				}
			});
			return true;
		case R.id.tv_user_desc:
			String userDesc = (String) data;
			if (TextUtils.isEmpty(userDesc)) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				TextView descView = (TextView) view;
				descView.setText(userDesc);
			}
			return true;
		case R.id.iv_play_music:
			String type = (String) data;
			view.setFocusable(true);

			// For music posts the button's tag carries music_url, which onClick opens in the web
			// view.
			if ("music".equals(type)) {
				view.setVisibility(View.VISIBLE);
				view.setTag(map.get("music_url"));
				view.setOnClickListener(this);
			} else {
				view.setVisibility(View.GONE);
			}

			return true;
		case R.id.tv_user_count:
			if (UserUtils.getMobile().equals(ub.mobile)) {
				TextView countView = (TextView) view;
				countView.setText("删除");
				// The row position travels in the tag so the delete confirmation in onClick knows
				// which row to remove.
				countView.setTag(position);
				countView.setOnClickListener(this);
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
			// the delete entry is kept hidden in this list
			view.setVisibility(View.GONE);
			view.setBackgroundResource(R.drawable.button_title_right_bg);
			return true;
		case R.id.btn_one:
			Button mButton = (Button) view;
			int num = postsBeans.get(position).num_of_series;
			// Label by series size: 1 shows "Story", 2 to 999 show the count (12 gives
			// "Story(12)"), 1000 or more show the fixed "Story(n)", and 0 or less hides the
			// button.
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
					final UserBean userBean = new UserBean();
					userBean.mobile = user_mobile;
					userBean.name = user_name;

					Intent intent2 = new Intent();
					intent2.setClass(UserPhotosActivity.this,
							StoryListActivity.class);
					intent2.putExtra("series_id", series_id);
					intent2.putExtra("series_name", series_name);
					intent2.putExtra("user", userBean);
					startActivityForResult(intent2, 1);
				}
			});
			return true;
		case R.id.btn_two:
			Button button = (Button) view;
			button.setText("评论");
			view.setFocusable(true);

			// The post id travels in the tag; onClick copies it into post_id for a top-level
			// comment.
			button.setTag(map.get("id"));
			button.setOnClickListener(this);
			return true;
		case R.id.comments_container:
			// Shows at most three comment previews. The divider under the last entry is hidden
			// only when fewer than three are shown, and a "more comments" link is added when three
			// are shown. Example: 5 comments give 3 entries plus the link; 2 comments give 2
			// entries, the second without a divider.
			final ArrayList<PostsCommentBean> pcbs = (ArrayList<PostsCommentBean>) data;
			if (pcbs != null && pcbs.size() > 0) {
				view.setVisibility(View.VISIBLE);

				LinearLayout content = ((LinearLayout) view);
				// Rows are reused, so old entries from an earlier bind are cleared first.
				content.removeAllViews();
				int size = pcbs.size();
				if (size > 3) {
					size = 3;
				}

				for (int i = 0; i < size; i++) {
					final PostsCommentBean pcb = pcbs.get(i);
					// A null entry is skipped but still uses one of the three slots.
					if (pcb == null) {
						continue;
					}

					View item = getLayoutInflater().inflate(
							R.layout.posts_comment_item, null);
					if (i == size - 1 && size < 3) {
						item.findViewById(R.id.view_liner)
								.setVisibility(View.GONE);
					}
					TextView nameView = (TextView) item
							.findViewById(R.id.tv_name);
					nameView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							// Tapping a name on your own comment opens this screen with the
							// signed-in user's bean; any other name opens the user info pager.
							// Both get the name and mobile extras.
							if (UserUtils.getMobile().equals(pcb.mobile)) {
								intent.setClass(UserPhotosActivity.this,
										UserPhotosActivity.class);
								intent.putExtra("user",
										UserUtils.userInfo2Bean());
							} else {
								intent.setClass(UserPhotosActivity.this,
										UserInfoPagerActivity.class);
							}

							intent.putExtra("name", pcb.nick_name);
							intent.putExtra("mobile", pcb.mobile);
							startActivityForResult(intent, 2);
						}
					});

					TextView quoteNameView = (TextView) item
							.findViewById(R.id.tv_quote_name);
					// Same routing for the quoted user; the view is only visible when pcb.quote
					// and its nick_name are present.
					quoteNameView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							if (UserUtils.getMobile().equals(pcb.quote.mobile)) {
								intent.setClass(UserPhotosActivity.this,
										UserPhotosActivity.class);
								intent.putExtra("user",
										UserUtils.userInfo2Bean());
							} else {
								intent.setClass(UserPhotosActivity.this,
										UserInfoPagerActivity.class);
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
					// Tapping the comment text starts a reply to that comment (see the
					// tv_comment_conent case in onClick).
					commentContentView.setOnClickListener(this);
					commentContentView.setTag(pcb);
					if (TextUtils.isEmpty(pcb.nick_name)) {
						nameView.setText("");
					} else {
						String temp = pcb.nick_name;
						// Names over 5 characters are cut to their first 5 plus "...", so a
						// 7-character name shows 5 characters and the dots.
						if (temp.length() > 5) {
							temp = temp.substring(0, 5) + "...";
						}
						nameView.setText(temp);
					}

					if (pcb.quote == null
							|| TextUtils.isEmpty(pcb.quote.nick_name)) {
						commentView.setVisibility(View.GONE);
						quoteNameView.setVisibility(View.GONE);
					} else {
						String temp = pcb.quote.nick_name;
						if (temp.length() > 5) {
							temp = temp.substring(0, 5) + "...";
						}
						quoteNameView.setText(temp);
						quoteNameView.setVisibility(View.VISIBLE);
						commentView.setVisibility(View.VISIBLE);
					}

					if (!TextUtils.isEmpty(pcb.comment)) {
						commentContentView.setText(pcb.comment);
					}
					content.addView(item);
				}

				// size was capped at 3, so this holds exactly when the post has three or more
				// comments.
				if (size >= 3) {
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					TextView moreCommView = new TextView(this);
					moreCommView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(v.getContext(),
									PostsCommentsListActivity.class);
							intent.putExtra("post_id", (String) map.get("id"));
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
			return true;
		case R.id.tv_user_distance:
			TextView userDistanceView = (TextView) view;
			String userDistance = (String) data;
			if (!TextUtils.isEmpty(userDistance)) {
				userDistanceView.setText(userDistance);
			} else {
				userDistanceView.setText("");
			}
			return true;
		case R.id.tv_user_name:
			String userName = (String) data;
			TextView userNameView = (TextView) view;
			if (!TextUtils.isEmpty(userName)) {
				userNameView.setText(userName);
			} else {
				userNameView.setText("");
			}
			return true;
		case R.id.ll_img_container:
			final ArrayList<PhotoBean> beans = (ArrayList<PhotoBean>) data;

			if (beans == null || beans.size() <= 0) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);

				LinearLayout content = ((LinearLayout) view);
				content.removeAllViews();
				int size = beans.size();
				// Tile side in pixels: base is width/4 - 30, then 3 photos add 30, 2 add 50, 1
				// adds 80, and 4 or more use width/size - 30. Example at width 720: 3 photos give
				// 180, 2 give 200, 1 gives 230, 4 give 150, 6 give 90.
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

				// Large-image URLs in photo order, so the tapped tile's index matches "selected"
				// in the pager.
				final ArrayList<String> urls = new ArrayList<String>();
				for (int i = 0; i < size; i++) {
					ImageView imageView = new ImageView(this);
					imageView.setTag(i);
					imageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							int currentId = (Integer) v.getTag();
							Intent intent = new Intent();
							intent.setClass(UserPhotosActivity.this,
									PhotoPagerActivity.class);
							intent.putExtra("selected", currentId);
							intent.putStringArrayListExtra("urls", urls);
							intent.putExtra("report",
									PhotoPagerActivity.SupportReport.YES);
							intent.putExtra("id", "" + map.get("id"));
							// Request code 10 makes onActivityResult apply the fade-out exit
							// animation.
							startActivityForResult(intent, 10);
							overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);
						}
					});
					imageView.setBackgroundResource(R.drawable.img_def_bg);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							sizeLayout, sizeLayout);
					if (i != size - 1) {
						// 5dp gap after every tile except the last.
						params.rightMargin = BaseUtils.dip2px(5);
					}
					PhotoBean bean = beans.get(i);
					String url = null;
					// The larger tiles for one or two photos load mobile_url; three or more use
					// the smaller thumb_url.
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
			}
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onTaskFinish(int tag, Object result) {
		switch (tag) {
		case UserPhotosActivity.REFRESH_CODE:
		case UserPhotosActivity.MORE_CODE:
			finishLoading();
			refreshListView.onRefreshComplete();
			List<HashMap<String, Object>> maps = (List<HashMap<String, Object>>) result;
			// A null or empty result leaves the current rows untouched, so a failed or empty
			// refresh keeps the old list.
			if (maps != null && maps.size() > 0) {
				if (tag == REFRESH_CODE) {
					// the worker added this page's beans after the shown ones
					data.clear();
					// Example: 20 rows shown, and a refresh parsed 20 new posts, so ids and
					// postsBeans hold 40; dropping the first 40 - 20 = 20 leaves them aligned with
					// the new rows.
					ids.subList(0, ids.size() - maps.size()).clear();
					postsBeans.subList(0, postsBeans.size() - maps.size()).clear();
				}
				data.addAll(maps);
				adapter.notifyDataSetInvalidated();
				adapter.notifyDataSetChanged();
			}
			break;
		case SEND_COMMENT_CODE:
			finishLoading();
			String text = (String) result;
			if (!TextUtils.isEmpty(text)) {
				try {
					JSONObject object = new JSONObject(text);
					if (object.has("data")) {
						Object resultObject = object.opt("data");
						if (resultObject instanceof JSONObject) {
							PostsCommentBean pcb = new PostsCommentBean(
									(JSONObject) resultObject);
							// Finds the commented post's row through ids, then raises its comment
							// count.
							int position = ids.indexOf(pcb.post_id);
							postsBeans.get(position).num_of_comments = postsBeans
									.get(position).num_of_comments + 1;
							// This is the list object stored in the row map, so adding to it
							// changes the row directly; it is only appended while fewer than three
							// previews are held, matching the three shown.
							ArrayList<PostsCommentBean> pcbs = (ArrayList<PostsCommentBean>) data
									.get(position).get("comments");
							if (pcbs == null) {
								pcbs = new ArrayList<PostsCommentBean>();
							}

							if (pcbs.size() < 3) {
								pcbs.add(pcb);
								adapter.notifyDataSetChanged();
							}
							ToastUtils.toastShort("评论成功");
							initInput();
						} else {
							// A "data" value that isn't an object is shown as the server's
							// message.
							ToastUtils.toastShort((String) resultObject);
						}
					}
				} catch (JSONException e) {
					baseHandler.sendEmptyMessage(136);
				}
			}
			break;
		case BLOCK_CODE:
			finishLoading();
			if (isSuccess((String) result)) {
				// The toast depends on the state before the call, then the state flips.
				if (isBlocked) {
					ToastUtils.toastShort("取消屏蔽成功");
				} else {
					ToastUtils.toastShort("屏蔽成功");
				}
				isBlocked = !isBlocked;
			}
			break;
		case DELETE_CODE:
			finishLoading();
			if (isSuccess((String) result)) {
				// A successful unfriend or blacklist closes this user's page.
				finish();
				ToastUtils.toastShort("成功删除好友");
			}
			break;
		case BLACK_CODE:
			finishLoading();
			if (isSuccess((String) result)) {
				finish();
				ToastUtils.toastShort("成功添加黑名单");
			}
			break;
		}
	}

	/**
	 * True only when the response has a non-empty "data" object whose "success" is true. Example:
	 * {"data":{"success":true}} gives true, {"data":{}} gives false; any false result, including
	 * unparsable or empty text, also shows a failure toast.
	 */
	private boolean isSuccess(String result) {
		boolean temp = false;
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject object = new JSONObject(result);
				JSONObject objectData = object.optJSONObject("data");
				if (objectData != null && objectData.length() > 0) {
					if (objectData.has("success")) {
						temp = objectData.optBoolean("success");
					}
				}
			} catch (JSONException e) {

			}
		}

		if (!temp) {
			ToastUtils.toastShort("操作失败");
		}
		return temp;
	}

	/**
	 * Resets the input after a successful send: clears text and reply target, restores the default
	 * hint and hides the keyboard.
	 */
	private void initInput() {
		editText.setText("");
		editText.setHint(R.string.comment_content_hint);
		quote_id = "";
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		post_id = "";
		quote_id = "";
	}

	@Override
	public Object onTaskLoading(int tag) {
		switch (tag) {
		case UserPhotosActivity.REFRESH_CODE:
		case UserPhotosActivity.MORE_CODE:
			YHttpClient httpClient = new YHttpClient();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("friend_mobile", ub.mobile);
			// Each request carries a code from BaseUtils.getMD5Code over the signed-in mobile and
			// the device IMEI; the comment request also includes the comment text.
			String code = BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(this));
			params.put("code", code);
			// Without a cursor the server returns the newest page.
			if (!TextUtils.isEmpty(lt)) {
				params.put("lt", lt);
			}

			try {
				String result = httpClient.getString(
						"https://api.photos.example/open/post/user_posts/", params);
				// parsePosts also appends to ids and postsBeans and moves lt, before onTaskFinish
				// adds the rows.
				return parsePosts(tag, result);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case SEND_COMMENT_CODE:
			httpClient = new YHttpClient();
			params = new HashMap<String, String>();
			// The comment text is read from the box here, when the task runs.
			params.put("content", editText.getText().toString());
			params.put("post_id", post_id);
			if (!TextUtils.isEmpty(quote_id)) {
				params.put("quote_id", quote_id);
			}

			code = BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(this), editText.getText().toString());
			params.put("code", code);

			try {
				return httpClient.postString(
						"https://api.photos.example/open/postcomment/add/", params);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case BLOCK_CODE:
			httpClient = new YHttpClient();
			params = new HashMap<String, String>();
			code = BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(this));
			params.put("code", code);
			params.put("user_mobile", ub.mobile);
			// The request asks for the opposite of the current state.
			if (isBlocked) {
				params.put("is_block", "0");
			} else {
				params.put("is_block", "1");
			}

			try {
				return httpClient.postString(
						"https://api.photos.example/open/user/block_user/", params);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case DELETE_CODE:
			httpClient = new YHttpClient();
			params = new HashMap<String, String>();
			code = BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(this));
			params.put("code", code);
			params.put("friend_mobile", ub.mobile);

			try {
				return httpClient
						.postString(
								"https://api.photos.example/open/user/delete_frient/",
								params);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case BLACK_CODE:
			httpClient = new YHttpClient();
			params = new HashMap<String, String>();
			code = BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(this));
			params.put("code", code);
			params.put("friend_mobile", ub.mobile);

			try {
				return httpClient
						.postString(
								"https://api.photos.example/open/user/pull_blacklist/",
								params);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		}
		// Reached after a failed request or for a tag not listed here.
		return super.onTaskLoading(tag);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_play_music:
			Intent intent2 = new Intent();
			intent2.setClass(this, LinkWebActivity.class);
			String link = (String) v.getTag();
			// A music post without a URL shows a toast and opens nothing.
			if (TextUtils.isEmpty(link)) {
				ToastUtils.toastShort("未找到播放地址");
				return;
			}
			intent2.putExtra("link", link);
			startActivity(intent2);
			break;
		case R.id.tv_user_count:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("确定要删除该帖子吗？");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The row index is read when the user confirms, and the post id at
							// that index is read when the request runs.
							final int currentPosition = (Integer) v.getTag();
							runAsyncTask(new AsyncTask() {

								@Override
								public void onTaskStart(int tag) {
									showLoading("正在删除中…");
								}

								@Override
								public Object onTaskLoading(int tag) {
									YHttpClient httpClient = new YHttpClient();
									HashMap<String, String> params = new HashMap<String, String>();
									String post_id = (String) data.get(
											currentPosition).get("id");
									params.put("post_id", post_id);

									String code = BaseUtils.getMD5Code(
											UserUtils.getMobile(),
											BaseUtils.getIMEI(UserPhotosActivity.this),
											post_id);
									params.put("code", code);

									try {
										return httpClient
												.getString(
														"https://api.photos.example/open/post/delete/",
														params);
									} catch (ClientProtocolException e) {
										baseHandler
												.sendEmptyMessage(17);
									} catch (IOException e) {
										baseHandler
												.sendEmptyMessage(17);
									} catch (NoNetworkException e) {
										baseHandler
												.sendEmptyMessage(68);
									}
									return null;
								}

								@Override
								public void onTaskFinish(int tag, Object result) {
									finishLoading();
									if (result != null) {
										String text = (String) result;
										try {
											JSONObject object = new JSONObject(
													text);
											if (object.has("data")) {
												Object resultObject = object
														.opt("data");
												if (resultObject instanceof JSONObject) {
													ToastUtils
															.toastShort("删除成功");
													// On success the row is removed from all three
													// aligned lists at the same index, and its id is
													// kept in deleteIds for the caller.
													String post_id = (String) data
															.get(currentPosition)
															.get("id");
													deleteIds.add(post_id);
													data.remove(currentPosition);
													ids.remove(currentPosition);
													postsBeans.remove(currentPosition);
													adapter.notifyDataSetChanged();
												} else {
													ToastUtils
															.toastShort((String) resultObject);
												}
											}
										} catch (JSONException e) {
										}
										// The raw response is logged whether or not it parsed.
										KitLog.err(text);
									}
								}
							}, 1);
						}
					});

			builder.create().show();
			break;
		case R.id.btn_two:
			// A top-level comment: quote_id is cleared and the empty hint keeps the current hint.
			post_id = (String) v.getTag();
			quote_id = "";
			inputView.setVisibility(View.VISIBLE);

			Message msg = new Message();
			msg.what = 1;
			msg.obj = "";
			handler.sendMessage(msg);
			break;
		case R.id.btn_send:
			String comment = editText.getText().toString();
			// Empty text is rejected before any request is made.
			if (TextUtils.isEmpty(comment)) {
				ToastUtils.toastShort("请输入回复内容");
				return;
			}
			startTask(SEND_COMMENT_CODE);
			break;
		case R.id.tv_comment_conent:
			PostsCommentBean pcb = (PostsCommentBean) v.getTag();
			post_id = pcb.post_id;
			// A reply: the comment's post becomes the target and the comment itself the quote,
			// with the nickname in the hint.
			quote_id = pcb.id;
			inputView.setVisibility(View.VISIBLE);

			msg = new Message();
			msg.what = 1;
			msg.obj = "回复：" + pcb.nick_name;
			handler.sendMessage(msg);
			break;
		case R.id.btn_photo:
			// Both publish options close the popup first and use request code 1, so returning
			// checks the cache for new photos.
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			Intent intent = new Intent();
			intent.setClass(this, PublishPhotoActivity.class);
			intent.putExtra("type", PublishPhotoActivity.PublishType.photo);
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_music:
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			intent = new Intent();
			intent.setClass(this, MusicSearchActivity.class);
			startActivityForResult(intent, 1);
			break;
		}
	}

	/**
	 * Message 1 focuses the comment box, replaces the hint when obj is non-empty, and shows the
	 * keyboard. It is sent rather than run inline, so it is handled on a later loop pass after the
	 * click that made the input visible.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				editText.requestFocus();
				String hint = (String) msg.obj;
				if (!TextUtils.isEmpty(hint)) {
					editText.setHint(hint);
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
				break;
			}
			super.handleMessage(msg);
		};
	};

	private List<HashMap<String, Object>> parsePosts(final int tag,
			final String dataStr) {
		List<HashMap<String, Object>> temp = null;
		// Empty text returns null, which onTaskFinish treats as no rows.
		if (TextUtils.isEmpty(dataStr)) {
			return temp;
		}

		temp = new ArrayList<HashMap<String, Object>>();
		try {
			JSONObject object = new JSONObject(dataStr);
			// No "data": shows the no-posts page if nothing is listed yet, otherwise sends a
			// message to baseHandler.
			if (!object.has("data")) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (data.size() <= 0) {
							refreshListView
									.setEmptyView(BaseUtils
											.getErrorPageView(
													UserPhotosActivity.this,
													"暂无任何帖子信息"));
						} else {
							baseHandler.sendEmptyMessage(85);
						}
					}
				});
				return temp;
			}

			JSONObject dataJsonObject = object.optJSONObject("data");
			// limit_count chooses what may be seen: below 5 shows a no-permission page and returns
			// no rows; 6 to 19 adds a footer saying more photos aren't allowed; exactly 5 or 20
			// and above use normal paging. Example: 10 gets the footer, 5 pages normally.
			final int limit_count = dataJsonObject.optInt("limit_count");
			final JSONArray dataArr = dataJsonObject.optJSONArray("posts");

			if (limit_count < 5) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						refreshListView.setEmptyView(BaseUtils
								.getErrorPageView(UserPhotosActivity.this,
										"您没有查看好友照片的权限"));
					}
				});
				return temp;
			}

			if (limit_count > 5 && limit_count < 20) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (refreshListView.getRefreshableView()
								.getFooterViewsCount() > 0) {
							refreshListView.getRefreshableView()
									.removeFooterView(footerView);
						}
						footerView = BaseUtils.getErrorPageView(
								UserPhotosActivity.this, "您没有查看好友更多照片权限");
						refreshListView.getRefreshableView()
								.addFooterView(footerView);
					}
				});
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						refreshListView.onRefreshComplete();
						if (refreshListView.getRefreshableView()
								.getFooterViewsCount() > 0) {
							refreshListView.getRefreshableView()
									.removeFooterView(footerView);
						}

						// A page under 20 posts is the last one: an end-of-list footer is added
						// and pull-up is turned off. A full page of 20 turns pull-up back on.
						if (dataArr.length() < 20) {
							footerView = BaseUtils.getErrorPageView(
									UserPhotosActivity.this, "已经加载到最后一页");
							refreshListView.getRefreshableView()
									.addFooterView(footerView);
							refreshListView.setMode(Mode.PULL_FROM_START);
						} else {
							refreshListView.setMode(Mode.BOTH);
						}
					}
				});
			}
			if (dataArr != null && dataArr.length() > 0) {

				PostsBean postsBean = null;
				int size = dataArr.length();
				if (REFRESH_CODE == tag) {
					baseHandler
							.sendEmptyMessage(34);
				}
				for (int i = 0; i < size; i++) {
					JSONObject item = dataArr.optJSONObject(i);
					postsBean = new PostsBean(item);
					// The last post's added_on becomes the cursor for the next load-more request.
					if (i == size - 1) {
						lt = postsBean.added_on;
					}
					// Appended here, on the loading path, before onTaskFinish adds the rows; that
					// is why a refresh trims the older entries there.
					ids.add(postsBean.id);
					postsBeans.add(postsBean);
					HashMap<String, Object> map = pb2ListItem(postsBean);
					temp.add(map);
				}
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (data.size() <= 0) {
							refreshListView
									.setEmptyView(BaseUtils
											.getErrorPageView(
													UserPhotosActivity.this,
													"暂无任何帖子信息"));
						} else {
							baseHandler.sendEmptyMessage(85);
						}
					}
				});
			}
		} catch (Exception e) {
			// Any exception sends a message to baseHandler and returns the posts built before it.
			baseHandler.sendEmptyMessage(136);
		}

		return temp;
	}

	/**
	 * Keys must match the from[] keys and the keys the binder reads ("id", "music_url",
	 * "comments"); the other keys are carried in the row.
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
		hashMap.put("user_gender", postsBean.user_gender);
		hashMap.put("music_url", postsBean.music_url);
		hashMap.put("type", postsBean.type);
		hashMap.put("num_of_series", postsBean.num_of_series);
		hashMap.put("series_name", postsBean.series_name);
		hashMap.put("series_id", postsBean.series_id);
		hashMap.put("num_of_comments", postsBean.num_of_comments);
		return hashMap;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10 returns from the photo pager; 1 returns from publishing or a story list.
		if (requestCode == 10) {
			overridePendingTransition(0, android.R.anim.fade_out);
		} else if (requestCode == 1) {
			// Reads the cached "public_photo" list, then the "delete_photo" list, one after the
			// other; if either is non-empty, the list refreshes through the pull gesture when rows
			// exist, or else runs REFRESH_CODE directly. Both being non-empty starts two
			// refreshes.
			runAsyncTask(new AsyncTask() {

				@Override
				public void onTaskStart(int tag) {

				}

				@Override
				public Object onTaskLoading(int tag) {
					File file = new File(SCacheFile.classDir(), "public_photo");
					return SCacheFile.getClass(file);
				}

				@Override
				public void onTaskFinish(int tag, Object result) {
					if (result != null) {
						ArrayList<String> temp = (ArrayList<String>) result;
						if (temp != null && temp.size() > 0) {
							if (UserPhotosActivity.this.data.size() > 0) {
								refreshListView.setRefreshing();
							} else {
								runAsyncTask(UserPhotosActivity.this, REFRESH_CODE);
							}
						}
					}

					runAsyncTask(new AsyncTask() {

						@Override
						public void onTaskStart(int tag) {

						}

						@Override
						public Object onTaskLoading(int tag) {
							File file = new File(SCacheFile.classDir(),
									"delete_photo");
							return SCacheFile.getClass(file);
						}

						@Override
						public void onTaskFinish(int tag, Object result) {
							if (result != null) {
								ArrayList<String> temp = (ArrayList<String>) result;
								if (temp != null && temp.size() > 0) {
									if (UserPhotosActivity.this.data.size() > 0) {
										refreshListView.setRefreshing();
									} else {
										runAsyncTask(UserPhotosActivity.this, REFRESH_CODE);
									}
								}
							}
						}
					}, 1);
				}
			}, 1);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clearing the cursor makes this request return the first page.
		lt = "";
		runAsyncTask(this, REFRESH_CODE);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		runAsyncTask(this, MORE_CODE);
	}

	@Override
	public void OnResize(int w, int h, int oldw, int oldh) {
		// The layout grew taller (keyboard closed) while the input's dialog isn't showing, so the
		// reply target is dropped and the input hidden.
		if (oldh < h && !inputView.getIatDialog().isShowing()) {
			post_id = "";
			quote_id = "";
			editText.setHint(R.string.comment_content_hint);
			inputView.setVisibility(View.GONE);
		}
	}

	/**
	 * Title back and system back both return deleteIds and newData with result code 1.
	 */
	@Override
	public void leftClick(View v) {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("delete", deleteIds);
		intent.putStringArrayListExtra("data", newData);
		setResult(1, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		leftClick(leftButton);
	}

	@Override
	public void rightClick(View v) {
		super.rightClick(v);
		// Own page: the publish popup is built on first use, then toggled on each later click.
		if (UserUtils.getMobile().equals(ub.mobile)) {
			if (pop == null) {
				View view = View.inflate(this, R.layout.publish_method, null);
				view.findViewById(R.id.btn_photo).setOnClickListener(this);
				view.findViewById(R.id.btn_music).setOnClickListener(this);
				pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, false);
				pop.setBackgroundDrawable(getResources().getDrawable(
						android.R.color.transparent));
				pop.setFocusable(true);
				pop.showAsDropDown(v);
			} else {
				if (pop.isShowing()) {
					pop.dismiss();
				} else {
					pop.showAsDropDown(v);
					pop.setOutsideTouchable(true);
				}

			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("操作选择");
			// Another user's page: item 0 toggles blocking, 1 unfriends, 2 blacklists, and 3 only
			// closes the dialog.
			String[] item = new String[] { "悄悄屏蔽TA的消息", "解除好友关系", "加入黑名单", "取消" };
			builder.setItems(item, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch (which) {
					case 0:
						if (isBlocked) {
							showLoading("正在取消屏蔽…");
						} else {
							showLoading("正在屏蔽…");
						}
						runAsyncTask(UserPhotosActivity.this, BLOCK_CODE);
						break;
					case 1:
						showLoading("正在删除好友…");
						runAsyncTask(UserPhotosActivity.this, DELETE_CODE);
						break;
					case 2:
						showLoading("正在添加黑名单…");
						runAsyncTask(UserPhotosActivity.this, BLACK_CODE);
						break;
					}
				}
			});
			Dialog dialog = builder.create();
			// Only a list choice closes the dialog; touching outside it does nothing.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
}
