/*
 * Stores each part of a location fix under its own key in the private "location" preferences. Each
 * public setter and getter maps to a key and calls save or get, which open the file by name every
 * time. Values are kept as the strings given, so callers parse numbers themselves.
 */
package com.prinodor.template.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinodor.template.base.YApplication;

/**
 * The last location fix, as strings in the SharedPreferences file "location".
 */
public final class LocationUtils {

	private LocationUtils() {
	}

	private static void save(String key, String value) {
		// commit writes synchronously, so a following get sees the value.
		YApplication.CONTEXT.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	private static String get(String key) {
		SharedPreferences sp = YApplication.CONTEXT.getSharedPreferences("location", Context.MODE_PRIVATE);
		// A key that was never saved reads as "", not null.
		return sp.getString(key, "");
	}

	/**
	 * A null value removes the key, so its getter reads "" again.
	 */
	public static void saveLatitude(String value) { save("latitude", value); }
	public static void saveLongitude(String value) { save("longitude", value); }
	public static void saveCityName(String value) { save("city", value); }
	public static void saveProvinceName(String value) { save("province", value); }
	public static void saveDistrictName(String value) { save("district", value); }
	public static void saveLocationAccuracy(String value) { save("accuracy", value); }
	public static void saveLocationAddr(String value) { save("addr", value); }

	public static String getLatitude() { return get("latitude"); }
	public static String getLongitude() { return get("longitude"); }
	public static String getCityName() { return get("city"); }
	public static String getProvinceName() { return get("province"); }
	public static String getDistrictName() { return get("district"); }
	public static String getLocationAccuracy() { return get("accuracy"); }
	public static String getLocationAddr() { return get("addr"); }
}
