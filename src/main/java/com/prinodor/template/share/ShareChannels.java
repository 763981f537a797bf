package com.prinodor.template.share;

/**
 * @Description 分享渠道
 * 
 */
public enum ShareChannels{
	/**
	 * 新浪
	 */
	SINA, 
	/**
	 * 腾讯
	 */
	TENCENT,
	/**
	 * 微信朋友圈
	 */
	WX_FRIENDS,
	/**
	 * 微信好友
	 */
	WX_FRIEND,
	/**
	 * 取消
	 */
	CANCEL
}
