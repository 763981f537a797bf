// Stand-in for the app's own API server: one area of it (see the class comment).
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in API server: the stream wall (/open/stream/...) and comments on stream posts and
 * articles (/open/comment/add/, /open/stream/comments/, /open/article/comments/). Stream posts
 * are editorial: they are read from stubs/data/stream.json (the system property stream.data may
 * name another file), and their pictures are served from that file's folder at /stream/pics/.
 * Comments and bookmarks are kept in memory, with the owner key (owner(req)) of who made them.
 */
public class StreamArea {
	private static final Map<ApiServer, StreamArea> AREAS = Collections.synchronizedMap(new WeakHashMap<>());
	private static final int PAGE = 20;

	/** The editorial posts, newest first, as in the data file. */
	public final List<JSONObject> posts = new ArrayList<>();
	/** Every comment, oldest first; owners maps a comment id to the owner key of its writer. */
	public final List<JSONObject> comments = new ArrayList<>();
	public final Map<String, String> owners = new HashMap<>();
	/** Bookmarked post ids by owner key, in the order they were added. */
	public final Map<String, LinkedHashSet<String>> bookmarks = new HashMap<>();
	private final ApiServer server;
	private final File dir;
	private String lastAdded = "";

	private StreamArea(ApiServer server) throws Exception {
		this.server = server;
		File file = new File(System.getProperty("stream.data", "stubs/data/stream.json"));
		dir = file.getAbsoluteFile().getParentFile();
		JSONArray all = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < all.length(); i++) {
			posts.add(all.getJSONObject(i));
		}
	}

	public static StreamArea of(ApiServer s) {
		return AREAS.get(s);
	}

	/** Who a request comes from: the session's user once logged in, else the session. */
	public static String owner(ApiServer.Req req) {
		return req.session.userId != null ? req.session.userId : req.session.id;
	}

	static void install(ApiServer s) {
		StreamArea a;
		try {
			a = new StreamArea(s);
		} catch (Exception e) {
			throw new IllegalStateException("stream data", e);
		}
		AREAS.put(s, a);
		s.route("/stream/pics/", req -> {
			String name = req.path.substring("/stream/pics/".length());
			File f = new File(a.dir, name);
			return name.contains("/") || !f.isFile() ? null : Files.readAllBytes(f.toPath());
		});
		s.route("/open/stream/posts/", req -> {
			JSONArray page = new JSONArray();
			String lt = req.get("lt");
			for (JSONObject p : a.posts) {
				if (page.length() < PAGE && (lt.isEmpty() || p.getString("added_on").compareTo(lt) < 0)) {
					page.put(a.post(p.getString("id"), owner(req)));
				}
			}
			return ApiServer.data(page);
		});
		s.route("/open/stream/bookmark/", req -> a.bookmark(req, true));
		s.route("/open/stream/bookmark_remove/", req -> a.bookmark(req, false));
		s.route("/open/stream/comments/", req -> a.comments(req, "stream_post_id", req.get("post_id")));
		s.route("/open/article/comments/", req -> a.comments(req, "article_id", req.get("article_id")));
		s.route("/open/comment/add/", a::add);
	}

	/** The post as the API sends it to owner, or null when there is no such post. */
	public JSONObject post(String id, String owner) throws Exception {
		for (JSONObject p : posts) {
			if (p.getString("id").equals(id)) {
				JSONObject o = new JSONObject(p.toString());
				for (String key : new String[]{"pic", "thumb"}) {
					o.put(key, p.optString(key).isEmpty() ? "" : server.url() + "/stream/pics/" + p.optString(key));
				}
				LinkedHashSet<String> marked = bookmarks.get(owner);
				o.put("is_bookmarked", String.valueOf(marked != null && marked.contains(id)));
				int n = 0;
				for (JSONObject c : comments) {
					n += id.equals(c.optString("stream_post_id")) ? 1 : 0;
				}
				return o.put("comments", String.valueOf(n));
			}
		}
		return null;
	}

	private Object bookmark(ApiServer.Req req, boolean add) throws Exception {
		String id = req.get("id");
		if (req.get("code").isEmpty() || post(id, "") == null) {
			return ApiServer.data("fail");
		}
		LinkedHashSet<String> marked = bookmarks.computeIfAbsent(owner(req), k -> new LinkedHashSet<>());
		return ApiServer.data(add ? marked.add(id) ? "success" : "exists" : marked.remove(id) ? "success" : "exists");
	}

	/** Comments on one post or article, newest first: newer than gt, else a page older than lt. */
	private Object comments(ApiServer.Req req, String key, String id) {
		String gt = req.get("gt"), lt = req.get("lt");
		JSONArray out = new JSONArray();
		for (int i = comments.size() - 1; i >= 0; i--) {
			JSONObject c = comments.get(i);
			String added = c.optString("added_on");
			boolean article = key.equals("article_id") && !c.optString("stream_post_id").isEmpty();
			if (id.isEmpty() || article || !id.equals(c.optString(key))) {
				continue;
			}
			if (!gt.isEmpty() ? added.compareTo(gt) > 0 : (lt.isEmpty() || added.compareTo(lt) < 0) && out.length() < PAGE) {
				out.put(c);
			}
		}
		return ApiServer.data(out);
	}

	private Object add(ApiServer.Req req) throws Exception {
		String post = req.get("stream_post_id"), article = req.get("article_id"), quoteId = req.get("quote_id");
		String error = null;
		JSONObject quote = null;
		for (JSONObject c : comments) {
			quote = c.optString("id").equals(quoteId) ? c : quote;
		}
		if (req.get("content").trim().isEmpty()) {
			error = "评论内容不能为空";
		} else if (req.get("nick_name").isEmpty() || req.get("code").isEmpty()) {
			error = "请先设置昵称";
		} else if (post.isEmpty() ? ArticleArea.of(server).find(article) == null : post(post, "") == null) {
			error = "评论的内容不存在";
		} else if (!quoteId.isEmpty() && quote == null) {
			error = "引用的评论不存在";
		}
		if (error != null) {
			return ApiServer.obj("success", false, "data", error);
		}
		Date now = new Date();
		String added = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now);
		lastAdded = added.compareTo(lastAdded) > 0 ? added : lastAdded + "1";
		JSONObject c = ApiServer.obj("id", server.newId(), "added_on", lastAdded, "time", new SimpleDateFormat("MM-dd HH:mm").format(now),
				"article_id", post.isEmpty() ? article : "0", "stream_post_id", post, "content", req.get("content"),
				"nick_name", req.get("nick_name"));
		if (quote != null) {
			JSONObject q = new JSONObject(quote.toString());
			q.remove("quote");
			c.put("quote", q);
		}
		if (req.user() != null) {
			c.put("user", req.user());
		}
		comments.add(c);
		owners.put(c.getString("id"), owner(req));
		return ApiServer.obj("success", true, "data", c);
	}
}
