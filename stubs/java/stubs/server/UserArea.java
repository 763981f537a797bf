package stubs.server;

import org.json.JSONObject;

/** Stand-in API server: the user area (/open/user/...). */
class UserArea {

	static void install(ApiServer s) {
		// The splash's call: opens the session and keeps the location it reports.
		s.route("/open/user/login/", req -> {
			for (String key : new String[]{"province", "city", "district", "offset_latitude",
					"offset_longitude", "address", "offset.accury"}) {
				req.session.values.put(key, req.get(key));
			}
			JSONObject user = req.user();
			return ApiServer.data(ApiServer.obj("success", true, "user", user == null ? JSONObject.NULL : user));
		});
	}
}
