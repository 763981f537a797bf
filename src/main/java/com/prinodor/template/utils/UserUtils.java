/*
 * Persists the signed-in user's profile as string values in SharedPreferences and reads it back.
 * json2User turns a server JSON object into a UserBean. saveUserData calls it and writes each
 * field through the matching save method, and most get methods read fields back with an empty
 * string as default. Two preference files are used: "user" for profile fields, which clearUserData
 * wipes, and "nick_name" for the nickname and device id, which survive that clear. The friends id
 * set goes to a cache file or to a string set, depending on the platform version.
 */
package com.prinodor.template.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.prinodor.template.base.YApplication;
import com.prinodor.template.bean.AvatarBean;
import com.prinodor.template.bean.UserBean;
import com.prinodor.template.cache.SCacheFile;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class UserUtils {
	/**
	 * Preference file for profile fields; clearUserData empties only this file.
	 */
	private static final String SP_NAME_USER = "user";
	/**
	 * Separate preference file for the nickname and device id, kept apart from SP_NAME_USER so
	 * clearUserData leaves them in place.
	 */
	private static final String SP_NAME_NICK_NAME = "nick_name";
	private static final String NICK_KEY = "nickname";
	private static final String DEVICE_ID = "device_id";
	/**
	 * These strings are the stored preference keys; renaming one makes values saved under the old
	 * key unreachable.
	 */
	private static final String USER_NAME = "name";
	private static final String USER_STATUS = "status";
	private static final String USER_ONE_OF_US = "one_of_us";
	private static final String USER_MOBILE = "mobile";
	private static final String USER_GENDER = "gender";
	private static final String USER_MOBILE_OS = "mobile_os";
	private static final String USER_NOTE = "note";
	private static final String USER_DEVICE = "device";
	private static final String USER_IS_VERIFIED = "is_verified";
	private static final String USER_ID = "id";
	private static final String USER_ADDED_ON = "added_on";
	private static final String USER_LAST_LOGIN_TIME = "last_login_time";
	private static final String USER_MOBILE_LARGE_URL = "mobile_large_url";
	private static final String USER_MOBILE_URL = "mobile_url";
	private static final String USER_THUMB_URL = "thumb_url";

	private static final String USER_PWD_STATUS = "pwd_status";

	private static final String USER_DECADE = "decade";
	private static final String USER_CONSTELLATION = "constellation";
	/**
	 * Key of the friends id string set, used only on API 11 and later.
	 */
	private static final String USER_FRIENDS = "friends_id";

	private UserUtils() {
	}

	/**
	 * Opens the named private preference file through the application context, so any caller can
	 * use it once YApplication.CONTEXT is set.
	 */
	public static final SharedPreferences getUserCache(String spname) {
		return YApplication.CONTEXT.getSharedPreferences(spname,
				Context.MODE_PRIVATE);
	}

	/**
	 * commit writes synchronously on the calling thread, and each save opens its own editor, so
	 * saveUserData costs one write per field.
	 */
	public static final void saveNickname(String nick) {
		SharedPreferences sp = getUserCache(SP_NAME_NICK_NAME);
		sp.edit().putString(NICK_KEY, nick).commit();
	}

	/**
	 * Returns "" until saveNickname, or saveUserData with a non-empty name, has run.
	 */
	public static final String getNickname() {
		return getUserCache(SP_NAME_NICK_NAME).getString(NICK_KEY, "");
	}

	/**
	 * Stored in the nick_name file rather than user, so it survives clearUserData.
	 */
	public static final void saveDeviceId(String deviceId) {
		SharedPreferences sp = getUserCache(SP_NAME_NICK_NAME);
		sp.edit().putString(DEVICE_ID, deviceId).commit();
	}

	public static final String getDeviceId() {
		return getUserCache(SP_NAME_NICK_NAME).getString(DEVICE_ID, "");
	}

	public static final void saveStatus(String status) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_STATUS, status).commit();
	}

	public static final String getStatus() {
		return getUserCache(SP_NAME_USER).getString(USER_STATUS, "");
	}

	public static final void saveName(String name) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_NAME, name).commit();
	}

	public static final String getName() {
		return getUserCache(SP_NAME_USER).getString(USER_NAME, "");
	}

	public static final void saveOneOfUs(String oneOfUs) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_ONE_OF_US, oneOfUs).commit();
	}

	public static final String getOneOfUs() {
		return getUserCache(SP_NAME_USER).getString(USER_ONE_OF_US, "");
	}

	public static final void saveMobile(String mobile) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_MOBILE, mobile).commit();
	}

	public static final String getMobile() {
		return getUserCache(SP_NAME_USER).getString(USER_MOBILE, "");
	}

	public static final void saveGender(String Gender) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_GENDER, Gender).commit();
	}

	public static final String getGender() {
		return getUserCache(SP_NAME_USER).getString(USER_GENDER, "");
	}

	public static final void saveOS(String os) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_MOBILE_OS, os).commit();
	}

	public static final String getOS() {
		return getUserCache(SP_NAME_USER).getString(USER_MOBILE_OS, "");
	}

	public static final void saveNote(String note) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_NOTE, note).commit();
	}

	public static final String getNote() {
		return getUserCache(SP_NAME_USER).getString(USER_NOTE, "");
	}

	public static final void saveDevice(String device) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_DEVICE, device).commit();
	}

	public static final String getDevice() {
		return getUserCache(SP_NAME_USER).getString(USER_DEVICE, "");
	}

	public static final void saveVerified(String isVerified) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_IS_VERIFIED, isVerified).commit();
	}

	public static final String getVerified() {
		return getUserCache(SP_NAME_USER).getString(USER_IS_VERIFIED, "");
	}

	public static final void saveId(String id) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_ID, id).commit();
	}

	public static final String getId() {
		return getUserCache(SP_NAME_USER).getString(USER_ID, "");
	}

	public static final void saveAddedOn(String added_on) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_ADDED_ON, added_on).commit();
	}

	public static final String getAddedOn() {
		return getUserCache(SP_NAME_USER).getString(USER_ADDED_ON, "");
	}

	public static final void saveLastLoginTime(String last_login_time) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_LAST_LOGIN_TIME, last_login_time).commit();
	}

	public static final String getLastLoginTime() {
		return getUserCache(SP_NAME_USER).getString(USER_LAST_LOGIN_TIME, "");
	}

	public static final void saveMobileLargeUrl(String mobile_large_url) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_MOBILE_LARGE_URL, mobile_large_url).commit();
	}

	public static final String getMobileLargeUrl() {
		return getUserCache(SP_NAME_USER)
				.getString(USER_MOBILE_LARGE_URL, "");
	}

	public static final void saveMobileUrl(String mobile_url) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_MOBILE_URL, mobile_url).commit();
	}

	public static final String getMobileUrl() {
		return getUserCache(SP_NAME_USER).getString(USER_MOBILE_URL, "");
	}

	public static final void saveThumbUrl(String thumb_url) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_THUMB_URL, thumb_url).commit();
	}

	public static final String getThumbUrl() {
		return getUserCache(SP_NAME_USER).getString(USER_THUMB_URL, "");
	}

	public static final void savePWDStatus(String status) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_PWD_STATUS, status).commit();
	}

	/**
	 * 获取用户密保
	 * 
	 * @return true or false
	 */
	public static final String getPWDStatus() {
		// Defaults to "false" when nothing was saved, unlike the other string getters, which
		// default to "".
		return getUserCache(SP_NAME_USER).getString(USER_PWD_STATUS, "false");
	}

	public static final void saveDecade(String decade) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_DECADE, decade).commit();
	}

	public static final String getDecade() {
		return getUserCache(SP_NAME_USER).getString(USER_DECADE, "");
	}

	public static final void saveConstellation(String constellation) {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().putString(USER_CONSTELLATION, constellation).commit();
	}

	public static final String getConstellation() {
		return getUserCache(SP_NAME_USER).getString(USER_CONSTELLATION, "");
	}

	/**
	 * Save friends ids.
	 * 
	 * @param ids
	 */
	public static final void saveFriendsId(Set<String> ids) {
		// putStringSet exists only from API 11, so older versions serialize the set into the cache
		// file user_ids through SCacheFile instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            File file=new File(SCacheFile.classDir(), "user_ids");
			SCacheFile.saveClass(file, ids);
		} else {
			SharedPreferences sp = getUserCache(SP_NAME_USER);
			sp.edit().putStringSet(USER_FRIENDS, ids)
					.commit();
		}
	}

	/**
	 * Get friends ids.
	 * 
	 * @return friends ids
	 */
	@SuppressWarnings("unchecked")
	public static final Set<String> getFriendsId() {
		Set<String> set = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Reads the same user_ids file that saveFriendsId writes on these versions, cast back
            // to a set of strings.
            File file=new File(SCacheFile.classDir(), "user_ids");
           set= (Set<String>) SCacheFile.getClass(file);
		} else {
			SharedPreferences sp = getUserCache(SP_NAME_USER);
			// Falls back to an empty set when no ids were saved.
			set=sp.getStringSet(USER_FRIENDS, new HashSet<String>());
		}
		return set;
	}

	/**
	 * 保存用户数据
	 * 
	 * @param dataObject
	 */
	public static final UserBean saveUserData(JSONObject dataObject) {
		// A null object is rejected outright; an empty one makes json2User return null, so nothing
		// is written and null is returned.
		if (dataObject == null) {
			throw new NullPointerException("USER JSON IS NULL.");
		}
		UserBean ub = json2User(dataObject);
		if (ub == null) {
			return null;
		}
		// A non-empty name is also copied into the nickname; an empty name clears the stored name
		// but keeps the earlier nickname.
		String name = ub.name;
		if (TextUtils.isEmpty(name)) {
			saveName("");
		} else {
			saveName(name);
			saveNickname(name);
		}

		// Each scalar field from here on is overwritten on every call, with "" when the server
		// value is empty, so values left from an earlier user are cleared. For example,
		// {"name":"A"} stores "A" as name and nickname, "false" as the password flag and "" for
		// status, mobile and the rest.
		String status = ub.status;
		if (TextUtils.isEmpty(status)) {
			saveStatus("");
		} else {

			saveStatus(status);

		}

		String one_of_us = ub.one_of_us;
		if (TextUtils.isEmpty(one_of_us)) {
			saveOneOfUs("");
		} else {
			saveOneOfUs(one_of_us);
		}

		String mobile = ub.mobile;
		if (TextUtils.isEmpty(mobile)) {
			saveMobile("");
		} else {
			saveMobile(mobile);
		}

		String gender = ub.gender;
		if (TextUtils.isEmpty(gender)) {
			saveGender("");
		} else {
			saveGender(gender);
		}

		String is_secreted = ub.is_secreted;
		if (TextUtils.isEmpty(is_secreted)) {
			// Empty is stored as "false", the same default getPWDStatus returns.
			savePWDStatus("false");
		} else {
			savePWDStatus(is_secreted);
		}

		String mobile_os = ub.mobile_os;
		if (TextUtils.isEmpty(mobile_os)) {
			saveOS("");
		} else {
			saveOS(mobile_os);
		}

		String note = ub.note;
		if (TextUtils.isEmpty(note)) {
			saveNote("");
		} else {
			saveNote(note);
		}

		String device = ub.device;
		if (TextUtils.isEmpty(device)) {
			saveDevice("");
		} else {
			saveDevice(device);
		}

		String is_verified = ub.is_verified;
		if (TextUtils.isEmpty(is_verified)) {
			saveVerified("");
		} else {
			saveVerified(is_verified);
		}

		String id = ub.id;
		if (TextUtils.isEmpty(id)) {
			saveId("");
		} else {
			saveId(id);
		}

		String added_on = ub.added_on;
		if (TextUtils.isEmpty(added_on)) {
			saveAddedOn("");
		} else {
			saveAddedOn(added_on);
		}

		String last_login_time = ub.last_login_time;
		if (TextUtils.isEmpty(last_login_time)) {
			saveLastLoginTime("");
		} else {
			saveLastLoginTime(last_login_time);
		}

		String constellation = ub.constellation;
		if (TextUtils.isEmpty(constellation)) {
			saveConstellation("");
		} else {
			saveConstellation(constellation);
		}

		String decade = ub.decade;
		if (TextUtils.isEmpty(decade)) {
			saveDecade("");
		} else {
			saveDecade(decade);
		}

		// Avatar URLs are written only when present and non-empty, so a missing avatar or an empty
		// URL leaves the URL saved earlier in place.
		AvatarBean ab = ub.avatar;
		if (ab != null) {
			if (!TextUtils.isEmpty(ab.mobile_large_url)) {
				saveMobileLargeUrl(ab.mobile_large_url);
			}

			if (!TextUtils.isEmpty(ab.thumb_url)) {
				saveThumbUrl(ab.thumb_url);
			}

			if (!TextUtils.isEmpty(ab.mobile_url)) {
				saveMobileUrl(ab.mobile_url);
			}
		}

		return ub;
	}

	/**
	 * Rebuilds only mobile, name and id from storage; every other field keeps the value UserBean
	 * gives it by default.
	 */
	public static final UserBean userInfo2Bean() {
		UserBean ubBean = new UserBean();
		ubBean.mobile = getMobile();
		ubBean.name = getName();
		ubBean.id = getId();
		return ubBean;
	}

	/**
	 * Clears the user file, including the friends id set on API 11 and later, but not the nickname
	 * and device id in nick_name nor the older user_ids cache file.
	 */
	public static final void clearUserData() {
		SharedPreferences sp = getUserCache(SP_NAME_USER);
		sp.edit().clear().commit();
	}

	/**
	 * Returns null for a null or empty object; otherwise each field is read with optString, which
	 * yields "" for a missing key, so every string field is set even when the JSON lacks it.
	 */
	public static final UserBean json2User(JSONObject dataObject) {

		if (dataObject != null && dataObject.length() > 0) {

			UserBean ub = new UserBean();

			// loc_city, is_friend and is_blocked are read into the bean but are not persisted by
			// saveUserData; they reach only the caller.
			ub.loc_city = dataObject.optString("loc_city");

			ub.name = dataObject.optString("name");

			ub.status = dataObject.optString("status");

			ub.one_of_us = dataObject.optString("one_of_us");

			ub.mobile = dataObject.optString("mobile");

			ub.gender = dataObject.optString("gender");

			ub.is_secreted = dataObject.optString("is_secreted");

			ub.is_friend = dataObject.optString("is_friend");

			ub.is_blocked = dataObject.optString("is_blocked");

			ub.mobile_os = dataObject.optString("mobile_os");

			ub.note = dataObject.optString("note");

			ub.device = dataObject.optString("device");

			ub.is_verified = dataObject.optString("is_verified");

			ub.id = dataObject.optString("id");

			ub.added_on = dataObject.optString("added_on");

			ub.last_login_time = dataObject.optString("last_login_time");

			ub.constellation = dataObject.optString("constellation");

			ub.decade = dataObject.optString("decade");

			// The avatar object is optional; when it is absent ub.avatar keeps its default, and
			// saveUserData then writes no URLs.
			JSONObject avatar = dataObject.optJSONObject("avatar");

			if (avatar != null) {
				AvatarBean ab = new AvatarBean();

				// has() guards each URL so that a missing key leaves that AvatarBean field at its
				// default rather than setting it to "".
				if (avatar.has("mobile_large_url")) {
					ab.mobile_large_url = avatar
							.optString("mobile_large_url");
				}

				if (avatar.has("mobile_url")) {
					ab.mobile_url = avatar.optString("mobile_url");
				}

				if (avatar.has("thumb_url")) {
					ab.thumb_url = avatar.optString("thumb_url");
				}
				ub.avatar = ab;
			}
			return ub;
		} else {
			return null;
		}

	}

}
