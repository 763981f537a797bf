/*
 * Turns each push custom message into an ordered broadcast with ChatActivity's action, carrying
 * the message and its extras strings under ChatActivity's keys, so receivers get it in priority
 * order.
 */
package com.prinodor.template.activity.soulMate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送的自定义消息转给聊天界面(ChatActivity.MessageReceiver)
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent msgIntent = new Intent(ChatActivity.MESSAGE_RECEIVED_ACTION);
		msgIntent.putExtra(ChatActivity.KEY_MESSAGE, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
		msgIntent.putExtra(ChatActivity.KEY_EXTRAS, intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
		context.sendOrderedBroadcast(msgIntent, null);
	}
}
