// Stand-in for the JPush SDK internal cn.jpush.android.a.l (the SDK is not served): url check.
package cn.jpush.android.a;

import android.webkit.URLUtil;

class l {

	static boolean a(String url) {
		return URLUtil.isNetworkUrl(url);
	}
}
