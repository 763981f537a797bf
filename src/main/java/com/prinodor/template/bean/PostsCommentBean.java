package com.prinodor.template.bean;

import org.json.JSONObject;

public class PostsCommentBean extends BaseBean {

	public String added_on;
	public String avatar_thumb_url;// 头像
	public String comment;// 评论
	public String id;// ID
	public String mobile;
	public String nick_name;// nick_name
	public String post_id;// post_id
	public String time;
	public PostsCommentBean quote;// 被引用的原帖

	/**
	 * Missing keys become empty strings via optString.
	 */
	public PostsCommentBean(JSONObject item) {
		added_on = item.optString("added_on");
		avatar_thumb_url = item.optString("avatar_thumb_url");
		comment = item.optString("comment");
		id = item.optString("id");
		mobile = item.optString("mobile");
		nick_name = item.optString("nick_name");
		post_id = item.optString("post_id");
		time = item.optString("time");
		// quote is null without an object under the key; a present quote is parsed by this same
		// constructor, so quotes nest as deep as the JSON.
		if(item.optJSONObject("quote") != null) {
			quote = new PostsCommentBean(item.optJSONObject("quote"));
		}
	}
}
