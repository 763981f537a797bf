package com.prinodor.template.share;

/**
 * @Description 分享选择监听
 * 
 */
public interface ShareSelectListener {
	/**
	 * 分享选择监听
	 * 
	 * @param shareChannels
	 *            分享渠道
	 */
	void onShare(ShareChannels shareChannels, String name);
}
