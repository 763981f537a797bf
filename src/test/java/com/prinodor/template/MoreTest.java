/*
 * Drives the app's "more" screens under Robolectric against the stub server and checks both what
 * each screen shows and what it stores on the server. Each test seeds data first, either through
 * the app's own YHttpClient, through a bare form post, or by editing the MoreArea and StreamArea
 * stores directly. It then reaches its screen through more(), which opens the home screen,
 * switches to the more tab and clicks the entry whose text matches, or builds the activity itself.
 * List checks go through rows(), which waits for a count of data rows that leaves out headers and
 * footers, and text(), which binds a fresh row from the adapter. Assertions read toasts, dialogs,
 * started intents and the server's stored JSON.
 */
package com.prinodor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.kit.activity.AsyncTask;
import com.prinodor.template.activity.HomeActivity;
import com.prinodor.template.activity.article.ArticleDetailsActivity;
import com.prinodor.template.activity.blog.StreamPostActivity;
import com.prinodor.template.activity.more.AppUniteActivity;
import com.prinodor.template.activity.more.CollectionActivity;
import com.prinodor.template.activity.more.CommentActivity;
import com.prinodor.template.activity.more.SuggestActivity;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.UserUtils;
import com.prinodor.template.widget.list.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import stubs.server.MoreArea;
import stubs.server.StreamArea;

/** The "more" page: bookmarks, my comments, feedback and recommended apps. */
public class MoreTest extends AppTest {

	/** Opens the "more" page's entry with that label. */
	private static <T extends Activity> T more(String label, Class<T> type) {
		// setup() runs the whole create, start and resume cycle, so the tab buttons are laid out
		// and clickable before the click below.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_tab_more).performClick();
		ViewGroup page = (ViewGroup) home.findViewById(R.id.ll_more);
		// Every child of the more list is cast to TextView, so a child of any other type would
		// throw ClassCastException; each child whose text equals label is clicked, so a repeated
		// label would click more than once.
		for (int i = 0; i < page.getChildCount(); i++) {
			if (((TextView) page.getChildAt(i)).getText().toString().equals(label)) {
				page.getChildAt(i).performClick();
			}
		}
		// The screen started from home by the clicked entry is handed back as type.
		return next(home, type);
	}

	@Test
	public void feedbackIsSentWithItsContact() {
		// The first send with both fields empty must be refused with the fill-in toast and must
		// reach no server, which the size check at the end confirms.
		SuggestActivity suggest = more("用户反馈", SuggestActivity.class);
		suggest.rightLayout.performClick();
		assertEquals("请填写意见或建议", ShadowToast.getTextOfLatestToast());

		((EditText) suggest.findViewById(R.id.et_suggest_conent)).setText("字太小了");
		((EditText) suggest.findViewById(R.id.et_contact)).setText("13800000000");
		suggest.rightLayout.performClick();
		// The screen finishes itself after a successful send, so waiting on isFinishing lets the
		// background request end before the toast and the server store are read.
		waitFor(suggest::isFinishing);
		assertEquals("提交信息成功", ShadowToast.getTextOfLatestToast());
		JSONObject sent = MoreArea.of(server).feedback.get(0);
		assertEquals("字太小了", sent.optString("content"));
		assertEquals("13800000000", sent.optString("contact"));
		// Exactly one entry is stored, because the empty attempt above sent nothing.
		assertEquals(1, MoreArea.of(server).feedback.size());
	}

	/** A screen's pull-to-refresh list once it holds count rows; position 0 is the list's header. */
	private static ListView rows(View screen, int id, int count) {
		// getRefreshableView yields the ListView inside the pull-to-refresh wrapper; that inner
		// list is what holds the rows, headers and footers.
		ListView list = ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
		// Header and footer rows are subtracted, so with one header and two apps getCount is 3 and
		// the wait ends at count 2; a load that brings a different number keeps it waiting.
		waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count);
		return list;
	}

	private static String text(ListView list, int position, int id) {
		// Passing null as convertView makes the adapter build and bind a new row, so the text
		// reflects the adapter's data at that position even when the row is off screen.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void recommendedAppsAreListedAndDownloadOpensTheLink() {
		AppUniteActivity apps = more("应用推荐", AppUniteActivity.class);
		// Two apps come back from the stub, so positions 1 and 2 hold them, position 0 being the
		// header.
		ListView list = rows(apps.getWindow().getDecorView(), R.id.lv_message, 2);
		assertEquals("每日一读  (2.1)", text(list, 1, R.id.text_app_name));
		assertEquals("把照片整理成故事", text(list, 2, R.id.text_app_desc));

		// A tap on the first app asks for confirmation in an AlertDialog before anything leaves
		// the app.
		list.performItemClick(null, 1, 1);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle lets the posted work of the button click run, so the ACTION_VIEW intent is recorded
		// before it is read.
		idle(10);
		Intent view = Shadows.shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://apps.example/download/daily_read.apk", view.getDataString());
	}

	@Test
	public void bookmarksListArticlesThatOpenTheReaderAndStreamPostsThatCanBeRemoved() throws Exception {
		YHttpClient client = new YHttpClient();
		// Bookmarks are made through the app's client before the screen opens, so the first load
		// already holds articles 2 and 3 and one stream post.
		for (String id : new String[] { "2", "3" }) {
			client.postString("http://api.example/open/article/bookmark/", params("id", id));
		}
		client.postString("http://api.example/open/stream/bookmark/", params("id", "1022", "code", "c"));
		CollectionActivity bookmarks = more("我的收藏", CollectionActivity.class);
		// The article bookmarks live in the fragment tagged collect_article; its view holds the
		// list.
		ListView articles = rows(bookmarks.getSupportFragmentManager().findFragmentByTag("collect_article").getView(), R.id.lv_message, 2);
		assertEquals("夜晚电台：听雨", text(articles, 1, R.id.tv_article_title));
		assertEquals("一座老城的早晨", text(articles, 2, R.id.tv_article_title));
		// Position 2 opening article 2 shows the list is newest first: article 3, bookmarked last,
		// sits at position 1.
		articles.performItemClick(null, 2, 2);
		ArticleDetailsActivity reader = next(bookmarks, ArticleDetailsActivity.class);
		assertEquals(2, reader.currentMagazine.id);
		// A bookmark made while the screen is open appears only after a pull refresh, and at the
		// top since it is the newest.
		client.postString("http://api.example/open/article/bookmark/", params("id", "4"));
		pullHoldingRows(articles);
		waitFor(() -> rows(articles) == 3);
		assertEquals("测一测：你的周末性格", text(articles, 1, R.id.tv_article_title));

		// The right segment switches to the fragment tagged collect_stream, which lists bookmarked
		// stream posts.
		bookmarks.findViewById(R.id.btn_seg_right).performClick();
		idle(10);
		ListView posts = rows(bookmarks.getSupportFragmentManager().findFragmentByTag("collect_stream").getView(), R.id.lv_message, 1);
		View row = posts.getAdapter().getView(1, null, posts);
		assertEquals("周末去爬山的路线推荐", ((TextView) row.findViewById(R.id.stream_content)).getText().toString());
		// Tapping the bookmark icon removes the post; the adapter count includes the header, so a
		// count of 1 means no post row is left.
		row.findViewById(R.id.iv_collect).performClick();
		waitFor(() -> posts.getAdapter().getCount() == 1);
		assertEquals("移除收藏成功", ShadowToast.getTextOfLatestToast());
		// The removal reached the server: its only bookmark set is empty, not just the list.
		assertTrue(StreamArea.of(server).bookmarks.values().iterator().next().isEmpty());
	}

	@Test
	public void tabbedScreensKeepOneFragmentEachWhenRecreated() {
		// Both tabbed screens use the same segment and container ids, so one loop checks each of
		// them.
		for (Class<? extends Activity> type : Arrays.asList(CollectionActivity.class, CommentActivity.class)) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
			screen.get().findViewById(R.id.btn_seg_right).performClick();
			// idle lets the tab switch and its fragment transaction apply before the loads are
			// awaited.
			idle(10);
			// both tabs' loads end and show before the screen is recreated
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof AsyncTask.TaskThread && t.isAlive()));
			idle(10);
			// recreate destroys the activity and builds it again from saved state, which is when
			// restored fragments and freshly added ones could both land in the container.
			screen.recreate();
			idle(10);
			ViewGroup container = (ViewGroup) screen.get().findViewById(R.id.yy_container);
			// One fragment per tab, two in all, both after recreation and after switching tabs
			// again.
			assertEquals(2, container.getChildCount());
			screen.get().findViewById(R.id.btn_seg_right).performClick();
			idle(10);
			assertEquals(2, container.getChildCount());
			// The two visibility tests are compared with !=, which is true only when exactly one
			// of the two fragments is visible.
			assertTrue((container.getChildAt(0).getVisibility() == View.VISIBLE) != (container.getChildAt(1).getVisibility() == View.VISIBLE));
		}
	}

	@Test
	public void repliesToMeAndMyCommentsListAndPage() throws Exception {
		UserUtils.saveNickname("我");
		// Seeds 21 own comments, the first on article 2 and the rest on stream post 1022, then 21
		// replies from another user, each quoting the first; 21 is one more than the page of 20
		// each tab loads.
		String first = comment(true, "article_id", "2", "我的第1条", "");
		for (int i = 2; i <= 21; i++) {
			comment(true, "stream_post_id", "1022", "我的第" + i + "条", "");
		}
		for (int i = 1; i <= 21; i++) {
			comment(false, "article_id", "2", "回复" + i, first);
		}
		StreamArea.of(server).comments.get(1).put("quote", JSONObject.NULL); // 我的第2条 quotes nothing
		CommentActivity screen = more("我的评论", CommentActivity.class);
		View received = screen.getSupportFragmentManager().findFragmentByTag("recevice").getView();
		// The replies tab first shows 20 of the 21 replies.
		ListView replies = rows(received, R.id.lv_comment, 20);
		// Newest first: the last reply is on top, showing the quoted first comment and the title
		// of the article it was made on.
		assertEquals("回复21", text(replies, 1, R.id.tv_content));
		assertEquals("我的第1条", text(replies, 1, R.id.tv_quote_text));
		assertEquals("一座老城的早晨", text(replies, 1, R.id.tv_title));
		// Selecting the last position reaches the list's end, which loads a second page holding
		// the one remaining reply.
		replies.setSelection(replies.getCount() - 1);
		rows(received, R.id.lv_comment, 21);
		assertEquals(1, replies.getFooterViewsCount());
		assertEquals("回复1", text(replies, 21, R.id.tv_content));
		replies.scrollListBy(replies.getHeight()); // to the list's end, where the end footer shows
		idle(10);
		// A ListView child index is the adapter position minus the first visible position;
		// getCount() - 1 is the last position, the end footer.
		View footer = replies.getChildAt(replies.getCount() - 1 - replies.getFirstVisiblePosition());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		drag(replies, footer.getWidth() / 2f, footer.getTop() + footer.getHeight() / 2f, 0); // a tap on the end footer
		idle(500);
		assertSame(menu, ShadowAlertDialog.getLatestAlertDialog()); // opens no menu

		screen.findViewById(R.id.btn_seg_right).performClick();
		idle(10);
		View mine = screen.getSupportFragmentManager().findFragmentByTag("myComment").getView();
		// The own-comments tab pages the same way: 20 of 21 first.
		ListView comments = rows(mine, R.id.lv_comment, 20);
		pullHoldingRows(comments);
		assertEquals("我的第21条", text(comments, 1, R.id.tv_content));
		// A comment on a stream post shows the stream label as its title instead of an article
		// title.
		assertEquals("微博", text(comments, 1, R.id.tv_title));
		comments.setSelection(comments.getCount() - 1);
		// The second page brings the oldest own comment to position 21.
		rows(mine, R.id.lv_comment, 21);
		assertEquals("我的第1条", text(comments, 21, R.id.tv_content));
	}

	@Test
	public void aReplyIsSentAndTheOriginalOpensTheArticleOrTheStreamPost() throws Exception {
		UserUtils.saveNickname("我");
		// The inner comment() runs first and its returned id becomes the quote of the outer reply,
		// so each such line makes one reply addressed to me.
		comment(false, "stream_post_id", "1021", "早", comment(true, "stream_post_id", "1021", "我的旧评论", ""));
		StreamArea.of(server).posts.removeIf(p -> p.optString("id").equals("1021")); // the post is deleted
		comment(false, "article_id", "2", "好文", comment(true, "article_id", "2", "我的文章评论", ""));
		comment(false, "stream_post_id", "1022", "好图", comment(true, "stream_post_id", "1022", "我的微博评论", ""));
		CommentActivity screen = more("我的评论", CommentActivity.class);
		// Three replies, newest first: position 1 is on post 1022, position 2 on article 2,
		// position 3 on the deleted post 1021.
		ListView replies = rows(screen.getSupportFragmentManager().findFragmentByTag("recevice").getView(), R.id.lv_comment, 3);
		replies.performItemClick(null, 3, 3);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 查看原文 of the deleted post
		idle(10);
		assertEquals("原文不存在", ShadowToast.getTextOfLatestToast());
		// Viewing the original of a deleted post only toasts; no screen is started.
		assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
		replies.performItemClick(null, 1, 1);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 查看原文
		StreamPostActivity post = next(screen, StreamPostActivity.class);
		// The stream screen receives the whole post as a JSON string extra, whose id identifies
		// it.
		assertEquals("1022", new JSONObject(post.getIntent().getStringExtra("stream")).getString("id"));
		replies.performItemClick(null, 2, 2);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ArticleDetailsActivity reader = next(screen, ArticleDetailsActivity.class);
		assertEquals(2, reader.currentMagazine.id);

		replies.performItemClick(null, 2, 2);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 回复评论
		idle(1000);
		EditText input = (EditText) screen.findViewById(R.id.et_comment);
		assertEquals("回复：路人", input.getHint().toString());
		Shadows.shadowOf(screen).setCurrentFocus(input);
		input.setText("谢谢");
		screen.findViewById(R.id.btn_send).performClick();
		waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
		// Index 6 because the server keeps comments in posting order: the six seeded above, then
		// this reply.
		JSONObject sent = StreamArea.of(server).comments.get(6);
		assertEquals("谢谢", sent.getString("content"));
		// The new reply quotes the reply it was made to and carries that reply's article id.
		assertEquals("好文", sent.getJSONObject("quote").getString("content"));
		assertEquals("2", sent.getString("article_id"));
	}

	/** Posts a comment as this app's session (mine) or as someone else's; returns its id. */
	private String comment(boolean mine, String key, String id, String content, String quoteId) throws Exception {
		// quote_id is always sent, empty when the comment quotes nothing.
		HashMap<String, String> params = params(key, id, "nick_name", mine ? "我" : "路人", "content", content, "code", "c", "quote_id", quoteId);
		// A stream comment also carries article_id 0.
		if (key.equals("stream_post_id")) {
			params.put("article_id", "0");
		}
		String answer;
		// Own comments go through YHttpClient; the other user's go out through a bare
		// HttpURLConnection, without YHttpClient.
		if (mine) {
			answer = new YHttpClient().postString("http://api.example/open/comment/add/", params);
		} else {
			// Builds a form body: each value is URL-encoded as UTF-8 and every pair ends with '&',
			// so a trailing '&' remains; a value "a b" is sent as a+b.
			StringBuilder form = new StringBuilder();
			for (String k : params.keySet()) {
				form.append(k).append('=').append(URLEncoder.encode(params.get(k), "UTF-8")).append('&');
			}
			HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/open/comment/add/").openConnection();
			// setDoOutput(true) makes the connection send a body, so HttpURLConnection issues a
			// POST.
			c.setDoOutput(true);
			c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
			// Reading the input stream sends the request and blocks until the whole answer has
			// arrived.
			answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
		// The id under data is what a later reply passes as quote_id.
		return new JSONObject(answer).getJSONObject("data").getString("id");
	}

	/**
	 * keyValues alternate key and value: ("id", "2") gives {id=2}. A repeated key keeps its last
	 * value, and an odd count throws ArrayIndexOutOfBoundsException on the missing value.
	 */
	static HashMap<String, String> params(String... keyValues) {
		HashMap<String, String> params = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		return params;
	}
}
