// Stand-in for the JPush SDK internal cn.jpush.android.c.a (the SDK is not served): the detail sent
// with a failed download report (url and current network type).
package cn.jpush.android.c;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class a {

	public static String b(Context context, String url) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return url + " " + (info == null ? "none" : info.getTypeName());
	}
}
