package com.prinodor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prinodor.template.activity.HomeActivity;
import com.prinodor.template.activity.PhotoPagerActivity;
import com.prinodor.template.activity.article.ArticleDetailsActivity;
import com.prinodor.template.activity.article.LinkWebActivity;
import com.prinodor.template.activity.comment.CommentListActivity;
import com.prinodor.template.base.YApplication;
import com.prinodor.template.bean.MagazineBean;
import com.prinodor.template.bean.YCacheBean;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.ArticleHaveReadUtil;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.JSInterface;
import com.prinodor.template.widget.list.PullToRefreshBase.Mode;
import com.prinodor.template.widget.list.PullToRefreshListView;
import com.prinodor.template.share.ShareActivity;
import com.prinodor.template.share.ShareAuthActivity;
import com.prinodor.template.share.ShareTokenUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import stubs.server.ArticleArea;
import stubs.server.WeiboArea;

/**
 * The WXApi shadow from PublishTest keeps the share requests in its static sent list; that list
 * outlives a test, so tests that count requests clear it first.
 */
@Config(shadows = PublishTest.ShadowWXApi.class)
public class ArticleTest extends AppTest {

	/**
	 * Set by openTab or by the first test; open uses it to find the reader it started, and a test
	 * hands a reader's result back to it.
	 */
	private HomeActivity home;

	@Test
	public void articlesTabShowsTheCacheRefreshesPagesToTheLastPageAndGreysReadArticles() {
		// Article 3 is marked read before any load, so the second refreshed row, asserted below as
		// read, draws in the read style.
		ArticleHaveReadUtil.saveHaveRead("3", true);
		YCacheBean cache = new YCacheBean();
		// The cache holds one article, which the tab must show while offline, before any network
		// load succeeds.
		cache.article = "{\"data\":[{\"id\":50,\"title\":\"缓存的文章\",\"tags\":\"文章\",\"audio\":{},\"photo\":{},\"paragraphs\":[]}]}";
		ConnectivityManager cm = (ConnectivityManager) YApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the tab takes its offline path, with the no-network toast and the
		// cached list; online keeps the old NetworkInfo so it can be restored.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("cache", cache)).setup().get();
		PullToRefreshListView tab = (PullToRefreshListView) home.findViewById(R.id.lv_message);
		ListView list = tab.getRefreshableView();
		waitFor(() -> home.getString(R.string.no_network_msg).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("缓存的文章", text(row(list, 0), R.id.tv_article_title));

		// With the network back, a 268 px pull from the top starts a refresh; the wait needs both
		// ten rows and the shown header, since the topic header comes with that load.
		Shadows.shadowOf(cm).setActiveNetworkInfo(online);
		drag(tab, 10, 10, 268);
		waitFor(() -> rows(list) == 10 && home.findViewById(R.id.fl_article_head).isShown());
		assertEquals("本周专题：城市里的慢生活", text(home, R.id.tv_title));
		View unread = row(list, 0);
		assertEquals("一座老城的早晨", text(unread, R.id.tv_article_title));
		// The unread row has its own title color, a visible new marker and a colored tag
		// background; the read row below has a different title color and no marker.
		assertEquals(0xFFDC6A86, ((TextView) unread.findViewById(R.id.tv_article_title)).getCurrentTextColor());
		assertEquals(View.VISIBLE, unread.findViewById(R.id.tv_article_new).getVisibility());
		assertEquals(0xFF3A7BBF, ((ColorDrawable) unread.findViewById(R.id.tv_article_tag).getBackground()).getColor());
		View read = row(list, 1);
		assertEquals("夜晚电台：听雨", text(read, R.id.tv_article_title));
		assertEquals(0xFF555555, ((TextView) read.findViewById(R.id.tv_article_title)).getCurrentTextColor());
		assertEquals(View.GONE, read.findViewById(R.id.tv_article_new).getVisibility());
		// While more pages remain, the tab can be pulled from both ends.
		assertEquals(Mode.BOTH, tab.getCurrentMode());

		// Selecting the last position, the footer, loads the next page: 10 rows plus 4 gives 14,
		// after which the tab only pulls from the start; the next selection finds no more and
		// shows the last-page text inside the list.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> rows(list) == 14);
		assertEquals(Mode.PULL_FROM_START, tab.getCurrentMode());
		list.setSelection(list.getCount() - 1);
		waitFor(() -> shows(list, "已经加载到最后一页"));
	}

	@Test
	public void aRowOpensItsArticleWhichStepsRecordsReadsAndLooksReadOnReturn() {
		ListView list = openTab();
		// Row 0 is article 2; next goes to 3, previous twice goes to 1, and pager item 3 is
		// article 4, so pager index plus one equals the id here.
		ArticleDetailsActivity reader = open(list, 0);
		assertEquals(2, reader.currentMagazine.id);
		assertEquals("文章", reader.titleTextView.getText().toString());
		reader.findViewById(R.id.btn_next).performClick();
		assertEquals(3, reader.currentMagazine.id);
		reader.findViewById(R.id.btn_previous).performClick();
		reader.findViewById(R.id.btn_previous).performClick();
		assertEquals(1, reader.currentMagazine.id);
		((ViewPager) reader.findViewById(R.id.pager_article)).setCurrentItem(3);
		assertEquals(4, reader.currentMagazine.id);
		String device = BaseUtils.getIMEI(reader);
		// Each article the reader shows records a read as id/device; 2 appears twice because the
		// reader showed it on opening and again on the way back from 3 to 1.
		List<String> reads = ArticleArea.of(server).reads;
		waitFor(() -> reads.size() >= 5);
		// The extra idle lets any stray read land, so an extra one fails the equality; sorting
		// removes the order in which the recording threads ended.
		idle(500);
		Collections.sort(reads);
		assertEquals(Arrays.asList("1/" + device, "2/" + device, "2/" + device, "3/" + device, "4/" + device), reads);

		WebView page = reader.findViewById(R.id.wv_test);
		ShadowWebView test = Shadows.shadowOf(page);
		test.getWebViewClient().onPageFinished(page, test.getLastLoadedUrl()); // Robolectric's WebView loads nothing
		reader.onBackPressed(); // 4 is a test article: its loaded page is asked whether the test is finished
		assertEquals("javascript:notifyJS_isFinished()", test.getLastLoadedUrl());
		assertFalse(reader.isFinishing());
		((JSInterface) test.getJavascriptInterface("isFinished")).notifyFinished(1);
		assertTrue(reader.isFinishing());
		// The result goes to home by hand with no intent; home then redraws, so row 0 takes the
		// read color and row 2 loses its new marker.
		Shadows.shadowOf(home).receiveResult(reader.getIntent(), Shadows.shadowOf(reader).getResultCode(), null);
		assertEquals(0xFF555555, ((TextView) row(list, 0).findViewById(R.id.tv_article_title)).getCurrentTextColor());
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.tv_article_new).getVisibility());
	}

	@Test
	public void anArticlesPhotoLinkAndAudioOpenThePhotoPagerTheLinkPageAndThePlayer() {
		String audio = server.url() + "/media/article_audio.wav";
		// Registering the URL with a 1000 ms length lets a player built from it prepare and play;
		// the create listener keeps every player the app makes so the playing one can be found.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ArticleDetailsActivity reader = open(openTab(), 0);
		View page = page(reader, "一座老城的早晨");
		// The view tagged 1 is a photo on the page; tapping it opens the pager with the article's
		// two photo URLs and index 1 selected.
		page.findViewWithTag(1).performClick();
		PhotoPagerActivity photos = next(reader, PhotoPagerActivity.class);
		String photo = server.url() + "/media/article_photo.png";
		assertEquals(Arrays.asList(photo, photo), photos.getIntent().getStringArrayListExtra("urls"));
		assertEquals(1, photos.getIntent().getIntExtra("selected", -1));

		// The page's link is a Button in its content; clicking each Button starts LinkWebActivity
		// with the link and the article's title.
		ViewGroup content = (ViewGroup) page.findViewById(R.id.ll_default);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof Button) {
				content.getChildAt(i).performClick();
			}
		}
		LinkWebActivity link = next(reader, LinkWebActivity.class);
		assertEquals("http://www.magazine.example/more/2/", link.getIntent().getStringExtra("link"));
		assertEquals("一座老城的早晨", link.titleTextView.getText().toString());

		// Stepping on shows the next article, whose play button must get a player playing the
		// audio URL.
		reader.findViewById(R.id.btn_next).performClick();
		page(reader, "夜晚电台：听雨").findViewById(R.id.playBtn).performClick();
		waitFor(() -> players.stream().anyMatch(p -> p.isPlaying()
				&& Shadows.shadowOf(p).getDataSource().equals(DataSource.toDataSource(audio))));
	}

	@Test
	public void ratingAnArticleShowsTheServersShares() throws Exception {
		// Another device rates article 2 first with type 2, so after this reader taps yes the
		// server's shares come back as 50% and 50%.
		HashMap<String, String> other = new HashMap<>();
		other.put("id", "2");
		other.put("type", "2");
		other.put("device", "another");
		other.put("code", BaseUtils.getMD5Code("2", "another", "2"));
		new YHttpClient().postString("http://api.example/open/article/rate/", other);
		ArticleDetailsActivity reader = open(openTab(), 0);
		View page = page(reader, "一座老城的早晨");
		page.findViewById(R.id.btn_yes).performClick();
		// After a rate the page swaps its buttons for the result views, so textGood appearing
		// marks the server's answer and btn_yes is gone.
		waitFor(() -> page.findViewById(R.id.textGood) != null);
		assertEquals("50%", text(page, R.id.textGood));
		assertEquals("50%", text(page, R.id.textBad));
		assertTrue(page.findViewById(R.id.btn_yes) == null);
		// showRateResult fills the same views from the shares it is given, without the server.
		reader.showRateResult(60, 40);
		assertEquals("60%", text(page, R.id.textGood));
	}

	@Test
	public void theOverflowMenuBookmarksAndUnbookmarks() throws Exception {
		ArticleDetailsActivity reader = open(openTab(), 0);
		Button collect = menu(reader, R.id.btn_collect);
		assertEquals("收藏", collect.getText().toString());
		collect.performClick();
		waitFor(() -> "添加收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(reader.currentMagazine.is_bookmarked);
		// The server's list for group mobile must show the bookmark, which proves the click
		// reached the server and not only the local bean.
		HashMap<String, String> page = new HashMap<>();
		page.put("group", "mobile");
		assertTrue(new JSONObject(new YHttpClient().getString("http://api.magazine.example/open/article/list/", page))
				.getJSONArray("data").getJSONObject(0).getBoolean("is_bookmarked"));

		// The menu is opened again, so its label follows the bean's new state.
		collect = menu(reader, R.id.btn_collect);
		assertEquals("取消收藏", collect.getText().toString());
		collect.performClick();
		waitFor(() -> "移除收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reader.currentMagazine.is_bookmarked);
		assertFalse(new YHttpClient().getString("http://api.magazine.example/open/article/list/", page).contains("\"is_bookmarked\":true"));
	}

	@Test
	public void theReadersCommentButtonsOpenTheArticlesComments() throws Exception {
		// One comment is added to article 2; a comment for article 99 is refused with the server's
		// not-found message.
		HashMap<String, String> params = new HashMap<>();
		params.put("article_id", "2");
		params.put("content", "好文");
		params.put("nick_name", "读者");
		params.put("code", "c");
		new YHttpClient().postString("http://api.example/open/comment/add/", params);
		params.put("article_id", "99");
		assertTrue(new YHttpClient().postString("http://api.example/open/comment/add/", params).contains("评论的内容不存在"));
		ArticleDetailsActivity reader = open(openTab(), 0);
		// The menu's comment button opens the comment list for article 2.
		menu(reader, R.id.btn_comment).performClick();
		assertEquals("2", next(reader, CommentListActivity.class).getIntent().getStringExtra("article_id"));
		Button comment = page(reader, "一座老城的早晨").findViewById(R.id.btn_comment);
		// The page's own comment button shows the one comment's count and opens a list holding it.
		assertEquals(" 评论（1）", comment.getText().toString());
		comment.performClick();
		ListView list = ((PullToRefreshListView) next(reader, CommentListActivity.class).findViewById(R.id.lv_comment)).getRefreshableView();
		waitFor(() -> rows(list) == 1);
		assertEquals("好文", text(row(list, 0), R.id.tv_content));

		// Two steps forward reach article 4, a test article whose web view loads the test page
		// with os, device and the comment and share flags in its query.
		reader.findViewById(R.id.btn_next).performClick();
		reader.findViewById(R.id.btn_next).performClick();
		ShadowWebView test = Shadows.shadowOf((WebView) reader.findViewById(R.id.wv_test));
		assertEquals(server.url() + "/media/article_test.html?os=android&device=" + BaseUtils.getIMEI(reader) + "&comment=yes&wechat=yes",
				test.getLastLoadedUrl());
		((JSInterface) test.getJavascriptInterface("showComments")).showComments();
		assertEquals("4", next(reader, CommentListActivity.class).getIntent().getStringExtra("article_id"));
	}

	@Test
	public void theReaderSharesToWeChatFriendsAndMoments() {
		PublishTest.ShadowWXApi.sent.clear();
		ArticleDetailsActivity reader = open(openTab(), 0);
		menu(reader, R.id.btn_share).performClick();
		pick(2); // 微信好友
		send("转给微信朋友");
		page(reader, "一座老城的早晨").findViewById(R.id.btn_share_wx).performClick();
		pick(1); // 微信朋友圈
		send("分享微信朋友圈");
		// The two requests arrive in order: first to the chat session scene, then to the timeline
		// scene with the article's title and web URL.
		List<BaseReq> sent = PublishTest.ShadowWXApi.sent;
		assertEquals(2, sent.size());
		assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) sent.get(0)).scene);
		SendMessageToWX.Req moments = (SendMessageToWX.Req) sent.get(1);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		assertEquals("一座老城的早晨", moments.message.title);
		assertEquals("http://www.magazine.example/article/2/", ((WXWebpageObject) moments.message.mediaObject).webpageUrl);
	}

	@Test
	public void weiboSharesSignInTheFirstTimeThenPost() {
		// On the first share each channel asks for sign-in: the auth activity finishes after its
		// click, its result goes back to the reader, and only then does that channel's share
		// dialog show.
		ArticleDetailsActivity reader = open(openTab(), 0);
		String[] channels = {"分享新浪微博", "分享腾讯微博"};
		for (int i = 0; i < 2; i++) {
			menu(reader, R.id.btn_share).performClick();
			pick(i);
			ShareAuthActivity auth = next(reader, ShareAuthActivity.class);
			((EditText) auth.findViewById(R.id.et_account)).setText("reader" + i);
			((EditText) auth.findViewById(R.id.et_password)).setText("secret");
			auth.findViewById(R.id.btn_auth).performClick();
			waitFor(auth::isFinishing);
			Shadows.shadowOf(reader).receiveResult(auth.getIntent(), Shadows.shadowOf(auth).getResultCode(), Shadows.shadowOf(auth).getResultIntent());
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareActivity && ShadowDialog.getLatestDialog().isShowing());
			send(channels[i]);
			waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
			// Resetting the toast record makes the next round wait for a new success toast rather
			// than this one.
			ShadowToast.reset();
		}
		List<String> posts = WeiboArea.of(server).posts;
		assertEquals("sina reader0: 推荐一篇文章：一座老城的早晨 http://www.magazine.example/article/2/", posts.get(0));
		assertEquals("tencent reader1: 推荐一篇文章：一座老城的早晨 http://www.magazine.example/article/2/", posts.get(1));
		// Each sign-in stores that channel's token expiry, read back through ShareTokenUtil.
		assertEquals("157679999", ShareTokenUtil.getSinaTokenExpires(reader));
		assertEquals("604800", ShareTokenUtil.getTencentTokenExpires(reader));

		// A second share on a channel with a stored token posts at once, with no auth activity
		// started.
		menu(reader, R.id.btn_share).performClick();
		pick(1);
		send("分享腾讯微博");
		waitFor(() -> posts.size() == 3);
		assertEquals(null, Shadows.shadowOf(reader).getNextStartedActivity());
	}

	@Test
	public void aFailedRateSaysSoAndLetsTheReaderRateAgain() {
		ArticleDetailsActivity reader = open(openTab(), 0);
		View page = page(reader, "一座老城的早晨");
		// With the server stopped the rate request fails; both buttons stay clickable so the
		// reader can rate again.
		server.stop();
		page.findViewById(R.id.btn_no).performClick();
		waitFor(() -> "评价失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(page.findViewById(R.id.btn_no).isClickable());
		assertTrue(page.findViewById(R.id.btn_yes).isClickable());
	}

	@Test
	public void backOnATestArticleLeavesBeforeItsPageIsShownAndAsksFromThePagesThread() throws Exception {
		// Threads that exist now are excluded from the final check for the reader's pool threads.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		String test = "{\"id\":4,\"title\":\"测试\",\"article_type\":\"test\",\"test_url\":\"" + server.url()
				+ "/media/article_test.html\",\"audio\":{},\"photo\":{},\"paragraphs\":[]}";
		// Create, start and resume without setup's visible step, so no page is laid out yet.
		ActivityController<ArticleDetailsActivity> early = fromComment(test).create().start().resume();
		early.get().onBackPressed(); // no page is laid out yet, so there is no web view to ask
		assertTrue(early.get().isFinishing());

		// setup runs the whole lifecycle, so the test page's web view exists.
		ActivityController<ArticleDetailsActivity> shown = fromComment(test).setup();
		ArticleDetailsActivity reader = shown.get();
		WebView page = reader.findViewById(R.id.wv_test);
		ShadowWebView web = Shadows.shadowOf(page);
		web.getWebViewClient().onPageFinished(page, web.getLastLoadedUrl());
		reader.onBackPressed();
		Thread js = new Thread(() -> ((JSInterface) web.getJavascriptInterface("isFinished")).notifyFinished(0)); // the page's own thread
		js.start();
		js.join();
		// The answer 0 comes from another thread, so the dialog shows only after the main looper
		// runs what the reader posted, which waitFor does.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("测试未完成，确定退出？", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming the dialog finishes the reader.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(reader.isFinishing());

		early.pause().stop().destroy();
		shown.pause().stop().destroy(); // each reader's read-recording threads end with it
		// The test only passes once every pool thread started during the test has ended.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
	}

	@Test
	public void paragraphsOpenAnHttpsLinkAndEachPlaysItsOwnAudio() throws Exception {
		// Each file gets a 60 s length, so the first player is still mid-play when the second
		// starts.
		String one = server.url() + "/media/one.wav", two = server.url() + "/media/two.wav";
		for (String audio : new String[]{one, two}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Three paragraphs: an https link in the "web|" form and two paragraphs that each have
		// their own audio.
		ArticleDetailsActivity reader = fromComment("{\"id\":2,\"title\":\"两段音频\",\"audio\":{},\"photo\":{},\"paragraphs\":["
				+ "{\"content\":\"链接\",\"external_link\":\"web|https://www.magazine.example/more/9/\",\"audio\":{},\"photo\":{}},"
				+ "{\"audio\":{\"title\":\"一\",\"link\":\"" + one + "\"},\"photo\":{}},"
				+ "{\"audio\":{\"title\":\"二\",\"link\":\"" + two + "\"},\"photo\":{}}]}").setup().get();
		ViewGroup content = (ViewGroup) page(reader, "两段音频").findViewById(R.id.ll_default);
		List<View> play = new ArrayList<>();
		// Buttons are links and are clicked at once; play buttons are kept in paragraph order.
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			if (child instanceof Button) {
				child.performClick();
			} else if (child.findViewById(R.id.playBtn) != null) {
				play.add(child.findViewById(R.id.playBtn));
			}
		}
		assertEquals("https://www.magazine.example/more/9/", next(reader, LinkWebActivity.class).getIntent().getStringExtra("link"));
		play.get(0).performClick();
		waitFor(() -> players.stream().anyMatch(p -> p.isPlaying() && Shadows.shadowOf(p).getDataSource().equals(DataSource.toDataSource(one))));
		play.get(1).performClick();
		waitFor(() -> players.stream().anyMatch(p -> p.isPlaying() && Shadows.shadowOf(p).getDataSource().equals(DataSource.toDataSource(two))));
		// Only one player may play at a time, so starting the second audio leaves the first not
		// playing.
		assertEquals(1, players.stream().filter(MediaPlayer::isPlaying).count());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLargeImageGoesToWeChatShrunkBelow32KB() throws Exception {
		PublishTest.ShadowWXApi.sent.clear();
		// Random pixels from a fixed seed make the same PNG on every run, and it barely
		// compresses, so the thumbnail must be shrunk.
		BufferedImage noise = new BufferedImage(1600, 1600, BufferedImage.TYPE_INT_ARGB);
		Random random = new Random(1);
		for (int x = 0; x < 1600; x++) {
			for (int y = 0; y < 1600; y++) {
				noise.setRGB(x, y, random.nextInt());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(noise, "png", png);
		String image = server.store("noise.png", png.toByteArray());
		ArticleDetailsActivity reader = fromComment("{\"id\":2,\"title\":\"大图\",\"audio\":{},\"photo\":{\"thumb_url\":\"" + image
				+ "\"},\"paragraphs\":[]}").setup().get();
		page(reader, "大图").findViewById(R.id.btn_share_wx).performClick();
		pick(0); // 微信好友
		ImageView shown = ShadowDialog.getLatestDialog().findViewById(R.id.imgShare);
		// The send waits until the dialog's preview has loaded the image at a width of at least
		// 400.
		waitFor(() -> shown.getDrawable() != null && shown.getDrawable().getIntrinsicWidth() >= 400);
		send("转给微信朋友");
		// The sent thumbnail must fit in 32 * 1024 = 32768 bytes.
		assertTrue(((SendMessageToWX.Req) PublishTest.ShadowWXApi.sent.get(0)).message.thumbData.length <= 32 * 1024);
	}

	/** The reader as CommentFragment's 查看原文 starts it, for the article json. */
	private static ActivityController<ArticleDetailsActivity> fromComment(String json) throws Exception {
		// The intent carries FromType.comment and a bean parsed from the JSON; the controller is
		// returned unstarted so callers choose the lifecycle steps.
		Intent intent = new Intent(YApplication.CONTEXT, ArticleDetailsActivity.class)
				.putExtra("FromType", ArticleDetailsActivity.FromType.comment)
				.putExtra("magazineBean", new MagazineBean(new JSONObject(json)));
		return Robolectric.buildActivity(ArticleDetailsActivity.class, intent);
	}

	/** HomeActivity as the splash starts it with no article cache, its list loaded. */
	private ListView openTab() {
		// An empty cache bean means no cached list, so the tab loads from the server.
		home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("cache", new YCacheBean())).setup().get();
		ListView list = ((PullToRefreshListView) home.findViewById(R.id.lv_message)).getRefreshableView();
		waitFor(() -> rows(list) == 10 && home.findViewById(R.id.fl_article_head).isShown());
		return list;
	}

	/** Taps list item i and opens the reader it starts. */
	private ArticleDetailsActivity open(ListView list, int i) {
		// performItemClick takes adapter positions, which count headers, so the header count is
		// added; the position also serves as the id.
		int position = i + list.getHeaderViewsCount();
		list.performItemClick(row(list, i), position, position);
		return next(home, ArticleDetailsActivity.class);
	}

	/** The reader's page that shows title. */
	private static View page(Activity reader, String title) {
		ViewGroup pager = (ViewGroup) reader.findViewById(R.id.pager_article);
		// Only the pager's current children are searched, so the page must be one the pager has
		// built; idling first lets it lay them out.
		idle(10);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (shows(pager.getChildAt(i), title)) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + title);
	}

	/** Opens the reader's overflow menu and returns its button id. */
	private static Button menu(ArticleDetailsActivity reader, int id) {
		// rightButton opens the overflow popup, found as the application's latest popup window.
		reader.rightButton.performClick();
		PopupWindow pop = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return (Button) pop.getContentView().findViewById(id);
	}

	private static void pick(int item) {
		// Clicks item index item in the latest alert dialog's list, the share channel chooser in
		// these tests.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle(10);
	}

	/** Sends the share dialog that shows for the channel label. */
	private static void send(String channel) {
		Dialog share = ShadowDialog.getLatestDialog();
		// The dialog's channel label must match before its send button is clicked.
		assertEquals(channel, ((TextView) share.findViewById(R.id.txtPlantform)).getText().toString());
		share.findViewById(R.id.btnsend).performClick();
		idle(10);
	}

	/**
	 * Same as AppTest's text, but looks the view up in a whole activity.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
