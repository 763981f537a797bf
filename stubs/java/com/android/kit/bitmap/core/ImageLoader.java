// Stand-in for the com.android.kit library's ImageLoader, own small replacement; hands the work to universal-image-loader 1.9.5.
package com.android.kit.bitmap.core;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.android.kit.bitmap.core.assist.FailReason;
import com.android.kit.bitmap.core.assist.ImageLoadingListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Image urls on the app's API hosts (*.example) go to the system property api.server when it is
 * set, with the same path and query. Listeners are given the url as the app passed it.
 */
public class ImageLoader {
	private static final ImageLoader INSTANCE = new ImageLoader();
	private static final Pattern API_HOST = Pattern.compile("(?i)https?://[^/?#]*\\.example(?::\\d+)?([/?#].*)?");

	public static ImageLoader getInstance() {
		return INSTANCE;
	}

	public void init(ImageLoaderConfiguration configuration) {
		loader().init(configuration.configuration);
	}

	public void displayImage(String url, ImageView view, DisplayImageOptions options) {
		displayImage(url, view, options, null);
	}

	public void displayImage(String url, ImageView view, DisplayImageOptions options, ImageLoadingListener listener) {
		loader().displayImage(rewrite(url), view, options == null ? null : options.options, adapt(url, listener));
	}

	public void loadImage(String url, DisplayImageOptions options, ImageLoadingListener listener) {
		loader().loadImage(rewrite(url), options == null ? null : options.options, adapt(url, listener));
	}

	private static com.nostra13.universalimageloader.core.ImageLoader loader() {
		return com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	}

	private static String rewrite(String url) {
		String server = System.getProperty("api.server");
		Matcher m = url == null || server == null ? null : API_HOST.matcher(url);
		if (m == null || !m.matches()) {
			return url;
		}
		return server + (m.group(1) == null ? "" : m.group(1));
	}

	private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener adapt(final String url, final ImageLoadingListener listener) {
		if (listener == null) {
			return null;
		}
		return new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String uri, View view) {
				listener.onLoadingStarted(url, view);
			}

			@Override
			public void onLoadingFailed(String uri, View view, com.nostra13.universalimageloader.core.assist.FailReason reason) {
				listener.onLoadingFailed(url, view, new FailReason());
			}

			@Override
			public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
				listener.onLoadingComplete(url, view, bitmap);
			}

			@Override
			public void onLoadingCancelled(String uri, View view) {
				listener.onLoadingCancelled(url, view);
			}
		};
	}
}
