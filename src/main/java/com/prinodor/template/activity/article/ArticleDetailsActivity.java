/*
 * Shows magazine articles in a swipeable pager and keeps the displayed one in currentPosition,
 * currentMagazine and currentId. onCreate builds the article list from the source named by the
 * "FromType" intent extra. initCurrentData refreshes that state on every page change, marking the
 * article read and posting a read record on a thread pool. An overflow popup offers comment, share
 * and bookmark actions. Bookmark and token requests are started with runAsyncTask under a tag;
 * onTaskLoading performs the request for that tag and onTaskFinish applies its result. For the
 * "test" article type, the page's WebView is asked through javascript calls before sharing or
 * leaving.
 */
package com.prinodor.template.activity.article;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitLog;
import com.umeng.analytics.MobclickAgent;
import com.prinodor.template.Device;
import com.prinodor.template.R;
import com.prinodor.template.activity.comment.CommentListActivity;
import com.prinodor.template.activity.more.CollectionArticleSingleton;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.MagazineBean;
import com.prinodor.template.share.ShareActivity;
import com.prinodor.template.share.ShareChannels;
import com.prinodor.template.share.ShareMessage;
import com.prinodor.template.share.ShareSelectListener;
import com.prinodor.template.share.ShareTokenUtil;
import com.prinodor.template.share.ShareUtils;
import com.prinodor.template.share.WXShare;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.ArticleHaveReadUtil;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"deprecation", "unused"})
@SuppressLint("NewApi")
public class ArticleDetailsActivity extends YRootActivity implements
		ViewPager.OnPageChangeListener, ShareSelectListener,ShareActivity.ShareListener,View.OnClickListener {
	
	// Tags passed to runAsyncTask and switched on in both onTaskLoading and onTaskFinish, so each
	// value must stay distinct for both switches to take the matching branch.
	private static final int SINA_CODE = 1;
	private static final int TENCENT_CODE = 2;
	private static final int ADD_FAVOURITE_CODE = 153;
	private static final int REMOVE_FAVOURITE_CODE = 256;
	private ViewPager viewPager;
	ArticlePagerAdapter mPageAdapter;
	// Size of mbs, taken once the list is built; previousPage, nextPage and onPageSelected use it
	// as the bound for positions.
	private int currentSize = 0;
	// Decimal string of the current article's id; it is parsed back with Integer.valueOf as the
	// key for every per-page lookup in the adapter, so it must be set before any of those calls.
	private String currentId = "";
	public  MagazineBean currentMagazine = null;
	/** 当前文章位置 */
	private int currentPosition = 0;
	// Read from the intent in onCreate; it decides where mbs comes from and which shared list
	// setBookmarked writes to.
	private FromType type;
	public static enum FromType {
		article, collect, comment
	};

	// List backing the pager. In the article case it is a shallow clone of the singleton's list,
	// so later insertions into the singleton do not change the pager, but the beans themselves are
	// shared. In the collect case it is the singleton's own list.
	private ArrayList<MagazineBean> mbs = new ArrayList<MagazineBean>();
	
	/**
	 * 记录用户操作线程
	 */
	private ExecutorService mExecutorService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.article_details);
		// The pool is sized to the processor count and shut down in onDestroy; recordRead submits
		// to it, so read records can only be queued while the activity is alive.
		mExecutorService = Executors.newFixedThreadPool(BaseUtils
				.getAvailableProcessors());
		viewPager = (ViewPager) findViewById(R.id.pager_article);

		rightLayout.setVisibility(View.VISIBLE);
		rightButton.setImageResource(R.drawable.icon_action_overflow);

		// The caller must supply a FromType under "FromType"; a switch on a null enum throws
		// NullPointerException.
		type = (FromType) getIntent().getSerializableExtra("FromType");
		currentPosition = getIntent().getIntExtra("position", 0);

		switch (type) {
		case article:
			ArticleSingleton as = ArticleSingleton.getInstance();
			if (as.getHeaderMagazine() != null) {
				// The header magazine is inserted at index 0 of the shared list before cloning, so
				// the pager's position 0 is the header and the incoming "position" must count it.
				as.add(0, as.getHeaderMagazine());
			}
			mbs = (ArrayList<MagazineBean>) as.getCollections().clone();
			currentSize = mbs.size();

			if (currentPosition <= 0) {
				ToastUtils.toastShort("已经是第一篇啦！");
			}
			// Worked example: with 5 articles and position 4, 5 <= 5 holds and the last-article
			// toast is shown.
			if (currentSize <= currentPosition + 1) {
				ToastUtils.toastShort("已经是最后一篇啦！");
			}
			break;
		case collect:
			CollectionArticleSingleton cas = CollectionArticleSingleton
					.getInstance();
			mbs = cas.getCollections();
			currentSize = mbs.size();
			if (currentPosition <= 0) {
				ToastUtils.toastShort("已经是第一篇啦！");
			}
			if (currentSize <= currentPosition + 1) {
				ToastUtils.toastShort("已经是最后一篇啦！");
			}
			break;
		case comment:
			MagazineBean magazineBean = (MagazineBean) getIntent()
					.getSerializableExtra("magazineBean");
			// A comment launch shows just the one article passed in the intent, so the position
			// extra is expected to be 0.
			mbs.add(magazineBean);
			currentSize = mbs.size();
			break;
		}
		// With no articles the activity finishes before the adapter or page listener is created.
		if (currentSize <= 0) {
			ToastUtils.toastShort("该篇文章无详情页面");
			finish();
		} else {
			mPageAdapter = new ArticlePagerAdapter(ArticleDetailsActivity.this,
					mbs);
			// The page listener is attached after setCurrentItem, so the initial jump never
			// reaches onPageSelected. initCurrentData is therefore called directly to load the
			// starting article's state.
			initCurrentData();
			viewPager.setAdapter(mPageAdapter);
			viewPager.setCurrentItem(currentPosition);

			viewPager.setOnPageChangeListener(this);
		}
	}

	/**
	 * 上一页
	 * 
	 * @param v
	 */
	public void previousPage(View v) {
		// 判断是否是一页

		if (currentPosition <= 0) {
			ToastUtils.toastShort("已经是第一篇啦！");
			return;
		} else {
			// Releases the media player of the page being left, keyed by the old currentId, before
			// moving. The smooth scroll then fires onPageSelected, which sets currentPosition
			// again and reloads the article state.
			mPageAdapter.destroyMediaPlayer(Integer.valueOf(currentId));
			currentPosition--;
			viewPager.setCurrentItem(currentPosition, true);
		}

	}

	/**
	 * 下一页
	 * 
	 * @param v
	 */
	public void nextPage(View v) {
		// Worked example: with 3 articles at position 2, 3 <= 3 holds, so the toast is shown and
		// the pager does not move.
		if (currentSize <= currentPosition + 1) {
			ToastUtils.toastShort("已经是最后一篇啦！");
		} else {
			mPageAdapter.destroyMediaPlayer(Integer.valueOf(currentId));
			currentPosition++;
			viewPager.setCurrentItem(currentPosition, true);
		}
	}

	private void initCurrentData() {
		// Clears any share message carried over from an authorization round, so a later token
		// result falls back to building the message from the new article.
		temShareMessage = null;
		if (currentPosition == currentSize) {
			ToastUtils.toastShort("数据出错");
			finish();
		} else {
			// Besides the fields, this records the read locally and remotely and sets the title
			// from the article's tags, so every page change marks the article as read.
			currentMagazine = mbs.get(currentPosition);
			currentId = currentMagazine.id+"";
			ArticleHaveReadUtil.saveHaveRead(currentId, true);
			recordRead(currentMagazine.id + "", currentMagazine.title);
			setTitleText(currentMagazine.tags);
		}
	}

	@Override
	public void leftClick(View v) {
		
		// A "test" article whose WebView exists, has no error and reports finished is asked for
		// its result through notifyJS_isFinished, and the activity stays open in that branch.
		// Every other case returns RESULT_OK and finishes.
		if("test".equalsIgnoreCase(currentMagazine.article_type)){
			WebView mWebView = mPageAdapter.getWebTest(Integer.valueOf(currentId));
			if(mWebView != null){
				if(mPageAdapter.isError(Integer.valueOf(currentId))){
					setResult(Activity.RESULT_OK);
					finish();
				}else{
					//获取问卷调查结果
					if(mPageAdapter.isFinish(Integer.valueOf(currentId))){
						mWebView.loadUrl("javascript:notifyJS_isFinished()");
					}else{
						setResult(Activity.RESULT_OK);
						finish();
					}
				}
			}else{
				setResult(Activity.RESULT_OK);
				finish();
			}
		}else{
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Uses currentId before initCurrentData replaces it, so the media of the page being left
		// is released, not that of the new page.
		mPageAdapter.destroyMediaPlayer(Integer.valueOf(currentId));
		currentPosition = position;
		initCurrentData();
		// The else-if means a single-article list, at position 0 with size 1, shows only the
		// first-article toast.
		if (currentPosition <= 0) {
			ToastUtils.toastShort("已经是第一篇啦！");
		} else if (currentSize <= currentPosition + 1) {
			ToastUtils.toastShort("已经是最后一篇啦！");
		}
	}

	// Builds the share message from the current article; photo must be non-null, since both its
	// thumb and large URLs are read.
	public void onShare(ShareChannels shareChannels,String name) {
		ShareMessage sm = new ShareMessage();
		sm.shareImageUrl = currentMagazine.photo.thumb_url;
		sm.shareContent = currentMagazine.share_contents;
		sm.shareSummary = currentMagazine.summary;
		sm.shareTitle = currentMagazine.title;
		sm.shareWebUrl = currentMagazine.web_url;
		sm.shareUrl = currentMagazine.photo.mobile_large_url;
		sm.shareChannels = shareChannels;
		String token;

		switch (shareChannels) {
		case SINA:
			// With no stored token, authorization is started with the prepared message. With a
			// token, a "test" article that has a WebView gets notifyJS_getResult instead of the
			// share screen.
			token = ShareTokenUtil.getSinaToken(this);
			if (TextUtils.isEmpty(token)) {
				ShareUtils.startAuth(this, shareChannels, sm);
			} else {
				if("test".equals(currentMagazine.article_type)){
					WebView mWebView = mPageAdapter.getWebTest(Integer.valueOf(currentId));
					if(mWebView != null){
						mWebView.loadUrl("javascript:notifyJS_getResult()");
					}else{
						ShareUtils.showShareActivity(this, shareChannels, sm, this);
					}
				}else{
					ShareUtils.showShareActivity(this, shareChannels, sm, this);
				}
			}
			break;

		case TENCENT:
			token = ShareTokenUtil.getTencentToken(this);
			if (TextUtils.isEmpty(token)) {
				ShareUtils.startAuth(this, shareChannels, sm);
			} else {
				if("test".equals(currentMagazine.article_type)){
					WebView mWebView = mPageAdapter.getWebTest(Integer.valueOf(currentId));
					if(mWebView != null){
						mWebView.loadUrl("javascript:notifyJS_getResult()");
					}else{
						ShareUtils.showShareActivity(this, shareChannels, sm, this);
					}
				}else{
					ShareUtils.showShareActivity(this, shareChannels, sm, this);
				}
			}
			break;

		// Both WX_ channels open the share screen directly, with no token check.
		case WX_FRIENDS:
			ShareUtils.showShareActivity(this, shareChannels, sm, this);
			break;

		case WX_FRIEND:
			ShareUtils.showShareActivity(this, shareChannels, sm, this);
			break;

		}
	}

	// Called back by the share screen with the final message; it dispatches on the message's own
	// channel, not on the one passed to onShare.
	public void onSend(ShareMessage sm) {
		KitLog.e(TAG, "是否传输图片：" + sm.shareImage);
		switch (sm.shareChannels) {
		case WX_FRIENDS:
			WXShare share = new WXShare(this);
			share.startWXPYQ(sm.shareTitle, sm.shareSummary,sm.shareByte, sm.shareWebUrl);
			break;
		case WX_FRIEND:
			share = new WXShare(this);
			share.startWX(sm.shareTitle, sm.shareSummary,sm.shareByte, sm.shareWebUrl);
			break;
		case SINA:
			ShareUtils.sinaShare(this, sm);
			break;
		case TENCENT:
			ShareUtils.tencentShare(this, sm);
			break;
		}
	}

	// Holds the message returned from the authorization screen until the token task finishes in
	// onTaskFinish; initCurrentData resets it on page changes.
	private ShareMessage temShareMessage = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 10 with result code 10 and data present carries a channel and message
		// back; it starts the token task for SINA or TENCENT. Request code 8 only sets an exit
		// transition.
		if (requestCode == 10 && resultCode == 10 && data != null) {
			ShareChannels shareChannels = (ShareChannels) data
					.getSerializableExtra("share_channel");
			temShareMessage = (ShareMessage) data
					.getSerializableExtra("share_msg");
			switch (shareChannels) {
			case SINA:
				startTask(SINA_CODE);
				break;
			case TENCENT:
				startTask(TENCENT_CODE);
				break;
			}
		}else if(requestCode == 8){
			overridePendingTransition(0, android.R.anim.fade_out);
		}
	}

	@Override
	public void onTaskFinish(int tag, Object result) {
		finishLoading();
		// Results arriving after the activity is destroyed are dropped, so no toast or UI update
		// runs then.
		if(!isDestroyed){
			ShareMessage sm;
			switch (tag) {
			case SINA_CODE:
				sm = temShareMessage;
				// initShare receives the token task's string result. On success, a null pending
				// message is rebuilt from the current article before the share screen opens.
				if (ShareUtils.initShare(this, ShareChannels.SINA,
						(String) result)) {
					if (sm == null) {
						sm = new ShareMessage();
						sm.shareImageUrl = currentMagazine.photo.thumb_url;
						sm.shareContent = currentMagazine.share_contents;
						sm.shareSummary = currentMagazine.summary;
						sm.shareTitle = currentMagazine.title;
						sm.shareWebUrl = currentMagazine.web_url;
						sm.shareUrl = currentMagazine.photo.mobile_large_url;
						sm.shareChannels = ShareChannels.SINA;
					}
					ShareUtils.showShareActivity(this, ShareChannels.SINA, sm,
							this);
				} else {
					ToastUtils.toastShort("授权分享失败");
				}
				break;
			case TENCENT_CODE:
				sm = temShareMessage;
				if (ShareUtils.initShare(this, ShareChannels.TENCENT,
						(String) result)) {
					if (sm == null) {
						sm = new ShareMessage();
						sm.shareImageUrl = currentMagazine.photo.thumb_url;
						sm.shareContent = currentMagazine.share_contents;
						sm.shareSummary = currentMagazine.summary;
						sm.shareTitle = currentMagazine.title;
						sm.shareWebUrl = currentMagazine.web_url;
						sm.shareUrl = currentMagazine.photo.mobile_large_url;
						sm.shareChannels = ShareChannels.TENCENT;
					}
					ShareUtils.showShareActivity(this, ShareChannels.TENCENT,
							sm, this);
				} else {
					ToastUtils.toastShort("授权分享失败");
				}
				break;
			case ADD_FAVOURITE_CODE:
				if(result != null) {
					try {
						// The response's "data" field decides the outcome. "success" and "exists"
						// both leave the article bookmarked; for example, {"data":"exists"} shows
						// the duplicate toast and sets the flag true. Any other value marks the
						// article not bookmarked.
						JSONObject jobject = new JSONObject((String) result);
						String successString = jobject.optString("data");
						if ("success".equalsIgnoreCase(successString)) {
							ToastUtils.toastShort("添加收藏成功");
							currentMagazine.is_bookmarked = true;
							setBookmarked(true);
						} else if ("exists".equalsIgnoreCase(successString)) {
							ToastUtils.toastShort("不能重复收藏");
							currentMagazine.is_bookmarked = true;
							setBookmarked(true);
						} else {
							ToastUtils.toastShort("添加收藏失败");
							currentMagazine.is_bookmarked = false;
							setBookmarked(false);
						}
					} catch (JSONException e) {
						ToastUtils.toastShort("添加收藏失败");
					}
				}
				break;
			case REMOVE_FAVOURITE_CODE:
				if(result != null) {
					try {
						JSONObject jobject = new JSONObject((String) result);
						String successString = jobject.optString("data");
						if ("success".equalsIgnoreCase(successString)) {
							ToastUtils.toastShort("移除收藏成功");
							currentMagazine.is_bookmarked = false;
							setBookmarked(false);
						} else if ("exists".equalsIgnoreCase(successString)) {
							ToastUtils.toastShort("不能重复移除收藏");
							currentMagazine.is_bookmarked = false;
							setBookmarked(false);
						} else {
							ToastUtils.toastShort("移除收藏失败");
							currentMagazine.is_bookmarked = true;
							setBookmarked(true);
						}
					} catch (JSONException e){
						ToastUtils.toastShort("移除收藏失败");
					}
				} else {
					return;
				}
				break;
			}
			// Called after the tag-specific handling, and only while the activity is not
			// destroyed.
			super.onTaskFinish(tag, result);
		}
	}

	@Override
	public Object onTaskLoading(int tag) {
		YHttpClient yHttpClient ;
		HashMap<String, String> params;
		String url;
		
		// Each branch returns the response or falls through to null. NoNetworkException also sends
		// empty message 68 to baseHandler, while protocol and IO errors are silent; a null result
		// then reaches onTaskFinish.
		switch (tag) {
		case SINA_CODE:
			try {
				return ShareUtils.getAccessToken(ShareChannels.SINA);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case TENCENT_CODE:
			try {
				return ShareUtils.getAccessToken(ShareChannels.TENCENT);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case ADD_FAVOURITE_CODE: {
			yHttpClient = new YHttpClient();
			params = new HashMap<String, String>();
			url = "http://api.portal.example/open/article/bookmark/";
			params.put("id", currentId);
			// The code is computed from currentId first and the getIMEI value second; recordRead
			// passes the two in the reverse order.
			String code = BaseUtils.getMD5Code(currentId, BaseUtils.getIMEI(getApplication()));
			params.put("code", code);
			try {
				return yHttpClient.postString(url, params);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		}
		case REMOVE_FAVOURITE_CODE: {
			yHttpClient = new YHttpClient();
			params = new HashMap<String, String>();
			url = "http://api.portal.example/open/article/bookmark_remove/";
			params.put("id", currentId);
			String code = BaseUtils.getMD5Code(currentId, BaseUtils.getIMEI(getApplication()));
			params.put("code", code);
			try {
				return yHttpClient.postString(url, params);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		}
		}
		return null;
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ExecutorService.shutdown lets already queued read records run but rejects new
		// submissions.
		mExecutorService.shutdown();
	}


	// Writes the bookmark flag into the shared list at currentPosition. For collect it also
	// updates the same article in ArticleSingleton's list by id. The comment source has no shared
	// list, so nothing is written for it.
	private void setBookmarked(boolean isFavourite) {
		switch (type) {
		case article:
			ArticleSingleton.getInstance().getCollections()
					.get(currentPosition).is_bookmarked = isFavourite;
			break;
		case collect:
			CollectionArticleSingleton.getInstance().getCollections()
					.get(currentPosition).is_bookmarked = isFavourite;
			setArticleBookmarked(CollectionArticleSingleton.getInstance()
					.getCollections().get(currentPosition), isFavourite);
			break;
		default:
			break;
		}
	}

	// Linear scan of ArticleSingleton's list that stops at the first bean whose id equals mb.id;
	// nothing changes if none matches.
	private void setArticleBookmarked(MagazineBean mb, boolean isFavourite) {
		int size = ArticleSingleton.getInstance().getCollections().size();
		MagazineBean item;
		for (int i = 0; i < size; i++) {
			item = ArticleSingleton.getInstance().getCollections().get(i);
			if (item.id == mb.id) {
				ArticleSingleton.getInstance().getCollections().get(i).is_bookmarked = isFavourite;
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through leftClick, so a "test" article gets the same finish check as the title
		// bar button.
		leftClick(leftButton);
	}

	private View currentAppraisalView;
	// Replaces the current page's appraisal view contents with a rating bar whose two images are
	// scaled to the percentages. Each width is computed as Device.width / 3 * pct / 100 in integer
	// arithmetic; for example, a width of 1080 and good = 60 gives 360 * 60 / 100 = 216 px.
	public void showRateResult(int good, int bad) {
		currentAppraisalView = mPageAdapter.getAppraisalView(Integer.valueOf(currentId));
		((LinearLayout) currentAppraisalView).removeAllViews();
		
		@SuppressLint("InflateParams")
		LinearLayout layoutRate = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.rate_result_bar, null);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(BaseUtils.dip2px(15), BaseUtils.dip2px(0),
				BaseUtils.dip2px(15), BaseUtils.dip2px(0));
		layoutRate.setLayoutParams(lp2);
		TextView tvGood = (TextView) layoutRate.findViewById(R.id.textGood);
		tvGood.setText(good + "%");
		TextView tvBad = (TextView) layoutRate.findViewById(R.id.textBad);
		tvBad.setText(bad + "%");

		ImageView imGood = (ImageView) layoutRate.findViewById(R.id.prsGood);
		ImageView imBad = (ImageView) layoutRate.findViewById(R.id.prsBad);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imGood
				.getLayoutParams();
		lp.width = Device.width / 3 * good / 100;
		imGood.setLayoutParams(lp);
		LinearLayout.LayoutParams lpbad = (LinearLayout.LayoutParams) imBad
				.getLayoutParams();
		lpbad.width = Device.width / 3 * bad / 100;
		imBad.setLayoutParams(lpbad);
		((LinearLayout) currentAppraisalView).addView(layoutRate);

	}

	private PopupWindow pop;
	// Buttons of the overflow popup, created together with it on the first rightClick and reused
	// afterwards.
	private Button commentButton,shareButton,collectButton;;
	
	@Override
	public void rightClick(View v) {
		super.rightClick(v);
		// A showing popup is dismissed and the same one is shown again below v. It is inflated
		// only once, while the collect button's icon and label are refreshed on every call from
		// the current article's flag.
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
		if (pop == null) {
			View view = View.inflate(this, R.layout.article_method, null);
			commentButton = (Button) view.findViewById(R.id.btn_comment);
			commentButton.setOnClickListener(this);
			shareButton = (Button) view.findViewById(R.id.btn_share);
			shareButton.setOnClickListener(this);
			collectButton = (Button) view.findViewById(R.id.btn_collect);
			collectButton.setOnClickListener(this);
			pop = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, false);
			pop.setBackgroundDrawable(getResources().getDrawable(
					android.R.color.transparent));
			pop.setFocusable(true);
		}
		boolean isCollect = currentMagazine.is_bookmarked;
		
		if (isCollect) {
			collectButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_action_not_no_collect, 0, 0, 0);
			collectButton.setText("取消收藏");
		} else {
			collectButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_action_collect, 0, 0, 0);
			collectButton.setText("收藏");
		}

		pop.setOutsideTouchable(true);
		pop.showAsDropDown(v);
	}

	@Override
	public void onClick(View v) {
		// The popup is dismissed before any action, so it never stays over the next screen.
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
		switch (v.getId()) {
		case R.id.btn_comment:
			Intent intent = new Intent();
			intent.setClass(this,CommentListActivity.class);
			intent.putExtra("article_id",currentMagazine.id+"");
			startActivity(intent);
			break;
		case R.id.btn_share:
			MobclickAgent.onEvent(this, "share-btn-clicked");
			if("test".equals(currentMagazine.article_type)){
				WebView mWebView = mPageAdapter.getWebTest(Integer.valueOf(currentId));
				if(mWebView != null){
					mWebView.loadUrl("javascript:notifyJS_getResult()");
				}else{
					ShareUtils.shareMethod(this, this);
				}
			}else{
				ShareUtils.shareMethod(this, this);
			}
			break;
		case R.id.btn_collect:
			// The request is chosen by the current flag, and the loading indicator shown here is
			// cleared by finishLoading in onTaskFinish.
			if (currentMagazine.is_bookmarked) {
				showLoading("正在取消收藏…");
				runAsyncTask(this, REMOVE_FAVOURITE_CODE);
			} else {
				showLoading("正在收藏…");
				runAsyncTask(this, ADD_FAVOURITE_CODE);
			}
			break;
		default:
			break;
		}
	}
	
	// Logs the pair, then posts the read record on the pool so the caller does not wait. The
	// response is only logged, and network failures are ignored.
	private void recordRead(final String id, final String title) {
		KitLog.err(id+":"+title);
		Runnable mRunnable = new Runnable() {
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("article_id", id);
				params.put("article_title", title);
				params.put("device", BaseUtils.getIMEI(ArticleDetailsActivity.this));
				params.put("os", "android");
				String code = BaseUtils.getMD5Code(BaseUtils.getIMEI(ArticleDetailsActivity.this), id);
				params.put("code", code);
				YHttpClient client = new YHttpClient();
				try {
					KitLog.err(client.postString("http://api.portal.example/open/article/read/", params));
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				} catch (NoNetworkException e){
				}
			}
		};
		mExecutorService.submit(mRunnable);
	}
	
}
