/*
 * A comment with its author; quote holds another comment of the same type, so comments can nest.
 */
package com.prinodor.template.bean;

public class CommentBean extends BaseBean{

	public String content;
	public String time;
	public String id;
	public UserBean user;
	public String added_on;
	public String nick_name;	
	public CommentBean quote;
	public String article_id;
	public String stream_post_id;
	

}
