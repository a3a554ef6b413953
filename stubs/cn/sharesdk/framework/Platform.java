// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (the SDK is not served): sign-in makes a
// local account (PlatformDb), share succeeds; the listener is answered on the main looper.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {

	public static class ShareParams {
		public String text;
		public String title;
		public String url;
		public String imagePath;
		public Bitmap imageData;
		public int shareType;

		public void setText(String text) {
			this.text = text;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setImageData(Bitmap imageData) {
			this.imageData = imageData;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}

	private static final int ACTION_AUTHORIZING = 1;
	private static final int ACTION_USER_INFOR = 8;
	private static final int ACTION_SHARE = 9;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public void SSOSetting(boolean disable) {
		// no client app to sign in through
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		signIn(ACTION_AUTHORIZING);
	}

	/**
	 * The account argument is ignored: this stub always answers with its own local account.
	 */
	public void showUser(String account) {
		signIn(ACTION_USER_INFOR);
	}

	/**
	 * Ignores params and always reports success with an empty result; the real platform posts the
	 * content and can answer onError or onCancel.
	 */
	public void share(ShareParams params) {
		answer(ACTION_SHARE, new HashMap<String, Object>());
	}

	public void removeAccount() {
		db.clear();
	}

	public PlatformDb getDb() {
		return db;
	}

	private void signIn(int action) {
		if (db.getUserId() == null) {
			db.create(ShareSDK.getContext(), name);
		}
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", db.getUserId());
		res.put("screen_name", db.getUserName());
		res.put("gender", db.getUserGender());
		answer(action, res);
	}

	private void answer(final int action, final HashMap<String, Object> res) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete(Platform.this, action, res);
				}
			}
		});
	}
}
