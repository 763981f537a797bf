/*
 * One article paragraph: text, optional photo and audio, an external link and a title.
 */
package com.prinodor.template.bean;

/**
 * 段落
 */
public class ParagraphBean extends BaseBean{
	public PhotoBean photo;
	
	public String content;
	
	public StreamMediaBean smvo;
	
	public String external_link; 
	
	public String title;
}
