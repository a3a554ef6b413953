/*
 * Shows an AlarmSortVideoFatherFragment in BaseActivity's content frame. initView adds it with
 * addFragment after super.onCreate has inflated the base layout and title bar.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.AlarmSortVideoFatherFragment;

public class AlarmSortVedioUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化区
		initView();
		 
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		 
		AlarmSortVideoFatherFragment fragment = new AlarmSortVideoFatherFragment();
		addFragment(fragment);
	}


}
