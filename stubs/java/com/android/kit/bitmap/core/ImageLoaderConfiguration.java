// Stand-in for the com.android.kit library's ImageLoaderConfiguration, own small replacement; hands the work to universal-image-loader 1.9.5.
package com.android.kit.bitmap.core;

import android.content.Context;

import com.android.kit.bitmap.cache.disc.impl.UnlimitedDiscCache;
import com.android.kit.bitmap.cache.disc.naming.Md5FileNameGenerator;
import com.android.kit.bitmap.core.assist.QueueProcessingType;

public class ImageLoaderConfiguration {
	final com.nostra13.universalimageloader.core.ImageLoaderConfiguration configuration;

	private ImageLoaderConfiguration(com.nostra13.universalimageloader.core.ImageLoaderConfiguration configuration) {
		this.configuration = configuration;
	}

	public static class Builder {
		private final com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder builder;

		public Builder(Context context) {
			builder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context);
		}

		public Builder threadPriority(int priority) {
			builder.threadPriority(priority);
			return this;
		}

		public Builder denyCacheImageMultipleSizesInMemory() {
			builder.denyCacheImageMultipleSizesInMemory();
			return this;
		}

		public Builder discCacheFileNameGenerator(Md5FileNameGenerator generator) {
			builder.diskCacheFileNameGenerator(generator);
			return this;
		}

		public Builder tasksProcessingOrder(QueueProcessingType type) {
			builder.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.valueOf(type.name()));
			return this;
		}

		public Builder enableLogging() {
			builder.writeDebugLogs();
			return this;
		}

		public Builder discCache(UnlimitedDiscCache cache) {
			builder.diskCache(cache);
			return this;
		}

		public ImageLoaderConfiguration build() {
			return new ImageLoaderConfiguration(builder.build());
		}
	}
}
