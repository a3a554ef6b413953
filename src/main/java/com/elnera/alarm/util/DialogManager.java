/*
 * Shows three kinds of alert dialog: a confirm dialog, a multi-choice list and a single-choice
 * list. Each has a positive button wired to the caller's listener and a negative button with no
 * listener that just closes the dialog.
 */
package com.elnera.alarm.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogManager {
	
	public static void showYesNoDialog(Context context, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
        .setMessage("")
        .setPositiveButton("", listener)
        .setNegativeButton("", null)
        .create()
        .show();
	}
	
	public static void showMultiChooseDialog(Context context, String[] items, boolean[] checkStates, final DialogInterface.OnMultiChoiceClickListener listener, DialogInterface.OnClickListener listener1) {
		new AlertDialog.Builder(context)
        .setTitle("")
        .setMultiChoiceItems(items, checkStates, listener)
        .setPositiveButton("", listener1)
        .setNegativeButton("", null)
        .show();
	}

	/**
	 * The first item starts checked; the item listener gets each tap, while listener1 gets the
	 * positive button.
	 */
	public static void showSingleChooseDialog(Context context, String[] items, final DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listener1) {
		new AlertDialog.Builder(context)
				.setTitle("")
				.setSingleChoiceItems(items, 0, listener)
				.setPositiveButton("", listener1)
				.setNegativeButton("", null)
				.show();
	}
}
