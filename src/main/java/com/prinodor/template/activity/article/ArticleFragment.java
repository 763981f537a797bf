/*
 * Shows a pull-to-refresh list of articles under a header image, filled first from JSON strings
 * passed as arguments and then from the article list endpoint. Each task tag goes through
 * onTaskLoading, which fetches or reads JSON and turns it into row maps and MagazineBeans through
 * message. It then goes through onTaskFinish, which applies the result to the header views, the
 * data list behind the adapter, and the footer and pull mode. message also writes the shared
 * ArticleSingleton (header bean and bean list) and the order cursor that the next load-more
 * request sends. The two cache tasks started in onActivityCreated run first, and the list cache
 * result decides how the network refresh starts.
 */
package com.prinodor.template.activity.article;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.kit.bitmap.core.DisplayImageOptions;
import com.android.kit.bitmap.core.ImageLoader;
import com.android.kit.bitmap.core.assist.FailReason;
import com.android.kit.bitmap.core.assist.ImageLoadingListener;
import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitAdapter;
import com.android.kit.utils.KitLog;
import com.android.kit.utils.SpecialViewBinderListener;
import com.prinodor.template.Device;
import com.prinodor.template.R;
import com.prinodor.template.base.YRootFragment;
import com.prinodor.template.bean.MagazineBean;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.ArticleHaveReadUtil;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.widget.list.PullToRefreshBase;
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

/**
 * 列表页Fragment
 */
public class ArticleFragment extends YRootFragment implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView>, SpecialViewBinderListener {

	/** 加载头+轮播数据 */
	private static final int LOAD_HEADER_ARTICLE = 1;
	/** 加载列表 */
	private static final int LOAD_ARTICLE = 2;
	/** 加载头+轮播缓存数据 */
	private static final int LOAD_CACHE_HEADER_ARTICLE = 3;
	/** 加载列表缓存数据 */
	private static final int LOAD_CACHE_ARTICLE = 4;
	/** 刷新列表 */
	private static final int REFRESH_ARTICLE = 5;
	/** 加载更多 */
	private static final int MORE_ARTICLE = 6;
	/** 专题参数 */
	private static final String EXTRA_SPECIAL = "special";
	/** 某期杂志参数 */
	private static final String EXTRA_MAGAZINE = "magazine";
	/** 请求码 */
	private static final int REQUEST_CODE = 17;

	/** 列表视图 */
	PullToRefreshListView messageListView = null;
	/** ListView的适配器 */
	KitAdapter adapter = null;
	/** 记录用于向下加载的ORDER */
	String order = "";
	/** 设备类型 */
	String group = "mobile";
	/** 数据集合 */
	List<HashMap<String, Object>> data = Collections
			.synchronizedList(new ArrayList<HashMap<String, Object>>());

	/** 头+轮播视图 */
	private View headerView = null;
	/**
	 * Header views are looked up once in onCreateView and filled in onTaskFinish for the two
	 * header tags.
	 */
	private FrameLayout headerLayout = null;
	private ImageView headerLogoView = null;
	private TextView headerTitleView = null;
	private TextView headerSummaryView = null;

	/**
	 * Raw JSON response strings from the arguments: special feeds the header bean and magazine
	 * feeds the cached list rows, each parsed by message.
	 */
	private String specialMagazine;
	private String commMagazine;

	// 脚视图
	private View footerView;

	/**
	 * Maps tag names to background colors, filled from the paired tag_name_items and
	 * tag_color_items arrays by the header cache task and read when binding tv_article_tag.
	 */
	private HashMap<String, Integer> mTypeMap = new HashMap<String, Integer>();
	/** 临时对象，缓存用的 */
	ArticleSingleton as = ArticleSingleton.getInstance();

	/**
	 * Mode saved by setRefresh so it can be put back after the forced refresh.
	 */
	private PullToRefreshBase.Mode currentMode;

	ImageLoader imageLoader = null;
	private DisplayImageOptions options;

	/**
	 * 构造新实例
	 * 
	 * @param special 专题数据
	 * @param magazine 某期杂志数据
	 * @return 新的ArticleFragment
	 */
	public static ArticleFragment getInstance(String special, String magazine) {
		// Values go in a Bundle so the fragment can be re-created by the system with the same
		// arguments; getArguments() in onCreate relies on this factory having been used.
		ArticleFragment art = new ArticleFragment();
		Bundle args = new Bundle(2);
		args.putString(EXTRA_SPECIAL, special);
		args.putString(EXTRA_MAGAZINE, magazine);
		art.setArguments(args);
		return art;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Either string may be null or empty; onTaskLoading then skips parsing it.
		specialMagazine = getArguments().getString(EXTRA_SPECIAL);
		commMagazine = getArguments().getString(EXTRA_MAGAZINE);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// 根布局
		View view = inflater.inflate(R.layout.article_fragment, null);
		
		// Header images are cached in memory and on disc and decoded at full ARGB_8888 quality.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.ARGB_8888).build();

		// 适配器
		messageListView = (PullToRefreshListView) view
				.findViewById(R.id.lv_message);
		messageListView.setOnItemClickListener(this);
		messageListView.setOnRefreshListener(this);
		// A zero cache color hint is transparent, so the list does not paint a solid color over
		// its background while scrolling.
		messageListView.getRefreshableView().setCacheColorHint(0);
		messageListView.getRefreshableView().setDivider(
				getResources().getDrawable(R.drawable.line_bg));
		messageListView.getRefreshableView().setDrawingCacheBackgroundColor(0);
		// Keys pair by index with the view ids below; the article id goes to tv_article_new, where
		// onSpecialViewBinder uses it to decide the read marker.
		String[] from = new String[] { "id", "icon_url", "title", "summary",
				"tags" };
		adapter = new KitAdapter(getActivity(), data,
				R.layout.article_list_item, from, new int[] {
						R.id.tv_article_new, R.id.iv_article_logo,
						R.id.tv_article_title, R.id.tv_article_summary,
						R.id.tv_article_tag, });

		// 设置绑定器，保继承VIewBinder
		adapter.setSpecialViewBinderListener(this);
		adapter.setCurrentViewBackground(R.drawable.moren, R.drawable.moren);

		headerView = getActivity().getLayoutInflater().inflate(
				R.layout.article_list_header, null);
		headerLayout = (FrameLayout) headerView
				.findViewById(R.id.fl_article_head);
		headerLogoView = (ImageView) headerView
				.findViewById(R.id.iv_article_logo);
		headerTitleView = (TextView) headerView.findViewById(R.id.tv_title);
		headerSummaryView = (TextView) headerView.findViewById(R.id.tv_summery);

		// The header is added before setAdapter, which older Android versions require for
		// addHeaderView; it occupies list position 0.
		messageListView.getRefreshableView().addHeaderView(headerView);
		messageListView.getRefreshableView().setAdapter(adapter);
		// Both pull directions start enabled; onTaskFinish narrows this to PULL_FROM_START once a
		// short page shows the end of the list.
		messageListView.setMode(PullToRefreshBase.Mode.BOTH);
		
		imageLoader = ImageLoader.getInstance();
		
		return view;
	}

	/**
	 * Both cache tasks are started before any network request; the list cache result in
	 * onTaskFinish then starts the refresh.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// 加载头+轮播缓存
		runAsyncTask(this, LOAD_CACHE_HEADER_ARTICLE);
		// 加载列表缓存
		startTask(LOAD_CACHE_ARTICLE);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ArticleDetailsActivity.class);
		KitLog.d(TAG, position + "");
		// Position 0 is the header view, so subtracting one gives the row index: tapping the first
		// article (position 1) sends 0.
		intent.putExtra("position", position - 1);
		// 启动的进入的类型 article模式
		intent.putExtra("FromType", ArticleDetailsActivity.FromType.article);
		startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			// Redrawing rebinds every row, so articles read in the detail screen switch to the
			// read color and hide their marker; the result code is not checked.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onSpecialViewBinder(View spView, Object text, View parent,
			Map<String, ?> map, int position) {
		boolean isDeal = false;
		// Returns true for the three ids handled here and false for any other id.
		switch (spView.getId()) {
		// 新
		case R.id.tv_article_new:
			// 是否已读文章id
			String articleId = (String) text;
			// A read article hides the marker and an unread one shows it.
			boolean isRead = ArticleHaveReadUtil.readHaveRead(articleId);
			if (isRead) {
				spView.setVisibility(View.GONE);
				((TextView) spView).setTextColor(0xFF555555);
			} else {
				spView.setVisibility(View.VISIBLE);
				((TextView) spView).setTextColor(0xFFDC6A86);
			}

			isDeal = true;
			break;
		// 标题
		case R.id.tv_article_title:
			// 是否已读文章id
			String articleId1 = (String) map.get("id");
			// The title's color depends on the row's id taken from the map, because text here
			// holds the title, not the id.
			boolean isArticleRead = ArticleHaveReadUtil.readHaveRead(articleId1);
			((TextView) spView).setText((CharSequence) text);
			if (isArticleRead) {
				((TextView) spView).setTextColor(0xFF555555);
			} else {
				((TextView) spView).setTextColor(0xFFDC6A86);
			}
			isDeal = true;
			break;
		case R.id.tv_article_tag:
			((TextView) spView).setText((CharSequence) text);
			((TextView) spView).setTextColor(Color.WHITE);

			// Tags not found in mTypeMap get a grey background.
			if (mTypeMap.containsKey(text)) {
				spView.setBackgroundColor(mTypeMap.get(text));
			} else {
				spView.setBackgroundColor(0xFF888888);
			}
			isDeal = true;
			break;
		}
		return isDeal;
	}

	/** 任务完成 */
	@Override
	public void onTaskFinish(int tag, Object result) {
		// The refresh indicator is stopped before the detached check, so it ends even when the
		// result is then dropped.
		messageListView.onRefreshComplete();
		// After onDestroy sets as to null, every result is ignored, including the base-class
		// handling.
		if (!this.isDetached() && as != null) {
			super.onTaskFinish(tag, result);
			switch (tag) {
			// 1:头+轮播 3:头+轮播缓存
			case LOAD_HEADER_ARTICLE:
			case LOAD_CACHE_HEADER_ARTICLE:
				// The header reads the bean that message stored in ArticleSingleton; the task
				// result carries no header data.
				MagazineBean bean = as.getHeaderMagazine();
				if (bean != null) {
					String title = bean.title;
					if (!TextUtils.isEmpty(title)) {
						headerTitleView.setText(title);
					}
					String summary = bean.summary;
					if (!TextUtils.isEmpty(summary)) {
						headerSummaryView.setText(summary);
					}

					String logoUrl = bean.photo.mobile_large_url;

					// The placeholder is set first so an earlier image does not stay on screen
					// while the new one loads or if it fails.
					headerLogoView.setImageResource(R.drawable.moren2);
					if (!TextUtils.isEmpty(logoUrl)) {
			             imageLoader.displayImage(logoUrl, 
							headerLogoView,
							options,
							new ImageLoadingListener() {
								
								@Override
								public void onLoadingStarted(String arg0,
										View arg1) {
									
								}
								
								@Override
								public void onLoadingFailed(String arg0,
										View arg1, FailReason arg2) {
									
								}
								
								@Override
								public void onLoadingComplete(String arg0,
										View arg1, Bitmap bitmap) {
										if (bitmap != null) {
											int w = bitmap.getWidth();
											int h = bitmap.getHeight();
											// Height is scaled to the screen width, multiplying
											// before dividing to keep integer precision: a 640x320
											// bitmap on a 720-pixel-wide screen gives 720*320/640
											// = 360.
											int height = 0;
											// 按屏幕宽度等比缩放头图高度
											height = Device.width * h /w;
											FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
													height);
											headerLogoView.setLayoutParams(layoutParams);
											headerLogoView.setImageBitmap(bitmap);
										} 
									
								}
								
								@Override
								public void onLoadingCancelled(String arg0,
										View arg1) {
									
								}
							});
					}
					// The header container becomes visible once a header bean exists, even while
					// its image is still loading.
					headerLayout.setVisibility(View.VISIBLE);
				}
				break;
			// 2:列表数据装入 5:刷新 6:加载更多
			case LOAD_ARTICLE:
			case REFRESH_ARTICLE:
			case MORE_ARTICLE:
				finishLoading();
				// Network tags return the list from message, or null when the request failed; a
				// null result falls to the else branch and leaves the list untouched.
				List<HashMap<String, Object>> rows = (ArrayList<HashMap<String, Object>>) result;
				// 已经获取到数据的情况
				if (rows != null && rows.size() > 0) {
					// 脚视图还存在 移除脚视图
					if (messageListView.getRefreshableView().getFooterViewsCount() > 0) {
						// Any end-of-list footer is removed before new rows arrive; a new one is
						// added below if this page is still short.
						messageListView.getRefreshableView().removeFooterView(
								footerView);
					}
					// 如果不是加载更多，则新添加的内容覆盖data
					if (tag != MORE_ARTICLE) {
						// Refresh and first load replace the rows; only MORE_ARTICLE appends.
						data.clear();
					}
					// 当请求结果大于等于10 则默认为有下一页
					if (rows.size() < 10) {
						// 设置加载结束页面
						footerView = BaseUtils.getErrorPageView(getActivity(),
								"已经加载到最后一页");
						// 设置具备顶部模式 底部无数据 不允许拉动
						messageListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						// A page of fewer than ten rows is taken as the last. For example, 7 rows
						// add the footer and leave only pull-down, while exactly 10 rows keep
						// load-more on even if nothing follows.
						messageListView.getRefreshableView().addFooterView(
								footerView);
					} else {
						// 当予以加载的的数据大于等于10条时
						messageListView.setMode(PullToRefreshBase.Mode.BOTH);
					}

					// data is the list the adapter was built with, so appending and notifying is
					// enough to redraw.
					data.addAll(rows);
					adapter.notifyDataSetChanged();

				} else {
					// 如果data,result数据不为空，而此时解析的数据为空
					if (result != null && data.size() > 0) {

						// 当有数据时，已经加入了脚视图则先移除 再添加至尾部
						if (messageListView.getRefreshableView()
								.getFooterViewsCount() > 0) {
							// An empty page while rows are shown means the cursor has passed the
							// end, so the footer is re-added and load-more is turned off. With no
							// rows yet, nothing changes.
							messageListView.getRefreshableView()
									.removeFooterView(footerView);
						}
						// 设置加载结束页面
						footerView = BaseUtils.getErrorPageView(getActivity(),
								"已经加载到最后一页");
						// 设置具备顶部模式 底部无数据 不允许拉动
						messageListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						messageListView.getRefreshableView().addFooterView(
								footerView);
					}
				}
				break;
			// 4:列表数据缓存
			case LOAD_CACHE_ARTICLE:
				List<HashMap<String, Object>> cachedRows = (List<HashMap<String, Object>>) result;
				// Cached rows replace data only when the argument parsed to at least one row.
				if (cachedRows != null && cachedRows.size() > 0) {
					data.clear();
					data.addAll(cachedRows);
					adapter.notifyDataSetChanged();
				}
				// With rows on screen the list is put into its refreshing state. With none, the
				// cursor is reset and the list and header requests start at once, as in
				// onPullDownToRefresh.
				if (data.size() > 0) {
					// 有数据 模拟刷新头+轮播和列表
					messageListView.setRefreshing();
				} else {
					// 无数据 刷新头+轮播和列表
					order = "";
					runAsyncTask(this, REFRESH_ARTICLE);
					runAsyncTask(this, LOAD_HEADER_ARTICLE);
				}
				break;
			}
		}
	}

	/** 任务加载中 */
	@SuppressWarnings("unchecked")
	@Override
	public Object onTaskLoading(int tag) {
		// Every request goes to this one endpoint; the query map decides whether it returns the
		// header (featured=1) or a page of list rows.
		String article_list = "http://api.magazine.example/open/article/list/";
		List<HashMap<String, Object>> rows = null;
		String response;
		YHttpClient client = new YHttpClient();
		HashMap<String, String> map = new HashMap<String, String>();
		switch (tag) {
		// 1:头+轮播
		case LOAD_HEADER_ARTICLE:
			// 是否是头
			map.put("featured", "1");
			try {
				response = client.getString(article_list, map);
				if (response != null) {
					rows = message(tag, response);
				} else {
					// A null response, a protocol error or an IO error each post message 17, and a
					// missing network posts 68; rows stays null in every such case.
					baseHandler.sendEmptyMessage(17);
				}
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		// 5:刷新 6：更多
		case REFRESH_ARTICLE:
		case MORE_ARTICLE:
			// REFRESH and MORE add the order cursor when one is set, then fall through to the list
			// request; onPullDownToRefresh clears it first, so a refresh asks for the first page.
			if (!TextUtils.isEmpty(order)) {
				map.put("order", order);
			}
			// 继续按列表请求
		// 2:列表
		case LOAD_ARTICLE:
			// 设备类型
			map.put("group", group);
			try {
				response = client.getString(article_list, map);
				if (response != null) {
					rows = message(tag, response);
				} else {
					baseHandler.sendEmptyMessage(17);
				}
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		// 3:头+轮播缓存
		case LOAD_CACHE_HEADER_ARTICLE:
			// 缓存的 更新tag颜色值
			String[] nameItems = getActivity().getResources().getStringArray(
					R.array.tag_name_items);
			int[] colorItems = getActivity().getResources().getIntArray(
					R.array.tag_color_items);
			// The loop runs over the color array's length, so the name array needs at least as
			// many entries.
			int length = colorItems.length;
			for (int i = 0; i < length; i++) {
				mTypeMap.put(nameItems[i], colorItems[i]);
			}
			// The header argument is parsed only to store the header bean and write the header
			// cache file; the return value is dropped, so this task finishes with a null result.
			if (!TextUtils.isEmpty(specialMagazine)) {
				// 更新单例
				message(LOAD_CACHE_HEADER_ARTICLE, specialMagazine);
			}
			break;
		// 4:列表缓存
		case LOAD_CACHE_ARTICLE:
			// These rows also go into ArticleSingleton and set the order cursor, but the singleton
			// is not cleared and no cache file is written for this tag.
			if (!TextUtils.isEmpty(commMagazine)) {
				// 返回给用户
				rows = message(LOAD_CACHE_ARTICLE, commMagazine);
			}
			break;
		}
		return rows;
	}

	/** 下拉刷新 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clearing the cursor makes the refresh request the first page, and the header is reloaded
		// alongside.
		order = "";

		runAsyncTask(this, REFRESH_ARTICLE);
		runAsyncTask(this, LOAD_HEADER_ARTICLE);
	}

	/** 上拉加载更多 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Load-more reuses the order left by the last list parse, so it continues after the last
		// row shown.
		runAsyncTask(this, MORE_ARTICLE);
	}

	/**
	 * Parses a response whose data array holds article objects and returns row maps for the list
	 * tags; header tags return an empty list and store a header bean instead. synchronized keeps
	 * two tasks from updating order and ArticleSingleton at the same time.
	 */
	private synchronized List<HashMap<String, Object>> message(int tag, String msg) {
		JSONObject json;
		JSONArray jsonData;
		JSONObject jsonObj;
		List<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();
		try {
			json = new JSONObject(msg);
			json.toString();
			jsonData = json.optJSONArray("data");
			// as is null once the fragment is destroyed; a late response is dropped
			if (jsonData != null && as != null) {

				int length = jsonData.length();
				if (length > 0) {
					
					// 刷新或加载列表数据
					if (tag == REFRESH_ARTICLE || tag == LOAD_ARTICLE) {
						// 都要进行缓存的add or update
						BaseUtils.saveCacheFile(msg, SCacheFile.getArticleFile());
						// For a refresh or first load, the raw response becomes the list cache and
						// the bean list is emptied, so the singleton restarts from this page;
						// cache and load-more parses only add to it.
						as.clear();
					} 
					for (int i = 0; i < length; i++) {
						jsonObj = jsonData.optJSONObject(i);
						MagazineBean mb = new MagazineBean(jsonObj);
						if (tag == LOAD_HEADER_ARTICLE
								|| tag == LOAD_CACHE_HEADER_ARTICLE) {
							// 缓存头和轮播的数据
							BaseUtils.saveCacheFile(msg, SCacheFile.getArticleHeaderFile());
							// For header tags each object overwrites the header bean, so the last
							// one in the array wins, and the header cache file is rewritten on
							// each pass.
							as.setHeaderMagazine(mb);
						} else {
							HashMap<String, Object> itemMap = new HashMap<String, Object>();
							// Keys match the adapter's from array; the id is stored as a String
							// because the binder casts it to String.
							itemMap.put("id", mb.id + "");
							itemMap.put("icon_url", mb.icon_url);
							itemMap.put("title", mb.title);
							itemMap.put("summary", mb.summary);
							itemMap.put("tags", mb.tags);
							tempData.add(itemMap);
							
							// ArticleSingleton.add moves an existing equal bean to the end instead
							// of storing it twice.
							as.add(mb);
						}

						// The last list object's order becomes the cursor: if a page's final
						// article has order 120, the next load-more sends order=120.
						if (i == length - 1 && tag != LOAD_CACHE_HEADER_ARTICLE
								&& tag != LOAD_HEADER_ARTICLE) {
							// 作为order下次同步使用
							order = mb.order + "";
						}
					}
					
					// Only a refresh posts 34. An empty data array posts 85 and bad JSON posts
					// 136, and both return an empty list, as does a missing data array or a null
					// as.
					if(tag == REFRESH_ARTICLE){
						baseHandler.sendEmptyMessage(34);
					}
				} else {
					baseHandler.sendEmptyMessage(85);
				}
			}
		} catch (JSONException e) {
			baseHandler.sendEmptyMessage(136);
		}
		return tempData;
	}

	/**
	 * Switches to PULL_FROM_START so setRefreshing shows the top indicator, then restores the
	 * saved mode so load-more stays as it was.
	 */
	public void setRefresh() {
		currentMode = messageListView.getCurrentMode();
		messageListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		this.messageListView.setRefreshing();
		messageListView.setMode(currentMode);
	}

	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		// ArticleSingleton is process-wide, so clearing it empties the bean list for every holder;
		// setting as to null afterwards makes message and onTaskFinish drop late results.
		as.clear();
		as = null;
	}

	@Override
	public void onDetach() {
		KitLog.e(TAG, "销毁时候，回调该函数……………………");
		super.onDetach();
	}

}
