package com.prinodor.template.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinodor.template.base.YApplication;

/**
 * 已读文章记录: the ids of read articles, kept in the SharedPreferences file "have_read" so they
 * last across runs.
 */
public final class ArticleHaveReadUtil {

	private ArticleHaveReadUtil() {
	}

	private static SharedPreferences sp() {
		return YApplication.CONTEXT.getSharedPreferences("have_read", Context.MODE_PRIVATE);
	}

	/** 保存文章是否已读 */
	public static void saveHaveRead(String id, boolean read) {
		sp().edit().putBoolean(id, read).commit();
	}

	/** 文章是否已读 */
	public static boolean readHaveRead(String id) {
		return sp().getBoolean(id, false);
	}
}
