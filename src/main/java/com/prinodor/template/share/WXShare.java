/*
 * Shares a web page through the WeChat OpenSDK. The constructor creates the API handle and
 * registers the app id. Both public methods hand their fields to send, and they differ only in the
 * scene: a chat or the timeline.
 */
package com.prinodor.template.share;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信分享: a web page (title, summary, thumb of at most 32 KB) sent through the WeChat OpenSDK.
 */
public class WXShare {
	/** the app's id at the WeChat open platform */
	public static final String APP_ID = "YOUR_WX_APP_ID";

	private final IWXAPI api;

	public WXShare(Context context) {
		// The true asks the SDK to check the app's signature.
		api = WXAPIFactory.createWXAPI(context, APP_ID, true);
		api.registerApp(APP_ID);
	}

	/** 分享给微信好友 */
	public boolean startWX(String title, String summary, byte[] thumb, String webUrl) {
		return send(SendMessageToWX.Req.WXSceneSession, title, summary, thumb, webUrl);
	}

	/** 分享到微信朋友圈 */
	public boolean startWXPYQ(String title, String summary, byte[] thumb, String webUrl) {
		return send(SendMessageToWX.Req.WXSceneTimeline, title, summary, thumb, webUrl);
	}

	private boolean send(int scene, String title, String summary, byte[] thumb, String webUrl) {
		WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(webUrl));
		msg.title = title;
		msg.description = summary;
		msg.thumbData = thumb;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds gives each request its own transaction tag.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		// This is the SDK's answer for handing over the request; the user's actual share happens
		// later in WeChat.
		return api.sendReq(req);
	}
}
