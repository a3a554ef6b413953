/*
 * Activity that hides the title bar and shows a LoginFragment, created fresh on every onCreate
 * call.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.LoginFragment;

/**
 * 首页Activity
 * 
 * 
 */
public class IndexUi extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideTitleBar();
		addFragment(new LoginFragment());
		
	}

}
