// Stand-in for the app's own API server: one area of it (see the class comment).
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;

/** Stand-in API server: the user area (/open/user/...). */
class UserArea {

	private static final Random RANDOM = new Random();

	static void install(ApiServer s) {
		// The splash's call: opens the session and keeps the location it reports.
		s.route("/open/user/login/", req -> {
			for (String key : new String[]{"province", "city", "district", "offset_latitude",
					"offset_longitude", "address", "offset.accury"}) {
				req.session.values.put(key, req.get(key));
			}
			JSONObject user = req.user();
			return ApiServer.data(ApiServer.obj("success", true, "user", user == null ? JSONObject.NULL : user));
		});

		// "Sends" a 6-digit code to the mobile: the SMS gateway is a device, so it goes to the log.
		s.route("/open/user/request_verify/", req -> {
			String mobile = req.get("mobile");
			if (!mobile.matches("[0-9]{11}")) {
				return ApiServer.data(ApiServer.obj("success", false));
			}
			String code = String.format("%06d", RANDOM.nextInt(1000000));
			s.smsCodes.put(mobile, code);
			System.out.println("SMS to " + mobile + ": " + code);
			return ApiServer.data(ApiServer.obj("success", true));
		});

		// Logs in with the SMS code, making the user on first login, and binds the session to it.
		s.route("/open/user/verify/", req -> {
			String mobile = req.get("mobile");
			if (!req.get("code").equals(md5(mobile, req.get("device_id"), req.get("verify_code")))
					|| !takeCode(s, mobile, req.get("verify_code"))) {
				return ApiServer.data(ApiServer.obj("success", false));
			}
			JSONObject user = byMobile(s, mobile);
			if (user == null) {
				user = ApiServer.obj("id", s.newId(), "mobile", mobile, "name", "", "gender", "", "status", "1",
						"is_secreted", "false", "is_verified", "true", "added_on", now(),
						"avatar", ApiServer.obj("mobile_url", "", "mobile_large_url", "", "thumb_url", ""));
				s.users.put(user.getString("id"), user);
			}
			user.put("device", req.get("device_id"));
			user.put("last_login_time", now());
			req.session.userId = user.getString("id");
			JSONObject out = new JSONObject(user.toString());
			out.put("friends", user.has("friends") ? user.getJSONArray("friends") : new JSONArray());
			return ApiServer.data(out);
		});

		// Changes the session user's profile; a "picture" file becomes its avatar.
		s.route("/open/user/update_user/", req -> {
			JSONObject user = req.user();
			if (user == null || !req.get("code").equals(md5(user.getString("mobile"), user.optString("device")))) {
				return ApiServer.data(ApiServer.obj("success", false));
			}
			for (String key : new String[]{"name", "gender", "decade", "constellation", "status", "mobile_os"}) {
				if (req.params.containsKey(key)) {
					user.put(key, req.get(key));
				}
			}
			if (!req.get("secret_code").isEmpty()) {
				s.secrets.put(user.getString("id"), req.get("secret_code"));
				user.put("is_secreted", "true");
			}
			byte[] picture = req.file("picture");
			if (picture != null) {
				String url = s.store("avatar_" + user.getString("id") + ".jpg", picture);
				user.put("avatar", ApiServer.obj("mobile_url", url, "mobile_large_url", url, "thumb_url", url));
			}
			return ApiServer.data(ApiServer.obj("success", true, "user", user));
		});

		// Checks the current mobile and password before a change of mobile.
		s.route("/open/user/verify_secret/", req -> {
			JSONObject user = byMobile(s, req.get("mobile"));
			boolean ok = user != null && user == req.user()
					&& req.get("secret_code").equals(s.secrets.get(user.getString("id")))
					&& req.get("code").equals(md5(req.get("mobile"), user.optString("device"), req.get("secret_code")));
			req.session.values.put("secret_verified", ok ? user.getString("id") : "");
			return ApiServer.data(ApiServer.obj("success", ok));
		});

		// Moves the session user, whose password was checked, to a new mobile proven by its SMS code.
		s.route("/open/user/change_mobile/", req -> {
			JSONObject user = req.user();
			String mobile = req.get("new_mobile");
			if (user == null || !user.getString("id").equals(req.session.values.get("secret_verified"))
					|| !req.get("code").equals(md5(user.getString("mobile"), user.optString("device")))) {
				return ApiServer.data("请先验证原手机号和密码");
			}
			if (byMobile(s, mobile) != null) {
				return ApiServer.data("该手机号已被使用");
			}
			if (!takeCode(s, mobile, req.get("verify_code"))) {
				return ApiServer.data("验证码错误");
			}
			user.put("mobile", mobile);
			return ApiServer.data(ApiServer.obj("success", true));
		});

		// Sets a new password for the mobile proven by its SMS code.
		s.route("/open/user/change_secret/", req -> {
			String mobile = req.get("mobile");
			JSONObject user = byMobile(s, mobile);
			if (user == null || !req.get("code").equals(md5(mobile, user.optString("device"), req.get("verify_code")))
					|| !takeCode(s, mobile, req.get("verify_code")) || req.get("new_secret_code").isEmpty()) {
				return ApiServer.data(ApiServer.obj("success", false));
			}
			s.secrets.put(user.getString("id"), req.get("new_secret_code"));
			user.put("is_secreted", "true");
			return ApiServer.data(ApiServer.obj("success", true));
		});
	}

	/** True when code is the one last sent to mobile, which is then used up. */
	private static boolean takeCode(ApiServer s, String mobile, String code) {
		return !code.isEmpty() && s.smsCodes.remove(mobile, code);
	}

	private static JSONObject byMobile(ApiServer s, String mobile) {
		for (JSONObject user : s.users.values()) {
			if (user.optString("mobile").equals(mobile)) {
				return user;
			}
		}
		return null;
	}

	/** The app's request signature: the MD5 (lower-case hex) of the values joined in order. */
	private static String md5(String... values) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(String.join("", values).getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}

	private static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}
}
