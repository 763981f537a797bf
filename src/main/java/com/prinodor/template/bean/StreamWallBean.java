/*
 * One wall stream item with content, links, picture URLs and metadata; every field, including
 * comments and is_bookmarked, is a string.
 */
package com.prinodor.template.bean;

/**
 * 微博 
 */
public class StreamWallBean extends BaseBean{

	
	public String added_on;
	
	public String author;
	
	public String id;
	
	// 主文本
	public String content;

	public String link;
	
	public String pic;
	
	// 缩略图片
	public String thumb;
	
	public String cached;
	
	public String post_type;
	
	public String time;
	
	public String comments;

	public String source;
	
	public String is_bookmarked;
	
	public String web_url;
}
