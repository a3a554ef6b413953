/*
 * Activity that adds a single new PrivateFragment through initUi, which is called right after the
 * base onCreate.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.PrivateFragment;

public class PrivateUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
		
	}

	/**
	 * 初始化UI
	 */
	private void initUi() {
		PrivateFragment privateFragment = new PrivateFragment();
		addFragment(privateFragment);
	}

}
