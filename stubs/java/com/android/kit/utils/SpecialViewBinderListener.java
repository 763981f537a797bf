// Stand-in for the com.android.kit library's SpecialViewBinderListener, own small replacement.
package com.android.kit.utils;

import android.view.View;

import java.util.Map;

/** Binds one view of a KitAdapter row; true means done, false leaves the default binding. */
public interface SpecialViewBinderListener {

	boolean onSpecialViewBinder(View view, Object data, View itemView, Map<String, ?> row, int position);
}
