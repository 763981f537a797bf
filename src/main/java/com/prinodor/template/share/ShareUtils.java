package com.prinodor.template.share;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.prinodor.template.R;

/**
 * 分享: the channel choosers, the share dialog and the status-bar notice.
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
		ShareActivity shareActivity = new ShareActivity(context, channels, sm);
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
		manager.notify(1, builder.build());
	}
}
