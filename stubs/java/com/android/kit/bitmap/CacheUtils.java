// Stand-in for the com.android.kit library's CacheUtils, own small replacement.
package com.android.kit.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CacheUtils {

	/** Accepted only: the image cache folder reaches the loader through its disc cache. */
	public static void setExternalCachePath(String path) {
	}

	/** Decodes the file with the largest power-of-two inSampleSize that keeps it as wide as the screen. */
	public static Bitmap decodeSampledBitmapFromFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int width = Resources.getSystem().getDisplayMetrics().widthPixels;
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= width) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
