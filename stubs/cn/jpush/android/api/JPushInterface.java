// Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface (the SDK is not served):
// keeps alias, tags and the stopped flag in memory and answers callbacks with code 0 on the main looper.
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

	private static final String TAG = "JPush";
	private static boolean debug;
	private static int latestNotificationNumber;
	private static String alias;
	private static Set<String> tags;
	private static boolean stopped;

	public static void setDebugMode(boolean debugMode) {
		debug = debugMode;
	}

	public static void init(Context context) {
		stopped = false;
		log("init");
	}

	public static void setLatestNotifactionNumber(Context context, int number) {
		latestNotificationNumber = number;
	}

	public static void setAliasAndTags(Context context, String newAlias, Set<String> newTags) {
		setAliasAndTags(context, newAlias, newTags, null);
	}

	public static void setAliasAndTags(Context context, String newAlias, Set<String> newTags, TagAliasCallback callback) {
		alias = newAlias;
		tags = newTags;
		answer(callback);
	}

	public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
		alias = newAlias;
		answer(callback);
	}

	public static void setTags(Context context, Set<String> newTags, TagAliasCallback callback) {
		tags = newTags;
		answer(callback);
	}

	/** Keeps the tags JPush accepts: 1-40 letters, digits, _!@#$&*+=.| or Chinese characters. */
	public static Set<String> filterValidTags(Set<String> in) {
		Set<String> out = new LinkedHashSet<String>();
		for (String tag : in) {
			if (tag != null && tag.matches("[\\w!@#$&*+=.|\\u4e00-\\u9fa5]{1,40}")) {
				out.add(tag);
			}
		}
		return out;
	}

	/**
	 * Empty here; the real SDK counts these for its usage statistics.
	 */
	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void stopPush(Context context) {
		stopped = true;
		log("stopPush");
	}

	public static void resumePush(Context context) {
		stopped = false;
		log("resumePush");
	}

	/**
	 * Always answers code 0 with the alias and tags as given, valid or not; the real SDK reports a
	 * non-zero code when setting fails.
	 */
	private static void answer(final TagAliasCallback callback) {
		log("alias=" + alias + " tags=" + tags + " stopped=" + stopped + " notifications=" + latestNotificationNumber);
		if (callback == null) {
			return;
		}
		final String a = alias;
		final Set<String> t = tags;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, a, t);
			}
		});
	}

	private static void log(String msg) {
		if (debug) {
			Log.d(TAG, msg);
		}
	}
}
