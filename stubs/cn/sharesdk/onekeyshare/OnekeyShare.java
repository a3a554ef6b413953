// Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare (the SDK is not served): no platform
// grid; show() shares on the main looper to the platform set, or Sina Weibo when none is set.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

public class OnekeyShare {

	private final Platform.ShareParams params = new Platform.ShareParams();
	private String platform = SinaWeibo.NAME;
	private ShareContentCustomizeCallback customizeCallback;
	private PlatformActionListener callback;

	public void setNotification(int icon, String title) {
		// no notification is shown
	}

	public void setTitle(String title) {
		params.setTitle(title);
	}

	public void setTitleUrl(String titleUrl) {
		// only QQ reads the title link; setUrl carries the same link
	}

	public void setText(String text) {
		params.setText(text);
	}

	public void setImagePath(String imagePath) {
		params.setImagePath(imagePath);
	}

	public void setUrl(String url) {
		params.setUrl(url);
	}

	public void setSilent(boolean silent) {
		// there is no edit page to skip
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback customizeCallback) {
		this.customizeCallback = customizeCallback;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	/** Shares once the caller has finished setting up (setUrl and setCallback come after show). */
	public void show(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Platform plat = ShareSDK.getPlatform(context, platform);
				if (customizeCallback != null) {
					customizeCallback.onShare(plat, params);
				}
				plat.setPlatformActionListener(callback);
				plat.share(params);
			}
		});
	}
}
