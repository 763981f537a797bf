/*
 * Looks up SharedPreferences afresh on every call, through YApplication.CONTEXT, which must be set
 * before first use.
 */
package com.prinodor.template.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinodor.template.base.YApplication;

/**
 * Small lasting values (times, counts, newest ids) in the SharedPreferences file "refresh_type".
 */
public final class RefreshTypeCache {

	private RefreshTypeCache() {
	}

	private static SharedPreferences sp() {
		return YApplication.CONTEXT.getSharedPreferences("refresh_type", Context.MODE_PRIVATE);
	}

	public static long getLong(String key) {
		return sp().getLong(key, 0);
	}

	public static void setLong(String key, long value) {
		// commit writes synchronously, so the value is on disk when this returns; its success flag
		// is ignored.
		sp().edit().putLong(key, value).commit();
	}

	public static String getRefreshType(String key) {
		return sp().getString(key, "0");
	}

	public static void setRefreshType(String key, String value) {
		sp().edit().putString(key, value).commit();
	}
}
