package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in API server: friends, greetings and chat (/open/user/friends/, /open/greeting/...,
 * /open/dialog/...). A greeting goes from one user to another; the first reply to it begins a
 * dialog session between the two, and two users with a session are friends. The caller is the
 * session's signed-in user.
 */
public class SoulMateArea {

	private static final Map<ApiServer, SoulMateArea> AREAS = Collections.synchronizedMap(new WeakHashMap<>());
	private static final int PAGE = 10;

	private final ApiServer server;
	/** {id, from, to (user ids), content, added_on, time, read}, oldest first. */
	public final List<JSONObject> greetings = new ArrayList<>();
	/** Dialog sessions {id, a, b (user ids), added_on}: a and b are friends. */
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

	/** Keeps a greeting from one user to another and returns it. */
	public JSONObject addGreeting(String from, String to, String content) {
		JSONObject g = stamp(ApiServer.obj("id", server.newId(), "from", from, "to", to, "content", content, "read", false));
		greetings.add(g);
		return g;
	}

	/** The session of two users, or null when they are not friends. */
	public JSONObject session(String userA, String userB) {
		for (JSONObject s : sessions) {
			if (s.optString("a").equals(userA) && s.optString("b").equals(userB)
					|| s.optString("a").equals(userB) && s.optString("b").equals(userA)) {
				return s;
			}
		}
		return null;
	}

	private Object friends(ApiServer.Req req) throws Exception {
		JSONArray out = new JSONArray();
		String me = req.session.userId;
		for (JSONObject s : sessions) {
			if (!member(s, me)) {
				continue;
			}
			List<JSONObject> words = dialogsOf(s);
			JSONObject last = words.isEmpty() ? s : words.get(words.size() - 1);
			int unread = 0;
			for (JSONObject d : words) {
				if (d.optString("reciever").equals(me) && !d.optBoolean("read")) {
					unread++;
				}
			}
			out.put(ApiServer.obj("id", s.optString("id"), "added_on", s.optString("added_on"), "friend", user(other(s, me)),
					"last_word", last.optString("content"), "last_update", last.optString("time"),
					"last_update_time", last.optString("added_on"), "un_read_count", String.valueOf(unread),
					"word_amount", String.valueOf(words.size())));
		}
		return ApiServer.data(out);
	}

	private Object greetingList(ApiServer.Req req) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = greetings.size() - 1; i >= 0; i--) {
			JSONObject g = greetings.get(i);
			if (g.optString("to").equals(req.session.userId)) {
				out.put(ApiServer.obj("id", g.optString("id"), "added_on", g.optString("added_on"), "time", g.optString("time"),
						"content", g.optString("content"), "read", String.valueOf(g.optBoolean("read")), "send_user", user(g.optString("from"))));
				g.put("read", true);
			}
		}
		return ApiServer.data(ApiServer.obj("greetings", out));
	}

	private Object deleteGreeting(ApiServer.Req req) {
		JSONObject g = greeting(req);
		return ApiServer.data(ApiServer.obj("success", g != null && greetings.remove(g)));
	}

	/** The caller's dialogs with a friend, newest first, a page at a time (lt: older than that id). */
	private Object dialogList(ApiServer.Req req) throws Exception {
		String me = req.session.userId;
		JSONObject s = findSession(req);
		String friend = s != null ? other(s, me) : friendOf(req);
		JSONArray out = new JSONArray();
		List<JSONObject> words = s == null ? new ArrayList<>() : dialogsOf(s);
		for (int i = words.size() - 1; i >= 0 && out.length() < PAGE; i--) {
			JSONObject d = words.get(i);
			if (req.get("lt").isEmpty() || Long.parseLong(d.optString("id")) < Long.parseLong(req.get("lt"))) {
				if (d.optString("reciever").equals(me)) {
					d.put("read", true);
				}
				out.put(view(d, me));
			}
		}
		JSONObject friendUser = user(friend);
		return ApiServer.data(ApiServer.obj("dialogs", out, "friend", friendUser == null ? new JSONObject() : friendUser));
	}

	/** A text, a recording (with record_length) or a picture to a friend, or the reply to a greeting, which begins the session. */
	private Object addDialog(ApiServer.Req req) throws Exception {
		String me = req.session.userId;
		JSONObject s = findSession(req);
		JSONObject g = greeting(req);
		if (s == null && g != null && me != null) {
			s = stamp(ApiServer.obj("id", server.newId(), "a", g.optString("from"), "b", me));
			sessions.add(s);
		}
		byte[] picture = req.file("picture");
		byte[] recording = req.file("recording");
		if (s == null || req.get("content").isEmpty() && picture == null && recording == null) {
			return ApiServer.data(new JSONObject());
		}
		String id = server.newId();
		JSONObject d = stamp(ApiServer.obj("id", id, "usersession", s.optString("id"), "sender", me, "reciever", other(s, me),
				"content", req.get("content"), "is_begin", "1".equals(req.get("is_begin")), "read", false));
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

	/** The session named by session_id, else the one with the greeting's sender or with friend_mobile / recieve_mobile. */
	private JSONObject findSession(ApiServer.Req req) {
		String me = req.session.userId;
		for (JSONObject s : sessions) {
			if (s.optString("id").equals(req.get("session_id")) && member(s, me)) {
				return s;
			}
		}
		String friend = friendOf(req);
		return me == null || friend == null ? null : session(me, friend);
	}

	/** The greeting greeting_id sent to the caller. */
	private JSONObject greeting(ApiServer.Req req) {
		for (JSONObject g : greetings) {
			if (g.optString("id").equals(req.get("greeting_id")) && g.optString("to").equals(req.session.userId)) {
				return g;
			}
		}
		return null;
	}

	/** The greeting's sender, else the user of friend_mobile / recieve_mobile. */
	private String friendOf(ApiServer.Req req) {
		JSONObject g = greeting(req);
		if (g != null) {
			return g.optString("from");
		}
		String mobile = req.get("friend_mobile").isEmpty() ? req.get("recieve_mobile") : req.get("friend_mobile");
		for (JSONObject u : server.users.values()) {
			if (!mobile.isEmpty() && mobile.equals(u.optString("mobile"))) {
				return u.optString("id");
			}
		}
		return null;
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

	/** A dialog as the user sees it. */
	private JSONObject view(JSONObject d, String me) throws Exception {
		JSONObject v = new JSONObject(d.toString());
		JSONObject sender = user(d.optString("sender"));
		v.put("from_me", d.optString("sender").equals(me));
		v.put("mobile", sender == null ? "" : sender.optString("mobile"));
		v.put("name", sender == null ? "" : sender.optString("name"));
		v.put("cached", false);
		for (String key : new String[]{"usersession", "sender", "reciever"}) {
			v.put(key, v.optInt(key));
		}
		return v;
	}

	private JSONObject user(String id) {
		return id == null ? null : server.users.get(id);
	}

	private static boolean member(JSONObject s, String user) {
		return user != null && (user.equals(s.optString("a")) || user.equals(s.optString("b")));
	}

	private static String other(JSONObject s, String me) {
		return s.optString("a").equals(me) ? s.optString("b") : s.optString("a");
	}

	private static JSONObject stamp(JSONObject o) {
		Date now = new Date();
		try {
			o.put("added_on", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
			o.put("time", new SimpleDateFormat("MM-dd HH:mm").format(now));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return o;
	}
}
