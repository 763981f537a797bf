/*
 * Holds a user avatar's image URLs and heights, all as strings, in mobile, large and thumbnail
 * sizes.
 */
package com.prinodor.template.bean;

public class AvatarBean extends BaseBean{

	// 移动端
	public String mobile_url;
	   //高清
	public String mobile_large_url;
	// 缩略图
	public String thumb_url;
	
	public String mobile_height;
	public String mobile_large_height;
	public String thumb_height;
	
	public String cached;
}
