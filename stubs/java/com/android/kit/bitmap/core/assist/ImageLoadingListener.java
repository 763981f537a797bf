// Stand-in for the com.android.kit library's ImageLoadingListener, own small replacement; the kit ImageLoader adapts it to universal-image-loader 1.9.5's.
package com.android.kit.bitmap.core.assist;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadingListener {

	void onLoadingStarted(String imageUri, View view);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingCancelled(String imageUri, View view);
}
