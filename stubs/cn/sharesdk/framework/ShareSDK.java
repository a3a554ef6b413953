// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (the SDK is not served): hands out one
// local Platform per name.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {

	private static Context appContext;
	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	public static void initSDK(Context context) {
		appContext = context.getApplicationContext();
	}

	public static Platform getPlatform(Context context, String name) {
		appContext = context.getApplicationContext();
		return getPlatform(name);
	}

	public static synchronized Platform getPlatform(String name) {
		Platform platform = platforms.get(name);
		if (platform == null) {
			platform = new Platform(name);
			platforms.put(name, platform);
		}
		return platform;
	}

	public static void removeCookieOnAuthorize(boolean remove) {
		// no web authorization page, so no cookies
	}

	static Context getContext() {
		return appContext;
	}
}
