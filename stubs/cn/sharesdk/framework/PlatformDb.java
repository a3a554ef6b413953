// Stand-in for ShareSDK's cn.sharesdk.framework.PlatformDb (the SDK is not served): the account a
// platform holds after authorize(), a local one for this device and platform, its icon a placeholder
// image of the stand-in server.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PlatformDb {

	private String token;
	private String userId;
	private String userName;

	/** Makes the account: id and token are the same each time for this device (install) and platform. */
	void create(Context context, String platform) {
		SharedPreferences prefs = context.getSharedPreferences("sharesdk", Context.MODE_PRIVATE);
		String device = prefs.getString("device", null);
		if (device == null) {
			device = UUID.randomUUID().toString();
			prefs.edit().putString("device", device).commit();
		}
		userId = Long.toHexString(UUID.nameUUIDFromBytes((device + "/" + platform).getBytes()).getMostSignificantBits());
		token = UUID.nameUUIDFromBytes((device + "/" + platform + "/token").getBytes()).toString().replace("-", "");
		userName = platform + "_" + userId.substring(0, 6);
	}

	void clear() {
		token = userId = userName = null;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	/** "m", "f" or "n" (not given); a local account gives none. */
	public String getUserGender() {
		return "n";
	}

	/** The stand-in server's placeholder image (alarm.server = host:httpPort:chatPort, as Url reads it); "" without the setting. */
	public String getUserIcon() {
		String[] server = System.getProperty("alarm.server", "").split(":");
		return server.length == 3 ? "http://" + server[0] + ":" + server[1] + "/avatar.png" : "";
	}
}
