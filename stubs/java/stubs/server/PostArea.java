// Stand-in for the app's own API server: one area of it (see the class comment).
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in API server: publishing posts (/open/post/add/, kept in ApiServer.posts, newest first)
 * and the music search server (http://music-search.example:11114/?key=..., path "/"), which
 * searches the song list in stubs/data/songs.json by singer or song name.
 */
class PostArea {

	static void install(ApiServer s) {
		// A post of the session user: text, place, story (series), song, and one or more pictures.
		s.route("/open/post/add/", req -> {
			JSONObject user = req.user();
			if (user == null || !req.get("code").equals(md5(user.getString("mobile"), user.optString("device")))) {
				return ApiServer.data("请先登录");
			}
			List<byte[]> pictures = req.files.get("picture");
			if (pictures == null || pictures.isEmpty()) {
				return ApiServer.data("请添加要上传的图片");
			}
			String id = s.newId();
			JSONArray photos = new JSONArray();
			for (int i = 0; i < pictures.size(); i++) {
				String url = s.store("post_" + id + "_" + i + ".jpg", pictures.get(i));
				photos.put(ApiServer.obj("mobile_url", url, "mobile_large_url", url, "thumb_url", url, "cached", "false"));
			}
			String seriesId = req.get("series_id").isEmpty() ? id : req.get("series_id");
			String seriesName = "";
			int inSeries = 1;
			for (JSONObject post : s.posts) {
				if (post.getString("series_id").equals(seriesId)) {
					seriesName = post.getString("series_name");
					post.put("num_of_series", post.getInt("num_of_series") + 1);
					inSeries++;
				}
			}
			JSONObject avatar = user.optJSONObject("avatar");
			String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
			boolean music = !req.get("music_link").isEmpty();
			JSONObject post = ApiServer.obj("id", id, "added_on", now, "time", now, "content", req.get("content"),
					"user_id", user.getString("id"), "user_name", user.optString("name"), "mobile", user.getString("mobile"),
					"user_gender", user.optString("gender"),
					"avatar_url", avatar == null ? "" : avatar.optString("mobile_url"),
					"avatar_thumb_url", avatar == null ? "" : avatar.optString("thumb_url"),
					"province", req.get("province"), "loc_city", req.get("city"), "district", req.get("district"),
					"longitude", req.get("longitude"), "latitude", req.get("latitude"), "distance", "",
					"type", music ? "music" : "photo", "music_url", req.get("music_link"), "music_name", req.get("music_name"),
					"music_author", req.get("music_author"), "music_album", req.get("music_album"),
					"series_id", seriesId, "series_name", seriesName, "num_of_series", inSeries,
					"web_url", s.url() + "/p/" + id, "is_liked", false, "num_of_likes", 0, "num_of_comments", 0,
					"num_of_photos", photos.length(), "photos", photos, "comments", new JSONArray());
			s.posts.add(0, post);
			return ApiServer.data(post);
		});

		// The post's web page (web_url, what a share opens): the post itself.
		s.route("/p/", req -> {
			for (JSONObject post : s.posts) {
				if (req.path.equals("/p/" + post.getString("id"))) {
					return post;
				}
			}
			return null;
		});

		// The music search server; every other path without a route of its own stays unknown.
		s.route("/", req -> {
			if (!req.path.equals("/")) {
				return null;
			}
			String key = req.get("key").trim().toLowerCase(Locale.ROOT);
			JSONArray songs = new JSONArray(new String(Files.readAllBytes(new File("stubs/data/songs.json").toPath()), StandardCharsets.UTF_8));
			JSONArray found = new JSONArray();
			for (int i = 0; i < songs.length() && !key.isEmpty(); i++) {
				JSONObject song = songs.getJSONObject(i);
				JSONObject item = song.optJSONObject("songItem");
				String text = song.getString("name") + "\n" + (item == null ? "" : item.optString("author") + "\n" + item.optString("sname"));
				if (text.toLowerCase(Locale.ROOT).contains(key)) {
					found.put(song);
				}
			}
			return ApiServer.obj("songlist", found);
		});
	}

	/** The app's request signature: the MD5 (lower-case hex) of the values joined in order. */
	private static String md5(String... values) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(String.join("", values).getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
