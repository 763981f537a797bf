/*
 * Builds the detail screen for one magazine article and handles everything the user can do on it.
 * getView picks one of three layouts by article_type. The first is a WebView test page that
 * reports back through JSInterface callbacks. The second is a single-audio page. The third is a
 * default page assembled from paragraphs of text, link buttons, mini audio players and photos. The
 * shared fields player and mPlayBtn always point at the active player and its button, and the
 * player callbacks redraw that button. The rating buttons post to a rate endpoint and replace the
 * question with percentage bars. Sharing goes through ShareUtils, which calls back into onShare
 * and onSend. The context must be an ArticleDetailsActivity, which is also cast to YRootActivity.
 */
package com.prinodor.template.activity.article;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.kit.bitmap.core.DisplayImageOptions;
import com.android.kit.bitmap.core.ImageLoader;
import com.android.kit.bitmap.core.assist.FailReason;
import com.android.kit.bitmap.core.assist.ImageLoadingListener;
import com.android.kit.http.AsyncHttpClient;
import com.android.kit.http.AsyncHttpResponseHandler;
import com.android.kit.http.RequestParams;
import com.android.kit.utils.KitLog;
import com.umeng.analytics.MobclickAgent;
import com.prinodor.template.Device;
import com.prinodor.template.R;
import com.prinodor.template.activity.PhotoPagerActivity;
import com.prinodor.template.activity.comment.CommentListActivity;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.MagazineBean;
import com.prinodor.template.bean.ParagraphBean;
import com.prinodor.template.share.ShareActivity;
import com.prinodor.template.share.ShareChannels;
import com.prinodor.template.share.ShareMessage;
import com.prinodor.template.share.ShareSelectListener;
import com.prinodor.template.share.ShareTokenUtil;
import com.prinodor.template.share.ShareUtils;
import com.prinodor.template.share.WXShare;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.JSInterface;
import com.prinodor.template.utils.StreamMediaPlayer;
import com.prinodor.template.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the callbacks for the media player, the JS bridge, the share screen, view clicks and
 * share-channel choice in one object per article. getView must run before any callback, because
 * the callbacks use fields that only the view builders set.
 */
public class ArticleDetailsView implements StreamMediaPlayer.StreamMediaPlayerObserver, JSInterface.notifyDetailActivity,
		ShareActivity.ShareListener, View.OnClickListener,ShareSelectListener {

	/**
	 * Cast to ArticleDetailsActivity and YRootActivity in several methods, so it must be such an
	 * activity.
	 */
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Matched case-insensitively against article_type; any other value, including null, selects
	 * the default view.
	 */
	private static final String TEST = "test";
	private static final String AUDIO = "audio";
	/**
	 * Rating area whose children showRateResult replaces with the result bar; it stays null until
	 * an audio or default view is built.
	 */
	LinearLayout appraisalView;
	private View yesView, noView;
	/**
	 * Large photo URLs in the order their images were added, so each image's integer tag is its
	 * index in this list.
	 */
	private ArrayList<String> urls = new ArrayList<String>();

	private MagazineBean magazine;
	/**
	 * Button belonging to whichever player is currently in player; onPrepared and onCompletion
	 * change its icon.
	 */
	private Button mPlayBtn;
	/**
	 * In the audio view this is the only player. In the default view it ends as the last mini
	 * player built and is reassigned when another mini player is tapped.
	 */
	public StreamMediaPlayer player;

	/**
	 * Only set by getTestView, so it stays null for audio and default articles.
	 */
	private WebView webTest;
	/**
	 * Set to true by the WebViewClient on any load error and never reset here.
	 */
	public boolean error = false;
	/**
	 * Set to true after every page finish, including pages that also reported an error.
	 */
	public boolean finish = false;

	/**
	 * Result text sent by the test page; when non-empty it replaces the article's share_contents
	 * in shared messages.
	 */
	private String resultMsg = "";
	/**
	 * True while a share started by the page's shareWechat call is in flight; it selects the
	 * WeChat-only menu in notifyResultImg and is reset there.
	 */
	private boolean isClickWX = false;

	private ImageLoader loader = ImageLoader.getInstance();
	/**
	 * Caches images in memory and on disk and decodes them as ARGB_8888, which has full colour and
	 * alpha.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
			.bitmapConfig(Bitmap.Config.ARGB_8888).build();

	/**
	 * Only stores the inputs and the inflater; no view exists until getView is called.
	 */
	public ArticleDetailsView(Context context, MagazineBean aMagazine) {
		this.context = context;
		this.magazine = aMagazine;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public StreamMediaPlayer getPlayer() {
		return player;
	}

	/**
	 * Each call inflates a new view tree and rebinds the view fields. For example, "Audio" selects
	 * the audio view because the match ignores case.
	 */
	public View getView() {
		if (TEST.equalsIgnoreCase(magazine.article_type)) {
			return getTestView();
		} else if (AUDIO.equalsIgnoreCase(magazine.article_type)) {
			return getAudioView();
		} else {
			return getDefaultView();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private View getTestView() {
		// Inflated with no parent, so the caller decides the root's layout params when attaching
		// it.
		View view = mInflater.inflate(R.layout.detail_test_view, null);
		webTest = (WebView) view.findViewById(R.id.wv_test);
		final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
		String test_url = magazine.test_url;
		// With no test URL the user sees a toast and gets the layout with an empty WebView;
		// nothing else is wired.
		if (TextUtils.isEmpty(test_url)) {
			ToastUtils.toastShort("未发现测试地址");
		} else {
			String url = test_url + "?os=android" + "&device=" + BaseUtils.getIMEI(context) + "&comment=yes&wechat=yes";
			// Remembered so that navigation inside the test stays in this WebView while links to
			// other hosts leave it.
			final String testHost = Uri.parse(test_url).getHost();

			webTest.getSettings().setJavaScriptEnabled(true);

			// The five names are what the page calls. Each is bound to its own JSInterface
			// instance, and every instance reports to this object.
			webTest.addJavascriptInterface(new JSInterface(context, this), "isFinished");
			webTest.addJavascriptInterface(new JSInterface(context, this), "getResult");
			webTest.addJavascriptInterface(new JSInterface(context, this), "getResultImg");
			webTest.addJavascriptInterface(new JSInterface(context, this), "showComments");
			webTest.addJavascriptInterface(new JSInterface(context, this), "shareWechat");
			// File downloads are handed to whichever app handles a VIEW intent for the URL.
			webTest.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
						long contentLength) {
					KitLog.e("onDownloadStart", url);
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					context.startActivity(intent);
				}
			});
			webTest.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (URLUtil.isNetworkUrl(url)) {
						String host = Uri.parse(url).getHost();
						if (host != null && host.equalsIgnoreCase(testHost)) {
							view.loadUrl(url);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							context.startActivity(intent);
						}
					}
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// The progress bar is shown on each page start and hidden again in
					// onPageFinished.
					if (!progress.isShown()) {
						progress.setVisibility(View.VISIBLE);
					}
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					if (progress.isShown()) {
						progress.setVisibility(View.GONE);
					}
					finish = true;
					super.onPageFinished(view, url);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					error = true;
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			});
			webTest.loadUrl(url);
		}

		return view;
	}

	private View getAudioView() {
		View view = mInflater.inflate(R.layout.details_audio_view, null);

		// 获取背景图
		final View bg = view.findViewById(R.id.ll_audio);
		// Only a non-empty URL is loaded; a failed load leaves the layout's own background.
		if (!TextUtils.isEmpty(magazine.bg_url)) {
			loader.loadImage(magazine.bg_url, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					bg.setBackgroundDrawable(new BitmapDrawable(loadedImage));
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}

		// 获取标题
		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		tvTitle.setText(magazine.title);
		// 获取总时间长度
		TextView tvTotal = (TextView) view.findViewById(R.id.totalTime);
		// Reads magazine.smvo directly, so an audio article requires a non-null smvo.
		tvTotal.setText(magazine.smvo.length_human);
		// 获取简介
		TextView tvDesc = (TextView) view.findViewById(R.id.summery);
		tvDesc.setText(magazine.summary);

		// 获取当前进度
		SeekBar skbProgress = (SeekBar) view.findViewById(R.id.seekBar);
		TextView tv = (TextView) view.findViewById(R.id.curTime);
		// Passing this as observer routes onPrepared and onCompletion here, where mPlayBtn is
		// redrawn.
		player = new StreamMediaPlayer(skbProgress, tv, this);
		// 拖动进度
		skbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Target position in milliseconds, computed while dragging and applied on release. For
			// example, duration 180000, progress 50 and max 100 give 90000. It only changes while
			// the player is playing, and the seek on release also requires playback.
			int progress;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (player != null && player.mediaPlayer != null) {
					// playUrl runs on a thread started by the play button, so every access locks
					// the same MediaPlayer object.
					synchronized (player.mediaPlayer) {
						if (player.mediaPlayer.isPlaying()) {
							this.progress = player.mediaPlayer.getDuration() * progress / seekBar.getMax();
						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (player.mediaPlayer != null) {
					synchronized (player.mediaPlayer) {
						if (player.mediaPlayer.isPlaying()) {
							player.mediaPlayer.seekTo(progress);
						}
					}
				}
			}
		});

		// 播放
		mPlayBtn = (Button) view.findViewById(R.id.playBtn);
		mPlayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only when the player is not playing: a position in (0, 6000000] resumes with
				// play(); any other position, such as 0 before the first start, streams smvo.link
				// via playUrl on a new thread. If it is playing, the icon goes back to play and
				// playback pauses.
				if (player.mediaPlayer != null) {
					if (magazine.smvo != null && !TextUtils.isEmpty(magazine.smvo.link)) {
						synchronized (player.mediaPlayer) {
							if (!player.mediaPlayer.isPlaying()) {
								v.setBackgroundResource(R.drawable.btn_pause_selector);
								int npos = player.mediaPlayer.getCurrentPosition();
								if (npos > 0 && npos <= 6000000) {
									player.play();
								} else {
									new Thread(new Runnable() {
										@Override
										public void run() {
											player.playUrl(magazine.smvo.link);
										}
									}).start();
								}
							} else {
								v.setBackgroundResource(R.drawable.btn_play_selector);
								player.pause();
							}
						}
					} else {
						ToastUtils.toastShort("未找到播放地址");
					}
				}
			}
		});

		// 评价
		appraisalView = (LinearLayout) view.findViewById(R.id.ll_rate_content);
		// Both rating buttons go to onClick, which sends type "1" for yes and "2" for no.
		yesView = view.findViewById(R.id.btn_yes);
		yesView.setOnClickListener(this);

		noView = view.findViewById(R.id.btn_no);
		noView.setOnClickListener(this);

		// 评价提问
		TextView tvDesc2 = (TextView) view.findViewById(R.id.descText);
		tvDesc2.setText("你觉得这篇" + magazine.tags + "有意思吗？");

		// 分享
		Button shareButton = (Button) view.findViewById(R.id.btn_share_wx);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MobclickAgent.onEvent(context, "share-wechat-clicked");
				// Opens the WeChat channel chooser with this as listener, so the choice arrives in
				// onShare.
				ShareUtils.shareMethodWX(context, ArticleDetailsView.this);
			}
		});

		// 评论
		Button commentButton = (Button) view.findViewById(R.id.btn_comment);
		commentButton.setOnClickListener(this);
		// Shows the comment count only when it is positive; otherwise the label has no number.
		if (magazine.num_of_comments > 0) {
			commentButton.setText(" 评论（" + magazine.num_of_comments + "）");
		} else {
			commentButton.setText(" 评论 ");
		}

		return view;
	}

	private View getDefaultView() {
		// The layout supplies the ll_default container, the rating row and the buttons; all
		// article content is created in code and appended in order.
		View view = mInflater.inflate(R.layout.detail_default_view, null);
		LinearLayout mContainer = (LinearLayout) view.findViewById(R.id.ll_default);
		if (magazine != null) {
			// A title row is added only when the title is non-empty; it is bold, 22sp, with 20dp
			// top margin.
			if (!TextUtils.isEmpty(magazine.title)) {
				TextView tvTitle = new TextView(context);
				LinearLayout.LayoutParams mLayoutPara = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				mLayoutPara.setMargins(BaseUtils.dip2px(15), BaseUtils.dip2px(20), BaseUtils.dip2px(15),
						BaseUtils.dip2px(10));
				tvTitle.setLayoutParams(mLayoutPara);
				TextPaint tp = tvTitle.getPaint();
				tp.setFakeBoldText(true);
				tvTitle.setTextSize(22);
				tvTitle.setText(magazine.title);
				tvTitle.setTextColor(0xffdc6a86);
				mContainer.addView(tvTitle);
			}
			// The byline "tags|author" is always added when magazine is present, even without a
			// title.
			TextView tvTitle = new TextView(context);
			LinearLayout.LayoutParams mLayoutPara = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mLayoutPara.setMargins(BaseUtils.dip2px(15), BaseUtils.dip2px(0), BaseUtils.dip2px(15),
					BaseUtils.dip2px(20));
			tvTitle.setLayoutParams(mLayoutPara);
			tvTitle.setTextSize(18);
			tvTitle.setText(magazine.tags + "|" + magazine.author);
			tvTitle.setTextColor(0xff999999);
			mContainer.addView(tvTitle);

			ArrayList<ParagraphBean> paragraphs = magazine.paragraphList;
			if (paragraphs != null && paragraphs.size() > 0) {
				int size = paragraphs.size();
				// Counts the photos added so far; each photo is tagged with it to find its URL in
				// urls.
				int image = 0;
				for (int i = 0; i < size; i++) {
					// Each paragraph adds, in this order and only where its data is present:
					// title, content, link button, mini player, photo.
					final ParagraphBean pvo = magazine.paragraphList.get(i);
					if (!TextUtils.isEmpty(pvo.title)) {
						TextView paragraphTitle = new TextView(context);
						LinearLayout.LayoutParams paragraphLayoutPara = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						paragraphLayoutPara.setMargins(BaseUtils.dip2px(15), BaseUtils.dip2px(10),
								BaseUtils.dip2px(15), BaseUtils.dip2px(5));
						paragraphTitle.setLayoutParams(paragraphLayoutPara);
						paragraphTitle.setTextSize(18);
						paragraphTitle.setLineSpacing(5, 1.2f);
						paragraphTitle.setText(pvo.title);
						paragraphTitle.setTextColor(0xffdc6a86);
						mContainer.addView(paragraphTitle);
					}

					if (!TextUtils.isEmpty(pvo.content)) {
						TextView contentTitle = new TextView(context);
						LinearLayout.LayoutParams contentLayoutPara = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						contentLayoutPara.setMargins(BaseUtils.dip2px(15), BaseUtils.dip2px(5),
								BaseUtils.dip2px(15), BaseUtils.dip2px(4));
						contentTitle.setLayoutParams(contentLayoutPara);
						contentTitle.setTextSize(18);
						contentTitle.setLineSpacing(5, 1.5f);
						contentTitle.setText(pvo.content);
						contentTitle.setTextColor(0xff555555);
						mContainer.addView(contentTitle);
					}

					if (!TextUtils.isEmpty(pvo.external_link)) {
						Button btnTitle = new Button(context);
						LinearLayout.LayoutParams btnLayoutPara = new LinearLayout.LayoutParams(BaseUtils.dip2px(82),
								BaseUtils.dip2px(25));
						btnLayoutPara.setMargins(BaseUtils.dip2px(15), BaseUtils.dip2px(5), BaseUtils.dip2px(15),
								BaseUtils.dip2px(5));
						// The first matching word picks the icon; a link with none of the three
						// keeps the default Button background.
						if (pvo.external_link.contains("audio")) {
							btnTitle.setBackgroundResource(R.drawable.playmusic);
						} else if (pvo.external_link.contains("video")) {
							btnTitle.setBackgroundResource(R.drawable.playvideo);
						} else if (pvo.external_link.contains("web")) {
							btnTitle.setBackgroundResource(R.drawable.playweb);
						}
						int n = pvo.external_link.indexOf("http");
						final String link = pvo.external_link.substring(Math.max(n, 0));
						btnTitle.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								linkPage(link);
							}
						});
						btnTitle.setLayoutParams(btnLayoutPara);
						mContainer.addView(btnTitle);
					}

					if (pvo.smvo != null) {
						LayoutInflater inflate = LayoutInflater.from(context);
						LinearLayout layout = (LinearLayout) inflate.inflate(R.layout.details_audio_view_mini, null);

						// 获取标题
						TextView smvoTitle = (TextView) layout.findViewById(R.id.title);
						smvoTitle.setText(pvo.smvo.title);
						// 获取总时间长度
						TextView tvTotal = (TextView) layout.findViewById(R.id.totalTime);
						tvTotal.setText(pvo.smvo.length_human);
						// 获取简介
						TextView tvDesc = (TextView) layout.findViewById(R.id.summery);
						tvDesc.setText(pvo.smvo.description);

						mPlayBtn = (Button) layout.findViewById(R.id.playBtn);
						TextView tv = (TextView) layout.findViewById(R.id.curTime);
						SeekBar skbProgress = (SeekBar) layout.findViewById(R.id.seekBar);
						// Each paragraph gets its own player; all share this object as observer,
						// so callbacks act on whichever is in player.
						final StreamMediaPlayer paraPlayer = new StreamMediaPlayer(skbProgress, tv, this);
						mPlayBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 切换到另一段音频时先暂停正在播放的一段
								if (player != paraPlayer) {
									if (player.isPlaying()) {
										player.pause();
										mPlayBtn.setBackgroundResource(R.drawable.play_inside);
									}
									player = paraPlayer;
									mPlayBtn = (Button) v;
								}
								if (player.mediaPlayer != null) {
									if (pvo.smvo != null && !TextUtils.isEmpty(pvo.smvo.link)) {
										synchronized (player.mediaPlayer) {
											if (!player.mediaPlayer.isPlaying()) {
												v.setBackgroundResource(R.drawable.pause_inside);
												// Same resume-or-stream rule as the audio view, but
												// with the inside icons used by the default view.
												int npos = player.mediaPlayer.getCurrentPosition();
												if (npos > 0
														&& npos <= 6000000) {
													player.play();
												} else {
													new Thread(new Runnable() {
														@Override
														public void run() {
															player.playUrl(pvo.smvo.link);
														}
													}).start();
												}
											} else {
												v.setBackgroundResource(R.drawable.play_inside);
												player.pause();
											}
										}
									} else {
										ToastUtils.toastShort("未找到播放地址");
									}
								}
							}
						});

						// Same seek scheme as the audio view, bound to this paragraph's own player
						// rather than the active one.
						skbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							int progress;

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if (paraPlayer.mediaPlayer != null) {
									synchronized (paraPlayer.mediaPlayer) {
										if (paraPlayer.mediaPlayer.isPlaying()) {
											this.progress = paraPlayer.mediaPlayer.getDuration() * progress
													/ seekBar.getMax();
										}
									}
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								KitLog.err("seekTo------->" + progress);
								if (paraPlayer.mediaPlayer != null) {
									synchronized (paraPlayer.mediaPlayer) {
										if (paraPlayer.mediaPlayer.isPlaying()) {
											paraPlayer.mediaPlayer.seekTo(progress);
										}
									}
								}
							}
						});
						// After the loop, player and mPlayBtn are the last mini player and its
						// button until the user taps another.
						player = paraPlayer;
						mContainer.addView(layout);
					}

					if (pvo.photo != null && !TextUtils.isEmpty(pvo.photo.mobile_url)) {
						ImageView img = new ImageView(context);

						// The image fills the screen width minus 15dp on each side, at a 3:2
						// ratio. If Device.width is 1080 and dip2px(15) is 45, the image is 990 by
						// 660.
						int w = Device.width - BaseUtils.dip2px(15) * 2;
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, w * 2 / 3);
						lp.setMargins(BaseUtils.dip2px(15), BaseUtils.dip2px(5), BaseUtils.dip2px(15),
								BaseUtils.dip2px(15));
						img.setLayoutParams(lp);
						img.setScaleType(ImageView.ScaleType.FIT_XY);
						// Shows the placeholder drawable until the loader replaces it with the
						// downloaded image.
						img.setImageResource(R.drawable.moren1);
						img.setTag(image++);

						img.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens the pager over all large URLs with this image's index
								// selected, using request code 8 and a fade transition.
								int position = (Integer) v.getTag();

								Intent intent = new Intent();
								intent.setClass(context, PhotoPagerActivity.class);
								intent.putStringArrayListExtra("urls", urls);
								intent.putExtra("selected", position);
								intent.putExtra("report", PhotoPagerActivity.SupportReport.NO);
								((ArticleDetailsActivity) context).startActivityForResult(intent, 8);
								((ArticleDetailsActivity) context).overridePendingTransition(android.R.anim.fade_in,
										android.R.anim.fade_out);
							}
						});
						// Added in the same order as the tags, which keeps tag index and list
						// position aligned.
						urls.add(pvo.photo.mobile_large_url);
						loader.displayImage(pvo.photo.mobile_url, img, options);
						mContainer.addView(img);
					}
				}
			}

			// 评价提问
			TextView tvDesc2 = (TextView) view.findViewById(R.id.descText);
			// The rating, share and comment wiring repeats that of the audio view for the default
			// layout's copies of those controls.
			tvDesc2.setText("你觉得这篇" + magazine.tags + "有意思吗？");
			appraisalView = (LinearLayout) view.findViewById(R.id.ll_rate_content);
			yesView = view.findViewById(R.id.btn_yes);
			yesView.setOnClickListener(this);

			noView = view.findViewById(R.id.btn_no);
			noView.setOnClickListener(this);

			Button shareButton = (Button) view.findViewById(R.id.btn_share_wx);
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MobclickAgent.onEvent(context, "share-wechat-clicked");
					ShareUtils.shareMethodWX(context, ArticleDetailsView.this);
				}
			});
			Button commentButton = (Button) view.findViewById(R.id.btn_comment);
			commentButton.setOnClickListener(this);
			if (magazine.num_of_comments > 0) {
				commentButton.setText(" 评论（" + magazine.num_of_comments + "）");
			} else {
				commentButton.setText(" 评论 ");
			}
		} else {
			// Placeholder shown when there is no magazine.
			TextView tvTitle = new TextView(context);
			LinearLayout.LayoutParams mLayoutPara = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mLayoutPara.setMargins(BaseUtils.dip2px(15), BaseUtils.dip2px(30), BaseUtils.dip2px(15),
					BaseUtils.dip2px(10));
			tvTitle.setLayoutParams(mLayoutPara);
			TextPaint tp = tvTitle.getPaint();
			tp.setFakeBoldText(true);
			tvTitle.setTextSize(22);
			tvTitle.setText("暂无信息:)");
			tvTitle.setTextColor(0xffdc6a86);
			mContainer.addView(tvTitle);
		}
		return view;
	}

	@Override
	public void onPrepared() {
		if (AUDIO.equalsIgnoreCase(magazine.article_type)) {
			mPlayBtn.setBackgroundResource(R.drawable.btn_pause_selector);
		} else {
			mPlayBtn.setBackgroundResource(R.drawable.pause_inside);
		}
	}

	@Override
	public void onCompletion() {
		// Resets the active button to play only when the active player reports isPlayed.
		if (player.isPlayed) {
			if (AUDIO.equalsIgnoreCase(magazine.article_type)) {
				mPlayBtn.setBackgroundResource(R.drawable.btn_play_selector);
			} else {
				mPlayBtn.setBackgroundResource(R.drawable.play_inside);
			}
		}
	}

	@Override
	public boolean onError(int what, int extra) {
		return false;
	}

	@Override
	public void notifyFinished(final int status) {
		KitLog.err("notifyFinished------------>" + status);
		((ArticleDetailsActivity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (status != 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("提示");
					builder.setMessage("测试未完成，确定退出？");
					builder.setCancelable(false);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((ArticleDetailsActivity) context).finish();
						}
					});
					builder.setNegativeButton("取消", null);
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					((ArticleDetailsActivity) context).finish();
				}
			}
		});
	}

	@Override
	public void notifyResult(String msg) {
		KitLog.err("notifyResult------------>" + msg);
		this.resultMsg = msg;
		if (webTest != null) {
			((ArticleDetailsActivity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webTest.loadUrl("javascript:notifyJS_getResultImg()");
				}
			});
		}
	}

	@Override
	public void notifyResultImg(final String msg) {
		KitLog.err("notifyResultImg------------>" + msg);
		((ArticleDetailsActivity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isClickWX) {
					MobclickAgent.onEvent(context, "share-wechat-clicked");
					ShareUtils.shareMethodWX(context, new ShareSelectListener() {
						@Override
						public void onShare(ShareChannels shareChannels, String name) {
							ShareMessage sm = new ShareMessage();
							sm.shareImageUrl = TextUtils.isEmpty(msg) ? magazine.photo.thumb_url : msg;
							sm.shareContent = TextUtils.isEmpty(resultMsg) ? magazine.share_contents : resultMsg;
							sm.shareSummary = magazine.summary;
							sm.shareTitle = magazine.title;
							sm.shareWebUrl = magazine.web_url;
							sm.shareChannels = shareChannels;
							sm.shareUrl = TextUtils.isEmpty(msg) ? magazine.photo.mobile_large_url : msg;
							switch (shareChannels) {
								case WX_FRIEND:
									ShareUtils.showShareActivity(context, shareChannels, sm, ArticleDetailsView.this);
									break;
								case WX_FRIENDS:
									ShareUtils.showShareActivity(context, shareChannels, sm, ArticleDetailsView.this);
									break;
							}
						}
					});
				} else {
					ShareUtils.shareMethod(context, new ShareSelectListener() {
						@Override
						public void onShare(ShareChannels shareChannels, String name) {
							ShareMessage sm = new ShareMessage();
							sm.shareImageUrl = TextUtils.isEmpty(msg) ? magazine.photo.thumb_url : msg;
							sm.shareContent = TextUtils.isEmpty(resultMsg) ? magazine.share_contents : resultMsg;
							sm.shareSummary = magazine.summary;
							sm.shareTitle = magazine.title;
							sm.shareWebUrl = magazine.web_url;
							sm.shareChannels = shareChannels;
							sm.shareUrl = TextUtils.isEmpty(msg) ? magazine.photo.mobile_large_url : msg;
							switch (shareChannels) {
								case WX_FRIEND:
									ShareUtils.showShareActivity(context, shareChannels, sm, ArticleDetailsView.this);
									break;
								case WX_FRIENDS:
									ShareUtils.showShareActivity(context, shareChannels, sm, ArticleDetailsView.this);
									break;
								case SINA:
									// Without a stored Sina token the user is sent to authorise
									// first instead of to the share screen.
									String token = ShareTokenUtil.getSinaToken(context);
									if (!TextUtils.isEmpty(token)) {
										ShareUtils.showShareActivity(context, shareChannels, sm, ArticleDetailsView.this);
									} else {
										ShareUtils.startAuth(context, shareChannels, sm);
									}
									break;
								case TENCENT:
									// Same token check as Sina, for the Tencent channel.
									String tokenTen = ShareTokenUtil.getTencentToken(context);
									if (!TextUtils.isEmpty(tokenTen)) {
										ShareUtils.showShareActivity(context, shareChannels, sm, ArticleDetailsView.this);
									} else {
										ShareUtils.startAuth(context, shareChannels, sm);
									}
									break;
							}
						}
					});
				}
				isClickWX = false;
			}
		});
	}

	@Override
	public void showComments() {
		KitLog.err("showComments------------>");
		goToComment();
	}

	@Override
	public void shareWechat() {
		KitLog.err("shareWechat------------>");
		((ArticleDetailsActivity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isClickWX = true;
				webTest.loadUrl("javascript:notifyJS_getResult()");
			}
		});
	}

	@Override
	public void onShare(ShareChannels shareChannels, String name) {
		KitLog.d("onShare", name);
		ShareMessage sm = new ShareMessage();
		sm.shareImageUrl = magazine.photo.thumb_url;
		sm.shareContent = magazine.share_contents;
		sm.shareSummary = magazine.summary;
		sm.shareTitle = magazine.title;
		sm.shareWebUrl = magazine.web_url;
		sm.shareUrl = magazine.photo.mobile_large_url;
		sm.shareChannels = shareChannels;
		switch (shareChannels) {
			case WX_FRIEND:
				ShareUtils.showShareActivity(context, shareChannels, sm, this);
				break;
			case WX_FRIENDS:
				ShareUtils.showShareActivity(context, shareChannels, sm, this);
				break;
		}
	}

	@Override
	public void onSend(ShareMessage sm) {
		KitLog.e("onSend", "是否传输图片：" + sm.shareImage);
		switch (sm.shareChannels) {
			case WX_FRIEND:
				WXShare share = new WXShare(context);
				share.startWX(sm.shareTitle, sm.shareSummary, sm.shareByte, sm.shareWebUrl);
				break;
			case WX_FRIENDS:
				WXShare shareFriend = new WXShare(context);
				shareFriend.startWXPYQ(sm.shareTitle, sm.shareSummary, sm.shareByte, sm.shareWebUrl);
				break;
			case SINA:
				ShareUtils.sinaShare(context, sm);
				break;
			case TENCENT:
				ShareUtils.tencentShare(context, sm);
				break;
		}
	}

	/**
	 * Opens an in-app web page for a paragraph link, titled with the article's title.
	 */
	private void linkPage(String link) {
		Intent intent = new Intent();
		intent.setClass(context, LinkWebActivity.class);
		intent.putExtra("link", link);
		intent.putExtra("title", magazine.title);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_comment:
				goToComment();
				break;
			case R.id.btn_yes:
				appraisal("1");
				break;
			case R.id.btn_no:
				appraisal("2");
				break;
		}
	}

	private void goToComment() {
		Intent intent = new Intent();
		intent.setClass(context, CommentListActivity.class);
		// The id is passed as a string, so the comment screen must read it as a string extra.
		intent.putExtra("article_id", "" + magazine.id);
		context.startActivity(intent);
	}

	/**
	 * Shows a loading indicator and disables both rating buttons until the response arrives, so a
	 * second vote cannot be sent while one is pending.
	 */
	private void appraisal(String type) {
		((YRootActivity) context).showLoading("正在发表评价…");

		yesView.setClickable(false);
		noView.setClickable(false);

		String url = "http://api.example/open/article/rate/";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", "" + magazine.id);
		params.put("type", type);
		params.put("device", BaseUtils.getIMEI(context));

		// The request carries a check code built by BaseUtils.getMD5Code from the article id,
		// device IMEI and vote type, in that order.
		String code = BaseUtils.getMD5Code("" + magazine.id, BaseUtils.getIMEI(context),
				type);

		params.put("code", code);

		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.post(url, new RequestParams(params), new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);

				yesView.setClickable(true);
				noView.setClickable(true);

				ToastUtils.toastShort("评价失败");
				((YRootActivity) context).finishLoading();
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				// Loading is ended first. Only a body that has "data" and whose "success" reads
				// "true" shows the result and returns. A body without them, or JSON that fails to
				// parse, falls through to re-enabling the buttons with a failure toast.
				super.onSuccess(statusCode, content);

				((YRootActivity) context).finishLoading();
				try {
					JSONObject json = new JSONObject(content);
					if (json.has("data")) {
						if ("true".equalsIgnoreCase(json.optString("success"))) {
							JSONObject jsonData = json.getJSONObject("data");
							showRateResult(jsonData.optInt("good"), jsonData.optInt("bad"));
							return;
						}
					}
				} catch (JSONException e) {
				}
				yesView.setClickable(true);
				noView.setClickable(true);
				ToastUtils.toastShort("评价失败");
			}
		});
	}

	/**
	 * Replaces the question in the rating area with a bar for each side, whose width is the
	 * percentage of a third of the screen. With a width of 1080, good 75 gives 1080/3*75/100 = 270
	 * and bad 25 gives 90. It does nothing if no rating view was built.
	 */
	public void showRateResult(int good, int bad) {
		if (appraisalView != null) {
			yesView.setClickable(true);
			noView.setClickable(true);

			appraisalView.removeAllViews();
			LinearLayout layoutRate = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.rate_result_bar,
					null);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp2.setMargins(BaseUtils.dip2px(15), BaseUtils.dip2px(0), BaseUtils.dip2px(15),
					BaseUtils.dip2px(0));
			layoutRate.setLayoutParams(lp2);
			TextView tvGood = (TextView) layoutRate.findViewById(R.id.textGood);
			tvGood.setText(good + "%");
			TextView tvBad = (TextView) layoutRate.findViewById(R.id.textBad);
			tvBad.setText(bad + "%");
			ImageView imGood = (ImageView) layoutRate.findViewById(R.id.prsGood);
			ImageView imBad = (ImageView) layoutRate.findViewById(R.id.prsBad);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imGood.getLayoutParams();
			lp.width = Device.width / 3 * good / 100;
			imGood.setLayoutParams(lp);
			LinearLayout.LayoutParams lpbad = (LinearLayout.LayoutParams) imBad.getLayoutParams();
			lpbad.width = Device.width / 3 * bad / 100;
			imBad.setLayoutParams(lpbad);
			appraisalView.addView(layoutRate);
		}
	}

	/**
	 * Returns null unless the test view has been built.
	 */
	public WebView getWebTest() {
		return webTest;
	}
}
