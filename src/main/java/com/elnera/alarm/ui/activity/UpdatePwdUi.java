/*
 * Activity that adds a single UpdatePwdFragment through initUi after the base onCreate. The
 * fragment is held only in a local variable.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.UpdatePwdFragment;

public class UpdatePwdUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
		
	}

	/**
	 * 初始化UI
	 */
	private void initUi() {
		UpdatePwdFragment safeFragment = new UpdatePwdFragment();
		addFragment(safeFragment);
	}

}
