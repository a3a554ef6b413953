/*
 * Activity that adds a newly built OneKeyRegisterFragment once the base onCreate has run, and does
 * nothing else.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.OneKeyRegisterFragment;

/**
 * 一键注册界面
 *   
 */
public class OneKeyRegisterUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFragment(new OneKeyRegisterFragment());
	}

}
