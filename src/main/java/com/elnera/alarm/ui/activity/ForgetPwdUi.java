/*
 * Shows a ForgetPwdFragment in BaseActivity's content frame, added right after the base layout is
 * inflated.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.ForgetPwdFragment;

/**
 * 忘记密码
 * 
 */
public class ForgetPwdUi extends BaseActivity {
	/* 生命周期开始 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFragment(new ForgetPwdFragment());
	}
}
