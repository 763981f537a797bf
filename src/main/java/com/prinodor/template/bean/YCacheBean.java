/*
 * Holds five strings: stream, allPost, friendsPost, article and articleHeader, with no logic.
 */
package com.prinodor.template.bean;

public class YCacheBean extends BaseBean {
	   public String stream;
	   public String allPost;
	   public String friendsPost;
	   public String article;
	   public String articleHeader;
}
