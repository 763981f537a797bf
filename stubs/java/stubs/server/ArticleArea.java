// Stand-in for the app's own API server: one area of it (see the class comment).
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in API server: the article area (/open/article/...). Articles are editorial: they are read
 * from a data file (stubs/data/articles.json, or the file the system property articles.data names),
 * whose "{media}" marks the files beside it that this area serves under /media/. Reads, rates and
 * bookmarks are kept in memory; bookmarks belong to the session's user (or to the session before
 * login). An article's comments are those StreamArea keeps.
 */
public class ArticleArea {
	private static final Map<ApiServer, ArticleArea> AREAS = Collections.synchronizedMap(new WeakHashMap<>());

	/** The articles, highest order first. */
	private final List<JSONObject> articles = new ArrayList<>();
	/** Bookmarked ids by owner, newest first. */
	private final Map<String, List<Integer>> bookmarks = new HashMap<>();
	/** Rate type ("1" good, "2" bad) by article id and device. */
	private final Map<String, Map<String, String>> rates = new HashMap<>();
	/** Every read recorded, as "articleId/device". */
	public final List<String> reads = new ArrayList<>();
	private ApiServer server;

	public static ArticleArea of(ApiServer s) {
		return AREAS.get(s);
	}

	static void install(ApiServer s) throws IOException {
		ArticleArea a = new ArticleArea();
		a.server = s;
		AREAS.put(s, a);
		File file = new File(System.getProperty("articles.data", "stubs/data/articles.json")).getAbsoluteFile();
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{media}", s.url() + "/media");
		try {
			JSONArray list = new JSONObject(text).getJSONArray("articles");
			for (int i = 0; i < list.length(); i++) {
				a.articles.add(complete(list.getJSONObject(i)));
			}
		} catch (Exception e) {
			throw new IOException(file + ": " + e, e);
		}
		a.articles.sort((x, y) -> Long.compare(y.optLong("order"), x.optLong("order")));

		s.route("/media/", req -> {
			File media = new File(file.getParentFile(), req.path.substring("/media/".length()));
			return media.getParentFile().equals(file.getParentFile()) && media.isFile() ? Files.readAllBytes(media.toPath()) : null;
		});
		// featured=1: the featured articles (the list's header); otherwise the others, 10 a page
		// below the order cursor.
		s.route("/open/article/list/", req -> {
			JSONArray out = new JSONArray();
			boolean featured = "1".equals(req.get("featured"));
			long cursor = req.get("order").isEmpty() ? Long.MAX_VALUE : Long.parseLong(req.get("order"));
			for (JSONObject o : a.articles) {
				if (featured ? o.optBoolean("is_featured") : !o.optBoolean("is_featured") && o.optLong("order") < cursor && out.length() < 10) {
					out.put(a.view(o, req));
				}
			}
			return ApiServer.data(out);
		});
		s.route("/open/article/read/", req -> {
			String id = req.get("article_id");
			if (a.find(id) == null || !md5(req.get("device") + id).equals(req.get("code"))) {
				return ApiServer.data("fail");
			}
			a.reads.add(id + "/" + req.get("device"));
			return ApiServer.data("success");
		});
		// One rate per device and article; the answer is the shares of all its rates, in percent.
		s.route("/open/article/rate/", req -> {
			String id = req.get("id"), type = req.get("type");
			if (a.find(id) == null || !type.matches("[12]") || !md5(id + req.get("device") + type).equals(req.get("code"))) {
				return ApiServer.obj("success", false, "data", "评价失败");
			}
			Map<String, String> byDevice = a.rates.computeIfAbsent(id, k -> new HashMap<>());
			byDevice.put(req.get("device"), type);
			int good = Math.round(100f * Collections.frequency(byDevice.values(), "1") / byDevice.size());
			return ApiServer.obj("success", true, "data", ApiServer.obj("good", good, "bad", 100 - good));
		});
		s.route("/open/article/bookmark/", req -> {
			JSONObject o = a.find(req.get("id"));
			if (o == null) {
				return ApiServer.data("fail");
			}
			List<Integer> ids = a.bookmarks.computeIfAbsent(owner(req), k -> new ArrayList<>());
			if (ids.contains(o.getInt("id"))) {
				return ApiServer.data("exists");
			}
			ids.add(0, o.getInt("id"));
			return ApiServer.data("success");
		});
		s.route("/open/article/bookmark_remove/", req -> {
			JSONObject o = a.find(req.get("id"));
			if (o == null) {
				return ApiServer.data("fail");
			}
			List<Integer> ids = a.bookmarks.computeIfAbsent(owner(req), k -> new ArrayList<>());
			return ApiServer.data(ids.remove(Integer.valueOf(o.getInt("id"))) ? "success" : "exists");
		});
	}

	/** The articles the request's owner has bookmarked, newest bookmark first. */
	public JSONArray bookmarked(ApiServer.Req req) throws Exception {
		JSONArray out = new JSONArray();
		for (Integer id : bookmarks.getOrDefault(owner(req), Collections.emptyList())) {
			out.put(view(find(String.valueOf(id)), req));
		}
		return out;
	}

	public JSONObject find(String id) {
		for (JSONObject o : articles) {
			if (String.valueOf(o.optInt("id")).equals(id)) {
				return o;
			}
		}
		return null;
	}

	/** An article as the request's owner sees it. */
	public JSONObject view(JSONObject o, ApiServer.Req req) throws Exception {
		JSONObject v = new JSONObject(o.toString());
		v.put("is_bookmarked", bookmarks.getOrDefault(owner(req), Collections.emptyList()).contains(o.getInt("id")));
		int n = 0;
		for (JSONObject c : StreamArea.of(server).comments) {
			n += c.optString("stream_post_id").isEmpty() && c.optString("article_id").equals(o.optString("id")) ? 1 : 0;
		}
		return v.put("num_of_comments", n);
	}

	private static String owner(ApiServer.Req req) {
		return req.session.userId != null ? "user " + req.session.userId : "session " + req.session.id;
	}

	/** The server always sends the audio, photo and paragraphs keys, and each paragraph's photo and audio. */
	private static JSONObject complete(JSONObject o) throws Exception {
		for (String key : new String[]{"audio", "photo"}) {
			o.put(key, o.optJSONObject(key) == null ? new JSONObject() : o.getJSONObject(key));
		}
		o.put("paragraphs", o.optJSONArray("paragraphs") == null ? new JSONArray() : o.getJSONArray("paragraphs"));
		for (int i = 0; i < o.getJSONArray("paragraphs").length(); i++) {
			JSONObject p = o.getJSONArray("paragraphs").getJSONObject(i);
			for (String key : new String[]{"audio", "photo"}) {
				p.put(key, p.optJSONObject(key) == null ? new JSONObject() : p.getJSONObject(key));
			}
		}
		return o;
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}
}
