/*
 * Image URLs and heights for one photo in several sizes, all kept as strings read from JSON.
 */
package com.prinodor.template.bean;

import org.json.JSONObject;

public class PhotoBean extends BaseBean{

	public String mobile_url;
	public String mobile_large_url;
	public String mobile_height;
	public String mobile_large_height;
	public String thumb_url;
	public String thumb_height;
	public String cached;
	public String original_url;
	
	/**
	 * Each key missing from the object becomes an empty string; the photo object itself must not
	 * be null.
	 */
	public PhotoBean(JSONObject  photo){
		  mobile_height = photo.optString("mobile_height");
		  mobile_large_height = photo.optString("mobile_large_height");
		  mobile_large_url = photo.optString("mobile_large_url");
		  mobile_url = photo.optString("mobile_url");
		  thumb_height = photo.optString("thumb_height");
		  cached = photo.optString("cached");
		  thumb_url = photo.optString("thumb_url");
	
	}
	
}
