/*
 * A voice recording with its link, a numeric length and a length_human string.
 */
package com.prinodor.template.bean;

public class RecordingBean extends BaseBean{

	public String link;
	public int length;
	public String length_human;
}
