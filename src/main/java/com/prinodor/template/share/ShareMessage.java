package com.prinodor.template.share;

import android.graphics.Bitmap;

import com.prinodor.template.bean.BaseBean;

/**
 * @Description 分享消息
 * 
 */
public class ShareMessage extends BaseBean {
	/**
	 * 分享渠道
	 */
	public ShareChannels shareChannels;
	/**
	 * 分享标题
	 */
	public String shareTitle;
	/**
	 * 分享内容
	 */
	public String shareContent;
	/**
	 * 分享摘要
	 */
	public String shareSummary;
	/**
	 * url图片地址
	 */
	public String shareImageUrl;
	/**
	 * 分享连接地址
	 */
	public String shareUrl;
	/**
	 * 分享链接(分享出去打开的链接)
	 */
	public String shareWebUrl;
	/**
	 * 是否分享图片
	 */
	public boolean shareImage = true;

	/**
	 * 分享图片的字节数据（给微信使用）
	 */
	public byte[] shareByte;
	/**
	 * 分享的图片
	 */
	public Bitmap shareBitmap;

}
