// Stand-in for the JPush SDK internal cn.jpush.android.c.m_2 (the SDK is not served): writes text to a file.
package cn.jpush.android.c;

import android.content.Context;

import java.io.FileOutputStream;

public class m_2 {

	public static boolean a(String path, String data, Context context) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(data.getBytes("UTF-8"));
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
