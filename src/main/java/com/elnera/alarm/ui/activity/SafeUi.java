/*
 * Activity that adds a new SafeFragment through initUi right after the base onCreate, keeping no
 * reference to the fragment.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.SafeFragment;

/**
 * 账号与安全
 *
 */

public class SafeUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
		
	}

	/**
	 * 初始化UI
	 */
	private void initUi() {
		SafeFragment safeFragment = new SafeFragment();
		addFragment(safeFragment);
	}

}
