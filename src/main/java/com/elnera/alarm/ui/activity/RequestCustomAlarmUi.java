/*
 * Activity that, after the base onCreate, calls initUi to add one RequestCustomAlarmFragment. The
 * fragment is held only in a local variable.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.RequestCustomAlarmFragment;

/**
 * 我的最贱 _请求铃声
 *
 */
public class RequestCustomAlarmUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
		
	}

	/**
	 * 初始化UI
	 */
	private void initUi() {
		RequestCustomAlarmFragment requestCustomAlarmFragment = new RequestCustomAlarmFragment();
		addFragment(requestCustomAlarmFragment);
	}

}
