/*
 * One friend entry: conversation summary fields plus the friend's user record, all read from a
 * JSON object.
 */
package com.prinodor.template.bean;

import com.prinodor.template.utils.UserUtils;

import org.json.JSONObject;

public class FriendsBean extends BaseBean{

	public String added_on;
	public String id;
	public UserBean friend;
	public String last_update;
	public String last_update_time;
	public String last_word;
	public String un_read_count;
	public String word_amount;
	
	
	/**
	 * Missing keys become empty strings through optString; friend comes from UserUtils.json2User
	 * on the "friend" object, which is null when that key is absent.
	 */
	public FriendsBean(JSONObject  item){
		added_on = item.optString("added_on");
		id = item.optString("id");
		last_update = item.optString("last_update");
		last_update_time = item.optString("last_update_time");
		last_word = item.optString("last_word");
		un_read_count = item.optString("un_read_count");
		word_amount = item.optString("word_amount");
		friend =  UserUtils.json2User(item.optJSONObject("friend"));
	
	}
	 
	
}
