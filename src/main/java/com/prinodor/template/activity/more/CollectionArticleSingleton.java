/*
 * Holds one process-wide list of bookmarked article beans, created lazily under the class lock;
 * adding an equal bean again moves it rather than duplicating it. getCollections returns the live
 * list itself, not a copy.
 */
package com.prinodor.template.activity.more;

import com.prinodor.template.bean.MagazineBean;

import java.util.ArrayList;

public class CollectionArticleSingleton {
	private static CollectionArticleSingleton instance;
	private ArrayList<MagazineBean> mbs;
	private CollectionArticleSingleton()
	{
		mbs=new ArrayList<MagazineBean>();
	}
	public static synchronized CollectionArticleSingleton getInstance()
	{
		if(instance==null)
		{
			instance=new CollectionArticleSingleton();	
		}
		return instance;
	}
	public synchronized void add(MagazineBean mb)
	{
		if(mbs.contains(mb))
		{
			mbs.remove(mb);
		}
		mbs.add(mb);
	}
	/**
	 * For example, [A, B, C] with add(3, A) removes A and inserts at 2, giving [B, C, A].
	 */
	public synchronized void add(int position,MagazineBean mb)
	{
		if(mbs.contains(mb))
		{
			// The position counts the list before the removal, so an earlier copy moves it back one.
			if(mbs.indexOf(mb)<position)
			{
				position--;
			}
			mbs.remove(mb);
		}
		mbs.add(position,mb);
	}
	public void clear()
	{
		mbs.clear();
	}
	public ArrayList<MagazineBean> getCollections(){
		return mbs;
	}
}
