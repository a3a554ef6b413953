/*
 * Activity that, through initUi after the base onCreate, adds one new PayCardFragment with the
 * inherited addFragment.
 */
package com.elnera.alarm.ui.activity;

import android.os.Bundle;

import com.elnera.alarm.ui.fragment.PayCardFragment;

public class PayCardUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
		
	}

	/**
	 * 初始化UI
	 */
	private void initUi() {
		PayCardFragment payFragment = new PayCardFragment();
		addFragment(payFragment);  
	}

}
