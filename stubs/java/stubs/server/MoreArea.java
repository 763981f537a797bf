// Stand-in for the app's own API server: one area of it (see the class comment).
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in API server: the "more" page's calls. Feedback (/open/app/feedback/) is kept in memory;
 * recommended apps (/open/app/feeds/) are read from stubs/data/apps.json, their icons served from
 * that folder at /app/icons/. The session's bookmarks and comments (and replies to them) are read
 * from the stores of ArticleArea and StreamArea.
 */
public class MoreArea {
	private static final Map<ApiServer, MoreArea> AREAS = Collections.synchronizedMap(new WeakHashMap<>());

	/** Every feedback received, oldest first: content, contact, platform and who sent it. */
	public final List<JSONObject> feedback = new ArrayList<>();

	private static final int PAGE = 20;

	public static MoreArea of(ApiServer s) {
		return AREAS.get(s);
	}

	static void install(ApiServer s) {
		MoreArea a = new MoreArea();
		AREAS.put(s, a);
		File apps = new File("stubs/data/apps.json").getAbsoluteFile();
		s.route("/open/app/feedback/", req -> {
			if (req.get("content").trim().isEmpty()) {
				return ApiServer.data(ApiServer.obj("success", false));
			}
			a.feedback.add(ApiServer.obj("content", req.get("content"), "contact", req.get("contact"),
					"platform", req.get("platform"), "owner", req.session.userId != null ? req.session.userId : req.session.id));
			return ApiServer.data(ApiServer.obj("success", true));
		});
		// The apps for the asked os, each with its icon's url.
		s.route("/open/app/feeds/", req -> {
			JSONArray all = new JSONArray(new String(Files.readAllBytes(apps.toPath()), StandardCharsets.UTF_8));
			JSONArray list = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				JSONObject app = all.getJSONObject(i);
				if (app.getString("platform").equals(req.get("os"))) {
					String icon = s.url() + "/app/icons/" + app.remove("icon");
					list.put(app.put("icon_url", icon).put("icon_retina_url", icon));
				}
			}
			return ApiServer.data(list);
		});
		s.route("/app/icons/", req -> {
			File f = new File(apps.getParentFile(), req.path.substring("/app/icons/".length()));
			return f.getParentFile().equals(apps.getParentFile()) && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		});
		// The session's bookmarks, newest first.
		s.route("/open/article/bookmarked/", req -> ApiServer.data(ArticleArea.of(s).bookmarked(req)));
		s.route("/open/stream/bookmarked/", req -> {
			StreamArea st = StreamArea.of(s);
			List<String> ids = new ArrayList<>(st.bookmarks.getOrDefault(StreamArea.owner(req), new LinkedHashSet<>()));
			JSONArray out = new JSONArray();
			for (int i = ids.size() - 1; i >= 0; i--) {
				out.put(st.post(ids.get(i), StreamArea.owner(req)));
			}
			return ApiServer.data(out);
		});
		s.route("/open/comment/comments", req -> ApiServer.data(ApiServer.obj("comments", comments(s, req, false))));
		s.route("/open/comment/replies", req -> ApiServer.data(ApiServer.obj("replies", comments(s, req, true))));
	}

	/**
	 * The session's own comments, or others' replies to them (each wrapped with its id as the
	 * cursor): newest first, a page of those below the id lt, each with the article or stream
	 * post it is on.
	 */
	private static JSONArray comments(ApiServer s, ApiServer.Req req, boolean replies) throws Exception {
		StreamArea st = StreamArea.of(s);
		String me = StreamArea.owner(req);
		long lt = req.get("lt").isEmpty() ? Long.MAX_VALUE : Long.parseLong(req.get("lt"));
		JSONArray out = new JSONArray();
		for (int i = st.comments.size() - 1; i >= 0 && out.length() < PAGE; i--) {
			JSONObject c = st.comments.get(i);
			String writer = st.owners.get(c.getString("id"));
			JSONObject quote = c.optJSONObject("quote");
			boolean match = replies ? !me.equals(writer) && quote != null && me.equals(st.owners.get(quote.optString("id"))) : me.equals(writer);
			if (!match || Long.parseLong(c.getString("id")) >= lt) {
				continue;
			}
			JSONObject item = replies ? ApiServer.obj("id", c.getString("id"), "reply", c) : new JSONObject(c.toString());
			if (!c.optString("stream_post_id").isEmpty()) {
				item.put("stream_post", st.post(c.getString("stream_post_id"), me));
			} else {
				ArticleArea articles = ArticleArea.of(s);
				JSONObject article = articles.find(c.optString("article_id"));
				item.put("article", article == null ? null : articles.view(article, req));
			}
			out.put(item);
		}
		return out;
	}
}
