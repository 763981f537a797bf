/*
 * Robolectric tests of the stream wall on the home screen and the screens it leads to: the cached
 * page and refresh, paging to the last page, bookmarks, picture viewers, sharing to WeChat, and
 * the comment list with replies. openWall builds HomeActivity with an empty cache bean, switches
 * to the stream tab and waits for a first page of 20 rows. wall finds the list inside whichever
 * tab page is visible. The home field, set at each test's start, is where next(home, ...) looks
 * for started activities.
 */
package com.prinodor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinodor.template.activity.GifShowActivity;
import com.prinodor.template.activity.HomeActivity;
import com.prinodor.template.activity.PhotoPagerActivity;
import com.prinodor.template.activity.SplashActivity;
import com.prinodor.template.activity.blog.StreamPostActivity;
import com.prinodor.template.activity.blog.StreamPostSingleton;
import com.prinodor.template.activity.comment.CommentListActivity;
import com.prinodor.template.activity.comment.InputNickDialog;
import com.prinodor.template.base.YApplication;
import com.prinodor.template.bean.YCacheBean;
import com.prinodor.template.cache.RefreshTypeCache;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.widget.list.PullToRefreshBase.Mode;
import com.prinodor.template.widget.list.PullToRefreshListView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.StreamArea;

public class StreamWallTest extends AppTest {

	/**
	 * Set by openWall or by the splash hand-off in the first test; the helpers and next(home, ...)
	 * read it.
	 */
	private HomeActivity home;

	@Test
	public void wallShowsTheCacheRefreshesAndPagesToTheLastPage() throws Exception {
		// One cached post with id 7, which the wall shows while offline.
		BaseUtils.saveCacheFile("{\"data\":[{\"id\":\"7\",\"content\":\"缓存的微博\",\"source\":\"编辑部\"}]}", SCacheFile.getStreamFile());
		home = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomeActivity.class);
		ConnectivityManager cm = (ConnectivityManager) YApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		PullToRefreshListView wall = wall();
		ListView list = wall.getRefreshableView();
		// Offline, the wall shows only the cached row, with the no-network toast.
		waitFor(() -> rows(list) == 1 && home.getString(R.string.no_network_msg).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("缓存的微博", text(row(list, 0), R.id.stream_content));
		assertEquals("来自：编辑部", text(row(list, 0), R.id.stream_source));

		Shadows.shadowOf(cm).setActiveNetworkInfo(online);
		drag(wall, 10, 10, 268);
		waitFor(() -> rows(list) == 20);
		assertEquals("今天的晚霞特别好看", text(row(list, 0), R.id.stream_content));
		// A refresh stores the newest id and rewrites the cache file with the fresh page.
		assertEquals("1023", RefreshTypeCache.getRefreshType("stream_id"));
		assertTrue(BaseUtils.getYCache(SCacheFile.getStreamFile()).contains("\"1023\""));
		StreamPostSingleton sps = StreamPostSingleton.getInstance();
		// The shared post store now holds the fetched page: cached post 7 is gone and 1004 is
		// found at its position.
		assertEquals(-1, sps.getPosition("7"));
		assertEquals("1004", sps.getStreamWalls().get(sps.getPosition("1004")).id);
		// Both pull directions are on while more pages remain.
		assertEquals(Mode.BOTH, wall.getCurrentMode());

		list.setSelection(list.getCount() - 1);
		// The last page adds 3 rows and turns off loading from the end.
		waitFor(() -> rows(list) == 23);
		assertEquals(Mode.PULL_FROM_START, wall.getCurrentMode());
		list.setSelection(list.getCount() - 1);
		// Scrolling again only shows the footer's last-page text.
		waitFor(() -> shows(list, "已经加载到最后一页"));

		list.setSelection(0);
		idle(10);
		drag(wall, 10, 10, 268);
		Thread.sleep(500); // the refresh's worker ends; the last row is bound before its result shows
		int last = list.getHeaderViewsCount() + 22;
		// The last row binds to its own item's content while the refresh result is still pending.
		assertEquals(((Map<?, ?>) list.getItemAtPosition(last)).get("content"), text(list.getAdapter().getView(last, null, list), R.id.stream_content));
		// The refresh result cuts the wall back to one page.
		waitFor(() -> rows(list) == 20);
	}

	@Test
	public void bookmarkAndUnbookmarkAStreamPost() {
		ListView list = openWall();
		ImageButton mark = (ImageButton) row(list, 0).findViewById(R.id.iv_collect);
		mark.performClick();
		waitFor(() -> "添加收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// The server's live set of bookmarked ids, so changing it below changes what the server
		// answers.
		Set<String> marked = StreamArea.of(server).bookmarks.values().iterator().next();
		assertEquals("[1023]", marked.toString());
		assertIcon(R.drawable.btn_bookmark_highlight_2x, mark);

		mark.performClick();
		waitFor(() -> "移除收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(marked.isEmpty());
		assertIcon(R.drawable.btn_bookmark_2x, mark);

		// Marked on the server only: the app's next tap is refused as a duplicate, and the icon
		// turns back to bookmarked.
		marked.add("1023");
		mark.performClick();
		waitFor(() -> "不能重复收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertIcon(R.drawable.btn_bookmark_highlight_2x, mark);
	}

	@Test
	public void aSinglePostsBookmarkFollowsTheTappedPost() {
		// The post comes in as JSON in the stream extra, not yet bookmarked.
		Intent intent = new Intent().putExtra("stream", "{\"id\":\"1022\",\"content\":\"周末去爬山的路线推荐\",\"is_bookmarked\":\"false\"}");
		ActivityController<StreamPostActivity> controller = Robolectric.buildActivity(StreamPostActivity.class, intent).setup();
		StreamPostActivity post = controller.get();
		ListView list = ((PullToRefreshListView) post.findViewById(R.id.lv_message)).getRefreshableView();
		waitFor(() -> rows(list) == 1);
		View mark = row(list, 0).findViewById(R.id.iv_collect);
		mark.performClick();
		waitFor(() -> "添加收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		mark.performClick();
		waitFor(() -> "移除收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(StreamArea.of(server).bookmarks.values().iterator().next().isEmpty());

		post = controller.recreate().get(); // e.g. on rotation: the post shows once
		idle(10);
		assertEquals(1, ((ViewGroup) post.findViewById(R.id.yy_container)).getChildCount());
	}

	@Test
	public void aGifOpensGifShowAndAnotherPictureThePhotoPager() {
		ListView list = openWall();
		row(list, 0).findViewById(R.id.stream_thumb_img).performClick();
		GifShowActivity gif = next(home, GifShowActivity.class);
		waitFor(() -> ((ImageView) gif.findViewById(R.id.iv_gif)).getDrawable() != null);

		// Row 2 has no picture, so its thumbnail is hidden.
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.stream_thumb_img).getVisibility());
		row(list, 1).findViewById(R.id.stream_thumb_img).performClick();
		PhotoPagerActivity pager = next(home, PhotoPagerActivity.class);
		// Only the tapped post's picture goes to the pager.
		assertEquals(Arrays.asList(server.url() + "/stream/pics/pic_blue.png"), pager.getIntent().getStringArrayListExtra("urls"));
	}

	@Test
	@Config(shadows = PublishTest.ShadowWXApi.class)
	public void shareAStreamPostToWeChatFriendOrMoments() {
		// The shadow's record of sent requests is static, so it is emptied first.
		PublishTest.ShadowWXApi.sent.clear();
		ListView list = openWall();
		// Each pass shares row 1 through the choice dialog and then the preview dialog; the image
		// must load first so the request carries a thumbnail.
		for (int channel = 0; channel < 2; channel++) {
			row(list, 1).findViewById(R.id.stream_share_to_weixin_btn).performClick();
			Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(channel); // 微信好友, 微信朋友圈
			idle(10);
			Dialog share = ShadowDialog.getLatestDialog();
			assertEquals("周末去爬山的路线推荐", ((TextView) share.findViewById(R.id.txtMsg)).getText().toString());
			ImageView image = share.findViewById(R.id.imgShare);
			waitFor(() -> image.getDrawable() != null);
			share.findViewById(R.id.btnsend).performClick();
		}
		SendMessageToWX.Req friend = (SendMessageToWX.Req) PublishTest.ShadowWXApi.sent.get(0);
		SendMessageToWX.Req moments = (SendMessageToWX.Req) PublishTest.ShadowWXApi.sent.get(1);
		// The two requests differ in scene; the moments one is also checked for title, link and
		// thumbnail.
		assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		assertEquals("周末去爬山的路线推荐", moments.message.title);
		assertEquals("http://www.streamapp.example/p/1022/", ((WXWebpageObject) moments.message.mediaObject).webpageUrl);
		assertTrue(moments.message.thumbData.length > 0);
	}

	@Test
	public void streamCommentsListPageAndTakeACommentAndAReply() throws Exception {
		// Twenty-one comments on post 1023, posted through the app's own HTTP client; the first
		// one posted ends up last, on the second page.
		for (int i = 1; i <= 21; i++) {
			HashMap<String, String> params = new HashMap<>();
			params.put("stream_post_id", "1023");
			params.put("article_id", "0");
			params.put("nick_name", "读者" + i);
			params.put("content", "评论" + i);
			params.put("code", "c");
			new YHttpClient().postString("http://api.example/open/comment/add/", params);
		}
		StreamArea.of(server).comments.get(0).put("quote", JSONObject.NULL); // on the second page
		ListView wall = openWall();
		Button open = (Button) row(wall, 0).findViewById(R.id.stream_comment_btn);
		// The wall's button shows the server's comment count.
		assertEquals("评论(21)", open.getText().toString());
		open.performClick();
		CommentListActivity screen = next(home, CommentListActivity.class);
		assertEquals("1023", screen.getIntent().getStringExtra("post_id"));
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lv_comment)).getRefreshableView();
		// Newest first, 20 per page.
		waitFor(() -> rows(list) == 20);
		assertEquals("评论21", text(row(list, 0), R.id.tv_content));
		list.setSelection(list.getCount() - 1);
		waitFor(() -> rows(list) == 21);
		list.scrollListBy(2000);
		waitFor(() -> shows(list, "已经是最后一条评论啦"));
		drag(list, 10, list.getChildAt(list.getChildCount() - 1).getTop() + 5, 0); // the footer is not an item
		idle(500);

		// Tapping a comment with no nickname set asks for one first; once it is sent, the input's
		// hint names the comment being answered.
		list.performItemClick(row(list, 0), 1, 0);
		InputNickDialog nick = (InputNickDialog) ShadowDialog.getLatestDialog();
		nick.editTextNick.setText("小明");
		nick.findViewById(R.id.btnsend).performClick();
		idle(300);
		EditText input = (EditText) screen.findViewById(R.id.et_comment);
		assertEquals("回复：读者21", input.getHint().toString());
		// Focus goes to the input before typing, as a user's tap would give it.
		Shadows.shadowOf(screen).setCurrentFocus(input);
		input.setText("说得好");
		screen.findViewById(R.id.btn_send).performClick();
		// The reply lands on top quoting the comment it answers, and the server stores both the
		// nickname and the quote.
		waitFor(() -> rows(list) == 22);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertEquals("说得好", text(row(list, 0), R.id.tv_content));
		assertEquals("评论21", text(row(list, 0), R.id.tv_quote_text));
		List<JSONObject> comments = StreamArea.of(server).comments;
		assertEquals("小明", comments.get(21).getString("nick_name"));
		assertEquals("评论21", comments.get(21).getJSONObject("quote").getString("content"));

		input.setText("第一次来");
		screen.findViewById(R.id.btn_send).performClick();
		waitFor(() -> rows(list) == 23);
		assertEquals("第一次来", text(row(list, 0), R.id.tv_content));
		// A second send without tapping a row carries no quote, so a reply target lasts for one
		// send only.
		assertFalse(comments.get(22).has("quote"));

		// An empty input only shows a prompt; the server still has 23 comments.
		screen.findViewById(R.id.btn_send).performClick();
		assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());
		assertEquals(23, comments.size());
		list.setSelection(0);
		idle(10);
		drag((View) list.getParent(), 10, 10, 268);
		Thread.sleep(500); // the refresh's worker ends; the last row is bound before its result shows
		list.getAdapter().getView(list.getHeaderViewsCount() + 22, null, list);
		waitFor(() -> rows(list) == 20);

		// Row 1's post has no comments, so its list opens on the empty view; the nickname given
		// earlier is reused, and one send shows one row with the end-of-list footer.
		row(wall, 1).findViewById(R.id.stream_comment_btn).performClick();
		CommentListActivity empty = next(home, CommentListActivity.class);
		ListView first = ((PullToRefreshListView) empty.findViewById(R.id.lv_comment)).getRefreshableView();
		waitFor(() -> first.getEmptyView() != null);
		Shadows.shadowOf(empty).setCurrentFocus(empty.findViewById(R.id.et_comment));
		((EditText) empty.findViewById(R.id.et_comment)).setText("沙发");
		empty.findViewById(R.id.btn_send).performClick();
		waitFor(() -> shows(first, "已经是最后一条评论啦"));
		assertEquals(1, rows(first));
	}

	/** HomeActivity as the splash starts it, with no stream cache, on its stream tab once loaded. */
	private ListView openWall() {
		// The cache extra holds an empty YCacheBean, as when no stream cache was saved.
		home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("cache", new YCacheBean())).setup().get();
		ListView list = wall().getRefreshableView();
		waitFor(() -> rows(list) == 20);
		// with no cache the wall loads twice (the cache task's worker and its end each load): both end here
		endWorkers();
		idle(100);
		return list;
	}

	private PullToRefreshListView wall() {
		// The tab click swaps the visible page of the content frame; idle lets that run before the
		// search.
		home.findViewById(R.id.btn_tab_stream).performClick();
		idle(10);
		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.fl_home_content);
		// Only the visible page is the stream tab, and its list is the lv_message inside it.
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (tabs.getChildAt(i).getVisibility() == View.VISIBLE) {
				return (PullToRefreshListView) tabs.getChildAt(i).findViewById(R.id.lv_message);
			}
		}
		throw new AssertionError("no stream tab");
	}

	private static void assertIcon(int res, ImageView view) {
		// Compares the resource the drawable was made from, which tells the bookmarked icon from
		// the plain one.
		assertEquals(res, Shadows.shadowOf(view.getDrawable()).getCreatedFromResId());
	}
}
