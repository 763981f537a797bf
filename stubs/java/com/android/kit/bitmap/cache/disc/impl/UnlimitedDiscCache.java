// Stand-in for the com.android.kit library's UnlimitedDiscCache, own small replacement; it is universal-image-loader 1.9.5's UnlimitedDiskCache.
package com.android.kit.bitmap.cache.disc.impl;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;

import java.io.File;

public class UnlimitedDiscCache extends UnlimitedDiskCache {

	public UnlimitedDiscCache(File directory) {
		super(directory);
	}
}
