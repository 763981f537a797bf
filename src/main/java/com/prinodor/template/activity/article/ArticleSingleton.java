package com.prinodor.template.activity.article;

import com.prinodor.template.bean.MagazineBean;

import java.util.ArrayList;

/**
 * 文章列表单独内容存放在内存中
 */
public class ArticleSingleton {
	private ArrayList<MagazineBean> mbs = new ArrayList<MagazineBean>();

	private MagazineBean headerMagazine;

	private static ArticleSingleton as;

	public static synchronized ArticleSingleton getInstance() {
		if (as == null) {
			as = new ArticleSingleton();
		}
		return as;
	}

	// 保证唯一单例
	private ArticleSingleton() {
	}

	/**
	 * 添加mb
	 */
	public synchronized void add(MagazineBean mb) {
		// Re-adding an equal item moves it to the end rather than duplicating it.
		if (mbs.contains(mb)) {
			mbs.remove(mb);
		}
		mbs.add(mb);
	}

	public synchronized void add(int position, MagazineBean mb) {
		// The old copy is removed before inserting, which shifts later indices. position must be no
		// larger than the size after that removal.
		if (mbs.contains(mb)) {
			mbs.remove(mb);
		}
		mbs.add(position, mb);
	}

	/**
	 * 清空列表中的数据
	 */
	public void clear() {
		mbs.clear();
	}

	/**
	 * 加载头和轮播数据
	 */
	public void setHeaderMagazine(MagazineBean mb) {
		this.headerMagazine = mb;
	}

	/**
	 * 获取头+轮播数据
	 */
	public MagazineBean getHeaderMagazine() {
		return this.headerMagazine;
	}

	/**
	 * 获取当前的list
	 */
	public ArrayList<MagazineBean> getCollections() {
		// Returns the live list, not a copy.
		return mbs;
	}

}
