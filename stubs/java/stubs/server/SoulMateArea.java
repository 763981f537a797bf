// Stand-in for the app's own API server: one area of it (see the class comment).
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in API server: friends, greetings and chat (/open/user/friends/, /open/greeting/greetings/
 * and delete/, /open/dialog/...). Greetings are ApiServer.greetings (sent by ProfileArea); the
 * first reply to one makes its sender and the replier friends (the users' "friends" id lists).
 * Two friends talk in one dialog session, made when first needed. Calls are signed as in
 * ProfileArea.
 */
public class SoulMateArea {

	private static final Map<ApiServer, SoulMateArea> AREAS = Collections.synchronizedMap(new WeakHashMap<>());
	private static final int PAGE = 10;

	private final ApiServer server;
	/** Dialog sessions {id, a, b (user ids), added_on}. */
	public final List<JSONObject> sessions = new ArrayList<>();
	/** {id, usersession, sender, reciever (user ids), content, is_begin, read, added_on, time, photo?, recording?}, oldest first. */
	public final List<JSONObject> dialogs = new ArrayList<>();

	private SoulMateArea(ApiServer server) {
		this.server = server;
	}

	/** The area's data on a server. */
	public static SoulMateArea of(ApiServer s) {
		return AREAS.get(s);
	}

	static void install(ApiServer s) {
		SoulMateArea a = new SoulMateArea(s);
		AREAS.put(s, a);
		s.route("/open/user/friends/", a::friends);
		s.route("/open/greeting/greetings/", a::greetingList);
		s.route("/open/greeting/delete/", a::deleteGreeting);
		s.route("/open/dialog/dialogs/", a::dialogList);
		s.route("/open/dialog/add/", a::addDialog);
	}

	/** The dialog session of two users, made when create is set and there is none. */
	public JSONObject session(String a, String b, boolean create) {
		for (JSONObject s : sessions) {
			if (member(s, a) && member(s, b)) {
				return s;
			}
		}
		if (!create) {
			return null;
		}
		String added = ProfileArea.stamp();
		JSONObject s = ApiServer.obj("id", server.newId(), "a", a, "b", b, "added_on", added);
		sessions.add(s);
		return s;
	}

	/** The caller's friends, each with its session's last word and the count of unread words to the caller. */
	private Object friends(ApiServer.Req req) throws Exception {
		JSONObject me = ProfileArea.signed(req);
		JSONArray out = new JSONArray();
		for (String friend : me == null ? new ArrayList<String>() : ProfileArea.ids(me, "friends")) {
			JSONObject s = session(ProfileArea.id(me), friend, true);
			List<JSONObject> words = dialogsOf(s);
			JSONObject last = words.isEmpty() ? s : words.get(words.size() - 1);
			int unread = 0;
			for (JSONObject d : words) {
				if (d.optString("reciever").equals(ProfileArea.id(me)) && !d.optBoolean("read")) {
					unread++;
				}
			}
			out.put(ApiServer.obj("id", s.optString("id"), "added_on", s.optString("added_on"), "friend", user(friend, me),
					"last_word", last.optString("content"), "last_update", last.optString("added_on").substring(5, 16),
					"last_update_time", last.optString("added_on"), "un_read_count", String.valueOf(unread),
					"word_amount", String.valueOf(words.size())));
		}
		return ApiServer.data(out);
	}

	/** The greetings to the caller, newest first; from then on they are read. */
	private Object greetingList(ApiServer.Req req) throws Exception {
		JSONObject me = ProfileArea.signed(req);
		JSONArray out = new JSONArray();
		for (int i = server.greetings.size() - 1; me != null && i >= 0; i--) {
			JSONObject g = server.greetings.get(i);
			if (g.optString("recieve_user").equals(ProfileArea.id(me))) {
				JSONObject item = new JSONObject(g.toString());
				item.put("send_user", user(g.optString("send_user"), me));
				item.remove("recieve_user");
				out.put(item);
				g.put("read", "true");
			}
		}
		return ApiServer.data(ApiServer.obj("greetings", out));
	}

	private Object deleteGreeting(ApiServer.Req req) throws Exception {
		JSONObject g = greeting(req, ProfileArea.signed(req));
		return ProfileArea.ack(g != null && server.greetings.remove(g));
	}

	/** The caller's dialogs with a friend, newest first, a page at a time (lt: older than that id); those to the caller become read. */
	private Object dialogList(ApiServer.Req req) throws Exception {
		JSONObject me = ProfileArea.signed(req);
		JSONObject s = findSession(req, me);
		String friend = s != null ? other(s, ProfileArea.id(me)) : friendOf(req, me);
		JSONArray out = new JSONArray();
		List<JSONObject> words = s == null ? new ArrayList<JSONObject>() : dialogsOf(s);
		for (int i = words.size() - 1; i >= 0 && out.length() < PAGE; i--) {
			JSONObject d = words.get(i);
			if (req.get("lt").isEmpty() || Long.parseLong(d.optString("id")) < Long.parseLong(req.get("lt"))) {
				if (d.optString("reciever").equals(ProfileArea.id(me))) {
					d.put("read", true);
				}
				out.put(view(d, me));
			}
		}
		JSONObject friendUser = friend == null ? null : user(friend, me);
		return ApiServer.data(ApiServer.obj("dialogs", out, "friend", friendUser == null ? new JSONObject() : friendUser));
	}

	/**
	 * A text (content), a recording (with record_length) or a picture to a friend. A reply to a
	 * greeting (greeting_id) first makes the two friends.
	 */
	private Object addDialog(ApiServer.Req req) throws Exception {
		JSONObject me = ProfileArea.signed(req);
		JSONObject g = greeting(req, me);
		if (g != null) {
			JSONObject sender = server.users.get(g.optString("send_user"));
			ProfileArea.mark(me, "friends", ProfileArea.id(sender), true);
			ProfileArea.mark(sender, "friends", ProfileArea.id(me), true);
		}
		JSONObject s = findSession(req, me);
		byte[] picture = req.file("picture");
		byte[] recording = req.file("recording");
		if (s == null || !ProfileArea.ids(me, "friends").contains(other(s, ProfileArea.id(me)))
				|| req.get("content").isEmpty() && picture == null && recording == null) {
			return ApiServer.data(new JSONObject());
		}
		String id = server.newId();
		String added = ProfileArea.stamp();
		JSONObject d = ApiServer.obj("id", id, "usersession", s.optString("id"), "sender", ProfileArea.id(me),
				"reciever", other(s, ProfileArea.id(me)), "content", req.get("content"), "is_begin", "1".equals(req.get("is_begin")),
				"read", false, "added_on", added, "time", added.substring(5, 16));
		if (picture != null) {
			String url = server.store(id + ".jpg", picture);
			d.put("photo", ApiServer.obj("mobile_url", url, "mobile_large_url", url, "thumb_url", url));
		}
		if (recording != null) {
			int length = Integer.parseInt(req.get("record_length"));
			d.put("recording", ApiServer.obj("length", length, "length_human", length + "\"", "link", server.store(id + ".3gp", recording)));
		}
		dialogs.add(d);
		return ApiServer.data(ApiServer.obj("dialog", view(d, me)));
	}

	/** The caller's session session_id, else the one with the friend (friendOf), made if the two are friends. */
	private JSONObject findSession(ApiServer.Req req, JSONObject me) {
		if (me == null) {
			return null;
		}
		for (JSONObject s : sessions) {
			if (s.optString("id").equals(req.get("session_id")) && member(s, ProfileArea.id(me))) {
				return s;
			}
		}
		String friend = friendOf(req, me);
		return friend == null ? null : session(ProfileArea.id(me), friend, ProfileArea.ids(me, "friends").contains(friend));
	}

	/** The greeting greeting_id sent to the caller. */
	private JSONObject greeting(ApiServer.Req req, JSONObject me) {
		for (JSONObject g : server.greetings) {
			if (me != null && g.optString("id").equals(req.get("greeting_id")) && g.optString("recieve_user").equals(ProfileArea.id(me))) {
				return g;
			}
		}
		return null;
	}

	/** The sender of the caller's greeting greeting_id, else the user of friend_mobile / recieve_mobile. */
	private String friendOf(ApiServer.Req req, JSONObject me) {
		JSONObject g = greeting(req, me);
		if (g != null) {
			return g.optString("send_user");
		}
		JSONObject user = ProfileArea.byMobile(server, req.get("friend_mobile").isEmpty() ? req.get("recieve_mobile") : req.get("friend_mobile"));
		return user == null ? null : ProfileArea.id(user);
	}

	private List<JSONObject> dialogsOf(JSONObject s) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject d : dialogs) {
			if (d.optString("usersession").equals(s.optString("id"))) {
				out.add(d);
			}
		}
		return out;
	}

	/** A dialog as the caller sees it. */
	private JSONObject view(JSONObject d, JSONObject me) throws Exception {
		JSONObject v = new JSONObject(d.toString());
		JSONObject sender = server.users.get(d.optString("sender"));
		v.put("from_me", d.optString("sender").equals(ProfileArea.id(me)));
		v.put("mobile", sender == null ? "" : sender.optString("mobile"));
		v.put("name", sender == null ? "" : sender.optString("name"));
		v.put("cached", false);
		for (String key : new String[]{"usersession", "sender", "reciever"}) {
			v.put(key, v.optInt(key));
		}
		return v;
	}

	private JSONObject user(String id, JSONObject viewer) throws Exception {
		JSONObject user = server.users.get(id);
		return user == null ? null : ProfileArea.profile(user, viewer);
	}

	private static boolean member(JSONObject s, String user) {
		return user != null && (user.equals(s.optString("a")) || user.equals(s.optString("b")));
	}

	private static String other(JSONObject s, String me) {
		return s.optString("a").equals(me) ? s.optString("b") : s.optString("a");
	}
}
