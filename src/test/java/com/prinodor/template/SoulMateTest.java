/*
 * Robolectric tests of the friends list, greeting list and chat screens, run against the test API
 * server inherited from AppTest. Each test starts from twoUsers: a logged-in user and a friend
 * with id 7 on the server, with SoulMateArea giving the server's chat sessions and dialogs.
 * Helpers set up server state (befriend, word), open screens as the app opens them (more, chat)
 * and play user input (send, hold, longPress). The tests then wait for list counts, toasts or
 * server records to settle. Counts read through a list's adapter include the pull-to-refresh
 * header, so a chat with two words counts 3 and an empty chat counts 1.
 */
package com.prinodor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinodor.template.activity.HomeActivity;
import com.prinodor.template.activity.PhotoPagerActivity;
import com.prinodor.template.activity.soulMate.ChatActivity;
import com.prinodor.template.activity.soulMate.ChatAdapter;
import com.prinodor.template.activity.soulMate.FriendsListActivity;
import com.prinodor.template.activity.soulMate.GreetingListActivity;
import com.prinodor.template.activity.user.UserInfoPagerActivity;
import com.prinodor.template.base.YApplication;
import com.prinodor.template.bean.FriendsBean;
import com.prinodor.template.bean.UserBean;
import com.prinodor.template.cache.RefreshTypeCache;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.cropBitmap.CropImageActivity;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.widget.list.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import stubs.server.ApiServer;
import stubs.server.SoulMateArea;

public class SoulMateTest extends AppTest {

	/**
	 * The server's own records of the logged-in user and the friend; the server reads and changes
	 * these same objects, so edits made here reach it, and the friendship the server makes shows
	 * up here.
	 */
	private JSONObject me, friend;
	/**
	 * The server's chat data: the session between two users and the dialogs (words) in it.
	 */
	private SoulMateArea area;

	@Before
	public void twoUsers() throws Exception {
		// login signs in with this number and returns that user's record; its id is read back
		// throughout as me.getString("id").
		me = login("13800138000");
		// Id 7 is the friend id that every helper below uses as sender and peer.
		friend = ApiServer.obj("id", "7", "mobile", "13900139000", "name", "小红", "avatar", ApiServer.obj("thumb_url", ""));
		server.users.put("7", friend);
		area = SoulMateArea.of(server);
	}

	@Test
	public void friendsListShowsLastWordAndUnreadCountAndOpensTheChat() throws Exception {
		// The list starts empty, so the empty view and its prompt must show before any friend
		// exists.
		FriendsListActivity friends = more();
		ListView list = list(friends, R.id.lv_message);
		waitFor(() -> list.getEmptyView() != null);
		assertEquals("您暂时未添加任何好友", ((TextView) list.getEmptyView()).getText().toString());

		// The pull runs with the network off and is over once the no-network toast shows.
		offline(() -> drag(friends.findViewById(R.id.lv_message), 10, 10, 268));
		// Friendship and two unread words are added straight on the server while the list is idle.
		befriend();
		word("content", "在吗");
		word("content", "晚上一起吃饭");
		drag(friends.findViewById(R.id.lv_message), 10, 10, 268); // the offline pull has ended
		// Count 2 is the header plus the one friend row.
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = adapterRow(list, 0);
		assertEquals("小红", text(row, R.id.tv_friend_name));
		assertEquals(R.drawable.moren, shadowOf(((ImageView) row.findViewById(R.id.iv_friend_logo)).getDrawable()).getCreatedFromResId());
		assertEquals("晚上一起吃饭", text(row, R.id.tv_friend_say));
		// Both words are unread, so the badge reads 2 and the row quotes the newer word.
		assertEquals("2", text(row, R.id.tv_count));
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_count).getVisibility());

		// Position 1 is the first row after the header.
		list.performItemClick(row, 1, 0);
		ChatActivity chat = next(friends, ChatActivity.class);
		ListView chatList = list(chat, R.id.lv_chat);
		// Header plus the two words; opening the chat also marks both read on the server, as the
		// next asserts check.
		waitFor(() -> chatList.getAdapter().getCount() == 3);
		assertEquals("在吗", text(adapterRow(chatList, 0), R.id.tv_friend_msg));
		assertEquals("小红", chat.titleTextView.getText().toString());
		assertTrue(area.dialogs.stream().allMatch(d -> d.optBoolean("read")));

		// Pauses the list as if the chat covered it, and caches a greeting count so that a poll
		// would have a badge to show.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(friends); // the chat covers the list
		RefreshTypeCache.setRefreshType("unread_greeting_count", "1");
		// Runs 181 s of the paused list's scheduled work; the badge staying hidden shows that no
		// poll updated it.
		idle(181000);
		Thread.sleep(200); // a poll's worker, if one ran, posts its result
		idle(10);
		assertEquals(View.GONE, friends.findViewById(R.id.greeting_count).getVisibility()); // not polled while away
		// Resuming alone must make the greeting badge visible.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(friends);
		waitFor(() -> friends.findViewById(R.id.greeting_count).getVisibility() == View.VISIBLE);
	}

	@Test
	public void greetingOpensAChatWhoseReplyMakesFriendsAndIsDeletedFromTheLongPressMenu() throws Exception {
		// An unread greeting from the friend to me; befriend is not called, so the two are not
		// friends yet.
		server.greetings.add(ApiServer.obj("id", "31", "send_user", "7", "recieve_user", me.getString("id"),
				"content", "你好呀", "added_on", "2024-05-01 10:00:00.000", "time", "05-01 10:00", "read", "false"));
		FriendsListActivity friends = more();
		// The title bar's right side opens the greeting list.
		friends.rightLayout.performClick();
		GreetingListActivity greetings = next(friends, GreetingListActivity.class);
		ListView list = list(greetings, R.id.lv_message);
		// Header plus the one greeting.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("小红", text(adapterRow(list, 0), R.id.tv_friend_name));
		assertEquals("你好呀", text(adapterRow(list, 0), R.id.tv_friend_say));

		list.performItemClick(adapterRow(list, 0), 1, 0);
		ChatActivity chat = next(greetings, ChatActivity.class);
		// Replying in a chat opened from a greeting makes the two users friends on the server, in
		// both users' lists.
		send(chat, "你好");
		waitFor(() -> area.dialogs.size() == 1);
		assertEquals("[\"7\"]", me.getJSONArray("friends").toString());
		assertEquals("[\"" + me.getString("id") + "\"]", friend.getJSONArray("friends").toString());
		// Closing the chat and handing back its cancelled result brings the greeting list to the
		// front for the long-press menu.
		chat.finish();
		shadowOf(greetings).receiveResult(chat.getIntent(), Activity.RESULT_CANCELED, null);
		idle(10);

		longPress(list, 0); // 回复
		next(greetings, ChatActivity.class);
		// Menu item 1 opens the friend's profile with the user record as a serializable extra;
		// item 2 deletes the greeting on the server and from the list, leaving only the header.
		longPress(list, 1);
		Intent profile = shadowOf(greetings).getNextStartedActivity();
		assertEquals(UserInfoPagerActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("小红", ((UserBean) profile.getSerializableExtra("user")).name);
		longPress(list, 2);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertTrue(server.greetings.isEmpty());
	}

	@Test
	public void greetingsPulledOfflineCanBePulledAgainAndAFailedDeleteKeepsTheGreeting() throws Exception {
		server.greetings.add(ApiServer.obj("id", "31", "send_user", "7", "recieve_user", me.getString("id"),
				"content", "你好呀", "added_on", "2024-05-01 10:00:00.000", "time", "05-01 10:00", "read", "false"));
		// Built on its own, so only this screen's requests reach the server log.
		GreetingListActivity greetings = Robolectric.buildActivity(GreetingListActivity.class).setup().get();
		ListView list = list(greetings, R.id.lv_message);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The offline pull sends no request: the count of 2 greeting requests below is the first
		// load plus the online pull.
		offline(() -> drag(greetings.findViewById(R.id.lv_message), 10, 10, 268));
		drag(greetings.findViewById(R.id.lv_message), 10, 10, 268);
		waitFor(() -> server.log.stream().filter(l -> l.startsWith("/open/greeting/greetings/")).count() == 2);

		// From here on, the delete route answers with an error body.
		server.route("/open/greeting/delete/", req -> ApiServer.obj("error", "服务器忙"));
		// Item 2 of the menu is delete; after the failure toast the row stays, so the count is
		// still header plus one.
		longPress(list, 2);
		waitFor(() -> ShadowToast.showedToast("删除失败"));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void historyLoadsOlderPagesOnPullDownAPictureOpensThePagerAndAVoicePlays() throws Exception {
		// Twelve words in this order: a photo, a voice, then ten texts.
		befriend();
		String picture = server.store("p.jpg", new byte[]{1});
		String voice = server.store("v.amr", new byte[]{1});
		word("photo", ApiServer.obj("mobile_url", picture, "mobile_large_url", picture));
		word("recording", ApiServer.obj("length", 3, "length_human", "3\"", "link", voice));
		for (int i = 1; i <= 10; i++) {
			word("content", "第" + i + "句");
		}
		ChatActivity chat = chat();
		ListView list = list(chat, R.id.lv_chat);
		// The first page holds the ten newest words, so the photo and voice are left out: header
		// plus ten, starting at the first text.
		waitFor(() -> list.getAdapter().getCount() == 11);
		assertEquals("第1句", text(adapterRow(list, 0), R.id.tv_friend_msg));
		drag(chat.findViewById(R.id.lv_chat), 10, 10, 268);
		// Pulling down loads the older page, which puts the photo at row 0 and the voice at row 1.
		waitFor(() -> list.getAdapter().getCount() == 13);

		// The photo's image opens the pager with just this picture's URL.
		adapterRow(list, 0).findViewById(R.id.iv_frinend_share_image).performClick();
		Intent pager = shadowOf(chat).getNextStartedActivity();
		assertEquals(PhotoPagerActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals(Collections.singletonList(picture), pager.getStringArrayListExtra("urls"));

		// Media info for the voice link: 3000 ms long, prepared with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(3000, 0));
		View row = adapterRow(list, 1);
		row.findViewById(R.id.tv_friend_msg).performClick();
		idle(10);
		ChatAdapter adapter = (ChatAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		MediaPlayer player = adapter.getPlayer();
		// The adapter keeps one MediaPlayer; tapping the voice row sets its data source to the
		// link and starts it.
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(voice), shadowOf(player).getDataSource());
		row.findViewById(R.id.tv_friend_msg).performClick(); // one voice plays at a time
		assertSame(player, adapter.getPlayer());
		// Advancing past the 3000 ms duration lets the voice finish.
		idle(3500);
		row = list.getAdapter().getView(list.getHeaderViewsCount() + 2, row, list); // the row reused for a text
		row.findViewById(R.id.tv_friend_msg).performClick();
		// A tap on a text row, even one drawn into a recycled voice row, leaves the same player in
		// place.
		assertSame(player, adapter.getPlayer());
	}

	@Test
	public void aVoiceThatCannotLoadIsLetGoAndOneOnASlowNetworkLeavesTheScreenFree() throws Exception {
		befriend();
		String voice = server.store("v.amr", new byte[]{1});
		// The first voice links to a file the server never stored; the second links to one it did.
		word("recording", ApiServer.obj("length", 3, "length_human", "3\"", "link", server.url() + "/files/gone.amr"));
		word("recording", ApiServer.obj("length", 3, "length_human", "3\"", "link", voice));
		ChatActivity chat = chat();
		ListView list = list(chat, R.id.lv_chat);
		waitFor(() -> list.getAdapter().getCount() == 3);
		ChatAdapter adapter = (ChatAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		adapterRow(list, 0).findViewById(R.id.tv_friend_msg).performClick(); // a link the player cannot read
		idle(10);
		// After the load fails, the adapter's player ends in the END state and a toast reports the
		// failure.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(adapter.getPlayer()).getState());
		assertTrue(ShadowToast.showedToast("语音播放失败"));
		TextView gone = adapterRow(list, 0).findViewById(R.id.tv_friend_msg);
		// The row's play icon comes back, so the voice can be tapped again.
		assertEquals(R.drawable.icon_action_play, shadowOf(gone.getCompoundDrawables()[0]).getCreatedFromResId());

		// This voice takes 2000 ms to prepare and lasts 3000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(3000, 2000));
		long before = SystemClock.uptimeMillis();
		adapterRow(list, 1).findViewById(R.id.tv_friend_msg).performClick(); // 2 s to load
		assertEquals(before, SystemClock.uptimeMillis()); // the screen was not held meanwhile
		// Playback starts only once the 2 s preparation has passed, which shows preparation does
		// not run on the tap itself.
		idle(2000);
		assertTrue(adapter.getPlayer().isPlaying());
	}

	@Test
	@Config(shadows = NoSoundRecorder.class)
	public void aRecorderThatCapturesNothingOrCannotStartSendsNothing() throws Exception {
		befriend();
		ChatActivity chat = chat();
		ListView list = list(chat, R.id.lv_chat);
		// Not busy: prepare and start succeed, but hold(chat, 100) lets go well within the
		// recorder's 500 ms, so stop throws and nothing is sent.
		NoSoundRecorder.busy = false;
		chat.voice(chat.findViewById(R.id.btn_send));
		hold(chat, 100); // let go at once: nothing captured
		// Busy: prepare throws, and this must end in the can't-record toast.
		NoSoundRecorder.busy = true;
		hold(chat, 2100);
		assertTrue(ShadowToast.showedToast("无法录音"));
		// Only the header is left, and the server got no dialog from either attempt.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(area.dialogs.isEmpty());
	}

	/** A recorder as a device has it when the microphone gives nothing: prepare fails while busy, stop fails without sound. */
	@Implements(MediaRecorder.class)
	public static class NoSoundRecorder extends ShadowMediaRecorder {
		/**
		 * Static so the test can switch it without reaching the shadow instance the chat's
		 * recorder gets.
		 */
		static boolean busy;
		/**
		 * Set only by a prepare that succeeded; start refuses to run without it.
		 */
		private boolean prepared;
		/**
		 * Wall-clock time of start; 0 means start never ran, which stop treats as a failure.
		 */
		private long started;

		@Implementation
		protected void prepare() {
			if (busy) {
				throw new IllegalStateException("microphone busy");
			}
			prepared = true;
		}

		@Implementation
		protected void start() {
			if (!prepared) {
				throw new IllegalStateException("not prepared");
			}
			started = System.currentTimeMillis();
		}

		@Implementation
		protected void stop() {
			// A recording started at time t throws if stopped before t + 500 ms or if it never
			// started; hold(chat, 100) stops after about 100 ms and so throws.
			if (started == 0 || System.currentTimeMillis() - started < 500) {
				throw new RuntimeException("stop failed.");
			}
		}
	}

	@Test
	public void sendsTextACroppedCameraPictureAndVoiceHeldTwoSecondsButNotShorter() throws Exception {
		befriend();
		ChatActivity chat = chat();
		ListView list = list(chat, R.id.lv_chat);
		// Switches the input to the talk button; a 1000 ms hold must send nothing, leaving only
		// the header.
		chat.voice(chat.findViewById(R.id.btn_send));
		hold(chat, 1000);
		assertEquals(1, list.getAdapter().getCount());
		send(chat, "晚上好");
		waitFor(() -> sent(list, 0));
		// A text message carries content and no recording field.
		assertEquals("晚上好", area.dialogs.get(0).getString("content"));
		assertFalse(area.dialogs.get(0).has("recording"));
		assertEquals("晚上好", text(adapterRow(list, 0), R.id.tv_mine_msg));

		// The image button opens a popup window; its camera item fires an image-capture intent
		// whose output extra names the file to write.
		chat.img(chat.findViewById(R.id.btn_send));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_photo).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a 300x150 picture to the path named by the intent's output Uri, as a camera app
		// would.
		BaseUtils.saveBitmap(Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888),
				new File(((Uri) camera.getParcelableExtra("output")).getPath()));
		// RESULT_OK makes the chat open the crop screen on that picture.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		CropImageActivity crop = next(chat, CropImageActivity.class);
		crop.findViewById(R.id.btn_crop_save).performClick();
		// The crop screen's own result code goes back to the chat, which then uploads and sends
		// the cropped picture.
		shadowOf(chat).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), null);
		waitFor(() -> sent(list, 1));
		Bitmap sent = BitmapFactory.decodeStream(new URL(area.dialogs.get(1).getJSONObject("photo").getString("mobile_url")).openStream());
		// The picture on the server is 200 by 200, not the 300x150 source.
		assertEquals(Arrays.asList(200, 200), Arrays.asList(sent.getWidth(), sent.getHeight()));

		chat.voice(chat.findViewById(R.id.btn_send));
		// A 2100 ms hold is long enough where 1000 ms was not; the server gets length 2 and the
		// row shows 2 seconds.
		hold(chat, 2100);
		waitFor(() -> sent(list, 2));
		assertEquals(2, area.dialogs.get(2).getJSONObject("recording").getInt("length"));
		assertEquals("2\"", text(adapterRow(list, 2), R.id.tv_mine_msg));
	}

	@Test
	public void aPushForTheOpenChatReloadsItAndOneForAnotherShowsANotification() throws Exception {
		befriend();
		word("content", "出发了");
		System.setProperty("robolectric.validateReceiverExportFlags", "true"); // as Android 14 checks an app that targets it
		ChatActivity chat;
		try {
			chat = chat();
		} finally {
			// Cleared in finally, so the flag covers only the creation of this chat, even if
			// creation throws.
			System.clearProperty("robolectric.validateReceiverExportFlags");
		}
		ListView list = list(chat, R.id.lv_chat);
		waitFor(() -> list.getAdapter().getCount() == 2);
		word("content", "到家了");
		// This session id is what a push's extras name under v to point at the open chat.
		String session = area.session(me.getString("id"), "7", false).getString("id");
		// A push naming the open chat's session makes the chat reload and show the new word.
		JPushInterface.sendCustomMessage("小红: 到家了", "{\"a\":\"msg\",\"v\":\"" + session + "\"}");
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("到家了", text(adapterRow(list, 1), R.id.tv_friend_msg));

		// Session 999 is not the open chat, so this push becomes a notification with the message
		// text.
		JPushInterface.sendCustomMessage("小刚: 在吗", "{\"a\":\"msg\",\"v\":\"999\"}");
		idle(10);
		NotificationManager nm = (NotificationManager) YApplication.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals("小刚: 在吗", all.get(0).extras.getString(Notification.EXTRA_TEXT));
		JPushInterface.sendCustomMessage("系统通知", null); // a push with no extras
		idle(10);
		assertEquals("系统通知", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

		// Installs a second app and sends the chat's message broadcast from its context; the
		// newest notification is still the system one, so the broadcast posted nothing.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(YApplication.CONTEXT.getPackageManager()).installPackage(other);
		YApplication.CONTEXT.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(ChatActivity.MESSAGE_RECEIVED_ACTION)
				.putExtra(ChatActivity.KEY_MESSAGE, "中奖了").putExtra(ChatActivity.KEY_EXTRAS, "{}"));
		idle(10);
		assertEquals("系统通知", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)); // another app's reaches nothing
	}

	/** Does step with the network off, until the screen says so, then turns it on again. */
	private static void offline(Runnable step) {
		ConnectivityManager cm = (ConnectivityManager) YApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so that the same network comes back afterwards.
		NetworkInfo on = cm.getActiveNetworkInfo();
		// Reset so that an earlier no-network toast cannot end the wait below.
		ShadowToast.reset();
		shadowOf(cm).setActiveNetworkInfo(null);
		step.run();
		waitFor(() -> ShadowToast.showedToast(YApplication.CONTEXT.getString(R.string.no_network_msg)));
		shadowOf(cm).setActiveNetworkInfo(on);
	}

	private void befriend() throws Exception {
		// Friendship is mutual: each record lists the other's id.
		me.put("friends", new JSONArray().put("7"));
		friend.put("friends", new JSONArray().put(me.getString("id")));
	}

	/** A word from the friend to me, as the server keeps it. */
	private void word(String key, Object value) throws Exception {
		// Every word goes into the one session between me and the friend, found through
		// area.session.
		JSONObject session = area.session(me.getString("id"), "7", true);
		// key names the kind of word (content, photo or recording) and value holds its body; the
		// friend is the sender and read is false, so each counts as unread.
		area.dialogs.add(ApiServer.obj("id", server.newId(), "usersession", session.getString("id"), "sender", "7",
				"reciever", me.getString("id"), "read", false, "added_on", "2024-05-01 10:00:00.000", "time", "05-01 10:00", key, value));
	}

	private FriendsListActivity more() {
		// Goes through the home screen's more tab and taps the entry whose text is Soul Mates.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_tab_more).performClick();
		ViewGroup page = home.findViewById(R.id.ll_more);
		// Each child of the more page is read as a TextView.
		for (int i = 0; i < page.getChildCount(); i++) {
			if ("Soul Mates".equals(((TextView) page.getChildAt(i)).getText().toString())) {
				page.getChildAt(i).performClick();
			}
		}
		return next(home, FriendsListActivity.class);
	}

	/** The chat with the friend, started as FriendsListActivity starts it. */
	private ChatActivity chat() throws Exception {
		JSONObject session = area.session(me.getString("id"), "7", true);
		// The extras match what the friends list puts in: the session id with the friend's record,
		// and where the chat was opened from.
		Intent intent = new Intent(YApplication.CONTEXT, ChatActivity.class)
				.putExtra("person", new FriendsBean(ApiServer.obj("id", session.getString("id"), "friend", friend)))
				.putExtra("type", ChatActivity.ComeFromType.frinends);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	private static void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.et_comment)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
	}

	/** Whether my message i is on the server and shown as sent. */
	private boolean sent(ListView list, int i) {
		// All three must hold: the server has message i, the list has a row for it past the
		// header, and that row's loading spinner is gone.
		return area.dialogs.size() > i && list.getAdapter().getCount() > list.getHeaderViewsCount() + i
				&& adapterRow(list, i).findViewById(R.id.pb_loading).getVisibility() == View.GONE;
	}

	/** Holds the talk button for ms (of the clock the chat reads) while the recorder's file fills. */
	private static void hold(ChatActivity chat, long ms) throws Exception {
		View button = chat.findViewById(R.id.btn_voice_handle);
		// Event times 0 and ms give the press a length of ms, and Thread.sleep also lets the real
		// clock run, which NoSoundRecorder measures.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Puts an AMR header into the chat's voice file so the file is not empty when the press
		// ends.
		Files.write(SCacheFile.getChatVoice().toPath(), new byte[]{'#', '!', 'A', 'M', 'R'});
		Thread.sleep(ms);
		button.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 0, 0, 0));
		idle(10);
	}

	/** Presses the first row with a finger until the menu shows, releases it, and picks item. */
	private static void longPress(ListView list, int item) {
		View row = row(list, 0);
		// Centre of the first row, in the list's coordinates.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Twice the long-press timeout makes sure the long press fires before the release.
		idle(ViewConfiguration.getLongPressTimeout() * 2);
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle(10);
		assertNull(shadowOf((Activity) list.getContext()).getNextStartedActivity()); // the release opens nothing
		// Picks the item on the menu dialog the long press opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle(10);
	}

	private static ListView list(Activity a, int id) {
		// The pull-to-refresh widget wraps the ListView that holds the adapter and the header.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The row of item i below the list's headers, as the adapter draws it. */
	private static View adapterRow(ListView list, int i) {
		// A fresh view (no recycled one), so the row shows the item whatever is on screen.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}
}
