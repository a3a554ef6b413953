/*
 * Turns an alarm broadcast into the ringing screen by forwarding the broadcast's serializable
 * "alarm" extra unchanged to AlarmAlertActivity.
 */
package com.elnera.alarm.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnera.alarm.ui.activity.AlarmAlertActivity;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 闹钟时间到：把AlarmUtils.setLatestAlarm()放入的闹钟("alarm")交给响铃界面
		Intent alert = new Intent(context, AlarmAlertActivity.class);
		alert.putExtra("alarm", intent.getSerializableExtra("alarm"));
		// NEW_TASK is needed because the receiver's Context is not an Activity, and starting an
		// activity from such a context without it fails.
		alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(alert);
	}

}
