/*
 * Drives the account screens end to end in Robolectric against the server field, whose users,
 * secrets, smsCodes and log the tests seed and check. The flows covered are login by SMS code,
 * registration with an album avatar, setting and changing the password, changing the phone number,
 * and editing the profile with a camera avatar. Each test clicks and types through the real
 * activities with the helpers below and next, back and waitFor. It then checks both what the
 * server stored and what UserUtils keeps. After each test, endCountdowns interrupts the countdown
 * threads so none outlives it.
 */
package com.prinodor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.kit.activity.AsyncTask;
import com.prinodor.template.activity.HomeActivity;
import com.prinodor.template.activity.more.ChangePhoneActivity;
import com.prinodor.template.activity.more.ChangePhoneNextActivity;
import com.prinodor.template.activity.more.ChangePwdActivity;
import com.prinodor.template.activity.more.PersonalSettingActivity;
import com.prinodor.template.activity.more.SecuritySettingActivity;
import com.prinodor.template.activity.regist.RegistActivity;
import com.prinodor.template.activity.regist.UploadLogoActivity;
import com.prinodor.template.activity.regist.VerifyPhoneActivity;
import com.prinodor.template.base.YApplication;
import com.prinodor.template.cropBitmap.CropImageActivity;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.Md5Util;
import com.prinodor.template.utils.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import stubs.server.ApiServer;

public class AccountTest extends AppTest {

	/**
	 * Eleven digits, so it passes the length and character checks that the ten-digit and letter
	 * inputs below fail.
	 */
	private static final String MOBILE = "13800138000";

	/**
	 * A user who is not logged in verifies a phone, registers with a nickname, gender, decade and
	 * constellation, and uploads an album picture. Afterwards the server and UserUtils hold the
	 * new profile.
	 */
	@Test
	public void newUserLogsInRegistersAndUploadsAvatarFromAlbum() throws Exception {
		ChangePhoneActivity change = more("修改手机号", ChangePhoneActivity.class);
		assertEquals(View.VISIBLE, change.findViewById(R.id.ll_no_login).getVisibility());
		click(change, R.id.btn_regist);
		VerifyPhoneActivity verify = next(change, VerifyPhoneActivity.class);
		// Ten digits fail the length check, and then eleven characters with a letter fail the
		// character check. Both toasts are read at once, so neither check waits for the server.
		type(verify, R.id.et_ver_phone, "1380013800");
		click(verify, R.id.btn_send_code);
		assertEquals("手机号码只能为11位", ShadowToast.getTextOfLatestToast());
		type(verify, R.id.et_ver_phone, "1380013800x");
		click(verify, R.id.btn_send_code);
		assertEquals("手机号码不能包含特殊字符", ShadowToast.getTextOfLatestToast());
		String code = sendCode(verify, MOBILE);
		// A wrong code that surely differs from the one sent: 111111 when the real code is 000000,
		// otherwise 000000.
		enterCode(verify, code.equals("000000") ? "111111" : "000000");
		waitFor(() -> "验证手机号失败".equals(ShadowToast.getTextOfLatestToast()));
		enterCode(verify, code);

		// A phone the server doesn't know leads on to registration.
		RegistActivity regist = next(verify, RegistActivity.class);
		click(regist, R.id.btn_finish);
		assertEquals("请输入您的昵称", ShadowToast.getTextOfLatestToast());
		type(regist, R.id.et_name, "小明");
		// One click on the gender switch yields the gender "0" asserted at the end.
		click(regist, R.id.switch_sex);
		// Decade item 3 is stored as 80后 and constellation item 4 as 狮子座.
		pick(regist, R.id.btn_decade, 3);
		pick(regist, R.id.btn_constellation, 4);
		click(regist, R.id.btn_finish);

		UploadLogoActivity upload = next(regist, UploadLogoActivity.class);
		// Avatar dialog item 1 starts the album picker; item 0 starts the camera, as in the
		// profile test.
		pick(upload, R.id.iv_logo, 1);
		Intent album = shadowOf(upload).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		File picture = new File(YApplication.CONTEXT.getCacheDir(), "album.jpg");
		// A blank 300x150 JPEG in the cache dir is returned as the album's choice.
		BaseUtils.saveBitmap(Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888), picture);
		shadowOf(upload).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		crop(upload);
		click(upload, R.id.btn_upload);
		waitFor(upload::isFinishing);
		// Going back through the screens in order returns the test to the change-phone screen,
		// which must now show the logged-in layout.
		back(upload, regist);
		back(regist, verify);
		back(verify, change);

		assertEquals(View.VISIBLE, change.findViewById(R.id.ll_login).getVisibility());
		// Takes the first user the server holds, which this test expects to be the one just
		// registered.
		JSONObject user = server.users.values().iterator().next();
		assertEquals(Arrays.asList("小明", "0", "80后", "狮子座", MOBILE), Arrays.asList(user.getString("name"),
				user.getString("gender"), user.getString("decade"), user.getString("constellation"), user.getString("mobile")));
		assertEquals(user.getString("id"), UserUtils.getId());
		assertEquals("小明", UserUtils.getName());
		Bitmap avatar = BitmapFactory.decodeStream(new URL(UserUtils.getThumbUrl()).openStream());
		// The 300x150 picture comes back from the server as 200x200 after cropping and upload.
		assertEquals(200, avatar.getWidth());
		assertEquals(200, avatar.getHeight());
	}

	/**
	 * A send-code reply with success false and no data shows the failure toast and leaves the send
	 * button clickable for another try.
	 */
	@Test
	public void aSendCodeReplyWithoutDataIsAFailedSend() {
		server.route("/open/user/request_verify/", req -> ApiServer.obj("success", false, "error", "busy"));
		VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
		type(verify, R.id.et_ver_phone, MOBILE);
		click(verify, R.id.btn_send_code);
		waitFor(() -> "验证码发送失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(verify.findViewById(R.id.btn_send_code).isClickable());
	}

	@Test
	public void knownUserLogsInAgainWithoutRegistering() throws Exception {
		// A user the server already knows, with two friend ids, logs in without registering.
		server.users.put("55", ApiServer.obj("id", "55", "mobile", MOBILE, "name", "老王", "friends", new JSONArray(Arrays.asList("7", "8"))));
		SecuritySettingActivity security = more("安全设置", SecuritySettingActivity.class);
		click(security, R.id.btn_regist);
		VerifyPhoneActivity verify = next(security, VerifyPhoneActivity.class);
		enterCode(verify, sendCode(verify, MOBILE));
		waitFor(verify::isFinishing);
		// No activity is started after the code is entered, so registration is skipped.
		assertNull(shadowOf(verify).getNextStartedActivity());
		back(verify, security);

		assertEquals(View.VISIBLE, security.findViewById(R.id.ll_login).getVisibility());
		assertEquals("老王", UserUtils.getName());
		assertEquals("55", UserUtils.getId());
		assertEquals(2, UserUtils.getFriendsId().size());
	}

	/**
	 * Mismatched entries are refused on the spot. Matching ones store the MD5 of the password on
	 * the server and mark the password as set. After that, 安全设置 opens the change-password screen
	 * instead.
	 */
	@Test
	public void firstPasswordIsSetFromSecuritySetting() throws Exception {
		JSONObject user = login(MOBILE);
		SecuritySettingActivity security = more("安全设置", SecuritySettingActivity.class);
		type(security, R.id.et_pwd, "secret1");
		type(security, R.id.et_pwd_sure, "secret2");
		click(security, R.id.btn_bind);
		assertEquals("密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		type(security, R.id.et_pwd_sure, "secret1");
		click(security, R.id.btn_bind);
		waitFor(security::isFinishing);

		assertEquals(Md5Util.getMD5LowerCase("secret1"), server.secrets.get(user.getString("id")));
		assertEquals("true", UserUtils.getPWDStatus());
		more("安全设置", ChangePwdActivity.class);
	}

	/**
	 * The user already has a password (is_secreted), so 安全设置 forwards to the change-password
	 * screen and finishes itself.
	 */
	@Test
	public void passwordIsChangedWithAnSmsCodeThatCanBeSentAgain() throws Exception {
		server.users.put("55", ApiServer.obj("id", "55", "mobile", MOBILE, "name", "老王", "is_secreted", "true"));
		server.secrets.put("55", Md5Util.getMD5LowerCase("old"));
		SecuritySettingActivity security = more("安全设置", SecuritySettingActivity.class);
		click(security, R.id.btn_regist);
		VerifyPhoneActivity verify = next(security, VerifyPhoneActivity.class);
		enterCode(verify, sendCode(verify, MOBILE));
		waitFor(verify::isFinishing);
		back(verify, security);
		ChangePwdActivity pwd = next(security, ChangePwdActivity.class);
		assertTrue(security.isFinishing());

		type(pwd, R.id.et_phone, MOBILE);
		Button send = pwd.findViewById(R.id.btn_code);
		send.performClick();
		// The first send disables the button for the countdown. Cutting one wait short per poll
		// runs the countdown down until the button is clickable again with its label restored.
		waitFor(() -> !send.isClickable());
		waitFor(() -> {
			endCountdowns(false);
			return send.isClickable();
		});
		assertEquals("发送验证码", send.getText().toString());
		send.performClick();
		waitFor(() -> !send.isClickable()); // the new code's answer came: the server holds it
		// Three sends were made: one for the login code and two from this screen.
		assertEquals(3, server.log.stream().filter(l -> l.startsWith("/open/user/request_verify/")).count());
		// smsCodes keeps the latest code, which is the one from the second send.
		type(pwd, R.id.et_code, server.smsCodes.get(MOBILE));
		type(pwd, R.id.et_pwd_new, "new");
		click(pwd, R.id.btn_bind);
		waitFor(pwd::isFinishing);

		assertEquals(Md5Util.getMD5LowerCase("new"), server.secrets.get("55"));
	}

	@Test
	public void phoneNumberIsChangedAfterPasswordAndNewNumbersCode() throws Exception {
		JSONObject user = login(MOBILE);
		server.secrets.put(user.getString("id"), Md5Util.getMD5LowerCase("pw"));
		ChangePhoneActivity change = more("修改手机号", ChangePhoneActivity.class);
		type(change, R.id.et_phone, MOBILE);
		// The server refuses a wrong password with 手机验证失败.
		type(change, R.id.et_pwd, "bad");
		click(change, R.id.btn_next);
		waitFor(() -> "手机验证失败".equals(ShadowToast.getTextOfLatestToast()));
		type(change, R.id.et_pwd, "pw");
		click(change, R.id.btn_next);

		ChangePhoneNextActivity step2 = next(change, ChangePhoneNextActivity.class);
		type(step2, R.id.et_phone, "13900139000");
		click(step2, R.id.btn_code);
		waitFor(() -> !step2.findViewById(R.id.btn_code).isClickable());
		// Runs the countdown down in the same way as the password test, before the new number's
		// code is typed.
		waitFor(() -> {
			endCountdowns(false);
			return step2.findViewById(R.id.btn_code).isClickable();
		});
		type(step2, R.id.et_code, server.smsCodes.get("13900139000"));
		click(step2, R.id.btn_ok);
		waitFor(step2::isFinishing);
		back(step2, change);

		// The first step finishes once the second returns, and the new number is stored both
		// locally and on the server.
		assertTrue(change.isFinishing());
		assertEquals("13900139000", UserUtils.getMobile());
		assertEquals("13900139000", server.users.get(user.getString("id")).getString("mobile"));
	}

	@Test
	public void profileIsEditedWithACameraAvatar() throws Exception {
		JSONObject user = login(MOBILE);
		PersonalSettingActivity setting = more("个人设置", PersonalSettingActivity.class);
		type(setting, R.id.et_name, "新名字");
		click(setting, R.id.switch_sex);
		pick(setting, R.id.btn_decade, 2);
		pick(setting, R.id.btn_constellation, 0);
		// Item 0 starts the camera with an EXTRA_OUTPUT uri. The test writes a 120x400 picture
		// there and returns no data, since the picture is already at that uri.
		pick(setting, R.id.iv_user_logo, 0);
		Intent camera = shadowOf(setting).getNextStartedActivity();
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		BaseUtils.saveBitmap(Bitmap.createBitmap(120, 400, Bitmap.Config.ARGB_8888), new File(output.getPath()));
		shadowOf(setting).receiveResult(camera, Activity.RESULT_OK, null);
		crop(setting);
		click(setting, R.id.btn_save);
		waitFor(() -> "上传信息成功".equals(ShadowToast.getTextOfLatestToast()));

		JSONObject saved = server.users.get(user.getString("id"));
		assertEquals(Arrays.asList("新名字", "0", "70后", "白羊座"), Arrays.asList(saved.getString("name"),
				saved.getString("gender"), saved.getString("decade"), saved.getString("constellation")));
		assertEquals("新名字", UserUtils.getName());
		assertEquals("70后", UserUtils.getDecade());
		assertEquals(saved.getJSONObject("avatar").getString("mobile_large_url"), UserUtils.getMobileLargeUrl());
		// The camera picture also comes back 200 high after cropping and upload.
		assertEquals(200, BitmapFactory.decodeStream(new URL(UserUtils.getMobileLargeUrl()).openStream()).getHeight());
	}

	/** Lets the 60-second countdowns of the screens run out at once (each interrupt cuts one wait short). */
	@After
	public void endCountdowns() {
		// Runs after every test so that no countdown thread carries into the next one.
		endCountdowns(true);
	}

	/**
	 * With all, each live task thread is interrupted again and again, yielding between tries,
	 * until it has died. Without all, each thread gets one interrupt, so one wait of each
	 * countdown is cut short per call.
	 */
	private static void endCountdowns(boolean all) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			while (t instanceof AsyncTask.TaskThread && t.isAlive()) {
				t.interrupt();
				if (!all) {
					break;
				}
				Thread.yield();
			}
		}
	}

	/**
	 * Opens a fresh home screen, switches to the more tab and clicks each row whose text is label.
	 * Every row of ll_more is cast to TextView. Returns the screen that the click started, as type
	 * screen.
	 */
	private <T extends Activity> T more(String label, Class<T> screen) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		click(home, R.id.btn_tab_more);
		ViewGroup page = home.findViewById(R.id.ll_more);
		for (int i = 0; i < page.getChildCount(); i++) {
			if (label.equals(((TextView) page.getChildAt(i)).getText().toString())) {
				page.getChildAt(i).performClick();
			}
		}
		return next(home, screen);
	}

	/** Types the mobile, sends the code and returns the code the stand-in gateway logged. */
	private String sendCode(VerifyPhoneActivity verify, String mobile) {
		type(verify, R.id.et_ver_phone, mobile);
		click(verify, R.id.btn_send_code);
		// verify_container appears once the send request has been answered, so the code is in
		// smsCodes by then.
		waitFor(() -> verify.findViewById(R.id.verify_container).getVisibility() == View.VISIBLE);
		return server.smsCodes.get(mobile);
	}

	private static void enterCode(VerifyPhoneActivity verify, String code) {
		type(verify, R.id.et_ver_code, code);
		click(verify, R.id.btn_ok);
	}

	/** Runs the crop screen that from opened, for real, and hands its result back. */
	private static void crop(Activity from) {
		// next gives the crop screen that from started. Saving and going back delivers the cropped
		// result to from.
		CropImageActivity crop = next(from, CropImageActivity.class);
		click(crop, R.id.btn_crop_save);
		back(crop, from);
	}

	/** Clicks the view, then the item of the list dialog it opened. */
	private static void pick(Activity a, int id, int item) {
		click(a, id);
		// Clicks item in the latest alert dialog, the list that the click opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle(10);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle(10);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
