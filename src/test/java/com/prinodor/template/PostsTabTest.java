/*
 * Drives the home screen's two post tabs, all posts and friends' posts, under Robolectric against
 * the stub server, whose users and posts the tests fill directly before any screen opens. open()
 * builds HomeActivity with a cache bean the way the splash hands it over and stores the controller
 * and activity in fields, then tab() clicks a tab button and returns the list of whichever tab is
 * visible; open() must therefore run before tab(). post() inserts at the head of server.posts, so
 * the server list is newest first, and stamps added_on from the shared posted counter, so later
 * posts sort after earlier ones. Tests then check bound rows, started intents, toasts and the
 * server JSON that the app's requests changed.
 */
package com.prinodor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinodor.template.activity.HomeActivity;
import com.prinodor.template.activity.PhotoPagerActivity;
import com.prinodor.template.activity.hi.PostsCommentsListActivity;
import com.prinodor.template.activity.hi.PublishPhotoActivity;
import com.prinodor.template.activity.more.PersonalSettingActivity;
import com.prinodor.template.activity.user.StoryListActivity;
import com.prinodor.template.activity.user.UserInfoPagerActivity;
import com.prinodor.template.activity.user.UserPhotosActivity;
import com.prinodor.template.base.YApplication;
import com.prinodor.template.bean.UserBean;
import com.prinodor.template.bean.YCacheBean;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.cropBitmap.CropImageActivity;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.LocationUtils;
import com.prinodor.template.utils.UserUtils;
import com.prinodor.template.widget.list.PullToRefreshBase.Mode;
import com.prinodor.template.widget.list.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/** The posts tabs of the home screen: all posts and friends' posts. */
public class PostsTabTest extends AppTest {

	/**
	 * Set by open(); tests pause and resume it so the home screen goes through onPause and
	 * onResume while another screen runs.
	 */
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;
	/**
	 * The logged-in user's server record, set by login().
	 */
	private JSONObject me;
	/**
	 * Posts made so far in this test; post() turns it into the minute and second of added_on.
	 */
	private int posted;

	@Test
	public void allPostsShowTheCacheRefreshPageAndOpenTheirScreens() throws Exception {
		// The saved location equals every post's coordinates, so the distance shown is the
		// smallest band.
		LocationUtils.saveLatitude("30.25");
		LocationUtils.saveLongitude("120.15");
		me = login();
		JSONObject li = user("13800000002", "小李");
		for (int i = 0; i < 21; i++) {
			post(li, "小李的第" + i + "张", "旅行");
		}
		post(me, "我的帖子", "");
		// A cache holding one post, which is all that can show while offline.
		YCacheBean cache = new YCacheBean();
		cache.allPost = "{\"data\":[{\"id\":\"1\",\"content\":\"缓存的帖子\"}]}";
		ConnectivityManager cm = (ConnectivityManager) YApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the app see no connection; the real info is kept in online
		// to restore below.
		shadowOf(cm).setActiveNetworkInfo(null);
		ListView list = open(cache, R.id.btn_tab_all_post);
		waitFor(() -> home.getString(R.string.no_network_msg).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("缓存的帖子", text(row(list, 0), R.id.tv_user_desc));

		shadowOf(cm).setActiveNetworkInfo(online);
		PullToRefreshListView pull = (PullToRefreshListView) list.getParent();
		// A downward drag on the wrapper, now online, starts a pull refresh.
		drag(pull, 10, 10, 268);
		// 22 posts exist, so the first page holds 20.
		waitFor(() -> rows(list) == 20);
		// The own post is the newest, so it is row 0, and the all-posts tab hides its delete
		// button even for own posts.
		assertEquals("我的帖子", text(row(list, 0), R.id.tv_user_desc));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_delete).getVisibility());
		assertEquals("小于100m", text(row(list, 0), R.id.tv_user_distance));
		// The fresh first page has replaced the cache file's content.
		assertTrue(BaseUtils.getYCache(SCacheFile.getAllPosts()).contains("我的帖子"));
		// Selecting the last position loads the next page, the 2 remaining posts.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> rows(list) == 22);
		// Row 21 is the oldest post, the first one made.
		assertEquals("小李的第0张", text(row(list, 21), R.id.tv_user_desc));
		// After paging, the wrapper still pulls from the start only.
		assertEquals(Mode.PULL_FROM_START, pull.getCurrentMode());
		list.setSelection(0);
		idle(10);
		drag(pull, 10, 10, 268);
		Thread.sleep(500); // the refresh's worker ends; the last row is bound before its result shows
		// Binds position 21 while the 22-row data is still in place; the wait that follows checks
		// that the refresh then cuts the list back to 20.
		list.getAdapter().getView(list.getHeaderViewsCount() + 21, null, list);
		waitFor(() -> rows(list) == 20);

		// Tapping the own avatar opens the own-posts screen with a UserBean, while another user's
		// avatar opens the profile pager with just a mobile.
		row(list, 0).findViewById(R.id.iv_user_logo).performClick();
		assertEquals(me.getString("mobile"), ((UserBean) next(home, UserPhotosActivity.class).getIntent().getSerializableExtra("user")).mobile);
		row(list, 1).findViewById(R.id.iv_user_logo).performClick();
		assertEquals(li.getString("mobile"), next(home, UserInfoPagerActivity.class).getIntent().getStringExtra("mobile"));
		((ViewGroup) row(list, 1).findViewById(R.id.ll_img_container)).getChildAt(0).performClick();
		PhotoPagerActivity pager = next(home, PhotoPagerActivity.class);
		// server.posts.get(1) is the other user's newest post, since the own post sits at index 0;
		// the pager gets the large picture url.
		assertEquals(server.posts.get(1).getJSONArray("photos").getJSONObject(0).getString("mobile_large_url"),
				pager.getIntent().getStringArrayListExtra("urls").get(0));
		row(list, 1).findViewById(R.id.tv_story_name).performClick();
		StoryListActivity story = next(home, StoryListActivity.class);
		// The story screen gets series id and name as separate extras; post() gives each post a
		// series id equal to its own id.
		assertEquals(server.posts.get(1).getString("series_id") + " 旅行",
				story.getIntent().getStringExtra("series_id") + " " + story.getIntent().getStringExtra("series_name"));
	}

	@Test
	public void likeAndUnlikeFromAllPosts() throws Exception {
		me = login();
		// One post by another user, with no likes yet.
		JSONObject post = post(user("13800000002", "小李"), "晚霞", "");
		ListView list = open(new YCacheBean(), R.id.btn_tab_all_post);
		waitFor(() -> rows(list) == 1);
		assertIcon(R.drawable.icon_like, row(list, 0).findViewById(R.id.btn_one));
		// The first tap likes: the count shows 1 and the server's likers array holds only my id.
		row(list, 0).findViewById(R.id.btn_one).performClick();
		waitFor(() -> "1".equals(text(row(list, 0), R.id.tv_user_count)));
		assertEquals("[\"" + me.getString("id") + "\"]", post.getJSONArray("likers").toString());
		assertIcon(R.drawable.icon_has_like, row(list, 0).findViewById(R.id.btn_one));

		// The second tap unlikes: the count text is empty rather than 0, and likers is empty.
		row(list, 0).findViewById(R.id.btn_one).performClick();
		waitFor(() -> "".equals(text(row(list, 0), R.id.tv_user_count)));
		assertEquals(0, post.getJSONArray("likers").length());
		assertIcon(R.drawable.icon_like, row(list, 0).findViewById(R.id.btn_one));
	}

	@Test
	public void friendsPostsHeaderShowsTheUserAndPostsPageWithLt() throws Exception {
		// Province and city feed the header's address, joined by two spaces.
		LocationUtils.saveProvinceName("浙江");
		LocationUtils.saveCityName("杭州");
		me = login();
		JSONObject li = user("13800000002", "小李");
		// befriend replaces each side's friends with the other alone.
		befriend(me, li);
		for (int i = 0; i < 20; i++) {
			post(li, "小李" + i, "");
		}
		// A stranger's post, which must not show in the friends tab.
		post(user("13800000003", "小王"), "陌生人的帖子", "");
		post(me, "我的帖子", "");
		ListView list = open(new YCacheBean(), R.id.btn_tab_friends_post);
		// Own post plus 20 friend posts make 21 visible posts; the first page shows 20.
		waitFor(() -> rows(list) == 20);
		// The header fields come from login()'s profile and the saved location.
		assertEquals("我|90后|白羊座|浙江  杭州", text(list, R.id.user_name) + "|" + text(list, R.id.user_decade) + "|"
				+ text(list, R.id.user_constellation) + "|" + text(list, R.id.user_addr));
		assertEquals("我的帖子", text(row(list, 0), R.id.tv_user_desc));

		list.setSelection(list.getCount() - 1);
		waitFor(() -> rows(list) == 21);
		assertEquals("小李0", text(row(list, 20), R.id.tv_user_desc));
		// Worked trace: server.posts is [own, stranger, friend post 19 down to friend post 0], so
		// index 20 is friend post 1, the last row of the first page, and the next-page request
		// must pass its added_on as lt.
		String lt = "lt=" + server.posts.get(20).getString("added_on");
		assertTrue(server.log.stream().anyMatch(l -> l.startsWith("/open/post/friend_posts/") && l.contains(lt)));

		list.setSelection(0);
		idle(10);
		// The header's setting view opens personal settings, and its avatar opens the own-posts
		// screen.
		list.findViewById(R.id.user_setting).performClick();
		next(home, PersonalSettingActivity.class);
		list.findViewById(R.id.user_logo).performClick();
		assertEquals(me.getString("mobile"), ((UserBean) next(home, UserPhotosActivity.class).getIntent().getSerializableExtra("user")).mobile);

		// Gender 1 puts the male drawable at the right of the header name (compound drawable index
		// 2), and the check runs right after setRefreshing, before any answer.
		UserUtils.saveGender("1");
		((PullToRefreshListView) list.getParent()).setRefreshing();
		assertEquals(R.drawable.male, shadowOf(((TextView) list.findViewById(R.id.user_name)).getCompoundDrawables()[2]).getCreatedFromResId());
		Thread.sleep(500); // the refresh's worker ends; the last row is bound before its result shows
		// Same binding of a past-the-end row as in the first test, here position 20 of the 21-row
		// data.
		list.getAdapter().getView(list.getHeaderViewsCount() + 20, null, list);
		waitFor(() -> rows(list) == 20);
	}

	@Test
	public void commentAndReplyOnAFriendsPost() throws Exception {
		me = login();
		JSONObject li = user("13800000002", "小李");
		befriend(me, li);
		JSONObject post = post(li, "新帖子", "");
		// A seeded comment with id 9 for a later reply to quote.
		post.getJSONArray("comments").put(new JSONObject().put("id", "9").put("post_id", post.getString("id"))
				.put("comment", "沙发").put("nick_name", "小李").put("mobile", li.getString("mobile")).put("added_on", "2024-01-01 11:00:00"));
		ListView list = open(new YCacheBean(), R.id.btn_tab_friends_post);
		waitFor(() -> rows(list) == 1);
		// The comment button opens the input bar for a new comment on this post.
		row(list, 0).findViewById(R.id.btn_two).performClick();
		idle(10);
		EditText edit = home.findViewById(R.id.et_comment);
		// Marks the input as focused, as a tap would.
		shadowOf(home).setCurrentFocus(edit);
		home.findViewById(R.id.btn_send).performClick();
		// An empty send is refused with a toast.
		assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());
		edit.setText("好看");
		home.findViewById(R.id.btn_send).performClick();
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// Index 1 because it is appended after the seeded comment.
		assertEquals("好看", post.getJSONArray("comments").getJSONObject(1).getString("comment"));

		ViewGroup comments = row(list, 0).findViewById(R.id.comments_container);
		assertEquals(2, comments.getChildCount());
		// Tapping a comment's text turns the input into a reply to its author, shown in the hint.
		comments.getChildAt(0).findViewById(R.id.tv_comment_conent).performClick();
		idle(10);
		assertEquals("回复：小李", edit.getHint().toString());
		edit.setText("谢谢");
		// The reset lets the wait below see this send's toast, not the earlier one with the same
		// text.
		ShadowToast.reset();
		home.findViewById(R.id.btn_send).performClick();
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// The reply at index 2 quotes comment 9.
		assertEquals("9", post.getJSONArray("comments").getJSONObject(2).getJSONObject("quote").getString("id"));

		comments = row(list, 0).findViewById(R.id.comments_container);
		// Child 3 of the rebuilt container is the link to all comments.
		assertEquals("更多评论", ((TextView) comments.getChildAt(3)).getText().toString());
		comments.getChildAt(3).performClick();
		assertEquals(post.getString("id"), next(home, PostsCommentsListActivity.class).getIntent().getStringExtra("post_id"));

		row(list, 0).findViewById(R.id.btn_two).performClick();
		idle(10);
		edit.setText("再来");
		View resize = home.findViewById(R.id.resize_layout);
		// Worked: a root 800 high is laid out at 400, and the line below doubles that back to 800.
		resize.layout(0, 0, resize.getWidth(), resize.getHeight() / 2); // the keyboard opens
		ShadowToast.reset();
		home.findViewById(R.id.btn_send).performClick();
		// The server's fourth comment shows the request went out; the sleep gives the answer time,
		// and the layout is restored before the main looper handles it.
		waitFor(() -> post.optJSONArray("comments").length() == 4);
		Thread.sleep(300);
		resize.layout(0, 0, resize.getWidth(), resize.getHeight() * 2); // and closes before the answer comes
		// The input bar is hidden once the keyboard has closed.
		assertEquals(View.GONE, home.findViewById(R.id.ll_buttom_content).getVisibility());
		shadowOf(home).setCurrentFocus(null); // the hidden input holds the focus no more
		waitFor(() -> ShadowToast.showedToast("评论成功")); // the comments screen opened above may toast later
	}

	@Test
	public void aPostsCommentsScreenShowsTheFirstCommentAndOneWhoseQuoteIsNull() throws Exception {
		me = login();
		JSONObject li = user("13800000002", "小李");
		JSONObject post = post(me, "新帖子", "");
		PostsCommentsListActivity screen = Robolectric.buildActivity(PostsCommentsListActivity.class,
				new Intent().putExtra("post_id", post.getString("id"))).setup().get();
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lv_comment)).getRefreshableView();
		// A post without comments shows the end message.
		waitFor(() -> shows(list, "已经是最后一条评论啦"));
		EditText edit = screen.findViewById(R.id.et_comment);
		shadowOf(screen).setCurrentFocus(edit);
		edit.setText("沙发");
		screen.findViewById(R.id.btn_send).performClick();
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// The new comment is the only row.
		assertEquals(1, rows(list));

		// A second comment made on the server whose quote is JSON null, not absent.
		post.getJSONArray("comments").put(new JSONObject().put("id", server.newId()).put("post_id", post.getString("id"))
				.put("comment", "路过").put("nick_name", "小李").put("mobile", li.getString("mobile"))
				.put("added_on", "2099-01-01 10:00:00").put("quote", JSONObject.NULL));
		drag((View) list.getParent(), 10, 10, 268);
		waitFor(() -> rows(list) == 2);
		// Position header+1 picks the second comment row; a null quote still leads to a reply to
		// its author.
		list.performItemClick(row(list, 1), list.getHeaderViewsCount() + 1, 0);
		idle(300);
		assertEquals("回复：小李", edit.getHint().toString());
	}

	@Test
	public void aPublishedPostShowsOnReturnAndADeletedOneIsGone() throws Exception {
		me = login();
		JSONObject li = user("13800000002", "小李");
		befriend(me, li);
		post(li, "小李的帖子", "");
		post(me, "我的旧帖子", "");
		ListView all = open(new YCacheBean(), R.id.btn_tab_all_post);
		waitFor(() -> rows(all) == 2);
		row(all, 0).findViewById(R.id.iv_user_logo).performClick();
		UserPhotosActivity mine = next(home, UserPhotosActivity.class);
		ListView own = ((PullToRefreshListView) mine.findViewById(R.id.lv_comment)).getRefreshableView();
		waitFor(() -> rows(own) == 1);
		// On the own-posts screen this view acts as the delete button.
		row(own, 0).findViewById(R.id.tv_user_count).performClick(); // 删除 (the list keeps it hidden)
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(own) == 0);
		mine.onBackPressed();
		// After onBackPressed, back() returns to home, and the all tab shows 1 row without a pull.
		back(mine, home);
		assertEquals(1, rows(all));
		ListView list = tab(R.id.btn_tab_friends_post);
		waitFor(() -> rows(list) == 1);

		list.findViewById(R.id.user_logo).performClick();
		// Home is paused while the other screens run, so resume below is its return, after which
		// both tabs must show the new post.
		controller.pause();
		UserPhotosActivity photos = next(home, UserPhotosActivity.class);
		photos.rightClick(photos.rightButton);
		// rightClick opens a popup window whose photo entry starts publishing.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_photo).performClick();
		PublishPhotoActivity publish = next(photos, PublishPhotoActivity.class);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 相册
		// The album intent is captured so it can be answered with receiveResult.
		Intent album = shadowOf(publish).getNextStartedActivity();
		// A real 300×300 bitmap is written to the cache dir so the picked Uri points at a readable
		// file.
		File picture = new File(YApplication.CONTEXT.getCacheDir(), "album.jpg");
		BaseUtils.saveBitmap(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888), picture);
		shadowOf(publish).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		CropImageActivity crop = next(publish, CropImageActivity.class);
		// Saving the crop returns to the publish screen.
		crop.findViewById(R.id.btn_crop_save).performClick();
		back(crop, publish);
		((EditText) publish.findViewById(R.id.et_publish_conent)).setText("新发布的照片");
		// rightClick with null sends the post.
		publish.rightClick(null);
		waitFor(publish::isFinishing);
		back(publish, photos);
		photos.onBackPressed();
		back(photos, home);
		controller.resume();
		// Both tabs show the new post after resume, including the hidden all tab.
		waitFor(() -> rows(list) == 2 && rows(all) == 2);
		assertEquals("新发布的照片", text(row(list, 0), R.id.tv_user_desc));
		// The hidden tab's row is read from its data map, because only the visible tab's rows are
		// checked through views.
		assertEquals("新发布的照片", ((Map<?, ?>) all.getItemAtPosition(all.getHeaderViewsCount())).get("content")); // hidden tab
		controller.pause().resume(); // applied once
		// A second pause and resume must not add the post again: still 2 rows after the looper
		// runs.
		Thread.sleep(300);
		idle(10);
		assertEquals(2, rows(list));

		row(list, 0).findViewById(R.id.btn_one).performClick(); // Story
		controller.pause();
		StoryListActivity story = next(home, StoryListActivity.class);
		ListView stories = ((PullToRefreshListView) story.findViewById(R.id.lv_comment)).getRefreshableView();
		// The story holds only the new post, since it started its own story.
		waitFor(() -> rows(stories) == 1);
		row(stories, 0).findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		story.onBackPressed();
		back(story, home);
		controller.resume();
		// After deleting from the story screen, both tabs drop the post on resume.
		waitFor(() -> rows(list) == 1 && rows(all) == 1);
		assertEquals("小李的帖子", text(row(list, 0), R.id.tv_user_desc));
	}

	@Test
	public void withoutLoginOrPostsTheTabsSaySo() {
		// Without a login each tab ends with an empty view saying it has no posts; the wait covers
		// the time until the empty view is set.
		ListView friends = open(new YCacheBean(), R.id.btn_tab_friends_post);
		waitFor(() -> friends.getEmptyView() != null);
		assertEquals("暂无朋友帖子信息", ((TextView) friends.getEmptyView()).getText().toString());
		ListView all = tab(R.id.btn_tab_all_post);
		waitFor(() -> all.getEmptyView() != null);
		assertEquals("暂无任何帖子信息", ((TextView) all.getEmptyView()).getText().toString());
	}

	// ---- helpers ----

	/** HomeActivity as the splash starts it, on the tab of tabId. */
	private ListView open(YCacheBean cache, int tabId) {
		// setup() runs create through resume; the cache extra is the bean HomeActivity reads at
		// start.
		controller = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("cache", cache)).setup();
		home = controller.get();
		return tab(tabId);
	}

	private ListView tab(int tabId) {
		home.findViewById(tabId).performClick();
		idle(10);
		// After the click, the visible child of the content frame is the chosen tab.
		ViewGroup tabs = home.findViewById(R.id.fl_home_content);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (tabs.getChildAt(i).getVisibility() == View.VISIBLE) {
				// The all-posts tab's list has the id lv_message and the friends tab's lv_comment.
				View pull = tabs.getChildAt(i).findViewById(tabId == R.id.btn_tab_all_post ? R.id.lv_message : R.id.lv_comment);
				return ((PullToRefreshListView) pull).getRefreshableView();
			}
		}
		// Reached only when no tab is visible.
		throw new AssertionError("no tab");
	}

	/** Logs in as 我, with the profile the friends tab's header shows. */
	private JSONObject login() throws Exception {
		// Extends the login record with gender 0, decade and constellation; saveUserData stores
		// them for the friends header.
		JSONObject me = login("13800000001").put("name", "我").put("gender", "0").put("decade", "90后").put("constellation", "白羊座");
		UserUtils.saveUserData(me);
		return me;
	}

	private JSONObject user(String mobile, String name) throws Exception {
		// Other users get gender 1 and an avatar served by the stub.
		JSONObject user = new JSONObject().put("id", server.newId()).put("mobile", mobile).put("name", name).put("gender", "1")
				.put("avatar", new JSONObject().put("mobile_url", server.url() + "/files/a.jpg"));
		server.users.put(user.getString("id"), user);
		return user;
	}

	private static void befriend(JSONObject a, JSONObject b) throws Exception {
		// Replaces rather than appends, so a second befriend on the same user drops the first
		// friend.
		a.put("friends", new JSONArray().put(b.getString("id")));
		b.put("friends", new JSONArray().put(a.getString("id")));
	}

	/** A post of user's, newer than those before. */
	private JSONObject post(JSONObject user, String content, String story) throws Exception {
		// Each post's picture url is named after its id.
		String id = server.newId(), url = server.url() + "/files/" + id + ".jpg";
		// Worked: with posted at 61, the minute is 61/60 = 1 and the second 61%60 = 1, then posted
		// becomes 62; the division reads posted before the increment in the second argument.
		JSONObject post = new JSONObject().put("id", id).put("user_id", user.getString("id")).put("content", content)
				.put("added_on", String.format("2024-01-01 10:%02d:%02d", posted / 60, posted++ % 60)).put("time", "01-01 10:00")
				.put("series_id", id).put("series_name", story).put("type", "photo").put("latitude", "30.25").put("longitude", "120.15")
				.put("photos", new JSONArray().put(new JSONObject().put("mobile_url", url).put("mobile_large_url", url).put("thumb_url", url)))
				.put("comments", new JSONArray());
		// Inserting at the head keeps server.posts newest first.
		server.posts.add(0, post);
		return post;
	}

	private static void assertIcon(int res, View view) {
		// Compares the resource id the image's drawable was created from.
		assertEquals(res, shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
	}
}
