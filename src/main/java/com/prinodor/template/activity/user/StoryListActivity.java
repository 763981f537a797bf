/*
 * Shows the posts of one user's Story series as a pull-to-refresh list and handles liking,
 * commenting, deleting, sharing and renaming from it. A refresh runs on a worker through
 * onTaskLoading, which fetches the series and has parsePosts build beans and row maps;
 * onTaskFinish then swaps them into the adapter. Three parallel lists are kept index-aligned: data
 * for the adapter, ids, and postsBeans. The like, delete and like-count code all index them by row
 * position. onSpecialViewBinder draws each row and wires its buttons. Comment sending goes through
 * post_id and quote_id, which clicks set and the SEND_COMMENT_CODE task consumes. Owner-only
 * controls appear only when the logged-in mobile or id matches the series' user.
 */
package com.prinodor.template.activity.user;

import android.app.AlertDialog;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.kit.bitmap.core.DisplayImageOptions;
import com.android.kit.bitmap.core.ImageLoader;
import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitAdapter;
import com.android.kit.utils.KitLog;
import com.android.kit.utils.SpecialViewBinderListener;
import com.umeng.analytics.MobclickAgent;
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
import com.prinodor.template.share.ShareActivity.ShareListener;
import com.prinodor.template.share.ShareChannels;
import com.prinodor.template.share.ShareMessage;
import com.prinodor.template.share.ShareSelectListener;
import com.prinodor.template.share.ShareUtils;
import com.prinodor.template.share.WXShare;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.LocationUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;
import com.prinodor.template.widget.MessageInputLayout;
import com.prinodor.template.widget.ResizeLayout;
import com.prinodor.template.widget.ResizeLayout.OnResizeListener;
import com.prinodor.template.widget.list.PullToRefreshBase;
import com.prinodor.template.widget.list.PullToRefreshBase.OnRefreshListener;
import com.prinodor.template.widget.list.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 用户Story帖子列表页面
 * 
 */
public class StoryListActivity extends YRootActivity implements OnRefreshListener<ListView>, SpecialViewBinderListener,
		OnClickListener, OnResizeListener, ShareListener {

	/**
	 * Task code for loading the series posts; startTask, runAsyncTask, onTaskLoading and
	 * onTaskFinish all switch on it.
	 */
	private static final int REFRESH_CODE = 2;

	/**
	 * Task code for posting the text in the comment box to post_id, optionally quoting quote_id.
	 */
	private static final int SEND_COMMENT_CODE = 5;

	private PullToRefreshListView refreshListView;// 帖子列表

	private KitAdapter adapter;

	/**
	 * Row maps bound by the adapter, one per post, in the same order as ids and postsBeans; a
	 * remove or insert here must be mirrored in both.
	 */
	private List<HashMap<String, Object>> data = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
	
	// 帖子id列表
	private ArrayList<String> ids = new ArrayList<String>();

	/**
	 * Series owner from the intent; its name builds the fallback title and its mobile is compared
	 * with the logged-in mobile to gate delete and publish.
	 */
	private UserBean ub;

	/**
	 * Sent with the refresh, publish and rename requests and mixed into their MD5 codes.
	 */
	private String series_id;
	
	private String series_name;
	
	private ResizeLayout resizeLayout;
	
	private EditText editText;

	private Button button;

	/**
	 * Target of the next comment send: set by the comment button or by tapping an existing
	 * comment, and cleared by initInput and OnResize.
	 */
	private String post_id, quote_id;

	/**
	 * Bottom comment box; hidden until a comment or reply starts.
	 */
	private MessageInputLayout inputView;

	/**
	 * Publish menu, created on the first tap and then reused, each later tap toggling it shown or
	 * hidden.
	 */
	private PopupWindow pop;

	/**
	 * Beans behind the rows; like state, like count and comment count are read and changed here by
	 * position.
	 */
	private ArrayList<PostsBean> postsBeans = new ArrayList<PostsBean>();

	private ImageLoader imageLoader;

	private DisplayImageOptions options;

	View footerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.story_list);
		rightLayout.setVisibility(View.VISIBLE);

		// ub is read without a null check in the title, delete and publish code, so the intent is
		// expected to carry "user".
		ub = (UserBean) getIntent().getSerializableExtra("user");
		series_id = getIntent().getStringExtra("series_id");
		series_name = getIntent().getStringExtra("series_name");
		rightLayout.setVisibility(View.INVISIBLE);

		// Falls back to the owner's name plus "的Story" when no series name was passed; parsePosts
		// may later replace it with the name returned by the server.
		if(TextUtils.isEmpty(series_name)){
			setTitleText(ub.name + "的Story");
		}else{
			setTitleText(series_name);
		}
		imageLoader = ImageLoader.getInstance();
		// One options object for every photo in every row: images are cached in memory and on
		// disc, and a stub drawable shows while loading.
		options = (new DisplayImageOptions.Builder()).cacheInMemory().showStubImage(R.drawable.lucency).cacheOnDisc()
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();

		refreshListView = (PullToRefreshListView) findViewById(R.id.lv_comment);
		// from and to pair by index, each key feeding the view at the same position. The three
		// empty keys go to tv_user_count, btn_one and btn_two, whose binder reads postsBeans or
		// the row map by position instead. "id" goes to btn_delete, so the delete binder receives
		// the post id as its data.
		String[] from = new String[] { "avatar_thumb_url", "user_name", "distance", "loc_city", "photos", "content",
				"time", "comments", "", "type", "", "", "id" };
		int[] to = new int[] { R.id.iv_user_logo, R.id.tv_user_name, R.id.tv_user_distance, R.id.tv_user_addr,
				R.id.ll_img_container, R.id.tv_user_desc, R.id.tv_user_time, R.id.comments_container,
				R.id.tv_user_count, R.id.iv_play_music, R.id.btn_one, R.id.btn_two, R.id.btn_delete };
		
		adapter = new KitAdapter(this, data, R.layout.all_post_list_item, from, to);
		// Registers onSpecialViewBinder as the per-view hook for every row.
		adapter.setSpecialViewBinderListener(this);

		refreshListView.setAdapter(adapter);
		refreshListView.setOnRefreshListener(this);
		refreshListView.getRefreshableView().setDividerHeight(0);
		
		// The first load starts here; the REFRESH_CODE branch of onTaskLoading uses only location,
		// user and series values, not the input views set up below.
		startTask(REFRESH_CODE);
		
		inputView = (MessageInputLayout) findViewById(R.id.ll_buttom_content);
		// Comment length is capped at 140 characters.
		inputView.setMessageLength(140);
		inputView.setVisibility(View.GONE);
		editText = inputView.getMsgView();

		button = inputView.getSendView();
		button.setOnClickListener(this);

		resizeLayout = (ResizeLayout) findViewById(R.id.resize_layout);
		// OnResize watches this layout's size changes to close the comment box when the layout
		// grows.
		resizeLayout.setOnResizeListener(this);
		

	}

	/**
	 * Binds one view of one row. It hides the header and divider, then fills name, distance,
	 * photos, text, music, delete, like and comment views and returns true for those ids; any
	 * other id returns false. position is the row index shared by data, ids and postsBeans, and it
	 * is captured by the click handlers created here.
	 */
	@Override
	public boolean onSpecialViewBinder(View view, Object data, View item, final Map<String, ?> map, int position) {

		item.findViewById(R.id.header_user_view).setVisibility(View.GONE);
		item.findViewById(R.id.view_line).setVisibility(View.GONE);
		boolean flag = false;
		switch (view.getId()) {
		case R.id.tv_user_name: {
			TextView tv = (TextView) view;
			// An empty or null value clears the text instead of leaving whatever the view held
			// before.
			if (!TextUtils.isEmpty((String) data)) {
				tv.setText((String) data);
			} else {
				tv.setText("");
			}
			flag = true;
		}

			break;
		case R.id.tv_user_distance: {
			TextView tv = (TextView) view;
			if (!TextUtils.isEmpty((String) data)) {
				tv.setText((String) data);
			} else {
				tv.setText("");
			}
			flag = true;
		}
			break;
		// Rebuilds the photo strip from scratch on each bind; removeAllViews stops photos from an
		// earlier bind piling up.
		case R.id.ll_img_container: {
			ArrayList<PhotoBean> pbs = (ArrayList<PhotoBean>) data;
			if (pbs != null && pbs.size() > 0) {
				view.setVisibility(View.VISIBLE);
				LinearLayout ll = (LinearLayout) view;
				ll.removeAllViews();
				final int size = pbs.size();
				// Side length in pixels. With Device.width 720 the base is 150. Three photos give
				// 180, two give 200 and one gives 230. Four or more use width/size - 30, so four
				// give 150.
				int sizeLayout = Device.width / 4 - 30;
				if (size == 3) {
					sizeLayout += 30;
				} else if (size == 2) {
					sizeLayout += 50;
				} else if (size == 1) {
					sizeLayout += 80;
				}else{
					sizeLayout = Device.width / size - 30;
				}
				// Shared by every photo's click listener in this row and filled in the loop with
				// mobile_large_url, so the pager receives the large version of all photos in
				// display order.
				final ArrayList<String> urls = new ArrayList<String>();
				for (int i = 0; i < size; i++) {
					final ImageView imgView = new ImageView(this);
					// The tag holds the photo's index, and the click handler passes it as
					// "selected" so the pager opens on the tapped photo.
					imgView.setTag(i);
					imgView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							int selected = (Integer) v.getTag();
							Intent it = new Intent();
							it.setClass(StoryListActivity.this, PhotoPagerActivity.class);
							it.putExtra("selected", selected);
							it.putStringArrayListExtra("urls", urls);
							// 举报
							it.putExtra("report", PhotoPagerActivity.SupportReport.YES);
							it.putExtra("id", map.get("id") + "");
							// Request code 10 makes onActivityResult apply a fade-out when the
							// pager returns.
							StoryListActivity.this.startActivityForResult(it, 10);
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
					});

					imgView.setBackgroundResource(R.drawable.img_def_bg);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeLayout, sizeLayout);
					// 5dp gap after every photo except the last.
					if (i != size - 1) {
						params.rightMargin = BaseUtils.dip2px(5);
					}
					PhotoBean pb = pbs.get(i);
					String img_url;
					// Three or more photos load thumb_url; one or two photos, drawn larger, load
					// mobile_url.
					if (size == 3) {
						img_url = pb.thumb_url;
					} else if (size == 2) {
						img_url = pb.mobile_url;
					} else if (size == 1) {
						img_url = pb.mobile_url;
					} else {
						img_url = pb.thumb_url;
					}
					urls.add(pb.mobile_large_url);
					imageLoader.displayImage(img_url, imgView, options);
					ll.addView(imgView, params);
				}
			} else {
				view.setVisibility(View.GONE);
			}
			flag = true;
		}
			break;
		// An empty description hides the view, so rows without text take no space.
		case R.id.tv_user_desc: {
			String str = (String) data;
			if (TextUtils.isEmpty(str)) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				TextView tv = (TextView) view;
				tv.setText(str);
			}
			flag = true;
		}
			break;
		// Only type "music" shows the play button. Its tag carries music_url, which onClick opens
		// in LinkWebActivity, or it shows a toast when the url is empty.
		case R.id.iv_play_music: {
			String str = (String) data;
			view.setFocusable(true);
			if ("music".equals(str)) {
				view.setVisibility(View.VISIBLE);
				view.setTag(map.get("music_url"));
				view.setOnClickListener(this);
			} else {
				view.setVisibility(View.GONE);
			}
			flag = true;
		}
			break;
		case R.id.btn_delete: {
			// Delete shows only when the logged-in mobile equals the owner's. data here is the
			// post id from the "id" key, kept as the tag for the request.
			if (UserUtils.getMobile().equals(ub.mobile)) {
				view.setVisibility(View.VISIBLE);
				view.setTag(data);
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						AlertDialog.Builder ab = new AlertDialog.Builder(StoryListActivity.this);
						ab.setTitle("提示");
						ab.setMessage("确定要删除该帖子吗？");
						ab.setNegativeButton("取消", null);
						ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletes the post on a worker. The request carries post_id and an
								// MD5 code of mobile, IMEI and post id.
								runAsyncTask(new com.android.kit.activity.AsyncTask() {

									@Override
									public void onTaskStart(int what) {
										showLoading("正在删除中…");
									}

									@Override
									public Object onTaskLoading(int what) {
										YHttpClient yhc = new YHttpClient();
										String stringGet = null;
										HashMap<String, String> newmap = new HashMap<String, String>();
										String post_id = (String) v.getTag();
										newmap.put("post_id", post_id);
										String code = BaseUtils.getMD5Code(UserUtils.getMobile(),
												BaseUtils.getIMEI(StoryListActivity.this), post_id);
										newmap.put("code", code);
										try {
											stringGet = yhc.getString(
													"https://api.example/open/post/delete/", newmap);

										} catch (ClientProtocolException e) {
											// On failure a code is posted to baseHandler and
											// stringGet stays null, so onTaskFinish only dismisses
											// the loading view.
											baseHandler.sendEmptyMessage(17);
										} catch (IOException e) {
											baseHandler.sendEmptyMessage(17);
										} catch (NoNetworkException e) {
											baseHandler.sendEmptyMessage(68);
										}
										return stringGet;
									}

									@Override
									public void onTaskFinish(int what, Object result) {
										finishLoading();
										if (result != null) {
											String resultStr = (String) result;
											try {
												JSONObject jo = new JSONObject(resultStr);
												if (jo.has("data")) {
													Object objJo = jo.opt("data");
													// A JSONObject "data" means the delete succeeded; a
													// string "data" is the server's message and is shown
													// as a toast.
													if (objJo instanceof JSONObject) {
														ToastUtils.toastShort("删除成功");
														// The id is appended to the cached "delete_photo"
														// list, which is created when no cache exists yet,
														// and then saved back.
														String post_id = (String) StoryListActivity.this.data.get(position).get("id");
														File fileCache = new File(SCacheFile.classDir(),
																"delete_photo");
														ArrayList<String> ids = (ArrayList<String>) SCacheFile.getClass(fileCache);
														if (ids == null) {
															ids = new ArrayList<String>();
														}
														ids.add(post_id);
														SCacheFile.saveClass(fileCache, ids);

														// Removing the same index from all three lists keeps
														// them aligned for every later bind.
														StoryListActivity.this.data.remove(position);
														StoryListActivity.this.ids.remove(position);
														StoryListActivity.this.postsBeans.remove(position);
														
														adapter.notifyDataSetChanged();
													}else{
														ToastUtils.toastShort((String)objJo);
													}
												}
											} catch (JSONException e) {
											}
											// The raw response is logged whether or not parsing
											// succeeded.
											KitLog.err(resultStr);
										}
									}
								}, 1);
							}
						});
						ab.create().show();
					}
				});
			} else {
				view.setVisibility(View.GONE);
			}
			flag = true;
		}
			break;

		// The count comes from postsBeans rather than the row map, so the like handler can change
		// it and simply rebind; zero shows blank.
		case R.id.tv_user_count: {
			TextView tv = (TextView) view;
			int count = postsBeans.get(position).num_of_likes;
			if (count > 0) {
				tv.setText(count + "");
			} else {
				tv.setText("");
			}
			flag = true;
		}
			break;
		// The icon reflects is_liked, and the tag stores the row index for the click handler.
		case R.id.btn_one: {
			final ImageButton imgBtn = (ImageButton) view;
			imgBtn.setTag(position);
			imgBtn.setFocusable(true);
			if (postsBeans.get(position).is_liked) {
				imgBtn.setImageResource(R.drawable.icon_has_like);
			} else {
				imgBtn.setImageResource(R.drawable.icon_like);
			}
			imgBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final int selected = (Integer) v.getTag();
					// Likes or unlikes on a worker. Type "1" requests a like and "0" an unlike,
					// chosen from the current is_liked; the code is an MD5 of the post id and
					// IMEI.
					runAsyncTask(new com.android.kit.activity.AsyncTask() {

						@Override
						public void onTaskStart(int what) {
							showLoading();
						}

						@Override
						public Object onTaskLoading(int what) {
							String jsonStr = null;
							YHttpClient httpClient = new YHttpClient();
							HashMap<String, String> map = new HashMap<String, String>();
							if (postsBeans.get(position).is_liked) {
								map.put("type", "0");
							} else {
								map.put("type", "1");
							}
							map.put("id", postsBeans.get(selected).id);
							String md5Code = BaseUtils.getMD5Code(postsBeans.get(selected).id,
									BaseUtils.getIMEI(StoryListActivity.this));
							map.put("code", md5Code);
							try {
								jsonStr = httpClient.postString("http://api.example/open/post/like/", map);
							} catch (ClientProtocolException e) {
								baseHandler.sendEmptyMessage(17);
							} catch (IOException e) {
								baseHandler.sendEmptyMessage(17);
							} catch (NoNetworkException e) {
								baseHandler.sendEmptyMessage(68);
							}
							return jsonStr;
						}

						@Override
						public void onTaskFinish(int what, Object result) {
							finishLoading();
							boolean isEmpty = TextUtils.isEmpty((String) result);

							JSONObject jo;
							try {
								if (!isEmpty) {
									jo = new JSONObject((String) result);
									if (jo.has("data")) {
										Object objJo = jo.opt("data");
										if (objJo instanceof JSONObject) {
											boolean success = ((JSONObject) objJo).optBoolean("success");
											// On success the like state flips and the count moves
											// by one: 4 with is_liked true becomes 3 and false, 4
											// with is_liked false becomes 5 and true; the rebind
											// then redraws the icon and count.
											if (success) {
												int count = Integer.valueOf(postsBeans.get(selected).num_of_likes);
												if (postsBeans.get(position).is_liked) {
													postsBeans.get(selected).num_of_likes = count - 1;
													postsBeans.get(selected).is_liked = false;
												} else {
													postsBeans.get(selected).num_of_likes = count + 1;
													postsBeans.get(selected).is_liked = true;
												}
												adapter.notifyDataSetChanged();
											}
										}else{
											// A non-object "data" is a server message and is shown
											// as a toast.
											ToastUtils.toastShort((String)objJo);
										}
									}

								}
							} catch (JSONException e) {
								// Unparseable JSON posts a code to baseHandler instead of changing
								// the row.
								baseHandler.sendEmptyMessage(136);
							}
						}
					}, 1);
				}
			});
			flag = true;
		}
			break;
		case R.id.btn_two: {

			// The comment button shows only for posts by a friend (an id in getFriendsId) or by
			// the logged-in user. Its tag is the post id, and the click is handled in onClick.
			HashSet<String> hs = (HashSet<String>) UserUtils.getFriendsId();
			if ((hs != null && hs.contains(map.get("user_id"))) || UserUtils.getId().equals(map.get("user_id"))) {
				view.setVisibility(View.VISIBLE);
				Button btn = (Button) view;
				btn.setText("评论");
				view.setFocusable(true);
				btn.setTag(map.get("id"));
				btn.setOnClickListener(this);
			} else {
				view.setVisibility(View.GONE);
			}
			flag = true;
		}
			break;
		case R.id.comments_container: {

			// Same friend-or-self gate as the comment button, so comment previews stay hidden on
			// other posts.
			HashSet<String> hs = (HashSet<String>) UserUtils.getFriendsId();
			if ((hs != null && hs.contains(map.get("user_id"))) || UserUtils.getId().equals(map.get("user_id"))) {
				ArrayList<PostsCommentBean> pcbs = (ArrayList<PostsCommentBean>) data;
				if (pcbs != null && pcbs.size() > 0) {
					view.setVisibility(View.VISIBLE);
					LinearLayout ll = (LinearLayout) view;
					ll.removeAllViews();
					int size = pcbs.size();
					// The preview is capped at three comments.
					if (size > 3) {
						size = 3;
					}
					for (int i = 0; i < size; i++) {
						final PostsCommentBean pcb = pcbs.get(i);
						if (pcb != null) {
							View subView = getLayoutInflater().inflate(R.layout.posts_comment_item, null);
							// The divider is hidden only under the last comment when fewer than
							// three show; with three, the "更多评论" link follows it.
							if (i == size - 1 && size < 3) {
								subView.findViewById(R.id.view_liner).setVisibility(View.GONE);
							}
							TextView nameView = (TextView) subView.findViewById(R.id.tv_name);
							nameView.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent it = new Intent();
									// Tapping a commenter's name opens the user's own photos page
									// when the mobile matches the logged-in user, otherwise the
									// user info pager, both with request code 2.
									if (UserUtils.getMobile().equals(pcb.mobile)) {
										it.setClass(StoryListActivity.this, UserPhotosActivity.class);
										it.putExtra("user", UserUtils.userInfo2Bean());
									} else {
										it.setClass(StoryListActivity.this, UserInfoPagerActivity.class);
									}
									it.putExtra("name", pcb.nick_name);
									it.putExtra("mobile", pcb.mobile);
									startActivityForResult(it, 2);
								}
							});

							TextView quoteNameView = (TextView) subView.findViewById(R.id.tv_quote_name);
							// This view is only visible, and so only tappable, when pcb.quote has
							// a nick name, as set below.
							quoteNameView.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent it = new Intent();
									if (UserUtils.getMobile().equals(pcb.quote.mobile)) {
										it.setClass(StoryListActivity.this, UserPhotosActivity.class);
										it.putExtra("user", UserUtils.userInfo2Bean());
									} else {
										it.setClass(StoryListActivity.this, UserInfoPagerActivity.class);
									}
									it.putExtra("name", pcb.quote.nick_name);
									it.putExtra("mobile", pcb.quote.mobile);
									startActivityForResult(it, 2);
								}
							});

							TextView backTextView = (TextView) subView.findViewById(R.id.tv_comment);

							TextView contentView = (TextView) subView.findViewById(R.id.tv_comment_conent);
							// Tapping the comment text starts a reply to it; onClick reads the
							// bean back from the tag.
							contentView.setOnClickListener(this);
							contentView.setTag(pcb);
							if (TextUtils.isEmpty(pcb.nick_name)) {
								nameView.setText("");
							} else {
								String name = pcb.nick_name;
								// Names longer than five characters are cut: "abcdefgh" shows as
								// "abcde...".
								if (name.length() > 5) {
									name = name.substring(0, 5) + "...";
								}
								nameView.setText(name);
							}

							if (pcb.quote!=null && !TextUtils.isEmpty(pcb.quote.nick_name)) {
								String name = pcb.quote.nick_name;
								if (name.length() > 5) {
									name = name.substring(0, 5) + "...";
								}
								quoteNameView.setText(name);
								quoteNameView.setVisibility(View.VISIBLE);
								backTextView.setVisibility(View.VISIBLE);
								
							} else {
								backTextView.setVisibility(View.GONE);
								quoteNameView.setVisibility(View.GONE);
							}

							if (!TextUtils.isEmpty(pcb.comment)) {
								contentView.setText(pcb.comment);
							}

							ll.addView(subView);
						}
					}
					// Because size is capped at 3, this fires for any post with three or more
					// comments, including exactly three; the link opens the full list for the post
					// id.
					if (size >= 3) {
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						TextView moreCommView = new TextView(this);
						moreCommView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent it = new Intent();
								it.setClass(v.getContext(), PostsCommentsListActivity.class);
								it.putExtra("post_id", (String) map.get("id"));
								startActivity(it);
							}
						});
						moreCommView.setLayoutParams(params);
						moreCommView.setGravity(Gravity.CENTER_HORIZONTAL);
						moreCommView.setText("更多评论");
						moreCommView.setTextColor(Color.BLACK);
						moreCommView.setTextSize(14);
						ll.addView(moreCommView);
					}
				} else {
					view.setVisibility(View.GONE);
				}
			}else{
				view.setVisibility(View.GONE);
			}

			flag = true;
		}
			break;

		default:
			break;
		}
		return flag;
	}

	/**
	 * Runs after each task started with this activity as callback, switching on the same codes as
	 * onTaskLoading.
	 */
	@Override
	public void onTaskFinish(int what, Object result) {
		switch (what) {
		case REFRESH_CODE: {
			finishLoading();
			refreshListView.onRefreshComplete();
			@SuppressWarnings("unchecked")
			List<HashMap<String, Object>> hm = (List<HashMap<String, Object>>) result;
			// A null or empty result leaves the shown list as it was.
			if (hm != null && hm.size() > 0) {
				// the worker put this page's beans before the shown ones
				data.clear();
				// parsePosts inserted this page's ids and beans at the front, ahead of the old
				// ones. Keeping only the first hm.size() entries drops the old rows: 5 shown plus
				// 3 fetched gives 8, trimmed to the 3 new ones.
				ids.subList(hm.size(), ids.size()).clear();
				postsBeans.subList(hm.size(), postsBeans.size()).clear();
				data.addAll(hm);
				// The adapter is told both that its data became invalid and that it changed after
				// the swap.
				adapter.notifyDataSetInvalidated();
				adapter.notifyDataSetChanged();
				// postsBeans is non-empty here because hm was non-empty. Owner controls are added
				// only when the first post belongs to the logged-in user.
				String user_id = postsBeans.get(0).user_id;
				if(UserUtils.getId().equals(user_id)){
					initPage();
				}
			}
		}
			break;
		// Handles the response to a sent comment.
		case SEND_COMMENT_CODE: {
			finishLoading();
			String jsonResult = (String) result;
			if (!TextUtils.isEmpty(jsonResult)) {
				try {
					JSONObject jo = new JSONObject(jsonResult);
					if (jo.has("data")) {
						Object objjo = jo.opt("data");
						if (objjo instanceof JSONObject) {
							PostsCommentBean pcb = new PostsCommentBean((JSONObject) objjo);
							// The row is found by the comment's post id in ids, which is
							// index-aligned with postsBeans and data.
							int position = ids.indexOf(pcb.post_id);
							postsBeans.get(position).num_of_comments += 1;
							ArrayList<PostsCommentBean> pcbs = (ArrayList<PostsCommentBean>) data.get(position).get(
									"comments");
							if (pcbs == null) {
								pcbs = new ArrayList<PostsCommentBean>();
							}
							// The preview never grows past three, so a new comment is appended
							// only when fewer are held; the comment count is raised either way.
							if (pcbs.size() < 3) {
								pcbs.add(pcb);
								adapter.notifyDataSetChanged();
							}
							ToastUtils.toastShort("评论成功");
							// Clears the box and target only on success, so a failed send keeps
							// the typed text.
							initInput();
						}else{
							ToastUtils.toastShort((String)objjo);
						}
					}
				} catch (JSONException e) {
					baseHandler.sendEmptyMessage(136);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 重置评论输入框
	 */
	private void initInput() {
		// Resets the box to the default hint, hides the keyboard and clears post_id and quote_id,
		// so the next send needs a new target.
		editText.setText("");
		editText.setHint(R.string.comment_content_hint);
		quote_id = "";
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		post_id = "";
		quote_id = "";
	}

	/**
	 * Runs on a worker. It returns the parsed row list for a refresh or the raw JSON for a
	 * comment; on a network error it posts a code to baseHandler and falls through to
	 * super.onTaskLoading.
	 */
	@Override
	public Object onTaskLoading(int what) {
		String jsonStr = null;
		YHttpClient httpClient = null;
		switch (what) {
		case REFRESH_CODE: {
			httpClient = new YHttpClient();
			HashMap<String, String> map = new HashMap<String, String>();
			// The refresh sends the current location, presumably so the server can fill the
			// distance shown on each row.
			map.put("latitude", LocationUtils.getLatitude());
			map.put("longitude", LocationUtils.getLongitude());
			// The code is an MD5 of mobile, IMEI and series_id.
			String md5Code = BaseUtils.getMD5Code(UserUtils.getMobile(), BaseUtils.getIMEI(this),
					series_id);
			map.put("code", md5Code);
			map.put("mobile", UserUtils.getMobile());
			map.put("series_id", series_id);
			
			try {
				jsonStr = httpClient.getString("https://api.example/open/post/series_posts/", map);
				// Parsing happens here, on the worker, so onTaskFinish only swaps lists.
				return parsePosts(what, jsonStr);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
		}
			break;
		case SEND_COMMENT_CODE: {
			httpClient = new YHttpClient();
			HashMap<String, String> map = new HashMap<String, String>();
			// The text is read from editText on the worker; quote_id is sent only when replying to
			// an existing comment.
			map.put("content", editText.getText().toString());
			map.put("post_id", post_id);
			if (!TextUtils.isEmpty(quote_id)) {
				map.put("quote_id", quote_id);
			}
			String md5Code = BaseUtils.getMD5Code(UserUtils.getMobile(), BaseUtils.getIMEI(this),
					editText.getText().toString());
			map.put("code", md5Code);
			try {
				jsonStr = httpClient.postString("https://api.example/open/postcomment/add/", map);
				return jsonStr;
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
		}
			break;
		default:
			break;
		}
		return super.onTaskLoading(what);
	}

	/**
	 * Click handler for the play button, comment button, send button, comment text and share bar.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_play_music: {
			Intent it = new Intent();
			it.setClass(this, LinkWebActivity.class);
			String link = (String) v.getTag();
			if (TextUtils.isEmpty(link)) {
				ToastUtils.toastShort("未找到播放地址");
			} else {
				it.putExtra("link", link);
				startActivity(it);
			}
		}
			break;
		case R.id.btn_two: {
			// Starts a top-level comment on the tagged post. Message 1 with an empty obj keeps the
			// current hint and raises the keyboard.
			post_id = (String) v.getTag();
			quote_id = "";
			inputView.setVisibility(View.VISIBLE);
			Message msg = new Message();
			msg.what = 1;
			msg.obj = "";
			handler.sendMessage(msg);
		}
			break;
		case R.id.btn_send: {
			String comments = editText.getText().toString();
			// Empty text only shows a toast; no request is sent.
			if (TextUtils.isEmpty(comments)) {
				ToastUtils.toastShort("请输入回复内容");
			} else {
				startTask(SEND_COMMENT_CODE);
			}
		}
			break;
		case R.id.tv_comment_conent: {
			// Starts a reply: post_id and quote_id come from the tapped comment, and the hint
			// becomes "回复：" plus the commenter's name.
			PostsCommentBean pcb = (PostsCommentBean) v.getTag();
			post_id = pcb.post_id;
			quote_id = pcb.id;
			inputView.setVisibility(View.VISIBLE);
			Message msg = new Message();
			msg.what = 1;
			msg.obj = "回复：" + pcb.nick_name;
			handler.sendMessage(msg);
		}
			break;
		case R.id.ll_share_conent:
			// Logs an analytics event, then asks for a channel. sm was built by parsePosts; the
			// chosen channel is stored on it, and the share screen gets this activity as
			// ShareListener, which leads to onSend.
			MobclickAgent.onEvent(this, "share-seriespost-wechat-clicked");
			ShareUtils.shareMethodWX(this, new ShareSelectListener() {
				
				@Override
				public void onShare(final ShareChannels shareChannels,String path) {
					sm.shareChannels = shareChannels;
					switch (shareChannels) {
					case WX_FRIEND:
						ShareUtils.showShareActivity(StoryListActivity.this, ShareChannels.WX_FRIEND, sm,StoryListActivity.this);
						break;
					case WX_FRIENDS:
						ShareUtils.showShareActivity(StoryListActivity.this, ShareChannels.WX_FRIENDS, sm,StoryListActivity.this);
						break;
					default:
						break;
					}
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * 解析帖子数据，刷新时清空原有列表
	 * 
	 * @param tag
	 *            任务标识
	 * @param dataStr
	 *            异步读取到的数据
	 * @return 列表项数据，数据为空时返回null
	 */
	private List<HashMap<String, Object>> parsePosts(int tag, String dataStr) {
		// Returns null for an empty response, otherwise a list that can be empty when there are no
		// posts.
		List<HashMap<String, Object>> temp;
		if (TextUtils.isEmpty(dataStr)) {
			temp = null;
		} else {
			temp = new ArrayList<HashMap<String, Object>>();
			try {
				JSONObject topObject = new JSONObject(dataStr);
				// Expects data.series for the share info and data.posts for the rows.
				if (topObject.has("data")) {
					JSONObject dataJsonObject = topObject.optJSONObject("data");
					JSONObject jo = dataJsonObject.optJSONObject("series");
					// A share message is built only when the series object is non-empty. Title,
					// summary and content use the same text, and the image stays blank unless
					// filled from a photo below.
					if(jo!=null && jo.length()>0){
						sm = new ShareMessage();
						sm.shareImageUrl = "";
						String summary;
						if(TextUtils.isEmpty(series_name)){
							summary = ub.name + "的Story";
						}else{
							summary = series_name;
						}
						sm.shareSummary = summary;
						sm.shareContent = summary;
						sm.shareTitle = summary;
						sm.shareWebUrl = jo.optString("web_url");
					}
					JSONArray dataArr = dataJsonObject.optJSONArray("posts");
					if (dataArr != null && dataArr.length() > 0) {
						int size = dataArr.length();
						if (REFRESH_CODE == tag) {
							// Code 34 goes to baseHandler before any row is built on a refresh.
							baseHandler.sendEmptyMessage(34);
						}
						for (int i = 0; i < size; i++) {
							JSONObject subJo = dataArr.optJSONObject(i);
							final PostsBean postsBean = new PostsBean(subJo);
							// Inserting at index 0 reverses the server order: posts [A,B,C] become
							// rows [C,B,A]. The same happens in ids and postsBeans, all ahead of
							// earlier entries that onTaskFinish trims away.
							ids.add(0,postsBean.id);
							postsBeans.add(0,postsBean);
							HashMap<String, Object> hashMap = pb2ListItem(postsBean);
							temp.add(0, hashMap);
							// The last array element ends up as row 0; its first photo's
							// mobile_url becomes the share image.
							if(sm!=null && size - 1 == i){
								if(postsBean.photos!=null && postsBean.photos.get(0)!=null){
									if(!TextUtils.isEmpty(postsBean.photos.get(0).mobile_url)){
										sm.shareImageUrl = postsBean.photos.get(0).mobile_url;
									}
								}
							}
							// The last element's series name replaces the title, posted to the UI
							// thread because parsePosts runs on the worker.
							if(i==size-1 && !TextUtils.isEmpty(postsBean.series_name)){
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										setTitleText(postsBean.series_name);
									};
								});
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception logs and posts code 136; the rows parsed before it are still
				// returned.
				KitLog.e(TAG, "", e);
				baseHandler.sendEmptyMessage(136);
			}
		}
		return temp;
	}

	/**
	 * Copies a bean into a row map. The keys cover the adapter's from array plus the extra keys
	 * the binder reads, such as user_id and music_url.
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
		hashMap.put("user_id", postsBean.user_id);
		hashMap.put("num_of_comments", postsBean.num_of_comments);
		return hashMap;
	}

	/**
	 * Message 1 focuses the box, sets the hint when obj is non-empty and shows the keyboard;
	 * onClick sends it after making the box visible.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				editText.requestFocus();
				String objstr = (String) msg.obj;
				if (!TextUtils.isEmpty(objstr)) {
					editText.setHint(objstr);
				}
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(editText, 0);
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches request code 10 from the photo pager.
		if (requestCode == 10) { // 照片页返回
			overridePendingTransition(0, android.R.anim.fade_out);
		} else if (requestCode == 1 && resultCode == 1) {
			// Result 1 on request 1 comes back from the publish screens opened by initPage. The
			// cached "public_photo" list is read off the main thread; if it is non-empty, the list
			// pulls to refresh when it has rows, or starts a plain refresh task when it is empty.
			runAsyncTask(new com.android.kit.activity.AsyncTask() {

				@Override
				public void onTaskStart(int what) {

				}

				@Override
				public Object onTaskLoading(int what) {
					return (ArrayList<String>) SCacheFile.getClass(new File(SCacheFile.classDir(), "public_photo"));
				}

				@Override
				public void onTaskFinish(int what, Object result) {
					if (result != null) {
						ArrayList<String> ids = (ArrayList<String>) result;
						if (ids != null && ids.size() > 0) {
							if (StoryListActivity.this.data.size() > 0) {
								refreshListView.setRefreshing();
							} else {
								runAsyncTask(StoryListActivity.this, REFRESH_CODE);
							}
						}
					}
				}
			}, 1);
		}
	}

	/**
	 * When the layout gets taller (oldh < h), the comment box is hidden and its target and hint
	 * reset, unless the dialog from getIatDialog is showing.
	 */
	@Override
	public void OnResize(int w, int h, int oldw, int oldh) {
		if(oldh<h){
			if(inputView.getIatDialog().isShowing());
			else{
				post_id = "";
				quote_id = "";
				editText.setHint(R.string.comment_content_hint);
				inputView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Always returns result 1 before closing.
	 */
	@Override
	public void leftClick(View v) {
		Intent it = new Intent();
		setResult(1, it);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// The back key goes through leftClick, so it also returns result 1.
		leftClick(leftButton);
	}
	
	@Override
	public void rightClick(View v) {
		super.rightClick(v);
		// The publish menu only opens for the series owner.
		if(UserUtils.getMobile().equals(ub.mobile)){
			// On the first tap the menu is built and shown under the tapped view; later taps
			// toggle the same window.
			if (pop == null) {
				View view = View.inflate(this, R.layout.publish_method, null);
				view.findViewById(R.id.btn_photo).setOnClickListener(this);
				view.findViewById(R.id.btn_music).setOnClickListener(this);
				pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
				pop.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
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
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull starts the same refresh task as the first load.
		runAsyncTask(this, REFRESH_CODE);
	}

	/**
	 * 添加标题右侧控件
	 */
	private void initPage() {
		// Adds the owner's "新增" publish button, the share bar and title-tap renaming; called after
		// each refresh whose first post is the logged-in user's.
		rightLayout.setVisibility(View.VISIBLE);
		TextView rightTextView = new TextView(this);
		rightTextView.setText("新增");
		rightTextView.setCompoundDrawablePadding(BaseUtils.dip2px(3));
		rightTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_action_camera, 0, 0, 0);
		rightTextView.setBackgroundResource(R.drawable.button_back_bg);
		rightTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the menu on the first tap; its photo and music entries dismiss it before
				// opening their screens.
				if(UserUtils.getMobile().equals(ub.mobile)){
					if (pop == null) {
						View view = View.inflate(StoryListActivity.this, R.layout.publish_method, null);
						view.findViewById(R.id.btn_photo).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (pop != null && pop.isShowing()) {
									pop.dismiss();
								}
								Intent it = new Intent();
								it.setClass(StoryListActivity.this, PublishPhotoActivity.class);
								it.putExtra("type", PublishPhotoActivity.PublishType.photo);
								it.putExtra("series_id",series_id);
								// Request code 1 makes onActivityResult check for a newly
								// published post and refresh.
								startActivityForResult(it, 1);
							}
						});
						view.findViewById(R.id.btn_music).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (pop != null && pop.isShowing()) {
									pop.dismiss();
								}
								Intent it = new Intent();
								it.putExtra("series_id",series_id);
								it.setClass(StoryListActivity.this, MusicSearchActivity.class);
								startActivityForResult(it, 1);
							}
						});
						pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
						pop.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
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
				}
			}
		});
		rightTextView.setGravity(Gravity.CENTER_VERTICAL);
		rightTextView.setTextSize(15);
		rightTextView.setPadding(BaseUtils.dip2px(10), BaseUtils.dip2px(10), BaseUtils.dip2px(10), BaseUtils.dip2px(10));
		// Clearing first keeps repeated refreshes from stacking several buttons.
		rightLayout.removeAllViews();
		rightLayout.addView(rightTextView);
		// The share bar is shown and wired only for the owner, and its click is handled in
		// onClick.
		findViewById(R.id.ll_share_conent).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_share_conent).setOnClickListener(this);
		
		// Tapping the title opens a rename dialog whose confirmed text is posted to the server.
		titleBar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final InputStoryNameDialog dlg = new InputStoryNameDialog(StoryListActivity.this, R.style.Theme_dialog);
				dlg.setInputOkListener(new InputStoryNameDialog.OnInputNameFinishedListener() {
					
					@Override
					public void onInputNameOK(final String inputStr) {
						runAsyncTask(new com.android.kit.activity.AsyncTask() {

							@Override
							public void onTaskStart(int what) {
								showLoading();
							}

							@Override
							public Object onTaskLoading(int what) {
								YHttpClient httpClient = new YHttpClient();
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("series_id", series_id);
								params.put("name", inputStr);
								// The code is an MD5 of mobile, IMEI, series_id and the new name.
								String code = BaseUtils.getMD5Code(UserUtils.getMobile(),BaseUtils.getIMEI(StoryListActivity.this), series_id,inputStr);
								params.put("code", code);
								String dataString = null;
								try {
									dataString = httpClient.postString("https://api.example/open/post/change_series_name/", params);
								} catch (ClientProtocolException e) {
									baseHandler.sendEmptyMessage(17);
								} catch (IOException e) {
									baseHandler.sendEmptyMessage(17);
								} catch (NoNetworkException e) {
									baseHandler.sendEmptyMessage(68);
								}
								return dataString;
							}

							@Override
							public void onTaskFinish(int what, Object result) {
								finishLoading();
								String jsonStr = (String)result;
								if(TextUtils.isEmpty(jsonStr)){
									ToastUtils.toastShort("修改Story名称失败");
								}else{
									try {
										JSONObject jo = new JSONObject(jsonStr);
										// getJSONObject throws when "data" is missing or not an
										// object; the catch then falls through to the failure
										// toast.
										boolean success = jo.getJSONObject("data").optBoolean("success");
										if(success){
											// The title changes only on success, and the return
											// skips the failure toast below.
											setTitleText(inputStr);
											ToastUtils.toastShort("成功修改Story名称");
											return;
										}
									} catch (JSONException e) {
									}
									ToastUtils.toastShort("修改Story名称失败");
								}
							}
						}, 1);
					}
				});
				dlg.show();
				WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
				// The dialog is set to the screen width minus 90dp after it is shown.
				params.width = Device.width - BaseUtils.dip2px(90);
				dlg.getWindow().setAttributes(params);
			}
		});
	}
	
	/**
	 * Share content for the series: built by parsePosts, given its channel in the share click,
	 * then handed back to onSend.
	 */
	ShareMessage sm;
	
	@Override
	public void onSend(ShareMessage sm) {
		// Sends the title, summary, shareByte and web url through WXShare, starting startWX for
		// WX_FRIEND and startWXPYQ for WX_FRIENDS; other channels do nothing.
		WXShare ws = new WXShare(this);
		switch (sm.shareChannels) {
		case WX_FRIEND:
			ws.startWX(sm.shareTitle,sm.shareSummary,sm.shareByte,sm.shareWebUrl);
			break;
		case WX_FRIENDS:
			ws.startWXPYQ(sm.shareTitle,sm.shareSummary,sm.shareByte,sm.shareWebUrl);
			break;
		default:
			break;
			
		}
	}
}
