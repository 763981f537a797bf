// Stand-in for the Sina and Tencent Weibo sign-in and share services (see the class comment).
package stubs.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Sina Weibo and Tencent Weibo sign-in and share services (not rebuilt), served
 * by the stand-in API server at their paths: authorize (an account and password give a one-time
 * code), access_token (the code gives a token) and the post of a status with that token.
 */
public class WeiboArea {
	private static final Map<ApiServer, WeiboArea> AREAS = Collections.synchronizedMap(new WeakHashMap<>());

	/** Codes and tokens: {service, client_id, redirect_uri, account}. */
	private final Map<String, String[]> codes = new HashMap<>();
	private final Map<String, String[]> tokens = new HashMap<>();
	/** Every status posted, as "service account: text". */
	public final List<String> posts = new ArrayList<>();

	public static WeiboArea of(ApiServer s) {
		return AREAS.get(s);
	}

	static void install(ApiServer s) {
		WeiboArea w = new WeiboArea();
		AREAS.put(s, w);
		w.oauth(s, "sina", "/oauth2/");
		w.oauth(s, "tencent", "/cgi-bin/oauth2/");
		s.route("/2/statuses/update.json", req -> {
			String[] t = w.post("sina", req.get("access_token"), "", req.get("status"));
			return t == null ? ApiServer.obj("error", "invalid_access_token", "error_code", 21332)
					: ApiServer.obj("id", w.posts.size(), "text", req.get("status"));
		});
		s.route("/api/t/add", req -> {
			String[] t = w.post("tencent", req.get("access_token"), req.get("openid"), req.get("content"));
			return t == null ? ApiServer.obj("ret", 3, "msg", "check sign error")
					: ApiServer.obj("ret", 0, "msg", "ok", "data", ApiServer.obj("id", w.posts.size()));
		});
	}

	private void oauth(ApiServer s, String service, String base) {
		s.route(base + "authorize", req -> {
			if (!"code".equals(req.get("response_type")) || req.get("client_id").isEmpty() || req.get("redirect_uri").isEmpty()
					|| req.get("userId").isEmpty() || req.get("passwd").isEmpty()) {
				return ApiServer.obj("error", "invalid_request");
			}
			String code = s.newId() + "c";
			codes.put(code, new String[]{service, req.get("client_id"), req.get("redirect_uri"), req.get("userId")});
			return ApiServer.obj("code", code);
		});
		s.route(base + "access_token", req -> {
			String[] c = codes.remove(req.get("code"));
			if (c == null || !c[0].equals(service) || !c[1].equals(req.get("client_id")) || !c[2].equals(req.get("redirect_uri"))
					|| !"authorization_code".equals(req.get("grant_type")) || req.get("client_secret").isEmpty()) {
				return ApiServer.obj("error", "invalid_grant");
			}
			String token = s.newId() + "t";
			tokens.put(token, c);
			return ApiServer.obj("access_token", token, "expires_in", service.equals("sina") ? "157679999" : "604800", "openid", c[3], "uid", c[3]);
		});
	}

	/** Keeps the status if the token is this service's (and, for Tencent, the open id its account). */
	private String[] post(String service, String token, String openId, String text) {
		String[] t = tokens.get(token);
		if (t == null || !t[0].equals(service) || service.equals("tencent") && !t[3].equals(openId) || text.isEmpty()) {
			return null;
		}
		posts.add(service + " " + t[3] + ": " + text);
		return t;
	}
}
