// Stand-in for the com.android.kit library's RequestParams, own small replacement; builds Apache httpclient/httpmime 4.5.14 entities.
package com.android.kit.http;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Request parameters: a url-encoded form, or a multipart body once a file or stream is put. Files
 * and streams accumulate, so one key may carry several.
 */
public class RequestParams {
	private final Map<String, String> strings = new LinkedHashMap<String, String>();
	private final List<Map.Entry<String, Object>> files = new ArrayList<Map.Entry<String, Object>>();

	public RequestParams() {
	}

	public RequestParams(Map<String, String> params) {
		for (Map.Entry<String, String> entry : params.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	/** A null value is left out. */
	public void put(String key, String value) {
		if (value != null) {
			strings.put(key, value);
		}
	}

	public void put(String key, File file) throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		files.add(new AbstractMap.SimpleEntry<String, Object>(key, file));
	}

	public void put(String key, InputStream stream) {
		files.add(new AbstractMap.SimpleEntry<String, Object>(key, stream));
	}

	public void put(ConcurrentHashMap<String, File> params) throws FileNotFoundException {
		for (Map.Entry<String, File> entry : params.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	public HttpEntity getEntity() {
		if (files.isEmpty()) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : strings.entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			return new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
		for (Map.Entry<String, String> entry : strings.entrySet()) {
			builder.addTextBody(entry.getKey(), entry.getValue(), text);
		}
		for (Map.Entry<String, Object> entry : files) {
			if (entry.getValue() instanceof File) {
				builder.addBinaryBody(entry.getKey(), (File) entry.getValue());
			} else {
				builder.addBinaryBody(entry.getKey(), (InputStream) entry.getValue(), ContentType.DEFAULT_BINARY, entry.getKey());
			}
		}
		return builder.build();
	}
}
