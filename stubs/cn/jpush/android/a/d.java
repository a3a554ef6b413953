// Stand-in for the JPush SDK internal cn.jpush.android.a.d (the SDK is not served): fetches the
// resources a rich message's page names, relative to the page's base url, into the message's folder.
package cn.jpush.android.a;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import cn.jpush.android.c.k;

class d {

	static boolean a(List<String> names, Context context, String baseUrl, String msgId, boolean external) {
		if (names == null) {
			return true;
		}
		String dir = external ? k.b(context, msgId) : k.a(context, msgId);
		for (String name : names) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + name).openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				if (conn.getResponseCode() != 200) {
					return false;
				}
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(new File(dir, name));
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
}
