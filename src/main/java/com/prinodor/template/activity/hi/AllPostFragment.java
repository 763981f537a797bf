/*
 * Shows a pull-to-refresh feed of posts; each row renders an avatar, name, distance, photo strip,
 * text, music button, like count and story link. Loading runs as numbered tasks: onTaskLoading
 * fetches or reads JSON, parsePosts turns it into PostsBean objects and row maps, and onTaskFinish
 * merges the rows into data. Three lists, data, pbs and postIds, must stay index-aligned, because
 * the row binder reads pbs by position while add and delete edit all three together. On resume,
 * cached lists of new post JSON and deleted post ids are applied to the feed.
 */
package com.prinodor.template.activity.hi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.prinodor.template.activity.user.StoryListActivity;
import com.prinodor.template.activity.user.UserInfoPagerActivity;
import com.prinodor.template.activity.user.UserPhotosActivity;
import com.prinodor.template.base.YRootFragment;
import com.prinodor.template.bean.PhotoBean;
import com.prinodor.template.bean.PostsBean;
import com.prinodor.template.bean.UserBean;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.LocationUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;
import com.prinodor.template.widget.list.PullToRefreshBase;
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
 * Acts as its own refresh listener, row binder and task callback, so every list event and
 * background job is routed through the task ids below.
 */
public final class AllPostFragment extends YRootFragment implements PullToRefreshBase.OnRefreshListener2<ListView>,
		SpecialViewBinderListener, AsyncTask {

	/** 加载帖子 */
	public final static int LOAD_POSTS = 0x01;
	
	/** 刷新帖子 */
	public final static int REFRESH_POSTS = 0x02;

	/** 更多帖子 */
	public final static int MORE_POSTS = 0x03;

	/**
	 * Task id for the first load: it parses the cache string passed to getInstance, or starts
	 * LOAD_POSTS when that string is empty.
	 */
	public final static int CACHE_POST = 0x04;
	
	/**
	 * Private task id that reads the pending delete and add lists from cache files.
	 */
	private static final int HANDLE_CODE = 0x05;

	/**
	 * Set in onCreateView; methods that touch the list, such as setRefresh, assume the view
	 * already exists.
	 */
	PullToRefreshListView refreshListView;

	KitAdapter adapter;

	/**
	 * Rows shown by the list; kept index-aligned with pbs and postIds, because the binder reads
	 * pbs.get(position) for likes and story counts.
	 */
	List<HashMap<String, Object>> data = Collections
			.synchronizedList(new ArrayList<HashMap<String, Object>>());

	/**
	 * Raw JSON handed in through getInstance; an empty value means nothing is cached and a network
	 * load is started instead.
	 */
	private String cache = "";

	/**
	 * Parsed posts, index-aligned with data; like state, like counts and story counts are read and
	 * changed here rather than in the row maps.
	 */
	private ArrayList<PostsBean> pbs = new ArrayList<PostsBean>();
	
	/**
	 * Post ids in the same order as pbs, used by delete to find the index to remove from all three
	 * lists.
	 */
	private ArrayList<String> postIds = new ArrayList<String>();
	
	
	/**
	 *  按照标准的提供一个获取该Fragment的实例的方法
	 * 
	 */
	public synchronized static AllPostFragment getInstance(String cache) {
		// The cache string travels in the arguments bundle rather than a constructor, so onCreate
		// can read it back when the fragment is recreated.
		AllPostFragment allPostFragment = new AllPostFragment();
		Bundle args = new Bundle(1);
		args.putString("cache", cache);
		allPostFragment.setArguments(args);
		return allPostFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Relies on the arguments set by getInstance being present.
		cache = getArguments().getString("cache");
		super.onCreate(savedInstanceState);
	}

	/**
	 * Shared loader and display options, used for avatars and post photos in the binder.
	 */
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Used only by setRefresh to restore the pull mode it changes for a moment.
	 */
	private PullToRefreshBase.Mode currentMode;
	/**
	 * The current end-of-list footer, kept so it can be removed before a new one is added.
	 */
	private View footerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		imageLoader = ImageLoader.getInstance();
		// Images are cached in memory and on disk, and the stub drawable shows while each one
		// loads.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.showStubImage(R.drawable.lucency)
				.cacheOnDisc()
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();
		View rootView = inflater.inflate(R.layout.article_fragment, container,
				false);
		refreshListView = (PullToRefreshListView) rootView
				.findViewById(R.id.lv_message);
		refreshListView.getRefreshableView().setCacheColorHint(0);
		// Both directions start enabled: pull-down refreshes and pull-up pages; onTaskFinish
		// narrows this to pull-from-start when a short page arrives.
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshListView.setOnRefreshListener(this);
		// 隐藏分割线
		refreshListView.getRefreshableView().setDividerHeight(0);

		// Keys are index-aligned with the view ids in to, so key n supplies the data for view n.
		// "id" appears twice so both action buttons get a value, though their binder cases read
		// pbs instead.
		String[] from = new String[] {
				

				"avatar_thumb_url", // 1 发布者的头像地址
				"user_name", // 2 发帖者的用户名
				"distance", // 3 距离离位置
				"loc_city", // 4 发布者的所在城市
				"photos", // 5 主体图片
				"content", // 6 内容
				"time", // 7 时间
				"num_of_likes", // 8 赞的数目
				"type", // 9 帖子类型 : music or other
				"id",// 10 该帖子的id
				"id",// 11 该帖子的id
				"series_name", // 12 该帖子所属的story 名称

				};
		int[] to = new int[] {

		R.id.iv_user_logo, R.id.tv_user_name, R.id.tv_user_distance,
				R.id.tv_user_addr, R.id.ll_img_container, R.id.tv_user_desc,
				R.id.tv_user_time, R.id.tv_user_count, R.id.iv_play_music,
				R.id.btn_one, R.id.btn_two,
				R.id.tv_story_name };

		adapter = new KitAdapter(getActivity(), data,
				R.layout.all_post_list_item, from, to);
		// Sends each bound view to onSpecialViewBinder; ids it has no case for, such as time and
		// city, return false there.
		adapter.setSpecialViewBinderListener(this);
		refreshListView.setAdapter(adapter);


		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Starts from cached JSON when there is some, so rows can show before the network answers.
		startTask(CACHE_POST);
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Handles the views that need more than plain text and returns true for every id it sets up
	 * itself, false for the rest. position indexes both data and pbs, so this method depends on
	 * the two lists staying aligned.
	 */
	@Override
	public boolean onSpecialViewBinder(View view, Object data, View parent,
			final Map<String, ?> map, final int position) {
		boolean returned = false;
		switch (view.getId()) {
			case R.id.iv_user_logo:
				ImageView avatar = (ImageView) view;
				// Resets to the default image first, so a recycled row doesn't show the previous
				// avatar while the new one loads; an empty URL keeps the default.
				avatar.setImageResource(R.drawable.img_def_bg);
				if (!TextUtils.isEmpty((String) data)) {
					imageLoader.displayImage((String) data, avatar, options);
				}
				avatar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// A row by the signed-in user opens their own photo screen with their user
						// bean; any other row opens that user's profile pager.
						if (UserUtils.getMobile().equals(map.get("mobile"))) {
							intent.setClass(getActivity(), UserPhotosActivity.class);
							intent.putExtra("user", UserUtils.userInfo2Bean());
						} else {
							intent.setClass(getActivity(), UserInfoPagerActivity.class);
						}
						intent.putExtra("name", (String) map.get("user_name"));
						intent.putExtra("mobile", (String) map.get("mobile"));
						startActivityForResult(intent, 2);
					}
				});

				returned = true;
				break;
			case R.id.tv_user_name:
				TextView userName = (TextView) view;
				if (!TextUtils.isEmpty((String) data)) {
					final String gender_tag = (String) map.get("user_gender");

					// Gender "0" shows the female icon and "1" the male icon; any other value
					// leaves the compound drawable as it was.
					if ("0".equals(gender_tag)) {
						userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.female, 0);
					} else if ("1".equals(gender_tag)) {
						userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.male, 0);
					}
					userName.setText((String) data);
				} else {
					userName.setText("");
				}
				returned = true;
				break;
			case R.id.tv_user_distance:
				TextView distance = (TextView) view;
				// An empty distance hides the view entirely instead of leaving a blank gap.
				if (!TextUtils.isEmpty((String) data)) {
					distance.setText((String) data);
					distance.setVisibility(View.VISIBLE);
				} else {
					distance.setText("");
					distance.setVisibility(View.GONE);
				}
				returned = true;
				break;
			case R.id.ll_img_container:
				final ArrayList<PhotoBean> photo_arr = (ArrayList<PhotoBean>) data;
				if (photo_arr != null && photo_arr.size() > 0) {
					view.setVisibility(View.VISIBLE);
					LinearLayout imgContainer = (LinearLayout) view;
					// The container is reused across rows, so old thumbnails are removed before
					// the new ones are added.
					imgContainer.removeAllViews();
					final int imgCount = photo_arr.size();
					
					// 图片边长按一行的图片数目计算
					int imgWidth = Device.width / 4 - 30;
					// With Device.width 720 the base is 720/4-30 = 150; three images get 180, two
					// get 200 and one gets 230. Four or more use 720/n-30, for example 150 for
					// four and 114 for five.
					if (imgCount == 3) {
						imgWidth += 30;
					} else if (imgCount == 2) {
						imgWidth += 50;
					} else if (imgCount == 1) {
						imgWidth += 80;
					} else {
						imgWidth = Device.width / imgCount - 30;
					}
					// Large-size URLs for the photo pager, collected in display order, so the
					// tapped image's tag index selects the same photo.
					final ArrayList<String> urls = new ArrayList<String>();
					for (int i = 0; i < imgCount; i++) {
						ImageView iv = new ImageView(getActivity());
						// The tag holds the image index, which the click handler reads back as the
						// pager's selected page.
						iv.setTag(Integer.valueOf(i));
						iv.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								final int selected = (Integer) v.getTag();
								Intent intent = new Intent();
								intent.setClass(getActivity(), PhotoPagerActivity.class);
								intent.putExtra("selected", selected);
								intent.putStringArrayListExtra("urls", urls);
								intent.putExtra("report", PhotoPagerActivity.SupportReport.YES);
								intent.putExtra("id", "" + String.valueOf(map.get("id")));
								// Request code 10 tells onActivityResult to apply the fade-out
								// transition on return.
								startActivityForResult(intent, 10);
								getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							}
						});
						iv.setBackgroundResource(R.drawable.img_def_bg);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgWidth, imgWidth);
						// 最后一个不需要外边距
						if (i != imgCount - 1) {
							lp.rightMargin = BaseUtils.dip2px(5);
						}
						// 判断当前的图片的引用
						final PhotoBean bean = photo_arr.get(i);
						String photoUrl = "";
						// Three or more images use thumbnails and one or two use the mobile-size
						// image, which suits their larger tiles.
						if (imgCount == 3) {
							photoUrl = bean.thumb_url;
						} else if (imgCount == 2) {
							photoUrl = bean.mobile_url;
						} else if (imgCount == 1) {
							photoUrl = bean.mobile_url;
						} else {
							photoUrl = bean.thumb_url;
						}
						urls.add(bean.mobile_large_url);
						imageLoader.displayImage(photoUrl, iv, options);
						imgContainer.addView(iv, lp);
					}
				} else {
					// With no photos the strip is hidden rather than left as an empty container.
					view.setVisibility(View.GONE);
				}
				returned = true;
				break;
			case R.id.tv_user_desc:
				final String content = (String) data;
				if (TextUtils.isEmpty(content)) {
					view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.VISIBLE);
					TextView postContent = (TextView) view;
					postContent.setText(content);
				}
				returned = true;
				break;

			case R.id.iv_play_music:
				final String type = (String) data;
				// Only music posts show the play button; its tag carries the music URL from the
				// row map, and an empty URL gives a toast instead of opening the web screen.
				if ("music".equals(type)) {
					view.setFocusable(true);
					view.setVisibility(View.VISIBLE);
					view.setTag(map.get("music_url"));
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String link = (String) v.getTag();
							if (TextUtils.isEmpty(link)) {
								ToastUtils.toastShort("未找到播放地址");							
							} else {
								Intent intent = new Intent();
								intent.setClass(getActivity(), LinkWebActivity.class);
								intent.putExtra("link", link);
								startActivity(intent);
							}
						}
					});
				} else {
					view.setVisibility(View.GONE);
				}
				returned = true;
				break;

			case R.id.tv_user_count:
				TextView count = (TextView) view;
				// Reads the count from pbs rather than the row map, because the like handler
				// updates pbs; zero shows no number and no icon padding.
				int likeCount = pbs.get(position).num_of_likes;
				if (likeCount > 0) {
					count.setCompoundDrawablePadding(BaseUtils.dip2px(3));
					count.setText(likeCount + "");
				} else {
					count.setCompoundDrawablePadding(BaseUtils.dip2px(0));
					count.setText("");
				}
				returned = true;
				break;

			case R.id.btn_one:// id=post_id code=md5
				ImageButton btnLike = (ImageButton) view;
				// The tag stores this row's position so the click handler knows which post was
				// tapped.
				btnLike.setTag(Integer.valueOf(position));
				btnLike.setFocusable(true);
				if (pbs.get(position).is_liked) {
					btnLike.setImageResource(R.drawable.icon_has_like);
				} else {
					btnLike.setImageResource(R.drawable.icon_like);
				}
				btnLike.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final int selected = (Integer) v.getTag();
						runAsyncTask(new AsyncTask() {

							@Override
							public void onTaskStart(int whichTask) {
								showLoading();
							}

							@SuppressWarnings("static-access")
							@Override
							public Object onTaskLoading(int whichTask) {
								YHttpClient client = new YHttpClient();
								// type "1" asks for a like and "0" removes one; code is an MD5 of
								// the post id and the device IMEI.
								HashMap<String, String> params = new HashMap<String, String>();
								if (pbs.get(position).is_liked) {
									params.put("type", "0");
								} else {
									params.put("type", "1");
								}
								params.put("id", pbs.get(selected).id);
								String code =BaseUtils.getMD5Code(pbs.get(selected).id, 
										BaseUtils.getIMEI(getActivity()));
								params.put("code", code);
								// Failures post a code to baseHandler and fall through to return
								// null, which onTaskFinish treats as an empty response.
								try {
									return client.postString("http://api.example/open/post/like/",
											params);
								} catch (ClientProtocolException e) {
									baseHandler.sendEmptyMessage(17);
								} catch (IOException e) {
									baseHandler.sendEmptyMessage(17);
								} catch (NoNetworkException e) {
									baseHandler.sendEmptyMessage(68);
								}
								return null;
							}

							@Override
							public void onTaskFinish(int whichTask, Object result) {
								finishLoading();
								String res = (String) result;
								// A null or empty response does nothing beyond ending the loading
								// state.
								final boolean isEmpty = TextUtils.isEmpty(res);
								try {
									if (!isEmpty) {
										JSONObject json = new JSONObject(res);
										
										if (json.has("data")) {
											Object val = json.opt("data");
											// A data object with success true toggles the like
											// locally; for example, 4 likes and not liked becomes
											// 5 and liked, then notifyDataSetChanged redraws the
											// count and icon. A data value that is not an object
											// is shown as a toast.
											if (val instanceof JSONObject) {
												boolean success = ((JSONObject)val).optBoolean("success");
												if (success) {
													KitLog.err(res);

													int likeCount = Integer
															.valueOf(pbs
																	.get(selected).num_of_likes);
													
													if (pbs.get(position).is_liked) {
														pbs.get(selected).num_of_likes = likeCount - 1;
														pbs.get(selected).is_liked = false;
													} else {
														pbs.get(selected).num_of_likes = likeCount + 1;
														pbs.get(selected).is_liked = true;
													}
													adapter.notifyDataSetChanged();
												}
											} else {
												ToastUtils.toastShort((String)val);
											}
										}
									}									
								} catch (JSONException e) {
									baseHandler.sendEmptyMessage(136);
								}
							}
						}, 1);
					}
				});

				returned = true;
				break;

			case R.id.btn_two:
				Button story = (Button) view;
				int story_count = pbs.get(position).num_of_series;

				// Label examples: 5 shows "Story(5)", 1500 shows "Story(n)", 1 shows "Story", and
				// zero or less hides the button.
				if (story_count > 1 && story_count < 1000) {
					story.setText("Story(" + story_count + ")");
					story.setVisibility(View.VISIBLE);
				} else if (story_count >= 1000) {
					story.setText("Story(n)");
					story.setVisibility(View.VISIBLE);
				} else if (story_count == 1) {
					story.setVisibility(View.VISIBLE);
					story.setText("Story");
				} else {
					story.setText("Story");
					story.setVisibility(View.GONE);
				}
				// Opens the post's story list with a small user bean that holds only the poster's
				// name and mobile.
				story.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String series_id = pbs.get(position).series_id;
						String series_name = pbs.get(position).series_name;
						String name = pbs.get(position).user_name;
						String mobile = pbs.get(position).mobile;
						UserBean account = new UserBean();
						account.mobile = mobile;
						account.name = name;
						Intent intent = new Intent();
						intent.setClass(getActivity(), StoryListActivity.class);
						intent.putExtra("series_id", series_id);
						intent.putExtra("series_name", series_name);
						intent.putExtra("user", account);
						startActivityForResult(intent, 2);

					}
				});

				returned = true;
				break;

			case R.id.tv_story_name:
				String sName = (String) data;
				if (TextUtils.isEmpty(sName)) {
					view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.VISIBLE);
					TextView sTextView = (TextView) view;
					sTextView.setText(sName);
				}
				// Same story navigation as the Story button, so tapping the series name also opens
				// the list.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String series_id = pbs.get(position).series_id;
						String series_name = pbs.get(position).series_name;
						String name = pbs.get(position).user_name;
						String mobile = pbs.get(position).mobile;

						UserBean account = new UserBean();
						account.mobile = mobile;
						account.name = name;
						Intent intent = new Intent();
						intent.setClass(getActivity(), StoryListActivity.class);
						intent.putExtra("series_id", series_id);
						intent.putExtra("series_name", series_name);
						intent.putExtra("user", account);
						startActivityForResult(intent, 2);
					}
				});
				returned = true;
				break;
		}
		return returned;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-down runs REFRESH_POSTS, which sends is_refresh "1" and replaces the shown rows
		// when posts come back.
		runAsyncTask(this, REFRESH_POSTS);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// With no rows there is nothing to page after, so pull-up falls back to a full refresh.
		if (data.size() <= 0) {
			runAsyncTask(this, REFRESH_POSTS);
		} else {
			runAsyncTask(this, MORE_POSTS);
		}
	}

	@Override
	public void onTaskFinish(int whichTask, Object result) {
		switch (whichTask) {
			case REFRESH_POSTS:
			case MORE_POSTS:
			case LOAD_POSTS:
				// The loading and refresh indicators end whatever the result; a null or empty page
				// leaves the list unchanged.
				finishLoading();
				refreshListView.onRefreshComplete();
				List<HashMap<String, Object>> tempList = (List<HashMap<String, Object>>) result;
				if (tempList != null && tempList.size() > 0) {
					// Removes the previous end-of-list footer so at most one is attached.
					if (refreshListView.getRefreshableView().getFooterViewsCount() > 0) {
						refreshListView.getRefreshableView().removeFooterView(footerView);
					}
					// A page of fewer than 20 posts is taken as the last: the footer is shown and
					// pull-up is disabled until a full page arrives again.
					if (tempList.size() < 20) {
						footerView = BaseUtils.getErrorPageView(getActivity(), "已经加载到最后一页");
						refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						refreshListView.getRefreshableView().addFooterView(footerView);
					} else {
						refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					}
					if ((LOAD_POSTS == whichTask) || (REFRESH_POSTS == whichTask)) {
						// Example: 20 rows are shown and a refresh returns 20 posts. The worker
						// has grown pbs and postIds to 40, so subList(0, 20) is cleared, leaving
						// only the new 20, aligned with data.
						data.clear();
						// the worker added this page's posts after the shown ones
						pbs.subList(0, pbs.size() - tempList.size()).clear();
						postIds.subList(0, postIds.size() - tempList.size()).clear();
					}
					data.addAll(tempList);
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();
				}
				break;
			case HANDLE_CODE:
				// Applied here on the UI thread, since add and delete notify the list.
				ArrayList<String> delete_arr = ((ArrayList<String>[]) result)[0];
				// Deletes are applied before adds; a null or empty list on either side is skipped.
				if (delete_arr != null && delete_arr.size() > 0) {
					delete(delete_arr);
				}
				ArrayList<String> add_arr = ((ArrayList<String>[]) result)[1];
				if (add_arr != null && add_arr.size() > 0) {
					add(add_arr);
				}
				adapter.notifyDataSetChanged();
				break;
			case CACHE_POST:
				List<HashMap<String, Object>> cacheData = (List<HashMap<String, Object>>) result;
				// Cached rows are added only when parsing yields at least one post; after that the
				// list is put into its refreshing state.
				if (cacheData != null && cacheData.size() > 0) {
					data.addAll(cacheData);
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();
					refreshListView.setRefreshing();
				}
				break;
		}
	}

	@Override
	public Object onTaskLoading(int whichTask) {
		switch (whichTask) {
			case CACHE_POST:
				// With no cache, a network load is queued from here and this task returns null, so
				// its onTaskFinish case does nothing.
				if (TextUtils.isEmpty(cache)) {
					runAsyncTask(this, LOAD_POSTS);
				} else {
					return parsePosts(whichTask, cache);
				}
				break;
			case REFRESH_POSTS:
			case MORE_POSTS:
			case LOAD_POSTS:
				YHttpClient client = new YHttpClient();
				HashMap<String, String> para = new HashMap<String, String>();
				// is_refresh is "0" only for MORE_POSTS and "1" for load and refresh; the request
				// also carries the device's latitude, longitude, province and city.
				if (whichTask == MORE_POSTS) {
					para.put("is_refresh", "0");
				} else {
					para.put("is_refresh", "1");
				}
				para.put("latitude", LocationUtils.getLatitude());
				para.put("longitude", LocationUtils.getLongitude());
				para.put("province", LocationUtils.getProvinceName());
				para.put("city", LocationUtils.getCityName());
				// Errors post a code to baseHandler and the task returns null.
				try {
					String res = client.getString("http://api.example/open/post/posts/", para);
					return parsePosts(whichTask, res);
				} catch (ClientProtocolException e) {
					baseHandler.sendEmptyMessage(17);
				} catch (IOException e) {
					baseHandler.sendEmptyMessage(17);
				} catch (NoNetworkException e) {
					baseHandler.sendEmptyMessage(68);
				}
				break;
			case HANDLE_CODE:
				// The two lists come back as a two-element array with deletes first, and the
				// HANDLE_CODE finish case unpacks it by index.
				File deletefile = new File(SCacheFile.classDir(), "delete_photo");
				ArrayList<String> delete_arr = (ArrayList<String>) SCacheFile.getClass(deletefile);
				File addfile = new File(SCacheFile.classDir(), "public_photo");
				ArrayList<String> add_arr = (ArrayList<String>) SCacheFile.getClass(addfile);
				return new ArrayList[] {delete_arr, add_arr};
		}
		return null;
	}

	/**
	 * Returns null for an empty string, and an empty list when the JSON has no data array or the
	 * array is empty. Beans are appended to pbs and postIds here, before onTaskFinish adds the
	 * matching rows to data.
	 */
	private List<HashMap<String, Object>> parsePosts(int whichTask, String data) {
		List<HashMap<String, Object>> temp = null;
		if (!TextUtils.isEmpty(data)) {
			temp = new ArrayList<HashMap<String, Object>>();
			JSONObject json;
			try {
				json = new JSONObject(data);
				if (json.has("data")) {
					final JSONArray arr = json.optJSONArray("data");
					if (arr != null && arr.length() > 0) {
						final int arrLength = arr.length();
						// A fresh load or refresh replaces the list. The raw response is saved as
						// the new cache; its posts are added after the shown ones, and onTaskFinish
						// drops the old rows of data, pbs and postIds on the UI thread.
						if ((LOAD_POSTS == whichTask) || (REFRESH_POSTS == whichTask)) {
							BaseUtils.saveCacheFile(data, SCacheFile.getAllPosts());
							// Saved only for LOAD and REFRESH, so paging and cache parsing never
							// overwrite the cache file.
							baseHandler.sendEmptyMessage(34);
						} 
						for (int i = 0; i < arrLength; i++) {
							JSONObject obj = arr.optJSONObject(i);
							PostsBean pb = new PostsBean(obj);
							postIds.add(pb.id);
							pbs.add(pb);
							HashMap<String, Object> map = pb2ListItem(pb);
							temp.add(map);
						}
					} else {
						// With no posts and no rows, the list gets the no-posts page as its empty
						// view; if rows exist, a code goes to baseHandler and the current rows
						// stay.
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (AllPostFragment.this.data.size() <= 0) {
									refreshListView.setEmptyView(BaseUtils.getErrorPageView(getActivity(), "暂无任何帖子信息"));
								} else {
									baseHandler.sendEmptyMessage(85);
								}
							}
						});
					}
				} else {
					// A response with no data key is handled the same way as an empty array.
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (AllPostFragment.this.data.size() <= 0) {
								refreshListView.setEmptyView(BaseUtils.getErrorPageView(getActivity(), "暂无任何帖子信息"));
							} else {
								baseHandler.sendEmptyMessage(85);
							}
						}
					});
				}
			} catch (Exception e) {
				// Any exception, including one thrown by PostsBean, posts a code to baseHandler
				// and returns the rows parsed so far, whose beans are already in pbs.
				baseHandler.sendEmptyMessage(136);
			}

		}
		return temp;
	}

	/**
	 * Builds the row map from a bean: the keys of the from array plus mobile, music_url and
	 * user_gender, which the binder's avatar click, music button and gender icon read.
	 */
	private HashMap<String, Object> pb2ListItem(PostsBean pb) {
		HashMap<String, Object> item = new HashMap<String, Object>();

		item.put("id", pb.id);
		item.put("avatar_thumb_url", pb.avatar_thumb_url);
		item.put("photos", pb.photos);
		item.put("user_name", pb.user_name);
		item.put("mobile", pb.mobile);
		item.put("distance", pb.distance);
		item.put("num_of_likes", pb.num_of_likes);
		item.put("loc_city", pb.loc_city);
		item.put("content", pb.content);
		item.put("time", pb.time);
		item.put("music_url", pb.music_url);
		item.put("type", pb.type);
		item.put("user_gender", pb.user_gender);
		item.put("series_name", pb.series_name);
		return item;
	}

	/** 新增帖子 */
	public void add(ArrayList<String> add_arr) {
		// Example: with add_arr [A, B] and rows [X, Y], the result is A, B, X, Y in all three
		// lists.
		if (add_arr != null && add_arr.size() > 0) {
			int at = 0;
			for (int i = 0; i < add_arr.size(); i++) {
				try {
					JSONObject temp = new JSONObject(add_arr.get(i));
					JSONObject json = temp.optJSONObject("data");
					if (json != null && json.length() > 0 ) {
						PostsBean pb = new PostsBean(json);
						// Every added post gets this fixed distance text in place of the parsed
						// one.
						pb.distance = "小于100m";
						// Each entry is inserted below the ones added before it in all three lists,
						// so new posts go to the top in add_arr order. Entries without a data
						// object, or that fail to parse, are skipped without notice.
						pbs.add(at,pb);
						postIds.add(at,pb.id);
						HashMap<String, Object> map = pb2ListItem(pb);
						data.add(at++,map);
					}
				} catch (JSONException e) {
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	public void setRefresh() {
		// Forces a top refresh: the mode switches to pull-from-start so setRefreshing uses the
		// header, then the saved mode is restored.
		currentMode = refreshListView.getCurrentMode();
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshListView.setRefreshing();
		refreshListView.setMode(currentMode);
	}

	public void delete(ArrayList<String> delete_arr) {
		if (delete_arr != null && delete_arr.size() > 0) {
			// Each id is looked up in postIds, and the same index is removed from postIds, pbs and
			// data to keep them aligned; ids not shown are ignored, and for a duplicate only the
			// first match is removed.
			for(int i=0;i<delete_arr.size();i++) {
				if (postIds.contains(delete_arr.get(i))) {
					int currentPosition = postIds.indexOf(delete_arr.get(i));
					postIds.remove(currentPosition);
					pbs.remove(currentPosition);
					data.remove(currentPosition);
				}
			}			
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posts published or deleted on other screens since the home screen was left
		runAsyncTask(this, HANDLE_CODE);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Only calls super, so showing or hiding the fragment does not reload posts.
		super.onHiddenChanged(hidden);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // Request 10 returns from the photo pager and only gets its exit transition; any other
	   // result that carries data may list deleted post ids under "delete".
	   if(requestCode==10){
	    getActivity().overridePendingTransition(0, android.R.anim.fade_out);
	   } else if (data != null) {
	    // delete ignores a null or empty list, so a result without that extra changes nothing.
	    delete(data.getStringArrayListExtra("delete"));
	   }
	   super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
