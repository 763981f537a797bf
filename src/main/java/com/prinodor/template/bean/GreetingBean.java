/*
 * A greeting message with its sender, content, time and a read flag kept as a string.
 */
package com.prinodor.template.bean;

public class GreetingBean extends BaseBean{

	public String added_on;
	public String id;
	public String read;
	public UserBean send_user;
	public String content;
	public String time;
}
