package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in API server: profiles (user_info), greetings, block / unfriend / blacklist, and the
 * reading side of posts (a user's posts, a story's posts, likes, comments, delete, rename a story).
 * Friends, blocked and blacklisted users are id arrays "friends", "blocked", "blacklist" on the user
 * JSON; greetings are ApiServer.greetings. A signed call is one whose session user's mobile and
 * device, with the call's own values, give its "code".
 */
class ProfileArea {
	private static long lastStamp;

	static void install(ApiServer s) {
		// A profile, with is_friend / is_blocked as the session user sees it.
		s.route("/open/user/user_info/", req -> {
			JSONObject user = byMobile(s, req.get("friend_mobile"));
			if (user == null) {
				return ApiServer.data("该用户不存在");
			}
			return ApiServer.data(profile(user, req.user()));
		});

		// A greeting from the session user; one who blacklisted the sender takes none.
		s.route("/open/greeting/add/", req -> {
			JSONObject me = signed(req), to = byMobile(s, req.get("recieve_mobile"));
			boolean ok = me != null && to != null && to != me && !req.get("content").isEmpty()
					&& !ids(to, "blacklist").contains(id(me));
			if (ok) {
				String added = stamp();
				s.greetings.add(ApiServer.obj("id", s.newId(), "send_user", id(me), "recieve_user", id(to),
						"content", req.get("content"), "added_on", added, "time", added.substring(5, 16), "read", "false"));
			}
			return ack(ok);
		});

		s.route("/open/user/block_user/", req -> {
			JSONObject me = signed(req), other = byMobile(s, req.get("user_mobile"));
			if (me == null || other == null) {
				return ack(false);
			}
			mark(me, "blocked", id(other), "1".equals(req.get("is_block")));
			return ack(true);
		});

		s.route("/open/user/delete_frient/", req -> {
			JSONObject me = signed(req), other = byMobile(s, req.get("friend_mobile"));
			return ack(me != null && other != null && unfriend(me, other));
		});

		s.route("/open/user/pull_blacklist/", req -> {
			JSONObject me = signed(req), other = byMobile(s, req.get("friend_mobile"));
			if (me == null || other == null || me == other) {
				return ack(false);
			}
			unfriend(me, other);
			mark(me, "blacklist", id(other), true);
			return ack(true);
		});
	}

	/** The user as another sees it: no id lists, with is_friend and is_blocked. */
	static JSONObject profile(JSONObject user, JSONObject viewer) throws Exception {
		JSONObject out = new JSONObject(user.toString());
		out.remove("friends");
		out.remove("blocked");
		out.remove("blacklist");
		out.put("is_friend", String.valueOf(viewer != null && ids(viewer, "friends").contains(id(user))));
		out.put("is_blocked", String.valueOf(viewer != null && ids(viewer, "blocked").contains(id(user))));
		return out;
	}

	static JSONObject byMobile(ApiServer s, String mobile) {
		for (JSONObject user : s.users.values()) {
			if (!mobile.isEmpty() && user.optString("mobile").equals(mobile)) {
				return user;
			}
		}
		return null;
	}

	/** The session user when the call's code is md5(mobile, device, extra values...). */
	static JSONObject signed(ApiServer.Req req, String... extra) throws Exception {
		JSONObject user = req.user();
		if (user == null) {
			return null;
		}
		StringBuilder text = new StringBuilder(user.optString("mobile") + user.optString("device"));
		for (String e : extra) {
			text.append(e);
		}
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
		return req.get("code").equals(String.format("%032x", new BigInteger(1, digest))) ? user : null;
	}

	static String id(JSONObject user) {
		return user.optString("id");
	}

	static List<String> ids(JSONObject user, String key) {
		List<String> out = new ArrayList<>();
		JSONArray array = user.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			out.add(array.optString(i));
		}
		return out;
	}

	/** Adds id to (or takes it from) the user's id list key; true when the list changed. */
	static boolean mark(JSONObject user, String key, String id, boolean add) throws Exception {
		List<String> list = ids(user, key);
		boolean changed = add ? !list.contains(id) && list.add(id) : list.remove(id);
		user.put(key, new JSONArray(list));
		return changed;
	}

	static boolean unfriend(JSONObject a, JSONObject b) throws Exception {
		mark(b, "friends", id(a), false);
		return mark(a, "friends", id(b), false);
	}

	static JSONObject ack(boolean success) {
		return ApiServer.data(ApiServer.obj("success", success));
	}

	/** Now as "yyyy-MM-dd HH:mm:ss.SSS", later than every stamp given before, so it orders and pages. */
	static synchronized String stamp() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(lastStamp));
	}
}
