// Stand-in for the JPush SDK internal cn.jpush.android.c.r (the SDK is not served): notes a failed fetch.
package cn.jpush.android.c;

import android.util.Log;

public class r {

	public static void b() {
		Log.w("JPush", "rich message fetch failed");
	}
}
