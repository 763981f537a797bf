package com.prinodor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prinodor.template.activity.HomeActivity;
import com.prinodor.template.activity.more.AddFriendActivity;
import com.prinodor.template.activity.user.UserInfoPagerActivity;
import com.prinodor.template.base.YApplication;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** Profiles, finding a friend, a user's posts, stories and post comments. */
public class ProfileTest extends AppTest {

	@Test
	public void profileSaysHiBlocksUnfriendsAndBlacklists() throws Exception {
		JSONObject me = login("13800000001", "我");
		JSONObject li = user("13800000002", "小李"), wang = user("13800000003", "小王");
		befriend(me, li);
		befriend(me, wang);

		UserInfoPagerActivity page = profile(li);
		waitFor(() -> "小李".equals(text(page, R.id.tv_name)));
		assertEquals("朋友", page.titleTextView.getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.button_two).getVisibility());

		popupItem(page, 0); // 悄悄屏蔽TA发的消息
		waitFor(() -> me.optJSONArray("blocked") != null && me.optJSONArray("blocked").length() == 1);
		popupItem(page, 1); // 解除好友关系
		waitFor(() -> "说声Hi".equals(page.titleTextView.getText().toString()));
		assertEquals(wang.getString("id"), me.getJSONArray("friends").getString(0));
		assertEquals("[]", li.getJSONArray("friends").toString());

		page.findViewById(R.id.button_one).performClick();
		idle(500);
		shadowOf(page).setCurrentFocus(page.findViewById(R.id.et_comment)); // Robolectric's own focus record
		((EditText) page.findViewById(R.id.et_comment)).setText("你好呀");
		page.findViewById(R.id.btn_send).performClick();
		waitFor(() -> "打招呼成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject hi = server.greetings.get(0);
		assertEquals(li.getString("id") + " 你好呀", hi.getString("recieve_user") + " " + hi.getString("content"));
		assertEquals(me.getString("id"), hi.getString("send_user"));

		UserInfoPagerActivity other = profile(wang);
		waitFor(() -> "朋友".equals(other.titleTextView.getText().toString()));
		popupItem(other, 2); // 加入黑名单
		waitFor(() -> me.optJSONArray("blacklist") != null);
		assertEquals(wang.getString("id"), me.getJSONArray("blacklist").getString(0));
		assertEquals("[][]", wang.getJSONArray("friends").toString() + me.getJSONArray("friends"));
	}

	@Test
	public void findFriendByElevenDigitNumber() throws Exception {
		login("13800000001", "我");
		user("13800000002", "小李");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_tab_more).performClick();
		View entry = null;
		for (View v : home.findViewById(R.id.ll_more).getTouchables()) {
			entry = "添加好友".equals(((TextView) v).getText().toString()) ? v : entry;
		}
		entry.performClick();
		AddFriendActivity find = next(home, AddFriendActivity.class);
		EditText phone = find.findViewById(R.id.et_friend_phone);
		phone.setText("1380000000");
		find.search(null);
		assertEquals("好友手机号只能为11位", ShadowToast.getTextOfLatestToast());
		phone.setText("13900000000");
		find.search(null);
		waitFor(() -> "该用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		phone.setText("13800000002");
		find.search(null);
		UserInfoPagerActivity page = next(find, UserInfoPagerActivity.class);
		waitFor(() -> "说声Hi".equals(page.titleTextView.getText().toString()));
		assertEquals("小李", text(page, R.id.tv_name));
	}

	// ---- helpers ----

	/** Logs in through the stand-in server's SMS login, as VerifyPhoneActivity does, with a name. */
	private JSONObject login(String mobile, String name) throws Exception {
		YHttpClient client = new YHttpClient();
		HashMap<String, String> params = new HashMap<>();
		params.put("mobile", mobile);
		client.getString("https://api.example/open/user/request_verify/", params);
		String imei = BaseUtils.getIMEI(YApplication.CONTEXT);
		params.put("verify_code", server.smsCodes.get(mobile));
		params.put("device_id", imei);
		params.put("code", BaseUtils.getMD5Code(mobile, imei, params.get("verify_code")));
		JSONObject data = new JSONObject(client.getString("https://api.example/open/user/verify/", params)).getJSONObject("data");
		UserUtils.saveUserData(data);
		UserUtils.saveName(name);
		return server.users.get(data.getString("id")).put("name", name);
	}

	private JSONObject user(String mobile, String name) throws Exception {
		JSONObject user = new JSONObject().put("id", server.newId()).put("mobile", mobile).put("name", name).put("gender", "0")
				.put("loc_city", "上海").put("avatar", new JSONObject().put("mobile_url", server.url() + "/files/a.jpg"));
		server.users.put(user.getString("id"), user);
		return user;
	}

	private static void befriend(JSONObject a, JSONObject b) throws Exception {
		a.accumulate("friends", b.getString("id"));
		b.accumulate("friends", a.getString("id"));
	}

	/** The profile as the feeds open it: with name and mobile only. */
	private static UserInfoPagerActivity profile(JSONObject user) throws Exception {
		return Robolectric.buildActivity(UserInfoPagerActivity.class, new Intent()
				.putExtra("name", user.getString("name")).putExtra("mobile", user.getString("mobile"))).setup().get();
	}

	private static void popupItem(UserInfoPagerActivity page, int item) {
		page.rightClick(page.rightButton);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		idle(10);
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
