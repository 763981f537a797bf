/*
 * One chat message: server fields such as sender, content, photo and recording, plus client-side
 * state for display, sending, caching and playback.
 */
package com.prinodor.template.bean;

import android.graphics.Bitmap;

import com.prinodor.template.activity.soulMate.ChatItemType;

public class ChatItemBean extends BaseBean{

	public String added_on;
	public String id;
	public PhotoBean photo;
	public int sender;
	public int reciever;
	public String content;
	public int usersession;
	public boolean is_begin;
	public String time;
	public String name;
	// 录音
	public RecordingBean recording;
	public String mobile;
	public boolean from_me;
	public ChatItemType chatType;
	public boolean loading;
	public boolean fail;
	public boolean cached;
	/**
	 * Decoded bitmap kept in memory alongside the photo bean's URLs.
	 */
	public Bitmap img;
	public boolean isPlay;
	/**
	 * 是否已读
	 */
	public boolean read;
}
