/*
 * Exercises the profile pager, the friend search, a user's posts screen, story screens and the
 * post comments screen under Robolectric, with the stub ApiServer's users, posts and greetings
 * filled and read directly. Screens are opened as the feeds open them: profile() passes only name
 * and mobile, and photos() passes a UserBean holding the same two fields. post() numbers each post
 * from the added counter, which names its two pictures, its music url and the minute of added_on,
 * and it inserts the post at the head of server.posts, so the server holds posts newest first.
 * Rows are read through adapterRow, which binds a fresh view. Some tests swap a server route so
 * that it returns an error message, or blocks until a latch is released.
 */
package com.prinodor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prinodor.template.activity.HomeActivity;
import com.prinodor.template.activity.PhotoPagerActivity;
import com.prinodor.template.activity.article.LinkWebActivity;
import com.prinodor.template.activity.hi.MusicSearchActivity;
import com.prinodor.template.activity.hi.PostsCommentsListActivity;
import com.prinodor.template.activity.hi.PublishPhotoActivity;
import com.prinodor.template.activity.more.AddFriendActivity;
import com.prinodor.template.activity.soulMate.ChatActivity;
import com.prinodor.template.activity.user.StoryListActivity;
import com.prinodor.template.activity.user.UserInfoPagerActivity;
import com.prinodor.template.activity.user.UserPhotosActivity;
import com.prinodor.template.bean.UserBean;
import com.prinodor.template.cropBitmap.CropImageActivity;
import com.prinodor.template.widget.list.PullToRefreshListView;
import com.prinodor.template.base.YApplication;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import stubs.server.ApiServer;

/** Profiles, finding a friend, a user's posts, stories and post comments. */
public class ProfileTest extends AppTest {

	@Test
	public void profileSaysHiBlocksUnfriendsAndBlacklists() throws Exception {
		JSONObject me = login("13800000001", "我");
		JSONObject li = user("13800000002", "小李"), wang = user("13800000003", "小王");
		// Two friends, so unfriending one leaves the other as my only friend.
		befriend(me, li);
		befriend(me, wang);

		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger's phone
		UserInfoPagerActivity page = profile(li);
		waitFor(() -> "小李".equals(text(page, R.id.tv_name)));
		// A friend's profile is titled as a friend.
		assertEquals("朋友", page.titleTextView.getText().toString());
		page.findViewById(R.id.button_two).performClick();
		assertEquals("小李", next(page, ChatActivity.class).titleTextView.getText().toString());

		popupItem(page, 0); // 悄悄屏蔽TA发的消息
		// Blocking adds one id to my blocked list.
		waitFor(() -> me.optJSONArray("blocked") != null && me.optJSONArray("blocked").length() == 1);
		popupItem(page, 1); // 解除好友关系
		// Unfriending switches the title to the greeting offer shown to non-friends and drops the
		// link on both sides.
		waitFor(() -> "说声Hi".equals(page.titleTextView.getText().toString()));
		assertEquals(wang.getString("id"), me.getJSONArray("friends").getString(0));
		assertEquals("[]", li.getJSONArray("friends").toString());

		page.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(page).setCurrentFocus(now)); // Robolectric's focus record follows the window's
		EditText box = page.findViewById(R.id.et_comment);
		View input = page.findViewById(R.id.ll_buttom_content);
		for (String greeting : new String[] {"你好呀", "", "又见面了"}) {
			// The expected greeting count is one more for a non-empty text and unchanged for the
			// empty one.
			int sent = server.greetings.size() + (greeting.isEmpty() ? 0 : 1);
			page.findViewById(R.id.button_one).performClick();
			idle(500);
			// The zero-distance drag is a tap that gives the box the window's own focus.
			drag(box, 5, 5, 0); // a finger's tap: the box holds the window's own focus
			box.setText(greeting);
			page.findViewById(R.id.btn_send).performClick();
			// The empty greeting keeps the input bar open; a sent one hides it.
			waitFor(() -> server.greetings.size() == sent && input.getVisibility() == (greeting.isEmpty() ? View.VISIBLE : View.GONE));
			assertEquals(greeting.isEmpty() ? "请输入想要说话的话" : "打招呼成功", ShadowToast.getTextOfLatestToast());
			// The page stays open after each attempt.
			assertFalse(page.isFinishing());
		}
		// Index 1 is the third greeting, because the empty one was never sent; receiver, content
		// and sender ids are checked.
		JSONObject hi = server.greetings.get(1);
		assertEquals(li.getString("id") + " 又见面了", hi.getString("recieve_user") + " " + hi.getString("content"));
		assertEquals(me.getString("id"), hi.getString("send_user"));

		UserInfoPagerActivity other = profile(wang);
		waitFor(() -> "朋友".equals(other.titleTextView.getText().toString()));
		popupItem(other, 2); // 加入黑名单
		waitFor(() -> me.optJSONArray("blacklist") != null);
		assertEquals(wang.getString("id"), me.getJSONArray("blacklist").getString(0));
		// Blacklisting also unfriends both ways: both lists print as [].
		assertEquals("[][]", wang.getJSONArray("friends").toString() + me.getJSONArray("friends"));
	}

	@Test
	public void findFriendByElevenDigitNumber() throws Exception {
		login("13800000001", "我");
		user("13800000002", "小李");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_tab_more).performClick();
		View entry = null;
		// Scans every touchable of the more list and keeps the last one whose text matches; every
		// touchable is cast to TextView.
		for (View v : home.findViewById(R.id.ll_more).getTouchables()) {
			entry = "添加好友".equals(((TextView) v).getText().toString()) ? v : entry;
		}
		entry.performClick();
		AddFriendActivity find = next(home, AddFriendActivity.class);
		EditText phone = find.findViewById(R.id.et_friend_phone);
		// The search button is the second child of the phone field's parent.
		View search = ((ViewGroup) phone.getParent()).getChildAt(1); // 查找
		// Ten digits are refused with a toast before any request.
		phone.setText("1380000000");
		search.performClick();
		assertEquals("好友手机号只能为11位", ShadowToast.getTextOfLatestToast());
		// Eleven digits with no such user get the server's not-found answer.
		phone.setText("13900000000");
		search.performClick();
		waitFor(() -> "该用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		phone.setText("13800000002");
		search.performClick();
		UserInfoPagerActivity page = next(find, UserInfoPagerActivity.class);
		// The found user is not a friend, so the page offers to say hi.
		waitFor(() -> "说声Hi".equals(page.titleTextView.getText().toString()));
		assertEquals("小李", text(page, R.id.tv_name));
	}

	@Test
	public void userPostsPageOpenPicturesAndMusicAndPublishFromTheMenu() throws Exception {
		JSONObject me = login("13800000001", "我");
		// 25 own posts, the last one a music post, which newest first is row 1.
		for (int i = 1; i <= 25; i++) {
			post(me, "第" + i + "条", i == 25 ? "music" : "photo", "");
		}
		UserInfoPagerActivity page = profile(me);
		// The own profile offers to see one's own photos.
		waitFor(() -> "看看自己的照片".equals(text(page, R.id.button_one)));
		page.findViewById(R.id.button_one).performClick();
		UserPhotosActivity photos = next(page, UserPhotosActivity.class);
		ListView list = ((PullToRefreshListView) photos.findViewById(R.id.lv_comment)).getRefreshableView();
		waitFor(() -> list.getCount() == 21); // the header row and the first 20
		pullHoldingRows(list);
		list.setSelection(20);
		waitFor(() -> list.getCount() == 27); // and the other 5, and the footer "已经加载到最后一页"

		View music = adapterRow(list, 1);
		assertEquals("第25条", ((TextView) music.findViewById(R.id.tv_user_desc)).getText().toString());
		music.findViewById(R.id.iv_play_music).performClick();
		// The link is the post's music_url, built from counter 25.
		assertEquals("http://music.example/25.mp3", next(photos, LinkWebActivity.class).getIntent().getStringExtra("link"));
		((ViewGroup) adapterRow(list, 2).findViewById(R.id.ll_img_container)).getChildAt(1).performClick();
		Intent pager = next(photos, PhotoPagerActivity.class).getIntent();
		assertEquals(1, pager.getIntExtra("selected", 0));
		assertEquals(server.url() + "/files/24_1.jpg", pager.getStringArrayListExtra("urls").get(1));

		// rightClick opens the popup, and its music entry opens the music search.
		photos.rightClick(photos.rightButton);
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.findViewById(R.id.btn_music).performClick();
		next(photos, MusicSearchActivity.class);
		photos.rightClick(photos.rightButton);
		menu.findViewById(R.id.btn_photo).performClick();
		PublishPhotoActivity publish = next(photos, PublishPhotoActivity.class);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 相册
		File picture = new File(YApplication.CONTEXT.getCacheDir(), "album.jpg");
		BaseUtils.saveBitmap(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888), picture);
		// The album intent is answered with the saved file's Uri.
		shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		CropImageActivity crop = next(publish, CropImageActivity.class);
		crop.findViewById(R.id.btn_crop_save).performClick();
		back(crop, publish);
		((EditText) publish.findViewById(R.id.et_publish_conent)).setText("新照片");
		publish.rightClick(null);
		// The publish screen finishes after sending and returns to the posts screen.
		waitFor(publish::isFinishing);
		back(publish, photos);
		// the refresh shows the new post first; the page's end, in view, may load the next page at once
		waitFor(() -> "新照片".equals(((TextView) adapterRow(list, 1).findViewById(R.id.tv_user_desc)).getText().toString()));
	}

	@Test
	public void strangersSeeTheNewestTenAndTheBlacklistedNone() throws Exception {
		JSONObject me = login("13800000001", "我"), li = user("13800000002", "小李");
		// 12 posts by a non-friend, more than the 10 a stranger may see.
		for (int i = 1; i <= 12; i++) {
			post(li, "第" + i + "条", "photo", "");
		}
		UserPhotosActivity photos = photos(li);
		ListView list = ((PullToRefreshListView) photos.findViewById(R.id.lv_comment)).getRefreshableView();
		waitFor(() -> list.getCount() == 12); // the header row, 10 posts and the footer
		// Position 11 is the footer, which states that no more posts may be seen.
		assertEquals("您没有查看好友更多照片权限", ((TextView) list.getAdapter().getView(11, null, list)).getText().toString());
		photos.rightClick(photos.rightButton); // 操作选择
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 悄悄屏蔽TA的消息
		waitFor(() -> "屏蔽成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog

		UserPhotosActivity named = Robolectric.buildActivity(UserPhotosActivity.class, new Intent() // with name and mobile only
				.putExtra("name", "小李").putExtra("mobile", "13800000002")).setup().get();
		ListView namedList = ((PullToRefreshListView) named.findViewById(R.id.lv_comment)).getRefreshableView();
		// The same 12 positions, with the title taken from the name extra.
		waitFor(() -> namedList.getCount() == 12);
		assertEquals("小李", named.titleTextView.getText().toString());

		// Once the owner blacklists me, the screen shows no posts at all.
		li.put("blacklist", new JSONArray().put(me.getString("id")));
		UserPhotosActivity none = photos(li);
		// text(View) returns null until child 1 is a TextView, so the wait holds until the
		// permission message is in place.
		waitFor(() -> none.findViewById(R.id.lv_comment) != null && text(((ViewGroup) none.findViewById(R.id.lv_comment)).getChildAt(1)) != null);
		assertEquals("您没有查看好友照片的权限", text(((ViewGroup) none.findViewById(R.id.lv_comment)).getChildAt(1)));
	}

	@Test
	public void storyLikesCommentsRenameAndDelete() throws Exception {
		JSONObject me = login("13800000001", "我");
		// The second post joins the first's story by passing the first's id as series.
		JSONObject first = post(me, "出发", "photo", "");
		post(me, "到了", "photo", first.getString("id"));
		UserPhotosActivity photos = photos(me);
		ListView posts = ((PullToRefreshListView) photos.findViewById(R.id.lv_comment)).getRefreshableView();
		// Header, two posts and the footer.
		waitFor(() -> posts.getCount() == 4);
		adapterRow(posts, 1).findViewById(R.id.btn_one).performClick(); // Story(2)
		StoryListActivity story = next(photos, StoryListActivity.class);
		ListView list = ((PullToRefreshListView) story.findViewById(R.id.lv_comment)).getRefreshableView();
		waitFor(() -> list.getCount() == 3);
		pullHoldingRows(list);
		// The story lists its first post at row 1, the opposite of the posts screen's newest-first
		// order.
		assertEquals("出发", ((TextView) adapterRow(list, 1).findViewById(R.id.tv_user_desc)).getText().toString());

		// Liking and unliking also work on the story screen, changing the likers array on the
		// server.
		adapterRow(list, 1).findViewById(R.id.btn_one).performClick();
		waitFor(() -> "1".equals(((TextView) adapterRow(list, 1).findViewById(R.id.tv_user_count)).getText().toString()));
		assertEquals(me.getString("id"), first.getJSONArray("likers").getString(0));
		adapterRow(list, 1).findViewById(R.id.btn_one).performClick();
		waitFor(() -> first.optJSONArray("likers").length() == 0);

		adapterRow(list, 1).findViewById(R.id.btn_two).performClick();
		idle(10);
		// Marks the comment box as focused, as a tap would.
		shadowOf(story).setCurrentFocus(story.findViewById(R.id.et_comment));
		((EditText) story.findViewById(R.id.et_comment)).setText("真美");
		story.findViewById(R.id.btn_send).performClick();
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// Index 0, because the post had no comments before.
		assertEquals("真美", first.getJSONArray("comments").getJSONObject(0).getString("comment"));

		// Tapping the title bar opens the rename dialog.
		story.titleBar.performClick();
		Dialog name = ShadowDialog.getLatestDialog();
		name.findViewById(R.id.btnsend).performClick();
		assertEquals("请输Story名称", ShadowToast.getTextOfLatestToast());
		((EditText) name.findViewById(R.id.editNickName)).setText("一二三四五六七八九十一");
		name.findViewById(R.id.btnsend).performClick();
		assertEquals("Story名称不能超过10个字节", ShadowToast.getTextOfLatestToast());
		((EditText) name.findViewById(R.id.editNickName)).setText("海边");
		name.findViewById(R.id.btnsend).performClick();
		// server.posts index 1 is the first post, whose id is the story id, and it now holds the
		// new name.
		waitFor(() -> "海边".equals(story.titleTextView.getText().toString()));
		assertEquals("海边", server.posts.get(1).getString("series_name"));
		server.route("/open/post/change_series_name/", req -> ApiServer.data("名称不可用")); // an error message for data
		story.titleBar.performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.editNickName)).setText("山顶");
		rename.findViewById(R.id.btnsend).performClick();
		waitFor(() -> "修改Story名称失败".equals(ShadowToast.getTextOfLatestToast()));
		// A failed rename leaves the title as it was.
		assertEquals("海边", story.titleTextView.getText().toString());

		// Row 2 is the second post; deleting it leaves the first alone on the server.
		adapterRow(list, 2).findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getCount() == 2);
		assertEquals(1, server.posts.size());
		assertEquals("出发", server.posts.get(0).getString("content"));
	}

	@Test
	public void postCommentsPageAndReplyAfterTheNickname() throws Exception {
		JSONObject me = login("13800000001", "我");
		JSONObject post = post(me, "晚霞", "photo", "");
		for (int i = 1; i <= 25; i++) {
			// accumulate appends to the existing comments array: 25 comments, the seconds of
			// added_on 1 to 25, each with an empty quote object.
			post.accumulate("comments", new JSONObject().put("id", "c" + i).put("post_id", post.getString("id"))
					.put("comment", "评论" + i).put("nick_name", "路人").put("added_on", String.format("2024-01-01 10:00:%02d", i))
					.put("quote", new JSONObject()));
		}
		UserPhotosActivity photos = photos(me);
		ListView posts = ((PullToRefreshListView) photos.findViewById(R.id.lv_comment)).getRefreshableView();
		// Header, one post and the footer.
		waitFor(() -> posts.getCount() == 3);
		ViewGroup comments = adapterRow(posts, 1).findViewById(R.id.comments_container);
		comments.getChildAt(3).performClick(); // 更多评论
		PostsCommentsListActivity page = next(photos, PostsCommentsListActivity.class);
		ListView list = ((PullToRefreshListView) page.findViewById(R.id.lv_comment)).getRefreshableView();
		// Header and the first 20 comments.
		waitFor(() -> list.getCount() == 21);
		list.setSelection(20);
		// 26 is the header and all 25 comments; 27 adds the end footer.
		waitFor(() -> list.getCount() == 26);
		list.setSelection(25);
		waitFor(() -> list.getCount() == 27);
		// Scrolling brings the footer in as the last child; a motionless drag on it is a tap that
		// must not act as an item click.
		list.scrollListBy(200);
		View footer = list.getChildAt(list.getChildCount() - 1);
		assertTrue(shows(footer, "已经是最后一条评论啦"));
		drag(list, 10, footer.getTop() + 5, 0); // not an item
		idle(500);

		EditText box = page.findViewById(R.id.et_comment);
		// A single ACTION_DOWN on the box first asks for a nickname.
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Dialog nick = ShadowDialog.getLatestDialog();
		((EditText) nick.findViewById(R.id.editNickName)).setText("小明");
		nick.findViewById(R.id.btnsend).performClick();
		// The dialog stores the nickname through UserUtils.
		assertEquals("小明", UserUtils.getNickname());

		shadowOf(page).setCurrentFocus(box);
		page.findViewById(R.id.btn_send).performClick();
		assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());
		box.setText("好看");
		page.findViewById(R.id.btn_send).performClick();
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// 25 seeded comments plus the new one.
		assertEquals(26, post.getJSONArray("comments").length());
		list.performItemClick(null, 2, 2); // reply to 评论2
		idle(1000);
		assertEquals("回复：路人", box.getHint().toString());
		box.setText("同意");
		page.findViewById(R.id.btn_send).performClick();
		// The reply is appended as the 27th comment, quotes c2, and is sent under the login name,
		// not the nickname.
		waitFor(() -> post.optJSONArray("comments").length() == 27);
		assertEquals("c2", post.getJSONArray("comments").getJSONObject(26).getJSONObject("quote").getString("id"));
		assertEquals("我", post.getJSONArray("comments").getJSONObject(26).getString("nick_name"));
	}

	@Test
	public void aCommentAnsweredAfterTheKeyboardClosedCountsOnItsPost() throws Exception {
		JSONObject me = login("13800000001", "我");
		JSONObject post = post(me, "晚霞", "photo", "");
		// Touch mode, so taps move focus as on a phone.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		UserPhotosActivity photos = photos(me);
		// Keeps Robolectric's current focus with the window's focus.
		photos.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(photos).setCurrentFocus(now));
		ListView posts = ((PullToRefreshListView) photos.findViewById(R.id.lv_comment)).getRefreshableView();
		waitFor(() -> posts.getCount() == 3);
		// idle lets the first layout of the row finish.
		idle(500);
		adapterRow(posts, 1).findViewById(R.id.btn_two).performClick(); // 评论
		idle(10);
		((EditText) photos.findViewById(R.id.et_comment)).setText("真美");
		photos.findViewById(R.id.btn_send).performClick();
		Thread.sleep(500); // the comment is sent; its answer waits for the main looper
		photos.OnResize(480, 800, 480, 400); // the keyboard closes before the answer comes
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("真美", post.getJSONArray("comments").getJSONObject(0).getString("comment"));
		// The row's container shows one comment view.
		assertEquals(1, ((ViewGroup) adapterRow(posts, 1).findViewById(R.id.comments_container)).getChildCount());
	}

	@Test
	public void aDeletedPostLeavesTheNextRowItsOwnStory() throws Exception {
		JSONObject me = login("13800000001", "我");
		// Two posts share a story and a third stands alone; newest first, the rows are the lone
		// post, the second, then the first.
		JSONObject first = post(me, "出发", "photo", "");
		post(me, "到了", "photo", first.getString("id"));
		post(me, "独自", "photo", "");
		UserPhotosActivity photos = photos(me);
		ListView posts = ((PullToRefreshListView) photos.findViewById(R.id.lv_comment)).getRefreshableView();
		// Header, three posts and the footer.
		waitFor(() -> posts.getCount() == 5);
		adapterRow(posts, 1).findViewById(R.id.tv_user_count).performClick(); // 删除, kept hidden in this list
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> posts.getCount() == 4);
		// Once the lone post is gone, the second post's row still shows its own story count of 2.
		assertEquals("Story(2)", ((TextView) adapterRow(posts, 1).findViewById(R.id.btn_one)).getText().toString());
	}

	@Test
	public void aPageClosedWhileLoadingClosesItsLoadingDialog() throws Exception {
		login("13800000001", "我");
		CountDownLatch answer = new CountDownLatch(1);
		// The user_info route blocks on the latch, so the request stays open while the page is
		// torn down.
		server.route("/open/user/user_info/", req -> {
			answer.await();
			return ApiServer.data("该用户不存在");
		});
		ActivityController<UserInfoPagerActivity> page = Robolectric.buildActivity(UserInfoPagerActivity.class,
				new Intent().putExtra("mobile", "13800000002")).setup();
		// The latest dialog is the loading dialog, showing right after setup.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Full teardown, while the answer is still held back.
		page.pause().stop().destroy();
		// The answer is released only after destroy, and the dialog is checked right after.
		answer.countDown();
		assertFalse(loading.isShowing());
	}

	// ---- helpers ----

	/** Logs in as login(mobile) does, under the given name. */
	private JSONObject login(String mobile, String name) throws Exception {
		// login(mobile) also gets the name, on the server record and saved locally.
		JSONObject me = login(mobile).put("name", name);
		UserUtils.saveName(name);
		return me;
	}

	private JSONObject user(String mobile, String name) throws Exception {
		// Other users get gender 0, a city and an avatar served by the stub.
		JSONObject user = new JSONObject().put("id", server.newId()).put("mobile", mobile).put("name", name).put("gender", "0")
				.put("loc_city", "上海").put("avatar", new JSONObject().put("mobile_url", server.url() + "/files/a.jpg"));
		server.users.put(user.getString("id"), user);
		return user;
	}

	private static void befriend(JSONObject a, JSONObject b) throws Exception {
		// accumulate stores a plain value on the first call and an array on later ones, so
		// repeated calls give several friends.
		a.accumulate("friends", b.getString("id"));
		b.accumulate("friends", a.getString("id"));
	}

	/** The profile as the feeds open it: with name and mobile only. */
	private static UserInfoPagerActivity profile(JSONObject user) throws Exception {
		return Robolectric.buildActivity(UserInfoPagerActivity.class, new Intent()
				.putExtra("name", user.getString("name")).putExtra("mobile", user.getString("mobile"))).setup().get();
	}

	private static void popupItem(UserInfoPagerActivity page, int item) {
		// Opens the right-button popup, clicks the view found with item in its content, then idles
		// so the click's work runs.
		page.rightClick(page.rightButton);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		idle(10);
	}

	private static String text(android.app.Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	private static String text(View view) {
		// Returns null for a view that is not a TextView, so waits can test for it.
		return view instanceof TextView ? ((TextView) view).getText().toString() : null;
	}

	/**
	 * Counter used by post(); JUnit builds a new test instance per test, so each test starts it at
	 * 0.
	 */
	private int added;

	/** A post of user's as PostArea keeps it (newest first), with two pictures, in a new or the given story. */
	private JSONObject post(JSONObject user, String content, String type, String series) throws Exception {
		String id = server.newId();
		JSONArray pictures = new JSONArray();
		// Incremented before use: the first post is number 1, so its pictures are 1_0 and 1_1 and
		// its music file is 1.mp3.
		added++;
		for (int i = 0; i < 2; i++) {
			String url = server.url() + "/files/" + added + "_" + i + ".jpg";
			pictures.put(new JSONObject().put("mobile_url", url).put("mobile_large_url", url).put("thumb_url", url));
		}
		JSONObject post = new JSONObject().put("id", id).put("user_id", user.getString("id")).put("content", content)
				.put("type", type).put("music_url", "http://music.example/" + added + ".mp3").put("photos", pictures)
				.put("series_id", series.isEmpty() ? id : series).put("series_name", "")
				.put("added_on", String.format("2024-01-01 10:%02d:00", added)).put("comments", new JSONArray());
		// Inserting at the head keeps server.posts newest first.
		server.posts.add(0, post);
		return post;
	}

	/** A user's posts, as the feeds open them. */
	private static UserPhotosActivity photos(JSONObject user) throws Exception {
		// The bean carries only name and mobile.
		UserBean bean = new UserBean();
		bean.name = user.getString("name");
		bean.mobile = user.getString("mobile");
		return Robolectric.buildActivity(UserPhotosActivity.class, new Intent().putExtra("user", bean)).setup().get();
	}

	/** The list's row at position, as its adapter binds it. */
	private static View adapterRow(ListView list, int position) {
		// A null convertView makes the adapter build and bind a fresh row, so the position need
		// not be on screen.
		return list.getAdapter().getView(position, null, list);
	}
}
