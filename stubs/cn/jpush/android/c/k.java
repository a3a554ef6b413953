// Stand-in for the JPush SDK internal cn.jpush.android.c.k (the SDK is not served): a message's folder,
// internal (a) or external (b), created on demand, ending in a separator.
package cn.jpush.android.c;

import android.content.Context;

import java.io.File;

public class k {

	public static String a(Context context, String msgId) {
		return dir(new File(context.getFilesDir(), "jpush"), msgId);
	}

	public static String b(Context context, String msgId) {
		return dir(context.getExternalFilesDir("jpush"), msgId);
	}

	private static String dir(File root, String msgId) {
		File dir = new File(root, msgId);
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
