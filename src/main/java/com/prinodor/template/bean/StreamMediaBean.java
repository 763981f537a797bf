/*
 * Audio metadata; length defaults to 0 and the strings to null when not set.
 */
package com.prinodor.template.bean;

public class StreamMediaBean  extends BaseBean{
	/**
	 * 音频参数
	 */
	public int length =0;
	
	public String length_human;
	
	public String link;
	
	public String description;
	
	public String title;
	

}
