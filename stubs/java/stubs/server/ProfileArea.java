// Stand-in for the app's own API server: one area of it (see the class comment).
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
 * Stand-in API server (in memory): profiles (user_info), greetings, block / unfriend / blacklist, and the
 * reading side of the posts PostArea keeps (a user's posts, a story's posts, likes, comments,
 * delete, rename a story); likes ("likers") and comments are kept on the post.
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

		// A user's posts, newest first, 20 below lt; limit_count is how many the viewer may see:
		// all for the user and friends, none for one the user blacklisted, the newest 10 otherwise.
		s.route("/open/post/user_posts/", req -> {
			JSONObject owner = byMobile(s, req.get("friend_mobile")), viewer = req.user();
			if (owner == null) {
				return ApiServer.data("该用户不存在");
			}
			int limit = viewer == owner || viewer != null && ids(owner, "friends").contains(id(viewer)) ? 1000
					: viewer != null && ids(owner, "blacklist").contains(id(viewer)) ? 0 : 10;
			List<JSONObject> posts = posts(s, "user_id", id(owner));
			JSONArray page = new JSONArray();
			for (JSONObject post : posts.subList(0, Math.min(limit, posts.size()))) {
				if (page.length() < 20 && (req.get("lt").isEmpty() || post.optString("added_on").compareTo(req.get("lt")) < 0)) {
					page.put(view(s, post, req));
				}
			}
			return ApiServer.data(ApiServer.obj("limit_count", limit, "posts", page));
		});

		// The posts of a story, newest first, with the story's share page: that of its first post,
		// whose id the story has.
		s.route("/open/post/series_posts/", req -> {
			JSONArray page = new JSONArray();
			for (JSONObject post : posts(s, "series_id", req.get("series_id"))) {
				page.put(view(s, post, req));
			}
			JSONObject series = ApiServer.obj("id", req.get("series_id"), "web_url", s.url() + "/p/" + req.get("series_id"));
			return ApiServer.data(ApiServer.obj("series", series, "posts", page));
		});

		// The owner renames a story: every post of it takes the name.
		s.route("/open/post/change_series_name/", req -> {
			String series = req.get("series_id"), name = req.get("name");
			JSONObject me = signed(req, series, name);
			List<JSONObject> posts = posts(s, "series_id", series);
			boolean ok = me != null && !name.isEmpty() && !posts.isEmpty();
			for (JSONObject post : posts) {
				ok = ok && id(me).equals(post.optString("user_id"));
			}
			for (int i = 0; ok && i < posts.size(); i++) {
				posts.get(i).put("series_name", name);
			}
			return ack(ok);
		});

		// The owner deletes a post.
		s.route("/open/post/delete/", req -> {
			JSONObject post = post(s, req.get("post_id")), me = signed(req, req.get("post_id"));
			if (post == null || me == null || !id(me).equals(post.optString("user_id"))) {
				return ApiServer.data("删除失败");
			}
			s.posts.remove(post);
			return ApiServer.data(ApiServer.obj("success", true, "id", post.optString("id")));
		});

		// Like (type 1) or unlike (type 0), by the session's user, or by the session without one.
		s.route("/open/post/like/", req -> {
			JSONObject post = post(s, req.get("id"));
			if (post == null) {
				return ApiServer.data("帖子不存在");
			}
			return ack(mark(post, "likers", liker(req), "1".equals(req.get("type"))));
		});

		// A comment on a post, quoting another of its comments when quote_id is given.
		s.route("/open/postcomment/add/", req -> {
			JSONObject post = post(s, req.get("post_id")), me = req.user();
			if (post == null || req.get("content").isEmpty() || me != null && signed(req, req.get("content")) == null) {
				return ApiServer.data("评论失败");
			}
			JSONObject quote = new JSONObject();
			JSONArray comments = post.has("comments") ? post.getJSONArray("comments") : new JSONArray();
			for (int i = 0; i < comments.length(); i++) {
				if (comments.getJSONObject(i).optString("id").equals(req.get("quote_id"))) {
					quote = new JSONObject(comments.getJSONObject(i).toString());
					quote.remove("quote");
				}
			}
			String added = stamp();
			JSONObject comment = ApiServer.obj("id", s.newId(), "post_id", post.optString("id"), "comment", req.get("content"),
					"nick_name", me == null ? "游客" : me.optString("name"), "mobile", me == null ? "" : me.optString("mobile"),
					"avatar_thumb_url", avatar(me, "thumb_url"),
					"added_on", added, "time", added.substring(5, 16), "quote", quote);
			post.put("comments", comments.put(comment));
			return ApiServer.data(comment);
		});

		// A post's comments, oldest first, 20 after gt.
		s.route("/open/post/comments/", req -> {
			JSONObject post = post(s, req.get("post_id"));
			if (post == null) {
				return ApiServer.data("帖子不存在");
			}
			JSONArray comments = post.optJSONArray("comments"), page = new JSONArray();
			for (int i = 0; comments != null && i < comments.length() && page.length() < 20; i++) {
				if (comments.getJSONObject(i).optString("added_on").compareTo(req.get("gt")) > 0) {
					page.put(comments.getJSONObject(i));
				}
			}
			return ApiServer.data(page);
		});
	}

	/** A stored post as the app reads it: its author as now, likes and comments as the session sees them. */
	static JSONObject view(ApiServer s, JSONObject post, ApiServer.Req req) throws Exception {
		JSONObject out = new JSONObject(post.toString());
		JSONObject owner = s.users.get(post.optString("user_id"));
		if (owner != null) {
			out.put("user_name", owner.optString("name")).put("mobile", owner.optString("mobile"))
					.put("user_gender", owner.optString("gender")).put("avatar_thumb_url", avatar(owner, "thumb_url"))
					.put("avatar_url", avatar(owner, "mobile_url"));
		}
		List<String> likers = ids(post, "likers");
		out.remove("likers");
		out.put("num_of_likes", likers.size()).put("is_liked", likers.contains(liker(req)));
		JSONArray comments = post.optJSONArray("comments"), first = new JSONArray();
		for (int i = 0; comments != null && i < comments.length() && i < 3; i++) {
			first.put(comments.get(i));
		}
		out.put("comments", first).put("num_of_comments", comments == null ? 0 : comments.length());
		out.put("num_of_series", post.optString("series_id").isEmpty() ? 0 : posts(s, "series_id", post.optString("series_id")).size());
		return out;
	}

	private static String avatar(JSONObject user, String key) {
		JSONObject avatar = user == null ? null : user.optJSONObject("avatar");
		return avatar == null ? "" : avatar.optString(key);
	}

	private static String liker(ApiServer.Req req) {
		return req.user() != null ? id(req.user()) : "session " + req.session.id;
	}

	/** The stored posts whose key is value, newest first. */
	static List<JSONObject> posts(ApiServer s, String key, String value) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject post : s.posts) {
			if (!value.isEmpty() && post.optString(key).equals(value)) {
				out.add(post);
			}
		}
		return out;
	}

	static JSONObject post(ApiServer s, String id) {
		List<JSONObject> found = posts(s, "id", id);
		return found.isEmpty() ? null : found.get(0);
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
