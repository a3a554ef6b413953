// Stand-in for the JPush SDK internal cn.jpush.android.a.h (the SDK is not served): a pushed message as
// cn/jpush/android/a/i.java reads it; access$2100 hands a fetched message on (here: logged).
package cn.jpush.android.a;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.util.List;

public class h {

	/** The message body: page url (j), whether to fetch it (i), its resources (k), local page (n). */
	public static class Content {
		public String j;
		public boolean i;
		public List<String> k;
		public String n;
	}

	public Content ac_2 = new Content();

	/** Message id. */
	public String c;

	/** True when the message's files go to external storage. */
	boolean f() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static void access$2100(h parent, h request, Context context) {
		Log.i("JPush", "message " + request.c + " ready: " + request.ac_2.n);
	}
}
