// Stand-in for the com.android.kit library's VersionInfo, own small replacement.
package com.android.kit;

public class VersionInfo {
	private static final boolean DEBUG = false;

	public static boolean isDebug() {
		return DEBUG;
	}
}
