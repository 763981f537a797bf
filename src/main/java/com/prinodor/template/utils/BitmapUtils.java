/*
 * Decodes a content picture in two passes. The bounds pass reads only the size, the loop picks a
 * power-of-two sample size, and the second pass decodes the pixels at that size.
 */
package com.prinodor.template.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers.
 */
public final class BitmapUtils {
	private static final int MAX_SIDE = 1024;

	private BitmapUtils() {
	}

	/** The picture behind uri (e.g. one picked from the album), sampled down to at most MAX_SIDE a side. */
	public static Bitmap decodeUri(Context context, Uri uri) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(context, uri, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size until the longer side fits. For 3000x2000, a size of 1 gives
		// 3000, 2 gives 1500 and 4 gives 750, so the result is a 750x500 bitmap.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		return decode(context, uri, options);
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
		// A fresh stream is opened for each pass, since the bounds pass has already read the first
		// one.
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
