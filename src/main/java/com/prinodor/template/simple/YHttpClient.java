/*
 * Blocking calls to the server. The GET with params builds a query string and reuses the plain
 * GET, and the map POST wraps the map as RequestParams. Every request ends in execute, which
 * checks the active network before handing the request to the one shared AsyncHttpClient.
 * getHttpClient exposes that same client, so its settings apply to every call.
 */
package com.prinodor.template.simple;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.http.AsyncHttpClient;
import com.android.kit.http.RequestParams;
import com.prinodor.template.base.YApplication;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Blocking HTTP calls to the app's server, made on worker threads. Each returns the response
 * body; an error status ends in an IOException, and no network in NoNetworkException.
 */
public class YHttpClient {

	private final AsyncHttpClient httpClient = new AsyncHttpClient();

	public AsyncHttpClient getHttpClient() {
		return httpClient;
	}

	public String getString(String url) throws ClientProtocolException, IOException, NoNetworkException {
		return execute(new HttpGet(url));
	}

	public String getString(String url, HashMap<String, String> params) throws ClientProtocolException, IOException, NoNetworkException {
		// Each key and value is URL-encoded as UTF-8, and a null value becomes empty. For example,
		// {q: "a b", p: null} gives q=a+b&p=, in the HashMap's own order.
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		// The query is joined with & when url already has one. An empty map still adds the
		// separator, so "/list" becomes "/list?".
		return getString(url + (url.contains("?") ? "&" : "?") + query);
	}

	public String postString(String url, HashMap<String, String> params) throws ClientProtocolException, IOException, NoNetworkException {
		return postString(url, new RequestParams(params));
	}

	/** A form post, or a multipart post when params hold files or streams. */
	public String postString(String url, RequestParams params) throws ClientProtocolException, IOException, NoNetworkException {
		HttpPost post = new HttpPost(url);
		post.setEntity(params.getEntity());
		return execute(post);
	}

	private String execute(HttpUriRequest request) throws IOException, NoNetworkException {
		ConnectivityManager cm = (ConnectivityManager) YApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, or one that is not connected, this throws before the request is
		// sent.
		if (info == null || !info.isConnected()) {
			throw new NoNetworkException();
		}
		return httpClient.execute(request);
	}
}
