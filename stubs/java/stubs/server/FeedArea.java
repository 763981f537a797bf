// Stand-in for the app's own API server: one area of it (see the class comment).
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in API server: the posts tabs' feeds on the posts PostArea keeps (ApiServer.posts, newest
 * first), each post as ProfileArea.view shows it to the session, with its distance from the
 * caller. /open/post/posts/ is everyone's posts; /open/post/friend_posts/ the posts of the signed
 * session user and of the user's friends (the "friends" ids on the user JSON).
 */
class FeedArea {

	static void install(ApiServer s) {
		// 20 a page: is_refresh=1 starts again from the newest, 0 gives the session's next page.
		s.route("/open/post/posts/", req -> {
			int from = "1".equals(req.get("is_refresh")) ? 0 : Integer.parseInt(req.session.values.getOrDefault("posts_from", "0"));
			JSONArray page = new JSONArray();
			for (int i = from; i < s.posts.size() && page.length() < 20; i++) {
				page.put(view(s, s.posts.get(i), req));
			}
			req.session.values.put("posts_from", String.valueOf(from + page.length()));
			return ApiServer.data(page);
		});

		// 20 a page, older than lt (the added_on of the last one shown).
		s.route("/open/post/friend_posts/", req -> {
			JSONObject me = ProfileArea.signed(req);
			if (me == null) {
				return ApiServer.data("请先登录");
			}
			List<String> authors = ProfileArea.ids(me, "friends");
			authors.add(ProfileArea.id(me));
			JSONArray page = new JSONArray();
			for (JSONObject post : s.posts) {
				if (page.length() < 20 && authors.contains(post.optString("user_id"))
						&& (req.get("lt").isEmpty() || post.optString("added_on").compareTo(req.get("lt")) < 0)) {
					page.put(view(s, post, req));
				}
			}
			return ApiServer.data(page);
		});
	}

	/** The post with "distance" from the caller's latitude and longitude to where it was posted. */
	private static JSONObject view(ApiServer s, JSONObject post, ApiServer.Req req) throws Exception {
		JSONObject out = ProfileArea.view(s, post, req);
		try {
			double lat1 = Math.toRadians(Double.parseDouble(req.get("latitude")));
			double lat2 = Math.toRadians(Double.parseDouble(post.optString("latitude")));
			double dLon = Math.toRadians(Double.parseDouble(req.get("longitude")) - Double.parseDouble(post.optString("longitude")));
			double m = 6371000 * Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon)));
			out.put("distance", m < 100 ? "小于100m" : m < 1000 ? (int) m + "m" : String.format("%.1fkm", m / 1000));
		} catch (NumberFormatException unknown) {
			out.put("distance", "");
		}
		return out;
	}
}
