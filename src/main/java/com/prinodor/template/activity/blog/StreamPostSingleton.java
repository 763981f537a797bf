/*
 * Keeps one process-wide list of stream wall beans with a parallel list of their ids, so an id's
 * index in one list is its bean's index in the other.
 */
package com.prinodor.template.activity.blog;

import com.prinodor.template.bean.StreamWallBean;

import java.util.ArrayList;

public class StreamPostSingleton {
	private ArrayList<StreamWallBean> wallBeans = new ArrayList<StreamWallBean>();
	/**
	 * Mirrors wallBeans entry for entry; each mutator here changes both lists at the same index to
	 * keep them aligned.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	private static StreamPostSingleton sps;

	private StreamPostSingleton() {
	}

	public synchronized static StreamPostSingleton getInstance() {
		if (sps == null) {
			sps = new StreamPostSingleton();
		}
		return sps;
	}

	public void add(StreamWallBean swb) {
		wallBeans.add(swb);
		ids.add(swb.id);
	}
	
	public void add(int position,StreamWallBean swb) {
		wallBeans.add(position,swb);
		ids.add(position,swb.id);
	}

	public ArrayList<StreamWallBean> getStreamWalls() {
		return wallBeans;
	}
	
	public int getPosition(String id) {
		// Returns the first matching index, so a duplicate id resolves to its earliest bean, or -1
		// when absent.
		return ids.contains(id)?ids.indexOf(id):-1;
	}

	public void clear() {
		wallBeans.clear();
		ids.clear();
	}

	/**
	 * Drops the first count beans with their ids.
	 */
	public void removeFirst(int count) {
		// count must lie between 0 and the list size or subList throws IndexOutOfBoundsException;
		// 0 removes nothing.
		wallBeans.subList(0, count).clear();
		ids.subList(0, count).clear();
	}
}
