// Stand-in for the com.android.kit library's DisplayImageOptions, own small replacement; hands the work to universal-image-loader 1.9.5.
package com.android.kit.bitmap.core;

import android.graphics.Bitmap;

public class DisplayImageOptions {
	final com.nostra13.universalimageloader.core.DisplayImageOptions options;

	private DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
		this.options = options;
	}

	public static class Builder {
		private final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

		public Builder cacheInMemory() {
			builder.cacheInMemory(true);
			return this;
		}

		public Builder cacheOnDisc() {
			builder.cacheOnDisk(true);
			return this;
		}

		public Builder showStubImage(int resId) {
			builder.showImageOnLoading(resId);
			return this;
		}

		public Builder showImageOnFail(int resId) {
			builder.showImageOnFail(resId);
			return this;
		}

		public Builder showImageForEmptyUri(int resId) {
			builder.showImageForEmptyUri(resId);
			return this;
		}

		public Builder bitmapConfig(Bitmap.Config config) {
			builder.bitmapConfig(config);
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(builder.build());
		}
	}
}
