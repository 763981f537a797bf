// Stand-in for the com.android.kit library's AsyncHttpClient, own small replacement; hands the work to Apache httpclient 4.5.14.
package com.android.kit.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URI;

/**
 * HTTP for the app. One client and one cookie store serve the whole process, so a session
 * cookie goes with every request. When the system property api.server is set, every request
 * goes there with the same path and query.
 */
public class AsyncHttpClient {
	private static final BasicCookieStore COOKIES = new BasicCookieStore();
	private static final CloseableHttpClient CLIENT = HttpClients.custom().setDefaultCookieStore(COOKIES).setConnectionManager(plainConnections()).build();

	private int timeout = 10000;

	public void setTimeout(int ms) {
		timeout = ms;
	}

	/** Sends the request and returns the body (UTF-8); a status of 300 or more throws. */
	public String execute(HttpUriRequest request) throws IOException {
		HttpRequestBase base = (HttpRequestBase) request;
		String server = System.getProperty("api.server");
		if (server != null) {
			URI uri = base.getURI();
			base.setURI(URI.create(server + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())));
		}
		base.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
		try (CloseableHttpResponse response = CLIENT.execute(base)) {
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			int status = response.getStatusLine().getStatusCode();
			if (status >= 300) {
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			}
			return body;
		}
	}

	/**
	 * Plain http only. httpclient's default https factory cannot load beside the android jar, whose
	 * own org.apache.http.conn.ssl classes take the place of httpclient's.
	 */
	private static PoolingHttpClientConnectionManager plainConnections() {
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		manager.setDefaultMaxPerRoute(20);
		manager.setMaxTotal(40);
		return manager;
	}

	/** Posts on a worker thread; the handler is called on the main thread (status 200 on success). */
	public void post(final String url, final RequestParams params, final AsyncHttpResponseHandler handler) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			HttpPost post = new HttpPost(url);
			post.setEntity(params.getEntity());
			try {
				String body = execute(post);
				main.post(() -> handler.onSuccess(200, body));
			} catch (Exception e) {
				main.post(() -> handler.onFailure(e));
			}
		}).start();
	}
}
