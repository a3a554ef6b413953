/*
 * Shuts the whole app down through AlarmApplication.exit() when a broadcast with the action "exit"
 * arrives. Any other action is ignored.
 */
package com.elnera.alarm.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnera.alarm.model.AlarmApplication;

/**
 * app在后台超时后由 BaseActivity.exitAppDelayed 定时发出 "exit"，在这里彻底退出app
 */
public class ExitReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("exit".equals(intent.getAction())) {
			AlarmApplication.getInstance().exit();
		}
	}

}
