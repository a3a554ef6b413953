/*
 * Lazily creates a single short Toast on the first showToast call, and after that only changes its
 * text before each show.
 */
package com.elnera.alarm.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * 提示工具，连续提示时复用同一个 Toast，不会排队
 */
public class ToastShowUtil {

	private Activity activity;
	private Toast toast;

	public ToastShowUtil(Activity activity) {
		this.activity = activity;
	}

	public void showToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}
}
