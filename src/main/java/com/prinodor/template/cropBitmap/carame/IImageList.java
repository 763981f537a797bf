/*
 * Declares a list of IImage items that can be counted, read by index or Uri, pruned and closed.
 */
package com.prinodor.template.cropBitmap.carame;

import android.net.Uri;

import java.util.HashMap;

public interface IImageList {
	int getCount();

	IImage getImageAt(int i);

	int getImageIndex(IImage image);

	IImage getImageForUri(Uri uri);

	HashMap<String, String> getBucketIds();

	boolean removeImage(IImage image);

	boolean removeImageAt(int i);

	boolean isEmpty();

	void close();
}
