/*
 * Small static helpers for debug logging, for splitting a key=value string into a JSONObject, and
 * for showing an alert dialog with one button.
 */
package com.elnera.alarm.alipay;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

public class BaseHelper {

	public static void log(String tag, String info) {
		Log.d(tag, info);
	}

	/**
	 * 把 "k1=v1<sep>k2=v2" 拆成 JSONObject，值原样保留（包括大括号和引号），值里可以再有 '='。
	 */
	public static JSONObject string2JSON(String src, String sep) {
		JSONObject json = new JSONObject();
		// Pattern.quote makes a separator such as "&" or "|" split literally. An empty src gives
		// one empty piece and so an empty object. For example, with "&" the string "a=1&b=x=y"
		// gives a="1" and b="x=y".
		for (String pair : src.split(Pattern.quote(sep))) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			try {
				json.put(pair.substring(0, eq), pair.substring(eq + 1));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	public static void showDialog(Context context, String title, String msg, int icon) {
		new AlertDialog.Builder(context)
				.setIcon(icon)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("确定", null)
				.show();
	}
}
