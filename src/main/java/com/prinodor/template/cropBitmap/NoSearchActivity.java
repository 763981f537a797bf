/*
 * An activity that refuses every search request by returning false from onSearchRequested.
 */
package com.prinodor.template.cropBitmap;

import com.prinodor.template.base.YRootActivity;

/**
 * 禁用搜索
 */
public class NoSearchActivity extends YRootActivity {
	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
