/*
 * Drives the photo and music publishing screens end to end under Robolectric, then checks the JSON
 * posts recorded in server.posts. Each step acts as a user or the system would: it taps views,
 * answers list dialogs and returns results for the intents the activity started. Adding a picture
 * runs in a fixed order: tapping the last slot opens a list dialog, pick answers it, receiveResult
 * returns the picture, and crop saves it and returns to the publisher. ShadowWXApi swaps the SDK
 * factory for a proxy whose share requests collect in one static list. Publishing finishes after
 * the click returns, so tests wait on a toast or on the activity finishing.
 */
package com.prinodor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prinodor.template.activity.hi.MusicListActivity;
import com.prinodor.template.activity.hi.MusicSearchActivity;
import com.prinodor.template.activity.hi.MusicWebActivity;
import com.prinodor.template.activity.hi.PublishPhotoActivity;
import com.prinodor.template.base.YApplication;
import com.prinodor.template.bean.SongBean;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.cropBitmap.CropImageActivity;
import com.prinodor.template.utils.BaseUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Registering the shadow for the whole class means any factory call made by an activity in these
 * tests gets the recording proxy.
 */
@Config(shadows = PublishTest.ShadowWXApi.class)
public class PublishTest extends AppTest {

	/** An OpenSDK that keeps what the app hands it; WeChat, the host app, is not on this device. */
	@Implements(className = "com.tencent.mm.opensdk.openapi.WXAPIFactory", isInAndroidSdk = false)
	public static class ShadowWXApi {
		/**
		 * Static, so requests from earlier tests stay here unless cleared; only the sharing test
		 * clears it before reading index 0.
		 */
		static final List<BaseReq> sent = new ArrayList<>();

		@Implementation
		protected static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
			// Any method with a boolean return reports true, so the app goes on to send; every
			// other method gets null back.
			return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] { IWXAPI.class }, (proxy, method, args) -> {
				if (method.getName().equals("sendReq")) {
					// Requests are kept in the order they were sent.
					sent.add((BaseReq) args[0]);
				}
				return method.getReturnType() == boolean.class ? true : null;
			});
		}
	}

	@Test
	public void photoPostWithAlbumAndCameraPictures() throws Exception {
		// Logging in comes first, because the last test shows that posting without a login fails
		// and records nothing.
		login("13800138000");
		PublishPhotoActivity publish = publishPhoto();
		// publishPhoto opens the source picker as soon as it starts, so it is dismissed before the
		// first tap.
		pick(2); // the picker opened at once: 取消
		publish.rightClick(null);
		// With no picture added, publishing stops at this toast.
		assertEquals("请添加要上传的图片", ShadowToast.getTextOfLatestToast());

		addFromAlbum(publish, 400, 300);
		addFromCamera(publish);
		// Two filled slots plus the trailing empty slot give 3 children.
		assertEquals(3, slots(publish).getChildCount());
		((EditText) publish.findViewById(R.id.et_publish_conent)).setText("春天来了");
		publish.rightClick(null);
		waitFor(publish::isFinishing);

		// A result code of 1 is what the publisher hands back to its caller after a successful
		// post.
		assertEquals(1, shadowOf(publish).getResultCode());
		JSONObject post = server.posts.get(0);
		assertEquals("春天来了", post.getString("content"));
		assertEquals("photo", post.getString("type"));
		assertEquals(2, post.getJSONArray("photos").length());
		Bitmap picture = BitmapFactory.decodeStream(new java.net.URL(post.getJSONArray("photos").getJSONObject(0).getString("mobile_url")).openStream());
		// The first photo was picked at 400x300 but comes back 200 pixels wide, so the upload is
		// not the picked original.
		assertEquals(200, picture.getWidth());
	}

	@Test
	public void sharesThePostToWeChatAfterPublishing() throws Exception {
		login("13800138000");
		// Cleared here because the list is static and shared with other tests.
		ShadowWXApi.sent.clear();
		PublishPhotoActivity publish = publishPhoto();
		pick(2);
		addFromAlbum(publish, 300, 300);
		((EditText) publish.findViewById(R.id.et_publish_conent)).setText("一起去看海");
		// Ticking the share box makes a successful publish go on to the share target list.
		publish.findViewById(R.id.cb_is_share).performClick();
		publish.rightClick(null);
		waitFor(() -> "上传信息成功".equals(ShadowToast.getTextOfLatestToast()));
		// The target list appears only after the success toast, so the pick waits for that toast.
		pick(1); // 微信朋友圈

		Dialog share = ShadowDialog.getLatestDialog();
		assertEquals("一起去看海", ((TextView) share.findViewById(R.id.txtMsg)).getText().toString());
		assertEquals("分享微信朋友圈", ((TextView) share.findViewById(R.id.txtPlantform)).getText().toString());
		ImageView image = share.findViewById(R.id.imgShare);
		// The preview image loads after the dialog opens; sending earlier could build the message
		// before the picture is there.
		waitFor(() -> image.getDrawable() != null);
		share.findViewById(R.id.btnsend).performClick();

		SendMessageToWX.Req req = (SendMessageToWX.Req) ShadowWXApi.sent.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("一起去看海", req.message.title);
		assertEquals(server.posts.get(0).getString("web_url"), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 32 * 1024);
		assertNotNull(BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length));
	}

	@Test
	public void musicPostFromSearchListAndSongPage() throws Exception {
		login("13800138000");
		MusicSearchActivity search = Robolectric.buildActivity(MusicSearchActivity.class,
				new Intent().putExtra("series_id", "77")).setup().get();
		// The search button has no id lookup here; it is the second child of the layout that holds
		// the input field.
		View button = ((LinearLayout) search.findViewById(R.id.et_friend_phone).getParent()).getChildAt(1);
		button.performClick();
		assertEquals("请输入歌手/歌名", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.et_friend_phone)).setText("山间乐队");
		button.performClick();

		MusicListActivity list = next(search, MusicListActivity.class);
		ListView songs = ((com.prinodor.template.widget.list.PullToRefreshListView) list.findViewById(R.id.lv_message)).getRefreshableView();
		// The list header takes position 0, so position 2 is the second song.
		assertEquals(3, songs.getCount()); // the header and two songs
		songs.performItemClick(null, 2, 2);
		MusicWebActivity web = next(list, MusicWebActivity.class);
		web.rightClick(null);
		PublishPhotoActivity publish = next(web, PublishPhotoActivity.class);
		// A music post starts with its cover in the first slot and one empty slot after it.
		assertEquals(2, slots(publish).getChildCount()); // the cover and an empty slot
		((EditText) publish.findViewById(R.id.et_publish_conent)).setText("好听");
		publish.rightClick(null);
		waitFor(publish::isFinishing);
		// Each screen is finished and its result is passed back one level, so the search screen
		// ends up with the played song's URL.
		back(publish, web);
		web.onBackPressed();
		back(web, list);
		list.onBackPressed();
		back(list, search);
		search.onBackPressed();

		JSONObject post = server.posts.get(0);
		assertEquals("music", post.getString("type"));
		// Position 2 picked the song served at /play/2003.
		assertEquals("http://music-search.example:11114/play/2003", post.getString("music_url"));
		assertEquals("康定情歌|山间乐队|四川民歌|77", post.getString("music_name") + "|" + post.getString("music_author") + "|"
				+ post.getString("music_album") + "|" + post.getString("series_id"));
		assertEquals(1, post.getJSONArray("photos").length());
		assertEquals("[http://music-search.example:11114/play/2003]",
				String.valueOf(shadowOf(search).getResultIntent().getStringArrayListExtra("data")));
	}

	@Test
	public void aSongWithoutItsItemIsPublished() throws Exception {
		login("13800138000");
		// The cover is written to the music image cache file first, so the publisher has a picture
		// to upload without going through the song page.
		BaseUtils.saveBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), SCacheFile.getMusicImg()); // its cover
		SongBean song = new SongBean(); // as the search lists a song that has no songItem
		song.url = "http://music-search.example:11114/play/2007";
		song.name = "无名曲";
		PublishPhotoActivity publish = Robolectric.buildActivity(PublishPhotoActivity.class,
				new Intent().putExtra("type", PublishPhotoActivity.PublishType.music).putExtra("song", song)).setup().get();
		((EditText) publish.findViewById(R.id.et_publish_conent)).setText("好听");
		publish.rightClick(null);
		waitFor(publish::isFinishing);
		// The name alone is enough for a music post; no author or album comes from a missing
		// songItem.
		assertEquals("无名曲", server.posts.get(0).getString("music_name"));
	}

	@Test
	public void searchWithoutMatchOrSongWithoutLinkGoesNoFurther() {
		// No login is needed just to search.
		MusicSearchActivity search = Robolectric.buildActivity(MusicSearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.et_friend_phone)).setText("没有这首歌");
		search.search(null);
		waitFor(() -> "搜索失败/未找到相关音乐".equals(ShadowToast.getTextOfLatestToast()));
		// When nothing matches, the toast is the only outcome and no list screen opens.
		assertEquals(null, shadowOf(search).getNextStartedActivity());

		((EditText) search.findViewById(R.id.et_friend_phone)).setText("无名");
		search.search(null);
		MusicListActivity list = next(search, MusicListActivity.class);
		((com.prinodor.template.widget.list.PullToRefreshListView) list.findViewById(R.id.lv_message)).getRefreshableView()
				.performItemClick(null, 1, 1);
		assertEquals("未找到播放地址", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void deletedOrUncroppedPicturesAreNotPostedAndStrangersCannotPost() throws Exception {
		PublishPhotoActivity publish = publishPhoto();
		pick(1);
		Intent album = shadowOf(publish).getNextStartedActivity();
		// The album returns the picture's file URI, which starts the crop screen.
		shadowOf(publish).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(300, 300))));
		CropImageActivity crop = next(publish, CropImageActivity.class);
		crop.onBackPressed(); // the crop is cancelled
		back(crop, publish);
		// After the cancelled crop, only the empty slot is left.
		assertEquals(1, slots(publish).getChildCount());

		addFromAlbum(publish, 300, 300);
		addFromAlbum(publish, 300, 300);
		// Tapping a filled slot opens a list whose item 0 deletes that picture.
		slots(publish).getChildAt(0).performClick();
		pick(0); // 删除
		idle(1000);
		// The deleted slot is hidden rather than removed, so the child count alone would not show
		// the deletion.
		assertEquals(View.GONE, slots(publish).getChildAt(0).getVisibility());

		// Publishing is tried before any login to check that it fails without posting.
		publish.rightClick(null); // nobody has logged in
		waitFor(() -> "上传信息失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.posts.isEmpty());
		login("13800138000");
		publish.rightClick(null);
		waitFor(publish::isFinishing);
		// Only the second album picture is posted; the hidden slot is left out.
		assertEquals(1, server.posts.get(0).getJSONArray("photos").length());
	}

	/**
	 * Building through setup runs the activity up to resumed, which is when the picker dialog
	 * appears.
	 */
	private static PublishPhotoActivity publishPhoto() {
		// as UserPhotosActivity starts it
		return Robolectric.buildActivity(PublishPhotoActivity.class,
				new Intent().putExtra("type", PublishPhotoActivity.PublishType.photo)).setup().get();
	}

	private static LinearLayout slots(PublishPhotoActivity publish) {
		return publish.findViewById(R.id.iv_container);
	}

	/** Taps the empty slot, picks 相册 and a picture of w x h, and crops it. */
	private static void addFromAlbum(PublishPhotoActivity publish, int w, int h) {
		// The last child is always the empty slot that adds a picture.
		slots(publish).getChildAt(slots(publish).getChildCount() - 1).performClick();
		pick(1);
		Intent album = shadowOf(publish).getNextStartedActivity();
		// Item 1 of the picker starts a content chooser.
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		shadowOf(publish).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(w, h))));
		crop(publish);
	}

	/** Taps the empty slot, picks 拍照; the camera app writes its picture where it was asked to. */
	private static void addFromCamera(PublishPhotoActivity publish) {
		slots(publish).getChildAt(slots(publish).getChildCount() - 1).performClick();
		pick(0);
		Intent camera = shadowOf(publish).getNextStartedActivity();
		// The camera intent names a file through EXTRA_OUTPUT, and the test writes a 640x480
		// bitmap there.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		BaseUtils.saveBitmap(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), new File(output.getPath()));
		// The result carries no data, so the publisher has to read the picture from the file it
		// asked for.
		shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
		crop(publish);
	}

	private static File picture(int w, int h) {
		// Every call overwrites the same cache file, so each picture has to be used before the
		// next one is made.
		File file = new File(YApplication.CONTEXT.getCacheDir(), "album.jpg");
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		BaseUtils.saveBitmap(bitmap, file);
		return file;
	}

	private static void crop(Activity from) {
		// Saving the crop and passing the crop screen's result back is what fills the slot.
		CropImageActivity crop = next(from, CropImageActivity.class);
		crop.findViewById(R.id.btn_crop_save).performClick();
		back(crop, from);
	}

	/** Clicks an item of the list dialog shown last. */
	private static void pick(int item) {
		// This acts on the most recent alert dialog, so it has to be called while the intended
		// dialog is the last one shown.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Idling lets the item's click handler and anything it posts run before the caller checks
		// the result.
		idle(10);
	}
}
