/*
 * A song's name, author, URL and ids, plus a nested songItem and a songlist of key-value maps.
 */
package com.prinodor.template.bean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 歌曲
 */
public class SongBean extends BaseBean{

	public String name;
	public String author;
	public String sname;
	public String url;
	public String sid;
	public String album;
	public SongBean songItem;
	public ArrayList<HashMap<String, Object>>songlist;
	
	
}
