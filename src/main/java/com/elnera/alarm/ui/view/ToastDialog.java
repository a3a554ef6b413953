package com.elnera.alarm.ui.view;

import android.content.Context;
import android.widget.Toast;

/**
 * A short message shown over the screen.
 */
public class ToastDialog {

	public static void show(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
