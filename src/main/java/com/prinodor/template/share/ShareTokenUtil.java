/*
 * Persists authorization data for two channels in two private SharedPreferences files, named by
 * SP_NAME and SP_NAME_TENCENT. Each file holds a token string, an expiry string and a saved
 * timestamp, and the second also holds an open id. Each save opens its file, writes one key and
 * commits it; each get reads that key and returns an empty string or 0 when nothing was stored.
 * The two public auth-code fields are plain static strings shared across the process and are never
 * written to either file.
 */
package com.prinodor.template.share;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @Description 分享的token
 * 
 */
public final class ShareTokenUtil {
	/**
	 * The file name equals the SINA_TOKEN key, which causes no clash because one names the file
	 * and the other a key inside it.
	 */
	private static final String SP_NAME = "sina_token";

	/**
	 * Matches TENCENT_TOKEN in the same way, as file name versus key.
	 */
	private static final String SP_NAME_TENCENT = "tencent_token";

	/** 授权的code */
	public static String sina_auth_code = "";

	/** 授权的code */
	public static String tencent_auth_code = "";

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private ShareTokenUtil() {
	}

	/**
	 * sina_token
	 */
	private static final String SINA_TOKEN = "sina_token";

	/**
	 * The expiry is kept as whatever string the caller passes; nothing here parses it.
	 */
	private static final String SINA_TOKEN_EXPIRES = "sina_token_expires";

	/**
	 * Written with putLong, so it must be read with getLong; a String under this key would make
	 * getLong throw ClassCastException.
	 */
	private static final String SINA_LAST_TIME = "sina_last_time";

	private static final String TENCENT_TOKEN = "tencent_token";

	private static final String TENCENT_TOKEN_EXPIRES = "tencent_token_expires";

	private static final String TENCENT_LAST_TIME = "tencent_last_time";

	private static final String TENCENT_OPEN_ID = "tencent_open_id";

	/**
	 * 保存新浪过期时间
	 * 
	 * @param context
	 * @param sinaTokenExpires
	 */
	public final static void saveSinaTokenExpires(Context context, String sinaTokenExpires) {
		SharedPreferences ps = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = ps.edit();
		edit.putString(SINA_TOKEN_EXPIRES, sinaTokenExpires);
		// commit blocks until the change is written to disk.
		edit.commit();
	}

	/**
	 * 获取新浪过期时间
	 * 
	 * @param context
	 */
	public final static String getSinaTokenExpires(Context context) {
		SharedPreferences ps = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		// Returns an empty string when nothing was saved, so a saved empty value and no value look
		// the same.
		return ps.getString(SINA_TOKEN_EXPIRES, "");
	}

	/**
	 * 保存新浪token的时间
	 * 
	 * @param context
	 */
	public static void saveSinaTokenTimeStamp(Context context, long time){
		SharedPreferences ps = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = ps.edit();
		edit.putLong(SINA_LAST_TIME, time);
		edit.commit();
	}

	/**
	 * 获取新浪token的时间
	 * 
	 * @param context
	 * @return
	 */
	public static long getSinaTokenTime(Context context) {
		SharedPreferences ps = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		// 0 means no timestamp was ever saved.
		return ps.getLong(SINA_LAST_TIME, 0);
	}

	/**
	 * 保存新浪的token
	 * 
	 * @param context
	 * @param sinaToken
	 */
	public static void saveSinaToken(Context context, String sinaToken) {
		SharedPreferences ps = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = ps.edit();
		edit.putString(SINA_TOKEN, sinaToken);
		edit.commit();
	}

	/**
	 * 获取新浪的token
	 * 
	 * @param context
	 * @return
	 */
	public static String getSinaToken(Context context) {
		SharedPreferences ps = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		// An empty string means no token has been saved yet.
		return ps.getString(SINA_TOKEN, "");
	}

	public final static void saveTencentTokenExpires(Context context, String tencentTokenExpires) {
		// Same pattern, but in the SP_NAME_TENCENT file, so clearing one channel's file leaves the
		// other intact.
		SharedPreferences ps = context.getSharedPreferences(SP_NAME_TENCENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = ps.edit();
		edit.putString(TENCENT_TOKEN_EXPIRES, tencentTokenExpires);
		edit.commit();
	}

	/**
	 * 获取腾讯过期时间
	 * 
	 * @param context
	 */
	public final static String getTencentTokenExpires(Context context) {
		SharedPreferences ps = context.getSharedPreferences(SP_NAME_TENCENT, Context.MODE_PRIVATE);
		return ps.getString(TENCENT_TOKEN_EXPIRES, "");
	}

	/**
	 * 获取腾讯的TOKEN
	 * 
	 * @param context
	 * @return
	 */
	public static String getTencentToken(Context context) {
		SharedPreferences ps = context.getSharedPreferences(SP_NAME_TENCENT, Context.MODE_PRIVATE);
		// An empty string means no token was saved.
		return ps.getString(TENCENT_TOKEN, "");
	}

	/**
	 * 保存腾讯的TOKEN
	 * 
	 * @param context
	 * @param tencentToken
	 */
	public static void saveTencentToken(Context context, String tencentToken) {
		SharedPreferences ps = context.getSharedPreferences(SP_NAME_TENCENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = ps.edit();
		edit.putString(TENCENT_TOKEN, tencentToken);
		edit.commit();
	}

	/**
	 * 保存腾讯token的时间
	 * 
	 * @param context
	 */
	public static void saveTencentTokenTimeStamp(Context context, long time){
		SharedPreferences ps = context.getSharedPreferences(SP_NAME_TENCENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = ps.edit();
		// Stored as a long; read it back only with getTencentTokenTime.
		edit.putLong(TENCENT_LAST_TIME, time);
		edit.commit();
	}

	/**
	 * 获取腾讯token的时间
	 * 
	 * @param context
	 * @return
	 */
	public static long getTencentTokenTime(Context context) {
		SharedPreferences ps = context.getSharedPreferences(SP_NAME_TENCENT, Context.MODE_PRIVATE);
		return ps.getLong(TENCENT_LAST_TIME, 0);
	}

	/**
	 * 保存腾讯openid
	 * 
	 * @param context
	 */
	public static void saveTencentOpenId(Context context, String openId) {
		// Only the SP_NAME_TENCENT file holds an open id; the other file has no such key.
		SharedPreferences ps = context.getSharedPreferences(SP_NAME_TENCENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = ps.edit();
		edit.putString(TENCENT_OPEN_ID, openId);
		edit.commit();
	}

	/**
	 * 获取腾讯openId
	 * 
	 * @param context
	 * @return
	 */
	public static String getTencentOpenId(Context context) {
		SharedPreferences ps = context.getSharedPreferences(SP_NAME_TENCENT, Context.MODE_PRIVATE);
		// Returns an empty string until saveTencentOpenId has stored a value.
		return ps.getString(TENCENT_OPEN_ID, "");
	}

}
