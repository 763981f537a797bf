// Plain stand-in for the JPush SDK's JPushInterface (not rebuilt): accepts the calls, and delivers a custom
// message sent to it (sendCustomMessage) as the SDK does, with the MESSAGE_RECEIVED broadcast to the app.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.util.Set;

public class JPushInterface {

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static Context context;

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
		JPushInterface.context = context.getApplicationContext();
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
	}

	/** A custom message pushed to this device: message text and extras (JSON). */
	public static void sendCustomMessage(String message, String extras) {
		Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_EXTRA, extras);
		context.sendBroadcast(intent);
	}
}
