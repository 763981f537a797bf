/*
 * Shows a pull-to-refresh list of stream posts in one of three modes chosen by the TypeFrom
 * argument: the paged wall, bookmarked posts, or a single post passed in as JSON. Tasks started
 * with startTask or runAsyncTask do their work in onTaskLoading, which fetches or reads JSON and
 * hands it to initStreamData. initStreamData turns each post into a StreamWallBean plus an adapter
 * row map, and onTaskFinish merges those rows into data. In wall mode the parsed beans are also
 * appended to the shared StreamPostSingleton, and the row binder tags item views by index into
 * that list, so data and that list must keep the same posts in the same order. The lt field
 * carries the added_on of the last parsed post as the paging cursor for the next request.
 */
package com.prinodor.template.activity.blog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.kit.activity.AsyncTask;
import com.android.kit.bitmap.core.DisplayImageOptions;
import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitAdapter;
import com.android.kit.utils.SpecialViewBinderListener;
import com.umeng.analytics.MobclickAgent;
import com.prinodor.template.R;
import com.prinodor.template.activity.GifShowActivity;
import com.prinodor.template.activity.PhotoPagerActivity;
import com.prinodor.template.activity.RefreshListener;
import com.prinodor.template.activity.comment.CommentListActivity;
import com.prinodor.template.base.YRootFragment;
import com.prinodor.template.bean.StreamWallBean;
import com.prinodor.template.cache.RefreshTypeCache;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.share.ShareActivity.ShareListener;
import com.prinodor.template.share.ShareChannels;
import com.prinodor.template.share.ShareMessage;
import com.prinodor.template.share.ShareSelectListener;
import com.prinodor.template.share.ShareUtils;
import com.prinodor.template.share.WXShare;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.widget.list.PullToRefreshBase;
import com.prinodor.template.widget.list.PullToRefreshBase.Mode;
import com.prinodor.template.widget.list.PullToRefreshBase.OnRefreshListener2;
import com.prinodor.template.widget.list.PullToRefreshListView;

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

public class BlogWallFragment extends YRootFragment implements OnRefreshListener2<ListView>, OnClickListener, ShareListener {
	/**
	 * Argument keys that getInstance writes and onCreate reads back.
	 */
	private static final String EXTRA_CACHE = "cache";
	private static final String EXTRA_TYPE = "type";
	/**
	 * Task ids passed to startTask or runAsyncTask and switched on in both onTaskLoading and
	 * onTaskFinish.
	 */
	private static final int LOAD_WALL = 1;
	private static final int REFRESH_WALL = 2;
	private static final int MORE_WALL = 3;
	private static final int LOAD_CACHE_WALL = 4;
	private static final int COLLECT_WALL = 5;
	private static final int COMMENT_WALL = 8;

	private PullToRefreshListView messageListView;
	private KitAdapter adapter;
	private Mode currentMode;
	/**
	 * Rows bound by the adapter, each a map built by initStreamData; onTaskFinish and the
	 * bookmark-removal path in collect mode are where it changes.
	 */
	List<HashMap<String, Object>> data = Collections
			.synchronizedList(new ArrayList<HashMap<String, Object>>());
	/**
	 * End-of-list notice added when a page returns fewer than 20 posts; kept so it can be removed
	 * before the next page is shown.
	 */
	private View footerView;
	/**
	 * Paging cursor: the added_on of the last post parsed; when empty, no lt parameter is sent, so
	 * the request asks for the newest posts.
	 */
	private String lt = "";
	private DisplayImageOptions options;

	/**
	 * Shared list of wall posts; in wall mode the binder tags each row with the bean at the same
	 * index, and onDestroy empties it.
	 */
	private StreamPostSingleton sps = StreamPostSingleton.getInstance();
	/**
	 * JSON text given at creation: the cached wall response in wall mode, or a single post object
	 * in comment mode.
	 */
	private String cache = "";

	/**
	 * List mode: collect lists bookmarked posts, comment shows one post, wall shows the paged
	 * stream.
	 */
	public enum TypeFrom {
		collect, comment, wall
	}

	private TypeFrom type = TypeFrom.wall;

	/**
	 * Stores mode and JSON in the arguments so they survive fragment re-creation; onCreate reads
	 * them back.
	 */
	public final static BlogWallFragment getInstance(TypeFrom type, String cache) {
		BlogWallFragment f = new BlogWallFragment();
		Bundle bundle = new Bundle(2);
		bundle.putSerializable(EXTRA_TYPE, type);
		bundle.putString(EXTRA_CACHE, cache);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		cache = getArguments().getString(EXTRA_CACHE);
		type = (TypeFrom) getArguments().getSerializable(EXTRA_TYPE);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.article_fragment,
				container, false);

		// Thumbnails are cached in memory and on disk and show a stub drawable while loading.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.lucency)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();

		messageListView = (PullToRefreshListView) view
				.findViewById(R.id.lv_message);
		messageListView.getRefreshableView().setDivider(
				getResources().getDrawable(R.drawable.line_bg));
		// Wall pulls both ways for refresh and paging, comment mode cannot pull, and collect keeps
		// whatever mode the widget starts with.
		switch (type) {
		case wall:
			messageListView.setMode(Mode.BOTH);
			break;
		case comment:
			messageListView.setMode(Mode.DISABLED);
			break;

		default:
			break;
		}

		messageListView.setOnRefreshListener(this);

		messageListView.getRefreshableView().setDrawingCacheBackgroundColor(0);
		messageListView.getRefreshableView().setCacheColorHint(0);
		messageListView.setDrawingCacheBackgroundColor(0);

		// Each key maps a row-map entry to the view id at the same index in the array below; for
		// the bookmark key the value is the is_bookmarked string.
		String[] from = new String[] { "content", "thumb", "source", "id",
				"comments", "bookmark" };
		adapter = new KitAdapter(getActivity(), data,
				R.layout.blog_wall_item, from, new int[] {
						R.id.stream_content, R.id.stream_thumb_img,
						R.id.stream_source, R.id.stream_share_to_weixin_btn,
						R.id.stream_comment_btn, R.id.iv_collect });

		// Binds image, source, bookmark, share and comment views itself and reports through its
		// return value which views it handled; other views such as stream_content get false.
		adapter.setSpecialViewBinderListener(new SpecialViewBinderListener() {
			@Override
			public boolean onSpecialViewBinder(View view, Object binderData,
					View itemView, Map<String, ?> row, int position) {
				boolean re = false;
				// Collect and comment rows carry their own bean, while wall rows look up the bean
				// by list position in the shared post list.
				if (type == TypeFrom.collect || type == TypeFrom.comment) {
					view.setTag(row.get("bean"));
				} else {
					try {
						view.setTag(sps.getStreamWalls().get(position));
					} catch (Exception e) {
						// If the shared list has no bean at this position, the view is left
						// unbound and reported as handled.
						return true;
					}
				}
				switch (view.getId()) {
				case R.id.stream_thumb_img:
					// An empty thumb URL hides the image so posts without pictures take no space;
					// a shown image opens the full picture through onClick.
					if (!TextUtils.isEmpty((String) binderData)) {
						view.setVisibility(View.VISIBLE);
						adapter.getImageLoader().displayImage(
								(String) binderData, (ImageView) view, options);
						view.setOnClickListener(BlogWallFragment.this);
					} else {
						view.setVisibility(View.GONE);
					}

					re = true;
					break;
				case R.id.stream_source:
					((TextView) view).setText("来自：" + binderData);
					re = true;
					break;
				case R.id.iv_collect:
					// The bean placed in the tag above is captured by the click handler together
					// with the button and the row position at bind time.
					final StreamWallBean temp = (StreamWallBean) view.getTag();

					final ImageButton button = (ImageButton) view;
					final int position1 = position;
					String text1 = temp.is_bookmarked;
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Read at click time rather than bind time, so a toggle made since the
							// row was bound sends the opposite request.
							final boolean bookmark = Boolean
									.valueOf(temp.is_bookmarked);
							runAsyncTask(new AsyncTask() {

								@Override
								public void onTaskStart(int taskId) {
									showLoading();

								}

								@Override
								public Object onTaskLoading(int taskId) {
									String url = "";
									// Not bookmarked posts go to the bookmark URL, bookmarked ones
									// to bookmark_remove.
									if (!bookmark) {
										url = "http://api.streamapp.example/open/stream/bookmark/";

									} else {
										url = "http://api.streamapp.example/open/stream/bookmark_remove/";

									}
									YHttpClient httpClient = new YHttpClient();
									HashMap<String, String> params = new HashMap<String, String>();
									params.put("id", temp.id);
									// The request code is an MD5 built by BaseUtils from the post
									// id and the device IMEI.
									String code = BaseUtils.getMD5Code(
											String.valueOf(temp.id),
											BaseUtils.getIMEI(getActivity()));
									params.put("code", code);
									// Network failures post a handler message and return null,
									// which makes onTaskFinish skip parsing.
									try {
										return httpClient
												.postString(url, params);
									} catch (ClientProtocolException e) {
										baseHandler
												.sendEmptyMessage(17);
									} catch (IOException e) {
										baseHandler
												.sendEmptyMessage(17);
									} catch (NoNetworkException e) {
										baseHandler.sendEmptyMessage(68);
									}
									return null;
								}

								@Override
								public void onTaskFinish(int taskId,
										Object result) {
									finishLoading();

									if (result != null) {
										try {
											JSONObject json = new JSONObject(
													(String) result);
											// The server answers with a data string: success,
											// exists, or anything else, which is treated as
											// failure.
											String data = json
													.optString("data");
											if (bookmark) {
												if ("success"
														.equalsIgnoreCase(data)) {// 成功
													ToastUtils.toastShort("移除收藏成功");
													button.setImageResource(R.drawable.btn_bookmark_2x);
													// In collect mode a removed bookmark drops the row
													// at the captured index at once, and the matching
													// post in the shared wall list, if present, is
													// marked unbookmarked.
													if (type == TypeFrom.collect) {
														BlogWallFragment.this.data
																.remove(position1);
														adapter.notifyDataSetChanged();
														// getPosition is checked to be non-negative and
														// below the list size before indexing, so a post not
														// held in the wall list is skipped.
														if (sps.getPosition(temp.id) >= 0
																&& sps.getStreamWalls()
																		.size() > sps
																		.getPosition(temp.id)) {
															sps.getStreamWalls()
																	.get(sps.getPosition(temp.id)).is_bookmarked = "false";
														}
													} else {
														temp.is_bookmarked = "false";
													}

												} else if ("exists"
														.equalsIgnoreCase(data)) {// 已经存
													// On removal, exists is handled exactly like
													// success.
													ToastUtils.toastShort("不能重复移除收藏");
													button.setImageResource(R.drawable.btn_bookmark_2x);
													if (type == TypeFrom.collect) {
														BlogWallFragment.this.data
																.remove(position1);
														adapter.notifyDataSetChanged();
														if (sps.getPosition(temp.id) >= 0
																&& sps.getStreamWalls()
																		.size() > sps
																		.getPosition(temp.id)) {
															sps.getStreamWalls()
																	.get(sps.getPosition(temp.id)).is_bookmarked = "false";
														}
													} else {
														temp.is_bookmarked = "false";
													}
												} else {// 失败

													// Failed removal restores the bookmarked icon and
													// state.
													ToastUtils.toastShort("移除收藏失败");
													button.setImageResource(R.drawable.btn_bookmark_highlight_2x);
													if (type == TypeFrom.collect) {
														if (sps.getPosition(temp.id) >= 0
																&& sps.getStreamWalls()
																		.size() > sps
																		.getPosition(temp.id)) {
															sps.getStreamWalls()
																	.get(sps.getPosition(temp.id)).is_bookmarked = "true";
														}
													} else {
														temp.is_bookmarked = "true";
													}
												}
											} else {
												// Adding a bookmark only updates this bean and its
												// icon; exists also counts as bookmarked.
												if ("success"
														.equalsIgnoreCase(data)) {// 成功
													ToastUtils.toastShort("添加收藏成功");
													button.setImageResource(R.drawable.btn_bookmark_highlight_2x);
													temp.is_bookmarked = "true";

												} else if ("exists"
														.equalsIgnoreCase(data)) {// 已经存
													ToastUtils.toastShort("不能重复收藏");
													button.setImageResource(R.drawable.btn_bookmark_highlight_2x);
													temp.is_bookmarked = "true";
												} else {// 失败

													ToastUtils.toastShort("添加收藏失败");
													temp.is_bookmarked = "false";
													button.setImageResource(R.drawable.btn_bookmark_2x);
												}
											}
										} catch (Exception e) {
											// A reply that is not JSON posts the same message that
											// initStreamData uses for JSON errors.
											baseHandler.sendEmptyMessage(136);
										}
									}
								}

							}, 1);

						}

					});
					// The initial icon comes from the bound value; Boolean.valueOf is true only
					// for the text true ignoring case, so empty or missing values show as not
					// bookmarked.
					boolean bookmark = Boolean.valueOf(text1);

					if (bookmark) {
						button.setImageResource(R.drawable.btn_bookmark_highlight_2x);
					} else {
						button.setImageResource(R.drawable.btn_bookmark_2x);
					}

					re = true;
					break;

				case R.id.stream_share_to_weixin_btn:
					view.setOnClickListener(BlogWallFragment.this);
					re = true;
					break;
				case R.id.stream_comment_btn:
					view.setOnClickListener(BlogWallFragment.this);
					// The count label appears only for a positive number: e.g. 3 shows the count
					// in brackets, while 0 or empty shows the plain label.
					if (!TextUtils.isEmpty((String) binderData)
							&& Integer.valueOf((String) binderData) > 0) {
						((Button) view).setText("评论(" + binderData + ")");
					} else {
						((Button) view).setText("评论");
					}
					re = true;

					break;

				default:
					break;
				}
				return re;
			}
		});

		messageListView.getRefreshableView().setAdapter(adapter);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Wall shows cached JSON first, comment parses its passed post, and collect fetches the
		// bookmark list.
		switch (type) {
		case wall:
			startTask(LOAD_CACHE_WALL);
			break;
		case comment:
			startTask(COMMENT_WALL);
			break;
		case collect:
			startTask(COLLECT_WALL);
			break;
		default:
			break;
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Resets the cursor so the request starts from the newest posts; comment mode has pulling
		// disabled and is not handled.
		lt = "";
		switch (type) {
		case wall:
			runAsyncTask(this, REFRESH_WALL);
			break;
		case collect:
			runAsyncTask(this, COLLECT_WALL);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Paging uses the lt cursor left by the last parsed page.
		runAsyncTask(BlogWallFragment.this, MORE_WALL);
	}

	@Override
	public void onTaskFinish(int taskId, Object result) {
		// Ends the pull animation for every task, including ones not started by a pull.
		messageListView.onRefreshComplete();
		switch (taskId) {
		// Cached rows replace the list; if any rows are present setRefreshing is called to refresh
		// over them, otherwise a network first load runs with an empty cursor.
		case LOAD_CACHE_WALL:
			List<HashMap<String, Object>> listd = (List<HashMap<String, Object>>) result;
			if (listd != null && listd.size() > 0) {
				data.clear();
				data.addAll(listd);
				adapter.notifyDataSetInvalidated();
				adapter.notifyDataSetChanged();
			}
			if (data.size() > 0) {
				messageListView.setRefreshing();

			} else {
				lt = "";
				runAsyncTask(BlogWallFragment.this, LOAD_WALL);
			}
			break;

		case REFRESH_WALL:
		case LOAD_WALL:
		case MORE_WALL:
			finishLoading();
			listd = (List<HashMap<String, Object>>) result;
			if (listd != null && listd.size() > 0) {
				if (messageListView.getRefreshableView().getFooterViewsCount() > 0) {
					messageListView.getRefreshableView().removeFooterView(
							footerView);
				}
				// Fewer than 20 posts means the last page, so the end notice is added and only
				// pull-down stays enabled; e.g. a 12-post page disables paging, while 20 keeps
				// both directions.
				if (listd.size() < 20) {
					footerView = BaseUtils.getErrorPageView(getActivity(),
							"已经加载到最后一页");
					messageListView.setMode(Mode.PULL_FROM_START);
					messageListView.getRefreshableView().addFooterView(
							footerView);

				} else {
					messageListView.setMode(Mode.BOTH);

				}
				// Refresh and first load replace the rows; the count passed to removeFirst is the
				// older posts ahead of the new page, e.g. 60 held after a 20-post page gives 40.
				if (taskId == REFRESH_WALL || taskId == LOAD_WALL) {
					data.clear();
					// the worker added this page's posts after the shown ones
					sps.removeFirst(sps.getStreamWalls().size() - listd.size());
				}
				// More pages are appended after the existing rows, in the same order as the
				// sps.add calls.
				data.addAll(listd);
				adapter.notifyDataSetInvalidated();
				adapter.notifyDataSetChanged();
			}
			break;
		// A single post that fails to parse shows a toast and closes the hosting activity.
		case COMMENT_WALL:
			finishLoading();
			listd = (List<HashMap<String, Object>>) result;
			if (listd != null && listd.size() > 0) {
				if (taskId == REFRESH_WALL || taskId == LOAD_WALL
						|| taskId == COLLECT_WALL) {
					data.clear();
				}
				data.addAll(listd);
				adapter.notifyDataSetInvalidated();
				adapter.notifyDataSetChanged();
			} else {
				ToastUtils.toastShort("获取详情信息失败");
				getActivity().finish();
			}

			break;
		// The bookmark list replaces the rows; an empty result keeps the current rows.
		case COLLECT_WALL:
			finishLoading();
			listd = (List<HashMap<String, Object>>) result;
			if (listd != null && listd.size() > 0) {
				baseHandler.sendEmptyMessage(34);
				data.clear();
				data.addAll(listd);
				adapter.notifyDataSetInvalidated();
				adapter.notifyDataSetChanged();
			}

			break;
		default:
			break;
		}

	}

	@Override
	public Object onTaskLoading(int taskId) {
		// Runs the work for each task id and returns parsed rows for onTaskFinish; a null result
		// means nothing to merge.
		switch (taskId) {
		case LOAD_WALL:
		case MORE_WALL:
		case REFRESH_WALL:
			YHttpClient httpClient = new YHttpClient();
			String url = "http://api.streamapp.example/open/stream/posts/";
			HashMap<String, String> params = new HashMap<String, String>();
			// Without lt no cursor is sent, so the server is asked for the first page.
			if (!TextUtils.isEmpty(lt)) {
				params.put("lt", lt);
			}
			try {
				String result = httpClient.getString(url, params);
				return initStreamData(result, taskId);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case LOAD_CACHE_WALL:
			// With no cached JSON a network refresh is started instead and this task returns null.
			if (TextUtils.isEmpty(cache)) {
				lt = "";
				runAsyncTask(BlogWallFragment.this, REFRESH_WALL);
			} else {
				return initStreamData(cache, taskId);
			}
			break;
		case COLLECT_WALL:
			httpClient = new YHttpClient();
			String collect_url = "http://api.streamapp.example/open/stream/bookmarked/";
			try {
				String collect_result = httpClient.getString(collect_url);
				return initStreamData(collect_result, taskId);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}

			break;
		case COMMENT_WALL:
			// wrap the single post so it parses like a list response
			cache = "{data:[" + cache + "]}";
			return initStreamData(cache, taskId);

		default:
			break;
		}

		return null;
	}

	/**
	 * Parses a response whose data array holds posts and returns one row map per post, in order.
	 * Synchronized so parses from concurrent tasks do not interleave their sps.add calls and lt
	 * updates. On refresh or first load with posts, it saves the raw JSON to the stream cache file
	 * and notifies the refresh listener on the UI thread. An empty or missing array updates the
	 * empty view or posts a message on the UI thread; a JSON error posts a handler message and
	 * returns an empty list.
	 */
	private synchronized List<HashMap<String, Object>> initStreamData(
			String result, int taskId) {
		List<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();
		try {
			JSONObject json = new JSONObject(result);
			if (json.has("data")) {
				JSONArray jarr = json.optJSONArray("data");
				if (jarr != null) {
					if (jarr.length() > 0) {
						int length = jarr.length();
						if (taskId == REFRESH_WALL || taskId == LOAD_WALL) {
							BaseUtils.saveCacheFile(result,
									SCacheFile.getStreamFile());
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (listener != null) {
										listener.onRefresh();
									}
								}
							});
						}
						for (int i = 0; i < length; i++) {
							JSONObject post = jarr.optJSONObject(i);
							// The first post's id is recorded as the stream id for refresh, first
							// load and cache load.
							if (i == 0) {
								if (taskId != COMMENT_WALL
										&& taskId != COLLECT_WALL
										&& taskId != MORE_WALL) {
									RefreshTypeCache.setRefreshType(
											"stream_id", post.optString("id"));
								}
							}
							StreamWallBean bean = new StreamWallBean();
							bean.added_on = post.optString("added_on");
							bean.author = post.optString("author");
							bean.cached = post.optString("cached");
							bean.comments = post.optString("comments");
							bean.content = post.optString("content");
							bean.id = post.optString("id");
							bean.is_bookmarked = post
									.optString("is_bookmarked");
							bean.link = post.optString("link");
							bean.pic = post.optString("pic");
							bean.post_type = post.optString("post_type");
							bean.source = post.optString("source");
							bean.thumb = post.optString("thumb");
							bean.web_url = post.optString("web_url");
							bean.time = post.optString("time");

							// Keys here must match the from array in onCreateView; bean is what
							// the binder uses in collect and comment modes.
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("id", bean.id);
							item.put("thumb", bean.thumb);
							item.put("content", bean.content);
							item.put("comments", bean.comments);
							item.put("source", bean.source);
							item.put("bean", bean);
							item.put("bookmark", bean.is_bookmarked);

							// Only the last post sets lt, so the next MORE_WALL request continues
							// after it.
							if (i == length - 1) {
								lt = bean.added_on;
							}
							tempData.add(item);
							// Collect and comment posts stay out of the shared wall list, keeping
							// its indexes aligned with the wall rows.
							if (taskId != COMMENT_WALL && taskId != COLLECT_WALL) {
								sps.add(bean);
							}
						}
						if (taskId == REFRESH_WALL) {
							baseHandler.sendEmptyMessage(34);
						}
					} else {
						// No posts: shows an empty view if nothing is listed yet, otherwise posts
						// a handler message.
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (data.size() <= 0) {
									messageListView
											.setEmptyView(BaseUtils
													.getErrorPageView(
															getActivity(),
															"暂无数据"));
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
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (data.size() <= 0) {
										messageListView
												.setEmptyView(BaseUtils
														.getErrorPageView(
																getActivity(),
																"暂无数据"));
									} else {
										baseHandler.sendEmptyMessage(85);
									}
								}
							});
						}
					});
				}
			}
		} catch (JSONException e) {
			baseHandler.sendEmptyMessage(136);
		}
		return tempData;
	}

	/**
	 * Handles clicks on the thumbnail, share and comment views; each view's tag holds the
	 * StreamWallBean set by the binder.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.stream_thumb_img:
			StreamWallBean bean = (StreamWallBean) view.getTag();

			String url = bean.pic;
			if (!TextUtils.isEmpty(url)) {
				// GIF URLs open the GIF viewer, and other pictures open the photo pager with a
				// one-item list; both use request code 10, which onActivityResult matches to set
				// the exit fade.
				if (url.endsWith(".gif")) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), GifShowActivity.class);
					intent.putExtra("gif_url", url);
					startActivityForResult(intent, 10);
				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), PhotoPagerActivity.class);
					ArrayList<String> urls = new ArrayList<String>();
					urls.add(bean.pic);
					intent.putStringArrayListExtra("urls",
							urls);
					intent.putExtra("report",
							PhotoPagerActivity.SupportReport.NO);
					startActivityForResult(intent, 10);
				}
				getActivity().overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);

			}
			break;

		case R.id.stream_share_to_weixin_btn:
			final StreamWallBean bean1 = (StreamWallBean) view.getTag();
			MobclickAgent.onEvent(getActivity(), "share-post-wechat-clicked");
			// The share uses the thumbnail and the content as title, summary and body; only the
			// two WeChat channels open the share screen, which later calls onSend.
			ShareUtils.shareMethodWX(getActivity(), new ShareSelectListener() {

				@Override
				public void onShare(ShareChannels shareChannels, String name) {
					ShareMessage sm = new ShareMessage();
					sm.shareImageUrl = bean1.thumb;
					sm.shareSummary = bean1.content;
					sm.shareContent = bean1.content;
					sm.shareTitle = bean1.content;
					sm.shareWebUrl = bean1.web_url;
					sm.shareChannels = shareChannels;
					switch (shareChannels) {
					case WX_FRIEND:
						ShareUtils.showShareActivity(getActivity(),
								ShareChannels.WX_FRIEND, sm,
								BlogWallFragment.this);
						break;
					case WX_FRIENDS:
						ShareUtils.showShareActivity(getActivity(),
								ShareChannels.WX_FRIENDS, sm,
								BlogWallFragment.this);
						break;
					default:
						break;
					}
				}
			});
			break;

		case R.id.stream_comment_btn:


			final StreamWallBean bean2 = (StreamWallBean) view.getTag();

			Intent intent = new Intent();
			intent.setClass(getActivity(), CommentListActivity.class);
			// The comment list is keyed by the post id.
			intent.putExtra("post_id", bean2.id);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 matches the picture viewers started in onClick.
		if (requestCode == 10) {
			getActivity().overridePendingTransition(0, android.R.anim.fade_out);
		}
	}

	@Override
	public void onSend(ShareMessage sm) {
		WXShare share = new WXShare(getActivity());
		switch (sm.shareChannels) {
		case WX_FRIEND:
			share.startWX(sm.shareTitle, sm.shareSummary,
					sm.shareByte, sm.shareWebUrl);
			break;
		case WX_FRIENDS:
			share.startWXPYQ(sm.shareTitle, sm.shareSummary,
					sm.shareByte, sm.shareWebUrl);
			break;

		default:
			break;
		}
	}

	/**
	 * Rebinds rows when shown again, so bookmark state changed in the shared list since the last
	 * bind is redrawn.
	 */
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Triggers a pull-down refresh from code by switching to pull-from-start around setRefreshing,
	 * then restores the saved mode.
	 */
	public void setRefresh() {
		currentMode = messageListView.getCurrentMode();
		messageListView.setMode(Mode.PULL_FROM_START);
		messageListView.setRefreshing();
		messageListView.setMode(currentMode);
	}

	/**
	 * Notified on the UI thread after a refresh or first load parses at least one post.
	 */
	RefreshListener listener = null;

	public void setRefreshListener(RefreshListener listener) {
		this.listener = listener;
	}

	public void onDestroy() {
		super.onDestroy();
		// Only the wall instance empties the shared list; collect and comment instances leave it
		// as it is.
		if (type == TypeFrom.wall) {
			sps.clear();
			sps = null;
		}
	}
}
