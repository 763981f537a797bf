/*
 * Holds share helpers. A chooser dialog reports the picked channel to a ShareSelectListener. The
 * Weibo steps depend on each other: startAuth opens ShareAuthActivity, getAccessToken trades the
 * authorization code it stored for an answer, and initShare parses that answer into tokens kept by
 * ShareTokenUtil. sinaShare and tencentShare then post the message with those tokens on a
 * background thread and toast the outcome on the main thread. notification and showShareActivity
 * stand apart from that flow.
 */
package com.prinodor.template.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitLog;
import com.prinodor.template.R;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.ToastUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享: the channel choosers, the share dialog and the status-bar notice; Sina and Tencent Weibo
 * sign-in, token and posting.
 */
public final class ShareUtils {

	private ShareUtils() {
	}

	/**
	 * 选择微信好友或朋友圈
	 */
	public static void shareMethodWX(Context context, ShareSelectListener listener) {
		choose(context, listener, new String[] { "微信好友", "微信朋友圈", "取消" },
				new ShareChannels[] { ShareChannels.WX_FRIEND, ShareChannels.WX_FRIENDS, ShareChannels.CANCEL });
	}

	/**
	 * 选择分享渠道
	 */
	public static void shareMethod(Context context, ShareSelectListener listener) {
		choose(context, listener, new String[] { "新浪微博", "腾讯微博", "微信好友", "微信朋友圈", "取消" },
				new ShareChannels[] { ShareChannels.SINA, ShareChannels.TENCENT, ShareChannels.WX_FRIEND, ShareChannels.WX_FRIENDS,
						ShareChannels.CANCEL });
	}

	/**
	 * names and channels are indexed by the same which, so both arrays must have the same length
	 * and order. The CANCEL entry is reported to the listener like any other, after the dialog is
	 * dismissed.
	 */
	private static void choose(Context context, final ShareSelectListener listener, final String[] names, final ShareChannels[] channels) {
		new AlertDialog.Builder(context).setTitle("分享到").setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.onShare(channels[which], names[which]);
			}
		}).show();
	}

	/**
	 * 显示分享窗口
	 */
	public static void showShareActivity(Context context, ShareChannels channels, ShareMessage sm, ShareActivity.ShareListener listener) {
		ShareActivity shareActivity = new ShareActivity(context, R.style.Theme_dialog, channels, sm);
		shareActivity.setShareListener(listener);
		shareActivity.show();
	}

	/**
	 * 通知栏提示: tapping it opens the app.
	 */
	public static void notification(Context context, String title, String msg) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Creating a channel that already exists with the same settings changes nothing, so
			// calling this on every notice is harmless.
			manager.createNotificationChannel(new NotificationChannel("message", "消息", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "message");
		} else {
			builder = new Notification.Builder(context);
		}
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title)
				.setContentText(msg).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		// The fixed id 1 makes each new notice replace the previous one instead of stacking.
		manager.notify(1, builder.build());
	}

	/** 新浪微博、腾讯微博的应用信息与授权回调地址 */
	public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	private static final String SINA_APP_SECRET = "YOUR_SINA_APP_SECRET";
	public static final String TENCENT_APP_KEY = "YOUR_TENCENT_APP_KEY";
	private static final String TENCENT_APP_SECRET = "YOUR_TENCENT_APP_SECRET";
	public static final String REDIRECT_URL = "http://www.magazine.example/oauth/";
	static final String SINA_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";
	private static final String SINA_TOKEN = "https://api.weibo.com/oauth2/access_token";
	private static final String SINA_UPDATE = "https://api.weibo.com/2/statuses/update.json";
	static final String TENCENT_AUTHORIZE = "https://open.t.qq.com/cgi-bin/oauth2/authorize";
	private static final String TENCENT_TOKEN = "https://open.t.qq.com/cgi-bin/oauth2/access_token";
	private static final String TENCENT_ADD = "https://open.t.qq.com/api/t/add";

	/**
	 * 微博授权: opens the sign-in screen for request 10; it comes back with result 10 and the extras
	 * share_channel and share_msg.
	 */
	public static void startAuth(Context context, ShareChannels channel, ShareMessage sm) {
		// The context is cast to Activity below, so callers must pass an Activity. Request code 10
		// matches the result code ShareAuthActivity returns.
		Intent intent = new Intent(context, ShareAuthActivity.class);
		intent.putExtra("share_channel", channel);
		intent.putExtra("share_msg", sm);
		((Activity) context).startActivityForResult(intent, 10);
	}

	/** 用授权码换取token; returns the service's answer */
	public static String getAccessToken(ShareChannels channel) throws ClientProtocolException, IOException, NoNetworkException {
		boolean sina = channel == ShareChannels.SINA;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("client_id", sina ? SINA_APP_KEY : TENCENT_APP_KEY);
		params.put("client_secret", sina ? SINA_APP_SECRET : TENCENT_APP_SECRET);
		params.put("grant_type", "authorization_code");
		// The code comes from the static field that ShareAuthActivity fills, so this is only
		// meaningful after a successful sign-in in this process. Network and protocol failures are
		// thrown to the caller.
		params.put("code", sina ? ShareTokenUtil.sina_auth_code : ShareTokenUtil.tencent_auth_code);
		params.put("redirect_uri", REDIRECT_URL);
		return new YHttpClient().postString(sina ? SINA_TOKEN : TENCENT_TOKEN, params);
	}

	/** 保存token: true when the answer of getAccessToken holds one */
	public static boolean initShare(Context context, ShareChannels channel, String result) {
		try {
			// A null answer becomes "", which JSONObject rejects, so it ends in the catch and
			// returns false.
			JSONObject json = new JSONObject(result == null ? "" : result);
			String token = json.optString("access_token");
			// An answer without access_token, such as an error object, returns false and saves
			// nothing.
			if (TextUtils.isEmpty(token)) {
				return false;
			}
			if (channel == ShareChannels.SINA) {
				ShareTokenUtil.saveSinaToken(context, token);
				// expires_in is kept as the service's string, with the save time in milliseconds
				// stored beside it.
				ShareTokenUtil.saveSinaTokenExpires(context, json.optString("expires_in"));
				ShareTokenUtil.saveSinaTokenTimeStamp(context, System.currentTimeMillis());
			} else {
				ShareTokenUtil.saveTencentToken(context, token);
				ShareTokenUtil.saveTencentTokenExpires(context, json.optString("expires_in"));
				ShareTokenUtil.saveTencentTokenTimeStamp(context, System.currentTimeMillis());
				// tencentShare sends the openid with each post, so it is saved only on this
				// branch.
				ShareTokenUtil.saveTencentOpenId(context, json.optString("openid"));
			}
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/** 分享到新浪微博 */
	public static void sinaShare(Context context, ShareMessage sm) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("access_token", ShareTokenUtil.getSinaToken(context));
		// The post text is the content and the web url joined by one space; for example, content
		// "hi" and url "u" give "hi u".
		params.put("status", sm.shareContent + " " + sm.shareWebUrl);
		postWeibo(SINA_UPDATE, params, "id");
	}

	/** 分享到腾讯微博 */
	public static void tencentShare(Context context, ShareMessage sm) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("oauth_consumer_key", TENCENT_APP_KEY);
		params.put("access_token", ShareTokenUtil.getTencentToken(context));
		params.put("openid", ShareTokenUtil.getTencentOpenId(context));
		// oauth_version and format are fixed values sent with every Tencent post, alongside the
		// app key, token and openid.
		params.put("oauth_version", "2.a");
		params.put("format", "json");
		params.put("content", sm.shareContent + " " + sm.shareWebUrl);
		postWeibo(TENCENT_ADD, params, "data");
	}

	/** Posts in the background; the answer holds okKey (and no error "ret") on success. */
	private static void postWeibo(final String url, final HashMap<String, String> params, final String okKey) {
		// Bound to the main looper, so the toast below runs on the UI thread while the request
		// runs on its own thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					JSONObject json = new JSONObject(new YHttpClient().postString(url, params));
					// optInt gives 0 when "ret" is missing. So a Sina answer {"id":5} counts as
					// success, a Tencent answer {"ret":0,"data":{}} does too, and
					// {"ret":1,"data":{}} fails.
					ok = json.has(okKey) && json.optInt("ret") == 0;
				} catch (Exception e) {
					// A network error, a null answer or one that isn't JSON lands here and leaves
					// ok false, so the failure toast still shows.
					KitLog.printStackTrace(e);
				}
				final boolean success = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						ToastUtils.toastShort(success ? "分享成功" : "分享失败");
					}
				});
			}
		}).start();
	}
}
