// Stand-in for the JPush SDK internal cn.jpush.android.c.n (the SDK is not served): http text download.
package cn.jpush.android.c;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class n {

	/** Downloads url as UTF-8 text, trying up to retries times; null when every try failed. */
	public static String a(String url, int retries, long timeoutMs) {
		for (int t = 0; t < retries; t++) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout((int) timeoutMs);
				conn.setReadTimeout((int) timeoutMs);
				if (conn.getResponseCode() == 200) {
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					for (int r; (r = in.read(buf)) > 0;) {
						out.write(buf, 0, r);
					}
					in.close();
					return out.toString("UTF-8");
				}
			} catch (Exception e) {
				// next try
			}
		}
		return null;
	}

	public static boolean a(String s) {
		return TextUtils.isEmpty(s);
	}
}
