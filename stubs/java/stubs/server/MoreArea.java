package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in API server: the "more" page's calls. Feedback (/open/app/feedback/) is kept in memory;
 * recommended apps (/open/app/feeds/) are read from stubs/data/apps.json, their icons served from
 * that folder at /app/icons/.
 */
public class MoreArea {
	private static final Map<ApiServer, MoreArea> AREAS = Collections.synchronizedMap(new WeakHashMap<>());

	/** Every feedback received, oldest first: content, contact, platform and who sent it. */
	public final List<JSONObject> feedback = new ArrayList<>();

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
	}
}
