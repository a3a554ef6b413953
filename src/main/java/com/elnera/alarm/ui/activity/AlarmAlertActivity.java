/*
 * Shows the alarm screen over the lock screen by hosting AlarmAlertFragment without a title bar.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.elnera.alarm.ui.fragment.AlarmAlertFragment;

/**
 * 闹钟响铃Activity：内容为AlarmAlertFragment，闹钟由Intent的"alarm"(ClockInfo)传入
 */
public class AlarmAlertActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 锁屏时也显示并点亮屏幕，响铃期间保持常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The window flags are added before super.onCreate, so they are already set when the base
		// activity builds its content; FLAG_KEEP_SCREEN_ON lasts only while this window shows.
		super.onCreate(savedInstanceState);
		// The fragment sets no title, so the base title bar is hidden.
		hideTitleBar();
		addFragment(new AlarmAlertFragment());
	}
}
